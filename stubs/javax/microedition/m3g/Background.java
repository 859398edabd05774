// Stand-in for JSR-184 Background: clears nothing, accepts its settings.
package javax.microedition.m3g;

public class Background {
   public void setColor(int argb) {
   }

   public void setImage(Image2D image) {
   }

   public void setImageMode(int modeX, int modeY) {
   }

   public void setColorClearEnable(boolean enable) {
   }

   public void setDepthClearEnable(boolean enable) {
   }

   public void setCrop(int x, int y, int width, int height) {
   }
}
