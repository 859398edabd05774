// Stand-in for JSR-184 Texture2D: keeps its Image2D for getImage(), accepts any size and ignores its settings.
package javax.microedition.m3g;

public class Texture2D {
   private final Image2D image;

   public Texture2D(Image2D image) {
      this.image = image;
   }

   public Image2D getImage() {
      return image;
   }

   public void setBlending(int func) {
   }

   public void setFiltering(int levelFilter, int imageFilter) {
   }

   public void setWrapping(int wrapS, int wrapT) {
   }
}
