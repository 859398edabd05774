/*
 * A three-component vector in 20-bit fixed point (1048576 is 1.0) with lengths, products and
 * in-place arithmetic. Products go through MathUtil.multiply. Length-based methods first divide
 * the components down so their squares fit in a long, then scale the result back. cross,
 * distanceTo and distanceSquaredTo write into static scratch vectors shared by all instances, and
 * cross returns that shared vector, so copy its result before the next call.
 */
package unnamed;

public final class Vec3 {
   public long x;
   public long y;
   public long z;
   private static Vector2 scratchVector = new Vector2();
   private static Vec3 tempDiff = new Vec3();
   private static Vec3 tempCross = new Vec3();

   public Vec3() {}

   public Vec3(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public Vec3(Vec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void copyFrom(Vec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void setComponents(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * Rotates about the y axis by mapping x and z onto a 2D vector and back.
    */
   public final void rotateXZ(long angle) {
      scratchVector.set(this.x, this.z);
      scratchVector.rotateByAngle(angle);
      this.x = scratchVector.x;
      this.z = scratchVector.y;
   }

   /**
    * A zero-length vector is left unchanged.
    */
   public final void normalize() {
      long len = this.length();
      if(len != 0L) {
         long largest;
         if((largest = Math.abs(this.x)) > Math.abs(this.z)) {
            largest = Math.abs(this.x);
         } else {
            largest = Math.abs(this.z);
         }

         if(largest <= Math.abs(this.y)) {
            largest = Math.abs(this.y);
         }

         // Large components: divide by the integer part of the length to avoid overflow
         if(largest > 8796093022208L) {
            long oldX = this.x;
            long oldZ = this.z;
            long oldY = this.y;
            this.x = oldX / (len >> 20);
            this.z = oldZ / (len >> 20);
            this.y = oldY / (len >> 20);
         } else {
            // Shifting a component above 2^43 left by 20 would exceed 2^63, which is the reason
            // for the other branch.
            this.x <<= 20;
            this.z <<= 20;
            this.y <<= 20;
            this.x /= len;
            this.z /= len;
            this.y /= len;
         }
      }
   }

   /**
    * divisor is sum >> 31 plus 1, so each component is below 2^31 before squaring, and the root is
    * multiplied back. Example: a sum below 2^31 gives divisor 1 and the plain root; a sum of 3 ×
    * 2^31 gives divisor 4.
    */
   public final long length() {
      long sum;
      if((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)) > -2147483648L) {
         long divisor = (sum >> 31) + 1L;
         long scaledX = this.x / divisor;
         long scaledZ = this.z / divisor;
         long scaledY = this.y / divisor;
         return MathUtil.sqrt(scaledX * scaledX + scaledZ * scaledZ + scaledY * scaledY) * divisor;
      } else {
         return MathUtil.sqrt(this.x * this.x + this.z * this.z + this.y * this.y);
      }
   }

   /**
    * Uses the same scaling as length, but the sum of squares is shifted right 20 to stay in fixed
    * point before it is multiplied by divisor squared.
    */
   public final long lengthSquared() {
      long sum;
      if((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z)) > -2147483648L) {
         long divisor = (sum >> 31) + 1L;
         long scaledX = this.x / divisor;
         long scaledZ = this.z / divisor;
         long scaledY = this.y / divisor;
         return (scaledX * scaledX + scaledZ * scaledZ + scaledY * scaledY >> 20) * divisor * divisor;
      } else {
         return (this.x * this.x + this.z * this.z + this.y * this.y) >> 20;
      }
   }

   public final long distanceTo(Vec3 other) {
      tempDiff.setComponents(other.x - this.x, other.y - this.y, other.z - this.z);
      return tempDiff.length();
   }

   /**
    * Returns the shared tempCross, which the next cross on any Vec3 overwrites.
    */
   public final Vec3 cross(Vec3 other) {
      long sum;
      if((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z)) > -2147483648L) {
         long crossX = MathUtil.multiply(this.y, other.z) - MathUtil.multiply(this.z, other.y);
         long crossY = MathUtil.multiply(this.z, other.x) - MathUtil.multiply(this.x, other.z);
         long crossZ = MathUtil.multiply(this.x, other.y) - MathUtil.multiply(this.y, other.x);
         tempCross.setComponents(crossX, crossY, crossZ);
         return tempCross;
      }
      long crossX = this.y * other.z - this.z * other.y >> 20;
      long crossY = this.z * other.x - this.x * other.z >> 20;
      long crossZ = this.x * other.y - this.y * other.x >> 20;
      tempCross.setComponents(crossX, crossY, crossZ);
      return tempCross;
   }

   public final long distanceSquaredTo(Vec3 other) {
      tempDiff.setComponents(other.x - this.x, other.y - this.y, other.z - this.z);
      return tempDiff.lengthSquared();
   }

   /**
    * factor is newLength / len in fixed point. Example: length 2.0 and newLength 1.0 give factor
    * 524288, which is 0.5, halving each component. A zero vector is left unchanged.
    */
   public final void setLength(long newLength) {
      long len = this.length();
      if(len != 0L) {
         long factor = (newLength << 20) / len;
         this.x = this.x * factor >> 20;
         this.y = this.y * factor >> 20;
         this.z = this.z * factor >> 20;
      }
   }

   /**
    * Multiplies each component by factor through MathUtil.multiply.
    */
   public final void scale(long factor) {
      long sum;
      if((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(factor)) > -2147483648L) {
         this.x = MathUtil.multiply(this.x, factor);
         this.y = MathUtil.multiply(this.y, factor);
         this.z = MathUtil.multiply(this.z, factor);
      } else {
         new StringBuffer().append("").append(factor).toString();
         new StringBuffer().append("").append(factor).toString();
         new StringBuffer().append("").append(factor).toString();
         this.x *= factor;
         this.y *= factor;
         this.z *= factor;
         this.x >>= 20;
         this.y >>= 20;
         this.z >>= 20;
      }
   }

   /**
    * Sums the componentwise MathUtil.multiply products.
    */
   public final long dot(Vec3 other) {
      long sum;
      if((sum = Math.abs(this.x) + Math.abs(this.y) + Math.abs(this.z) + Math.abs(other.x) + Math.abs(other.y) + Math.abs(other.z)) > -2147483648L) {
         return MathUtil.multiply(this.x, other.x) + MathUtil.multiply(this.y, other.y) + MathUtil.multiply(this.z, other.z);
      } else {
         long product = this.x * other.x + this.y * other.y + this.z * other.z;
         return product >> 20;
      }
   }

   public final void add(Vec3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }

   public final void subtract(Vec3 other) {
      this.x -= other.x;
      this.y -= other.y;
      this.z -= other.z;
   }
}
