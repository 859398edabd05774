// Stand-in for JSR-184 CompositingMode: accepts blending and depth settings and keeps nothing.
package javax.microedition.m3g;

public class CompositingMode {
   public void setBlending(int mode) {
   }

   public void setAlphaThreshold(float threshold) {
   }

   public void setAlphaWriteEnable(boolean enable) {
   }

   public void setColorWriteEnable(boolean enable) {
   }

   public void setDepthTestEnable(boolean enable) {
   }

   public void setDepthWriteEnable(boolean enable) {
   }
}
