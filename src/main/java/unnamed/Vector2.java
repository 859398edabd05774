/*
 * Two-component vector in 20-bit fixed point, where 1048576 stands for 1.0, whose operations
 * change the vector in place. Products are shifted right by 20 to stay in fixed point. length,
 * lengthSquared, dot, cross and multiply switch to a scaled path or MathUtil.multiply once the
 * summed magnitudes pass 2^31, where plain 64-bit products could overflow. reflect, project and
 * perpendicular return shared static vectors rather than new ones.
 */
package unnamed;

public final class Vector2 {
    public long x, y;

    public Vector2() {
        x = y = 0;
    }

    public Vector2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 copy) {
        y = copy.y;
        x = copy.x;
    }

    public final void set(long nx, long ny) {
        x = nx;
        y = ny;
    }

    public final void copyFrom(Vector2 copy) {
        x = copy.x;
        y = copy.y;
    }

    public final void subtract(Vector2 vector) {
        x -= vector.x;
        y -= vector.y;
    }

    public final void add(Vector2 vector) {
        x += vector.x;
        y += vector.y;
    }

    public final long length() {
        // overflow checking
        long range = Math.abs(x) + Math.abs(y);
        long scale;
        // The components are divided by scale first and the root is multiplied back, e.g. a range
        // of 2^32 gives scale 3; the remainders of those divisions are lost.
        if (range > 0x80000000) {
            scale = 1 + (range >> 31);
            long sx = x / scale;
            long sy = y / scale;
            long sqimple = (sx * sx) + (sy * sy);
            return MathUtil.sqrt(sqimple) * scale;
        } else {
            long sqrt = MathUtil.sqrt((x * x) + (y * y));
            return sqrt;
        }
    }

    public final long lengthSquared() {
        long range = Math.abs(x) + Math.abs(y);
        long scale;
        // overflow checking
        if (range > 0x80000000) {
            scale = 1 + (range >> 31);
            long sx = x / scale;
            long sy = y / scale;
            // The shift comes before multiplying back by scale squared, which keeps the sum in
            // range.
            long sqimple = ((sx * sx) + (sy * sy)) >> 20;
            return sqimple * scale * scale;
        } else {
            return ((x * x) + (y * y)) >> 20;
        }
    }

    public final long dot(Vector2 vector) {
        // overflow checking
        long range = Math.abs(x) + Math.abs(y) + Math.abs(vector.x) + Math.abs(vector.y);
        if (range > 0x80000000) {
            long dot = MathUtil.multiply(x, vector.x) + MathUtil.multiply(y, vector.y);
            return dot;
        } else {
            // Example: (1.0, 0) dot (0.5, 0) is 1048576 * 524288 >> 20 = 524288, i.e. 0.5.
            long dot = (x * vector.x) + (y * vector.y);
            return dot >> 20;
        }
    }

    public final long cross(Vector2 vector) {
        // overflow checking
        long range = Math.abs(x) + Math.abs(y) + Math.abs(vector.x) + Math.abs(vector.y);
        if (range > 0x80000000) {
            long dot = MathUtil.multiply(y, vector.x) - MathUtil.multiply(x, vector.y);
            return dot;
        } else {
            // Equals this.y * v.x - this.x * v.y, so (0, 1) cross (1, 0) is +1.0; the side test in
            // timeOfImpact depends on this sign.
            long dot = (vector.x * y) - (vector.y * x);
            return dot >> 20;
        }
    }

    public final void normalize() {
        long len = length();
        // A zero vector is left as it is, so callers get no unit result from it.
        if (len == 0) {
            return; // we can't do anything
        }
        long vxsq = Math.abs(x) > Math.abs(y) ? Math.abs(x) : Math.abs(y);
        // overflow checking
        if (vxsq > 0x80000000000L) {
            long nx = x;
            long ny = y;
            x = (nx / (len >> 20));
            y = (ny / (len >> 20));
        } else {
            long nx = x << 20;
            long ny = y << 20;
            x = (nx / len);
            y = (ny / len);
        }
    }

    public final void setLength(long newLength) {
        long len = length();
        if (len != 0) {
            // newLength is in fixed point, so scale is the fixed-point ratio of new to old length;
            // a zero-length vector stays unchanged.
            long scale = (newLength << 20) / len;
            x = (x * scale) >> 20;
            y = (y * scale) >> 20;
        }
    }

    /**
     * Unlike multiply, there is no overflow switch here: always the plain product and shift.
     */
    public final void scale(long length) {
        long scale = length;
        x = (x * scale) >> 20;
        y = (y * scale) >> 20;
    }

    public final void multiply(long scale) {
        // overflow checking
        long range = Math.abs(x) + Math.abs(y) + Math.abs(scale);
        if (range > 0x80000000) {
            x = MathUtil.multiply(x, scale);
            y = MathUtil.multiply(y, scale);
        } else {
            x = (x * scale) >> 20;
            y = (y * scale) >> 20;
        }
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    public final void rotateByAngle(long degrees) {
        if (degrees == 0L) {
            return;
        }
        degrees = -degrees;
        long c = MathUtil.cos((degrees * 18301L) >> 20);
        long s = -MathUtil.sin((degrees * 18301L) >> 20);

        long nx = ((x * c) + (y * s)) >> 20;
        long ny = ((x * -s) + (y * c)) >> 20;
        x = nx;
        y = ny;
    }

    public final void rotate(long c, long s) {
        // Skips the identity rotation, cosine 1.0 and sine 0.
        if (s == 0 && c == 0x100000L) {
            return;
        }
        s = -s;

        long nx = ((x * c) + (y * s)) >> 20;
        long ny = ((x * -s) + (y * c)) >> 20;
        x = nx;
        y = ny;
    }

    private static Vector2 tmpA = new Vector2();
    private static Vector2 tmpB = new Vector2();

    // be careful -- the returns modify these vectors.  it's up to you to copy as needed
    public final Vector2 reflect(Vector2 normal) {
        // reflect and project both return tmpA, so the result of one is overwritten by the next
        // call to either.
        tmpA.copyFrom(normal);
        tmpA.normalize();
        long dot = dot(tmpA);
        // Builds this - 2 (this . n) n, with n the normalized normal.
        tmpA.multiply(-2L * dot);
        tmpA.add(this);
        return tmpA;
    }

    public final Vector2 project(Vector2 b) {
        // b is scaled by this . b, which equals the projection only when b has unit length.
        tmpA.copyFrom(b);
        long dot = dot(tmpA);
        tmpA.scale(dot);
        return tmpA;
    }

    public final Vector2 perpendicular() {
        // (y, -x) is a quarter turn clockwise, e.g. (1, 0) becomes (0, -1).
        tmpB.set(y, -x);
        return tmpB;
    }
}
