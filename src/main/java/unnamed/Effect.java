/*
 * Keeps up to 64 short-lived sprite effects in a static slot table and renders each one as a
 * sprite that steps through cells of a texture and grows over time. Creating an effect registers
 * it in the first empty slot, or kills it at once when effects are disabled or the table is full.
 * Each render call adds the scene's frame time to elapsed, derives the cell and size from it, and
 * then loops or kills the effect once the duration has passed. Times, sizes and velocities use 20
 * fractional bits, with 1048576 as 1.0.
 */
package unnamed;

public final class Effect {
    public static Effect[] slots = new Effect[64];
    private int slot;
    private ResourceCache texture;  // texture for this effect
    public int cellWidth;
    public int cellHeight;
    /**
     * Pairs of (u, v) texture coordinates, one per cell, shown in order over the duration.
     */
    private short[] pathPoints;
    public long elapsed;
    public long duration;
    public Vec3 position = new Vec3();
    private long startSize;
    /**
     * Size gained per unit of elapsed time, as a fraction of startSize.
     */
    private long growth;
    private boolean looping;
    public boolean dead;
    public boolean flipX;
    public boolean flipY;
    public boolean centered;
    /**
     * Entries here are moved by updateAll, and dead entries are cleared from it.
     */
    private static Effect[] activeEffects = new Effect[64];
    private long velocityX;
    private long velocityY;
    private long velocityZ;
     /**
      * Each row gives three 32-pixel cells side by side on one texture row.
      */
     private final static short[] PATH_ROW0 = new short[]{128, 0, 160, 0, 192, 0};
    private final static short[] PATH_ROW1 = new short[]{128, 32, 160, 32, 192, 32};
    private final static short[] PATH_ROW2 = new short[]{128, 64, 160, 64, 192, 64};
    
    private Effect(ResourceCache texture, short[] pathPoints, int cellWidth, int cellHeight, long duration, Vec3 pos, long startSize, long growth, boolean looping) {
        dead = false;
        flipX = false;
        flipY = false;
        centered = true;
        slot = -1;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.texture = texture;
        this.pathPoints = pathPoints;
        position.copyFrom(pos);
        this.duration = duration;
        this.startSize = startSize;
        this.growth = growth;
        this.looping = looping;
        register(this);
    }

    // Registers an effect in the first free entry of slots; kills it when effects are
    // disabled or all slots are taken.
    public static final void register(Effect effect) {
        if (!Scene.effectsEnabled) {
            effect.kill();
        } else if (effect.slot >= 0) {
            // already registered
        } else {
            effect.slot = 0;

            // Stops at the first null slot; if all 64 are taken, slot ends at 64.
            for(int index = 0; index < 64 && slots[effect.slot] != null; ++index) {
                ++effect.slot;
            }

            if (effect.slot < 64) {
                slots[effect.slot] = effect;
            } else {
                effect.kill();
            }
        }
    }

       public static final Effect create(ResourceCache texture, short[] pathPoints, int cellWidth, int cellHeight, long duration, Vec3 pos, long startSize, long growth, boolean looping) {
        return new Effect(texture, pathPoints, cellWidth, cellHeight, duration, pos, startSize, growth, looping);
    }

    // Advances this effect and renders its current frame; loops or kills it once the duration has passed.
    public final void render(SceneRenderer renderer, Scene config) {
        if (!Scene.effectsEnabled) {
            return;
        }

        int cellW = this.cellWidth;
        int cellH = this.cellHeight;
        elapsed += config.frameTime;

        // Example: three cells, duration 524288 and elapsed 262144 give step 262144*3/524288 = 1,
        // the second cell.
        int step = (int)(elapsed * (pathPoints.length / 2) / duration);
        int count = pathPoints.length >> 1;
        if (step >= 0 && step < count) {
            int UV_u = pathPoints[step << 1];
            // Mirroring starts at the cell's far edge and passes a negative width to the renderer.
            if(flipX) {
                UV_u += cellW;
                cellW = -cellW;
            }
            int UV_v = pathPoints[(step << 1) + 1];
            if(flipY) {
                UV_v += cellH;
                cellH = -cellH;
            }
            // Example: elapsed 262144 and growth 1048576 give factor 262144+1048576 = 1310720
            // (1.25), so a startSize of 10485760 becomes 13107200.
            long size = startSize * ((elapsed * growth >> 20) + 1048576L) >> 20;
            renderer.renderSprite(texture, UV_u, UV_v, cellW, cellH, position, size, centered);
            
       } else if (looping) {
            // Subtracting keeps the overshoot, so the next cycle resumes at the matching point
            // rather than at zero.
            elapsed -= duration;
        } else {
            kill();
        }
    }

    public final void kill() {
        dead = true;
        // The range check skips slot -1 (never registered) and 64 (table was full).
        if (slot >= 0 && slot < 64) {
            slots[slot] = null;
        }
        slot = -1;
    }

    public static final void killAll() {
        for (int i = 0; i < Effect.slots.length; ++i) {
            if (Effect.slots[i] != null) {
               Effect.slots[i].kill();
            }
        }
    }

    /**
     * Moves each live entry by velocity times dt, shifted right 20 bits to stay in fixed point.
     */
    public static final void updateAll(long dt) {
        for (int i = 0; i < Effect.activeEffects.length; ++i) {
            Effect effect;
            if ((effect = Effect.activeEffects[i]) != null) {
                if (effect.dead) {
                    Effect.activeEffects[i] = null;
                } else {
                    effect.position.x += effect.velocityX * dt >> 20;
                    effect.position.y += effect.velocityY * dt >> 20;
                    effect.position.z += effect.velocityZ * dt >> 20;
                }
            }
        }
    }

    public static final void clearActive() {
        for (int i = 0; i < Effect.activeEffects.length; ++i) {
            Effect.activeEffects[i] = null;
            
        }
    }

       public static final Effect createSpark(Vec3 pos) {
        // Each factory uses a half-unit duration (524288) and a start size of 10.0; createLongRing
        // doubles both the start size and the growth.
        return create(ResourceCache.acquire("/effects"), PATH_ROW0, 32, 32, 524288L, pos, 10485760L, 1048576L, false);
    }

    public static final Effect createGlow(Vec3 pos) {
        return create(ResourceCache.acquire("/effects"), PATH_ROW1, 32, 32, 524288L, pos, 10485760L, 1048576L, false);
    }

    public static final Effect createRing(Vec3 pos) {
        return create(ResourceCache.acquire("/effects"), PATH_ROW2, 32, 32, 524288L, pos, 10485760L, 1048576L, false);
    }

    public static final Effect createLongRing(Vec3 pos) {
        return create(ResourceCache.acquire("/effects"), PATH_ROW2, 32, 32, 524288L, pos, 20971520L, 2097152L, false);
    }
}
