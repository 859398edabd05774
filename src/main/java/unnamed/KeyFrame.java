// One recorded ghost sample: car-space position, heading (256 per turn) and time in ms.
package unnamed;

public final class KeyFrame {
   public short x, y, z, heading;
   public int time;

   public final void copyFrom(KeyFrame other) {
      x = other.x;
      y = other.y;
      z = other.z;
      heading = other.heading;
      time = other.time;
   }
}
