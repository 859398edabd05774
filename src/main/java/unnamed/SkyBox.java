// Menu sky: loads "/<name>.png" as the scene background image that SceneRenderer draws, or clears it.
package unnamed;

public final class SkyBox {
   public static final void load(String name) {
      if (name == null) {
         Config2.loadSkyTexture(null);
         return;
      }
      if (!name.startsWith("/")) name = "/" + name;
      if (!name.endsWith(".png")) name = name + ".png";
      Config2.loadSkyTexture(name);
   }

   public static final void release() {
      Config2.backgroundKey = null;
      Config2.backgroundData = null;
      SceneRenderer.cachedImageKey = null;
      SceneRenderer.cachedImage = null;
   }
}
