// Stand-in for JSR-184 Transform: a real row-major 4x4 float matrix for the operations callers use.
package javax.microedition.m3g;

public class Transform {
   private final float[] m = new float[16];

   public Transform() {
      setIdentity();
   }

   public void setIdentity() {
      for (int i = 0; i < 16; i++)
         m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
   }

   public void set(float[] matrix) {
      // An array shorter than 16 throws ArrayIndexOutOfBoundsException here; JSR-184 throws
      // IllegalArgumentException.
      System.arraycopy(matrix, 0, m, 0, 16);
   }

   public void postTranslate(float tx, float ty, float tz) {
      for (int r = 0; r < 16; r += 4)
         m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
   }

   public void postScale(float sx, float sy, float sz) {
      for (int r = 0; r < 16; r += 4) {
         m[r] *= sx;
         m[r + 1] *= sy;
         m[r + 2] *= sz;
      }
   }

   public void postMultiply(Transform t) {
      float[] a = m.clone();
      float[] b = t == this ? a : t.m;
      for (int r = 0; r < 16; r += 4)
         for (int c = 0; c < 4; c++)
            m[r + c] = a[r] * b[c] + a[r + 1] * b[4 + c] + a[r + 2] * b[8 + c] + a[r + 3] * b[12 + c];
   }
}
