// Stand-in for JSR-184 Sprite3D: draws nothing, accepts its image, appearance and crop.
package javax.microedition.m3g;

public class Sprite3D extends Node {
   public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
   }

   public void setImage(Image2D image) {
   }

   public void setCrop(int x, int y, int width, int height) {
   }
}
