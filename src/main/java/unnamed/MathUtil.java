// Q20 fixed-point maths (1<<20 = 1.0, angles in radians Q20): sqrt, multiply, trig and random.
package unnamed;

import java.util.Random;

public final class MathUtil {
   static final long TWO_PI = 6588396L;
   private static final double ONE = 1048576.0;
   private static final double SQRT3 = 1.7320508075688772;
   private static final Random random = new Random();

   /**
    * Integer square root of the raw long by the bit-by-bit method, with no Q20 rescaling. For 10,
    * bit starts at 4, giving v 6 and result 4; bit 1 then gives v 1 and result 3.
    */
   public static final long sqrt(long v) {
      long result = 0L;
      long bit = 1L << 62;
      if(v <= 0L) {
         return 0L;
      }
      while(bit > v) {
         bit >>= 2;
      }
      while(bit != 0L) {
         if(v >= result + bit) {
            v -= result + bit;
            result = (result >> 1) + bit;
         } else {
            result >>= 1;
         }
         bit >>= 2;
      }
      return result;
   }

   public static final long multiply(long a, long b) {
      // With both operands below 2^31 the product fits in a long before the shift; for example,
      // 1.5 × 2.0 is 1572864 × 2097152 >> 20 = 3145728, which is 3.0.
      if(Math.abs(a) < 0x7FFFFFFFL && Math.abs(b) < 0x7FFFFFFFL) {
         return a * b >> 20;
      }
      if(Math.abs(a) < Math.abs(b)) {
         long t = a;
         a = b;
         b = t;
      }
      // exact floor(a*b / 2^20): split the larger operand into its integer and fraction parts
      return (a >> 20) * b + ((a & 0xFFFFFL) * b >> 20);
   }

   public static final long sin(long angle) {
      // The angle is first reduced to [0, 2pi), then converted to a double for Math and rounded
      // back to Q20.
      return toFixed(Math.sin(reduce(angle) / ONE));
   }

   public static final long cos(long angle) {
      return toFixed(Math.cos(reduce(angle) / ONE));
   }

   public static final long tan(long angle) {
      return toFixed(Math.tan(reduce(angle) / ONE));
   }

   public static final long atan2(long y, long x) {
      if(x == 0L && y == 0L) {
         return 0L;
      }
      // angle works on |y|, so the sign of y is put back afterwards.
      long result = (long)(angle(Math.abs((double)y), x) * ONE);
      if(y < 0L) {
         result = -result;
      }
      // keep the result in (-pi, pi]
      return result <= -3294198L ? 3294198L : result;
   }

   // Arc cosine of a Q20 cosine (clamped to [-1, 1]); radians Q20 in [0, pi].
   public static final long acos(long c) {
      if(c > 1048576L) {
         c = 1048576L;
      } else if(c < -1048576L) {
         c = -1048576L;
      }
      double d = c / ONE;
      return (long)(angle(Math.sqrt(1.0 - d * d), d) * ONE);
   }

   public static final int randomInt(int n) {
      if(n <= 0) {
         return 0;
      }
      // Returns a value from 0 to n inclusive. For Integer.MAX_VALUE, where n + 1 would overflow,
      // the mask gives any non-negative int.
      return n == Integer.MAX_VALUE ? random.nextInt() & n : random.nextInt(n + 1);
   }

   private static long reduce(long angle) {
      angle %= TWO_PI;
      return angle < 0L ? angle + TWO_PI : angle;
   }

   static long toFixed(double v) {
      return (long)Math.floor(v * ONE + 0.5);
   }

   // atan2 for y >= 0, in [0, pi]
   private static double angle(double y, double x) {
      if(x == 0.0) {
         return Math.PI / 2.0;
      }
      double a = atan(y / Math.abs(x));
      return x < 0.0 ? Math.PI - a : a;
   }

   // atan for t >= 0: reduce to |u| <= tan(pi/12), then the odd series
   private static double atan(double t) {
      if(t > 1.0) {
         return Math.PI / 2.0 - atan(1.0 / t);
      }
      double base = 0.0;
      if(t > 0.2679491924311227) {
         base = Math.PI / 6.0;
         // The identity atan(t) = pi/6 + atan((t√3 − 1)/(t + √3)) brings t down to at most
         // tan(pi/12). The twelve series terms below (k = 1..23) then suffice.
         t = (t * SQRT3 - 1.0) / (t + SQRT3);
      }
      double t2 = t * t;
      double term = t;
      double sum = 0.0;
      for(int k = 1; k <= 23; k += 2) {
         sum += term / k;
         term = -term * t2;
      }
      return base + sum;
   }
}
