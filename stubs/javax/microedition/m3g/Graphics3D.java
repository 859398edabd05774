// Stand-in for JSR-184 Graphics3D: draws nothing; one shared instance that accepts every call.
package javax.microedition.m3g;

public class Graphics3D {
   private static Graphics3D instance;

   private Graphics3D() {
   }

   public static synchronized Graphics3D getInstance() {
      if (instance == null)
         instance = new Graphics3D();
      return instance;
   }

   public void bindTarget(Object target, boolean depthBuffer, int hints) {
   }

   public void releaseTarget() {
   }

   public void setCamera(Camera camera, Transform transform) {
   }

   /**
    * Does nothing here; in JSR-184, clear and render draw into the bound target.
    */
   public void clear(Background background) {
   }

   public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
   }

   public void render(Node node, Transform transform) {
   }
}
