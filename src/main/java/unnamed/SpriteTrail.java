package unnamed;

/**
 * Trail of ground quads kept in a ring of 16 scene nodes. The oldest node is replaced when its
 * slot comes round again.
 */
public final class SpriteTrail {
    private ModelNode[] sprites = new ModelNode[16];  // recently spawned path quads
    private int spriteIndex = -1; // ring-buffer index into sprites[]

    private ResourceCache texture;
    private short[] texCoords = new short[12];  // 6 verts x (u, v) for the trail texture

    private Vec3 lastPos = new Vec3();  // position at the last accepted update

    private Vector2 prevPointA = new Vector2();
    private Vector2 prevPointB = new Vector2();

    /**
     * 20-bit fixed point: 100 and 20 units. Squares are shifted back by 20 to stay in scale, so 20
     * gives 400.
     */
    private static long maxDistance = 100 << 20;
    private static long minDistance = 20 << 20;
    private static long maxDistanceSq = maxDistance * maxDistance >> 20;
    private static long minDistanceSq = minDistance * minDistance >> 20;
    private static Vector2 offset = new Vector2();
    private static Vector2 scaledPos = new Vector2();

    private static Vector2 pointA = new Vector2();
    private static Vector2 pointB = new Vector2();
    private static Vector2 leftEdge = new Vector2();
    private static Vector2 rightEdge = new Vector2();
    private static Vector2 bottomEdge = new Vector2();
    private static Vector2 topEdge = new Vector2();
    private static short[] vertices = new short[18];
    private int frameCounter;

    // Constructs a SpriteTrail. texturePath = trail sprite image resource name.
    // (u, v) and (w, h): UV rectangle within the texture for the trail quad.
    public SpriteTrail(String texturePath, int u, int v, int w, int h) {
        spriteIndex = -1;
        texture = ResourceCache.acquire(texturePath);

        // UV quad layout: (u+w-1, v+h-1), (u+w-1, v), (u, v), (u+w-1, v+h-1), (u, v), (u, v+h-1).
        texCoords[0]  = (short)(u + w - 1);
        texCoords[1]  = (short)(v + h - 1);
        texCoords[2]  = (short)(u + w - 1);
        texCoords[3]  = (short)v;
        texCoords[4]  = (short)u;
        texCoords[5]  = (short)v;
        texCoords[6]  = (short)(u + w - 1);
        texCoords[7]  = (short)(v + h - 1);
        texCoords[8]  = (short)u;
        texCoords[9]  = (short)v;
        texCoords[10] = (short)u;
        texCoords[11] = (short)(v + h - 1);
    }

    // Update the trail: spawn a new quad if enough distance has been travelled.
    // pos  = current world position.
    // dir  = movement direction vector.
    // width = trail width.
    public final void update(Vec3 pos, Vec3 dir, long width, Scene config) {
        // Check movement distance to decide if we should spawn a new quad.
        if (spriteIndex >= 0) {
            offset.set(pos.x - lastPos.x, pos.z - lastPos.z);
            long distSq;
            // A move shorter than 20 units changes nothing, not even lastPos.
            if ((distSq = offset.lengthSquared()) < minDistanceSq) return; // too close to last spawn — skip
            // After a jump of more than 100 units, no quad bridges the gap. Earlier quads stay in
            // the scene until overwritten.
            if (distSq > maxDistanceSq) spriteIndex = -1; // too far — reset ring
        }

        // Compute quad vertices from direction and width.
        // Project the movement direction onto the XZ plane.
        scaledPos.set(dir.x, dir.z);
        scaledPos.setLength(width / 2L);

        // perpendicular to direction for left/right extents.
        scaledPos.copyFrom(scaledPos.perpendicular());

        // pointA is the positive side, pointB the negative side.
        pointA.copyFrom(scaledPos);
        pointB.copyFrom(scaledPos);
        pointB.negate();  // negative perpendicular for the other side

        // Quads are built only on alternate accepted updates, and never on the first one after a
        // reset.
        if (spriteIndex >= 0 && (++frameCounter & 1) == 1) {
            // Build two triangles forming the quad.
            leftEdge.copyFrom(pointA);
            rightEdge.copyFrom(pointB);
            bottomEdge.copyFrom(prevPointA);  // previous end-point
            // The previous points are relative to lastPos. Subtracting the movement makes them
            // relative to pos, where the node is placed.
            bottomEdge.subtract(offset);
            topEdge.copyFrom(prevPointB);    // previous starting point
            topEdge.subtract(offset);
            // Shifting by 20 turns fixed point into whole units for the short vertex array. y is
            // fixed at 5.
            vertices[0] = (short)(topEdge.x >> 20);
            vertices[1] = 5; // y constant
            vertices[2] = (short)(topEdge.y >> 20);
            vertices[3] = (short)(rightEdge.x >> 20);
            vertices[4] = 5;
            vertices[5] = (short)(rightEdge.y >> 20);
            vertices[6] = (short)(leftEdge.x >> 20);
            vertices[7] = 5;
            vertices[8] = (short)(leftEdge.y >> 20);
            vertices[9] = (short)(topEdge.x >> 20);
            vertices[10] = 5;
            vertices[11] = (short)(topEdge.y >> 20);
            vertices[12] = (short)(leftEdge.x >> 20);
            vertices[13] = 5;
            vertices[14] = (short)(leftEdge.y >> 20);
            vertices[15] = (short)(bottomEdge.x >> 20);
            vertices[16] = 5;
            vertices[17] = (short)(bottomEdge.y >> 20);

            // Create a ModelNode for this trail segment and register it in the scene.
            if (sprites[spriteIndex] != null) config.removeModel(sprites[spriteIndex]);
            sprites[spriteIndex] = new ModelNode(vertices, texCoords, texture);
            sprites[spriteIndex].transform = new Matrix();
            sprites[spriteIndex].position.copyFrom(pos);
            sprites[spriteIndex].visible = true;
            sprites[spriteIndex].flags = 280;
            config.addModel(sprites[spriteIndex]);
        }

        // The first update after a reset only records the position and edge points.
        if (spriteIndex < 0) spriteIndex = 0;
        else spriteIndex = (spriteIndex + 1) % 16;
        lastPos.copyFrom(pos);
        prevPointA.copyFrom(pointA);
        prevPointB.copyFrom(pointB);
    }
}
