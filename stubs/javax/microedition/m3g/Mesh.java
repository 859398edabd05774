// Stand-in for JSR-184 Mesh: only the getters callers compile against; an empty mesh.
package javax.microedition.m3g;

public class Mesh {
   public int getSubmeshCount() {
      return 0;
   }

   public VertexBuffer getVertexBuffer() {
      return null;
   }

   public IndexBuffer getIndexBuffer(int index) {
      return null;
   }

   public Appearance getAppearance(int index) {
      return null;
   }
}
