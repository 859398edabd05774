// Per-race course state shared by RaceWorld and its cars: key bitmask, track index, preview flag.
package unnamed;

/**
 * One instance per race, and RaceWorld and every car read the same fields.
 */
public final class TrackData {
   public int keys;
   public int index;
   public boolean preview;
}
