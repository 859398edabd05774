// Q20 3x4 affine matrix (column vectors, v' = M v + t); every operation pre-multiplies (this = R x this).
package unnamed;

public final class Matrix {
   /**
    * Column 3 (m03, m13, m23) holds the translation.
    */
   public long m00 = 1048576L, m01, m02, m03;
   public long m10, m11 = 1048576L, m12, m13;
   public long m20, m21, m22 = 1048576L, m23;
   // angle of the last rotateX
   public long spin;
   /**
    * One array is shared by all instances. preMultiply reads every old field before set overwrites
    * them, so the product never mixes old and new values.
    */
   private static final long[] scratch = new long[12];

   public final void reset() {
      m00 = m11 = m22 = 1048576L;
      m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0L;
      spin = 0L;
   }

   public final void copyFrom(Matrix t) {
      m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
      m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
      m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
      spin = t.spin;
   }

   public final void set(long[] m) {
      m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
      m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
      m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
   }

   // this = t x this
   public final void append(Matrix t) {
      // Because this pre-multiplies, t is applied after the transform already held: transform(v)
      // afterwards gives t(old(v)).
      preMultiply(t.m00, t.m01, t.m02, t.m03, t.m10, t.m11, t.m12, t.m13, t.m20, t.m21, t.m22, t.m23);
   }

   public final void rotateX(long a) {
      long c = MathUtil.cos(a), s = MathUtil.sin(a);
      preMultiply(1048576L, 0L, 0L, 0L, 0L, c, -s, 0L, 0L, s, c, 0L);
      spin = a;
   }

   // Ry(a) = [[c,0,-s],[0,1,0],[s,0,c]]: rotateY(heading + pi/2) turns a -z facing mesh to (cos, 0, sin) heading
   public final void rotateY(long a) {
      long c = MathUtil.cos(a), s = MathUtil.sin(a);
      preMultiply(c, 0L, -s, 0L, 0L, 1048576L, 0L, 0L, s, 0L, c, 0L);
   }

   public final void rotateZ(long a) {
      long c = MathUtil.cos(a), s = MathUtil.sin(a);
      preMultiply(c, -s, 0L, 0L, s, c, 0L, 0L, 0L, 0L, 1048576L, 0L);
   }

   // right-handed rotation by a about the axis (ax, ay, az), normalised here (Rodrigues)
   public final void rotateAxis(long a, long ax, long ay, long az) {
      double x = ax, y = ay, z = az;
      // Only the axis direction matters, since it is normalised; a zero axis leaves the matrix
      // unchanged.
      double len = Math.sqrt(x * x + y * y + z * z);
      if(len == 0.0) {
         return;
      }
      x /= len;
      y /= len;
      z /= len;
      double c = MathUtil.cos(a) / 1048576.0, s = MathUtil.sin(a) / 1048576.0, k = 1.0 - c;
      preMultiply(MathUtil.toFixed(k * x * x + c), MathUtil.toFixed(k * x * y - s * z), MathUtil.toFixed(k * x * z + s * y), 0L,
            MathUtil.toFixed(k * x * y + s * z), MathUtil.toFixed(k * y * y + c), MathUtil.toFixed(k * y * z - s * x), 0L,
            MathUtil.toFixed(k * x * z - s * y), MathUtil.toFixed(k * y * z + s * x), MathUtil.toFixed(k * z * z + c), 0L);
   }

   public final void mirror() {
      preMultiply(-1048576L, 0L, 0L, 0L, 0L, 1048576L, 0L, 0L, 0L, 0L, 1048576L, 0L);
   }

   // projection along the light (lx, ly, lz) onto the ground plane h below the origin
   public final void setShadowProjection(long lx, long ly, long lz, long h) {
      reset();
      // A point (x, y, z) maps to (x + m01(y + h), -h, z + m21(y + h)), sliding along the light
      // onto the plane y = -h. With ly 0 the slopes stay 0 and points drop straight down.
      if(ly != 0L) {
         m01 = MathUtil.toFixed(-(double)lx / ly);
         m21 = MathUtil.toFixed(-(double)lz / ly);
      }
      m11 = 0L;
      m03 = MathUtil.multiply(h, m01);
      m13 = -h;
      m23 = MathUtil.multiply(h, m21);
   }

   public final void transform(Vec3 v) {
      // The translation is added after the linear part, and each product goes through multiply, so
      // every term is floored on its own.
      long x = MathUtil.multiply(m00, v.x) + MathUtil.multiply(m01, v.y) + MathUtil.multiply(m02, v.z) + m03;
      long y = MathUtil.multiply(m10, v.x) + MathUtil.multiply(m11, v.y) + MathUtil.multiply(m12, v.z) + m13;
      long z = MathUtil.multiply(m20, v.x) + MathUtil.multiply(m21, v.y) + MathUtil.multiply(m22, v.z) + m23;
      v.setComponents(x, y, z);
   }

   // this = A x this, A given row-major as a 3x4 affine matrix
   private void preMultiply(long a00, long a01, long a02, long a03, long a10, long a11, long a12, long a13,
         long a20, long a21, long a22, long a23) {
      long[] r = scratch;
      r[0] = mul(a00, a01, a02, m00, m10, m20);
      r[1] = mul(a00, a01, a02, m01, m11, m21);
      r[2] = mul(a00, a01, a02, m02, m12, m22);
      // The new translation is A's linear part applied to the old translation, plus A's own
      // translation.
      r[3] = mul(a00, a01, a02, m03, m13, m23) + a03;
      r[4] = mul(a10, a11, a12, m00, m10, m20);
      r[5] = mul(a10, a11, a12, m01, m11, m21);
      r[6] = mul(a10, a11, a12, m02, m12, m22);
      r[7] = mul(a10, a11, a12, m03, m13, m23) + a13;
      r[8] = mul(a20, a21, a22, m00, m10, m20);
      r[9] = mul(a20, a21, a22, m01, m11, m21);
      r[10] = mul(a20, a21, a22, m02, m12, m22);
      r[11] = mul(a20, a21, a22, m03, m13, m23) + a23;
      set(r);
   }

   private static long mul(long a0, long a1, long a2, long b0, long b1, long b2) {
      return MathUtil.multiply(a0, b0) + MathUtil.multiply(a1, b1) + MathUtil.multiply(a2, b2);
   }
}
