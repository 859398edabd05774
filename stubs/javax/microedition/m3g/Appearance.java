// Stand-in for JSR-184 Appearance: keeps the CompositingMode set (null before); ignores the rest.
package javax.microedition.m3g;

public class Appearance {
   private CompositingMode compositingMode;

   public void setCompositingMode(CompositingMode mode) {
      compositingMode = mode;
   }

   public CompositingMode getCompositingMode() {
      return compositingMode;
   }

   public void setPolygonMode(PolygonMode mode) {
   }

   public void setTexture(int index, Texture2D texture) {
   }
}
