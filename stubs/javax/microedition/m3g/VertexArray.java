// Stand-in for JSR-184 VertexArray: copies the 16-bit values handed to set(), draws nothing.
package javax.microedition.m3g;

public class VertexArray {
   private final int components;
   private final short[] values;

   public VertexArray(int numVertices, int numComponents, int componentSize) {
      components = numComponents;
      values = new short[numVertices * numComponents];
   }

   public void set(int firstVertex, int numVertices, short[] src) {
      System.arraycopy(src, 0, values, firstVertex * components, numVertices * components);
   }
}
