/*
 * Keeps one texture loader per image path, or per path and palette pair, in a static table so that
 * repeated requests share it. acquire and acquireWithPalette create an entry on first use.
 * releaseUnused drops the loader of each entry not named in a keep list but leaves the entry in
 * the table, and the next acquire of that key builds and loads a new loader in place.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
    /**
     * Keys are the path, or path + "!" + palettePath; values are ResourceCache entries.
     */
    private static Hashtable cache;
    public TextureLoader loader;

    public static final ResourceCache acquire(final String path) {
        ResourceCache resource;
        // A hit that still has its loader is returned as it is; a hit whose loader was released is
        // reloaded in place.
        if ((resource = (ResourceCache) ResourceCache.cache.get(path)) == null) {
            resource = new ResourceCache(path);
            ResourceCache.cache.put(path, resource);
        } else if (resource.loader == null) {
            resource.loader = Scene.renderer.createLoader();
            resource.loader.load(path);
        }
        return resource;
    }

    public static final ResourceCache acquireWithPalette(final String path, final String palettePath) {
        ResourceCache resource;
        if ((resource = (ResourceCache) ResourceCache.cache
                .get(new StringBuffer().append(path).append("!").append(palettePath).toString())) == null) {
            resource = new ResourceCache(path, palettePath);
            ResourceCache.cache.put(new StringBuffer().append(path).append("!").append(palettePath).toString(), resource);
        } else if (resource.loader == null) {
            resource.loader = Scene.renderer.createLoader();
            resource.loader.loadWithPalette(path, palettePath);
        }
        return resource;
    }

    private ResourceCache(final String path) {
        this.loader = Scene.renderer.createLoader();
        this.loader.load(path);
    }

    private ResourceCache(final String path, final String palettePath) {
        this.loader = Scene.renderer.createLoader();
        this.loader.loadWithPalette(path, palettePath);
    }

    public static final void releaseUnused(final String[] keepKeys) {
        String keysLog = "";
        String freedLog = "";
        final Enumeration e = ResourceCache.cache.keys();
        while (e.hasMoreElements()) {
            final Object key;
            // Every key is appended to keysLog; only keys missing from keepKeys are released.
            keysLog = new StringBuffer().append(keysLog).append(key = e.nextElement()).append(",\t").toString();
            if (!ModelNode.contains(key, keepKeys)) {
                final ResourceCache resource;
                if ((resource = (ResourceCache) ResourceCache.cache.get(key)) == null) {
                    continue;
                }
                if (resource.loader == null) {
                    continue;
                }
                // Only the loader reference is dropped; the entry stays so that acquire can reload
                // it.
                resource.loader = null;
                freedLog = new StringBuffer().append(freedLog).append(key).append(",\t").toString();
            }
        }
        // Asks the VM to reclaim the loaders just dropped.
        System.gc();
    }

    /**
     * Fails after releaseUnused has freed this entry, until the entry is acquired again.
     */
    public final boolean isBlended() {
        return this.loader.isBlended();
    }

    static {
        ResourceCache.cache = new Hashtable();
    }
}
