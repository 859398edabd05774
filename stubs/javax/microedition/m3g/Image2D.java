// Stand-in for JSR-184 Image2D: keeps no pixels, only the width and height callers read back.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
   public static final int RGB = 99;

   private final int width;
   private final int height;

   public Image2D(int format, Object image) {
      Image img = (Image) image;
      width = img.getWidth();
      height = img.getHeight();
   }

   public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
      this.width = width;
      this.height = height;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }
}
