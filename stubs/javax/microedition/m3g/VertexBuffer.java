// Stand-in for JSR-184 VertexBuffer: accepts positions, texture coordinates and colour, keeps nothing.
package javax.microedition.m3g;

public class VertexBuffer {
   public void setPositions(VertexArray positions, float scale, float[] bias) {
   }

   public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
   }

   public void setDefaultColor(int argb) {
   }
}
