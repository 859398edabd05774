// Stand-in for JSR-184 PolygonMode: the two constants callers name, setters that keep nothing.
package javax.microedition.m3g;

public class PolygonMode {
   public static final int CULL_BACK = 160;
   public static final int SHADE_FLAT = 164;

   public void setLocalCameraLightingEnable(boolean enable) {
   }

   public void setTwoSidedLightingEnable(boolean enable) {
   }

   public void setShading(int mode) {
   }

   public void setCulling(int mode) {
   }

   public void setPerspectiveCorrectionEnable(boolean enable) {
   }
}
