// Stand-in for JSR-184 TriangleStripArray: accepts explicit indices and strip lengths, keeps nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
   public TriangleStripArray(int[] indices, int[] stripLengths) {
   }
}
