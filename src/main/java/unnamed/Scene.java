// Render scene of one race (node list and scene parameters) plus the global quality switches and renderer.
package unnamed;

public final class Scene {
   // the race's SceneRenderer, which makes the mesh parts and texture loaders (set before the first ModelNode is built)
   public static SceneRenderer renderer;

   // sky image drawn by SceneRenderer
   public static String backgroundKey;
   public static Object backgroundData;

   // quality switches
   public static int effectSlots = 4;
   public static boolean sparkEnabled = true;
   public static boolean glowEnabled = true;
   public static boolean ringEnabled = true;
   public static boolean longRingEnabled = true;
   public static boolean brakeLightEnabled = true;
   public static boolean tailLightsEnabled = true;
   public static boolean shadowsEnabled = true;
   public static boolean tyreMarksEnabled = true;
   public static boolean effectsEnabled = true;
   public static String[] flag16Names;
   public static String[] flag256Names;
   public static String[] highlightNames;

   // scene parameters (percent / ints as read from the track cfg)
   public int scale = 100;
   public int bgColor = -1;
   public int srFactor = -128;
   public int srMax = 48;
   public int srMin = -48;
   public int srOffset = 20;
   public int moveSpeed;
   public int location;
   public int scrollPercent = 100;
   public int trailOffset;
   // shadow light direction (towards the light), Q20
   public long lightX = 0x40000;
   public long lightY = 0x100000;
   public long lightZ = 0x40000;
   public long frameTime;
   public int drawnTiles;
   public RaceCamera camera;
   public ModelNode playerNode;

   // scene node list, drawn from rangeStart to rangeEnd inclusive
   public ModelNode[] nodes = new ModelNode[64];
   public int rangeStart = 0;
   public int rangeEnd = -1;
   public int meshCount;
   public int triangleTotal;

   /**
    * Adding a node already in the list does nothing. The array doubles when full.
    */
   public final void addModel(ModelNode node) {
      if (node == null) return;
      int i = node.sceneIndex;
      if (i >= 0 && i <= rangeEnd && nodes[i] == node) return;
      if (rangeEnd + 1 >= nodes.length) {
         ModelNode[] grown = new ModelNode[nodes.length * 2];
         System.arraycopy(nodes, 0, grown, 0, nodes.length);
         nodes = grown;
      }
      nodes[++rangeEnd] = node;
      node.sceneIndex = rangeEnd;
   }

   /**
    * Swap-with-last removal reorders the list; the moved node's sceneIndex follows it. Removing
    * the last node also works, since it swaps with itself.
    */
   public final void removeModel(ModelNode node) {
      if (node == null) return;
      int i = node.sceneIndex;
      if (i < 0 || i > rangeEnd || nodes[i] != node) return;
      ModelNode last = nodes[rangeEnd];
      nodes[i] = last;
      last.sceneIndex = i;
      nodes[rangeEnd--] = null;
      node.sceneIndex = -1;
   }

   /**
    * Resetting sceneIndex lets the nodes be added again later.
    */
   public final void removeAll() {
      for (int i = 0; i <= rangeEnd; i++) {
         nodes[i].sceneIndex = -1;
         nodes[i] = null;
      }
      rangeEnd = -1;
   }

   // culling: false when a node of this radius at this offset from the camera cannot be seen
   public final boolean isWithinBounds(long radius, long dx, long dy, long dz) {
      if (camera == null) return true;
      // Q20 values are reduced to Q10 so the products below stay within long. The radius grows
      // with scales over 100 and has a 4-unit margin.
      long r = (radius >> 10) * Math.max(scale, 100) / 100 + 4096;
      long x = dx >> 10, y = dy >> 10, z = dz >> 10;
      long far = 8192L << 10;
      // Anything over 8192 units from the camera on any axis is culled.
      if (Math.abs(x) > far + r || Math.abs(y) > far + r || Math.abs(z) > far + r) return false;
      Vec3 f = camera.forwardDir;
      long ahead = (x * (f.x >> 10) + y * (f.y >> 10) + z * (f.z >> 10)) >> 10;
      if (ahead < -r) return false;
      // generous 45 degree cone around the view direction
      long side = (x * (f.z >> 10) - z * (f.x >> 10)) >> 10;
      // Only x and z set the sideways offset, so the cone ignores height.
      return Math.abs(side) <= Math.max(ahead, 0) + r;
   }

   // bounding radius of a vertex set (x,y,z triples), Q20 world units
   public static final long computeBoundingRadius(short[] verts) {
      long max = 0;
      for (int i = 0; i + 2 < verts.length; i += 3) {
         long d = (long) verts[i] * verts[i] + (long) verts[i + 1] * verts[i + 1] + (long) verts[i + 2] * verts[i + 2];
         if (d > max) max = d;
      }
      return (MathUtil.sqrt(max) + 1) << 20;
   }

   public static final void loadSkyTexture(String path) {
      Object image = path == null ? null : GameStorage.loadImage(path);
      backgroundData = image;
      // The key is cleared with the image, so a key is only set together with its data.
      backgroundKey = image == null ? null : path;
   }
}
