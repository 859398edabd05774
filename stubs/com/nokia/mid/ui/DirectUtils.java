// Stand-in for Nokia UI DirectUtils: a DirectGraphics that hands flips and rotations to MIDP Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
   // Where each MIDP Sprite.TRANS_* value (the index) sends the point (1, 2), screen y pointing down.
   private static final int[] PX = { 1, 1, -1, -1, 2, -2, 2, -2 };
   private static final int[] PY = { 2, -2, 2, -2, 1, 1, -1, -1 };

   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                  anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
         }
      };
   }

   // Nokia applies the flips first, then rotates counter-clockwise by the angle in the low bits.
   static int toTransform(int manipulation) {
      int x = 1, y = 2;
      if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0)
         x = -x;
      if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0)
         y = -y;
      for (int r = (manipulation & 0x1FFF) / 90 % 4; r > 0; r--) {
         int t = x;
         x = y;
         y = -t;
      }
      int t = 0;
      while (PX[t] != x || PY[t] != y)
         t++;
      return t;
   }
}
