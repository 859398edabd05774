// Menu sky: loads "/<name>.png" as the scene background image that SceneRenderer draws, or clears it.
package unnamed;

public final class SkyBox {
   public static final void load(String name) {
      Scene.loadSkyTexture(name == null ? null : "/" + name + ".png");
   }

   public static final void release() {
      Scene.backgroundKey = null;
      Scene.backgroundData = null;
      // SceneRenderer's cached image is dropped as well, so neither class still holds the sky.
      SceneRenderer.cachedImageKey = null;
      SceneRenderer.cachedImage = null;
   }
}
