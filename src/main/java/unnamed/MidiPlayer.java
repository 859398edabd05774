package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    // Track files and their MIME types
    public static final String[] trackFiles  = { "menu.mid", "m.mid", "p.mid", "d.mid", "c.mid" };
    public static final String[] trackMimeTypes = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };

    private static Player player;
    private static int loadedTrack;                // the track that player holds

    public static boolean soundEnabled = false;  // sound on/off toggle
    public static boolean playing      = false;
    /**
     * Any value of 90 or more is handled by play as "release the player".
     */
    public static int     currentTrack = 91;
    public static long    lastPlayTime;

    // Loads a MIDI track by index into the global player.
    public static final void loadTrack(int index) {
        try {
            byte[] midiData = GameStorage.readBytes("/" + trackFiles[index]);
            // Each load creates a new Player, so any previous one must be released first, as
            // ensureLoaded does.
            Player p = Manager.createPlayer(
                new ByteArrayInputStream(midiData), trackMimeTypes[index]);
            player = p;
            // loadedTrack is set before realize, so a failed realize still counts as loaded.
            loadedTrack = index;
            p.realize();
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(100);
        } catch (Exception e) {}
    }

    // Releases / closes the current MIDI player.
    public static final void release() {
        if (player == null) return;
        try {
            Player p = player;
            p.deallocate();
            p.close();
            player = null;
            playing = false;
            System.gc();
        } catch (Exception e) {}
    }

    // Loads the specified track unless it is already the loaded current track.
    public static final void ensureLoaded(int index) {
        // The player is replaced only when a different track is asked for.
        if (player == null || loadedTrack != index) {
            if (player != null) {
                release();
            }
            loadTrack(index);
        }
    }
    public static final void selectTrack(int index) {
        ensureLoaded(index);
        ensureLoaded(index);
    }

    // Stops the current track.
    public static final void stopTrack(int index) {
        if (!soundEnabled) return;
        if (player == null) return;
        try {
            if (player.getState() == Player.STARTED) {
                playing = false;
                player.stop();
            }
        } catch (Exception e) {}
    }

    // Loads track 4 and starts it unless it is already playing.
    public static final void playPreview() {
        ensureLoaded(4);
        // player is null here if loading failed.
        if (player == null || player.getState() == Player.STARTED) return;
        try {
            player.start();
        } catch (Exception e) {}
    }

    // Plays the specified track with optional looping.
    // With loop set the loop count is 65535, otherwise 1; tracks from 90 up release the player.
    public static final void play(int track, boolean loop) {
        // Recorded before the sound check, so it tracks the latest request even while muted.
        currentTrack = track;
        if (!soundEnabled) return;
        if (track >= 90) { 
            MidiPlayer.release();
            return; 
        }

        ensureLoaded(track);
        try {
            // Rate-limit restarts to once per second
            if (System.currentTimeMillis() - lastPlayTime < 1000L) return;
            lastPlayTime = System.currentTimeMillis();

            // setLoopCount throws IllegalStateException on a started Player, so it is only set
            // while stopped.
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(loop ? 65535 : 1);
                player.start();
                playing = true;
                Thread.sleep(10L);
            }
        } catch (Exception e) {}
    }
}
