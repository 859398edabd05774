// Menu sky: loads "/<name>.png" as the scene background image that SceneRenderer draws, or clears it.
package unnamed;

public final class SkyBox {
   public static final void load(String name) {
      Config2.loadSkyTexture(name == null ? null : "/" + name + ".png");
   }

   public static final void release() {
      Config2.backgroundKey = null;
      Config2.backgroundData = null;
      SceneRenderer.cachedImageKey = null;
      SceneRenderer.cachedImage = null;
   }
}
