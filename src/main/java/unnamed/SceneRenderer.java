/*
 * Draws one frame of a 3D scene onto a MIDP Graphics through the M3G immediate-mode API. render
 * binds the target and clears it with a background image that scrolls with camera yaw and pitch.
 * It then builds the camera transform from the race camera's vectors and draws the player node,
 * the node range in two passes, and the effect slots, before releasing the target. Node drawing
 * picks a detail level by distance, culls nodes that have a transform, and composes position,
 * center offset, rotation and scale into one shared Transform. One matrixScratch array serves the
 * camera and every node, and one Sprite3D is reused for all sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

// Positions and sizes are 20-bit fixed point; 9.536743e-07F (1 / 2^20) turns them into floats.
public final class SceneRenderer {

    private Background background;
    private Camera camera;
    private Transform cameraTransform;
    private Transform objectTransform;
    private int clipWidth;
    private int clipHeight;
    /**
     * 62914560 is 60 << 20, so the default perspective is 60 degrees.
     */
    public long fovDegrees;
    /**
     * Rebuilt each frame as the field of view scaled by clip width over height, still in fixed
     * point.
     */
    public long aspectFixed;
    /**
     * Row-major 4x4 matrix. loadMatrix and renderNode write only the first 12 entries, so the
     * bottom row stays 0, 0, 0, 1.
     */
    private float[] matrixScratch;
    private Transform tempTransform;
    private Sprite3D effectSprite;
    private Graphics3D graphics3D;
    /**
     * Static, so the decoded image outlives any renderer instance and is rebuilt only when
     * Scene.backgroundKey changes.
     */
    public static String cachedImageKey;
    public static Image2D cachedImage;
    public Transform spriteTransform;

    public SceneRenderer() {
        background = new Background();
        camera = new Camera();
        cameraTransform = new Transform();
        objectTransform = new Transform();
        fovDegrees = 62914560L;
        aspectFixed = fovDegrees;
        matrixScratch = new float[] {
                0.0f, 0.0f, 0.0f, 0.0f, 
                0.0f, 0.0f, 0.0f, 0.0f, 
                0.0f, 0.0f, 0.0f, 0.0f, 
                0.0f, 0.0f, 0.0f, 1.0f
        };
        tempTransform = new Transform();
        new Camera();
        new Transform();
        spriteTransform = new Transform();
        graphics3D = Graphics3D.getInstance();
    }

    public final void render(Graphics g, Scene session) {
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // Near and far planes are fixed at 2 and 8191.
        camera.setPerspective(9.536743e-07F * fovDegrees,
                (float) clipWidth / (float) clipHeight, 2.0F, 8191F);
        // Guarded so that a zero-height clip keeps the previous value instead of dividing by zero.
        if (clipHeight != 0)
            aspectFixed = ((long) clipWidth * fovDegrees) / (long) clipHeight;
        graphics3D.bindTarget(g, true, 0);
        updateBackground(g, session);
        loadMatrix(session.camera);
        graphics3D.setCamera(camera, cameraTransform);
        // The player node is moved to the camera position each frame before drawing.
        if (session.playerNode != null) {
            session.playerNode.position
                    .copyFrom(session.camera.position);
            renderNode(session.playerNode, graphics3D, session);
        }
        // Counters restart every frame, and renderNode adds to them.
        session.meshCount = 0;
        session.triangleTotal = 0;
        // Nodes without flag 0x100 are drawn first, the flagged ones afterwards.
        for (int i = session.rangeStart; i <= session.rangeEnd; i++) {
            ModelNode node;
            if ((node = session.nodes[i]) != null && node.visible
                    && (node.flags & 0x100) != 0x100)
                renderNode(node, graphics3D, session);
        }

        for (int i = session.rangeStart; i <= session.rangeEnd; i++) {
            ModelNode node;
            if ((node = session.nodes[i]) != null && node.visible
                    && (node.flags & 0x100) == 0x100)
                renderNode(node, graphics3D, session);
        }

        // Effects draw last, after every node, and receive this renderer so they can call
        // renderSprite.
        Effect[] slots = Effect.slots;
        for (int i = 0; i < Effect.slots.length; i++) {
            if (slots[i] != null)
                slots[i].render(this, session);
        }

        graphics3D.releaseTarget();
    }

    /**
     * A null key drops the cached image, leaving only the color. An unchanged key reuses the
     * Image2D without decoding again.
     */
    private void updateBackground(Graphics g, Scene session) {
        if (Scene.backgroundKey == null) {
            cachedImageKey = null;
            cachedImage = null;
        } else if (cachedImageKey == null) {
            cachedImageKey = Scene.backgroundKey;
            cachedImage = new Image2D(Image2D.RGB, Scene.backgroundData);
        } else if (!cachedImageKey.equals(Scene.backgroundKey)) {
            cachedImageKey = Scene.backgroundKey;
            cachedImage = new Image2D(Image2D.RGB, Scene.backgroundData);
        }
        background.setColor(session.bgColor);
        background.setImage(cachedImage);
        background.setImageMode(33, 32);
        // Color clearing is skipped only when bgColor is -1 and no image is set; depth is always
        // cleared.
        background.setColorClearEnable(session.bgColor != -1
                || cachedImage != null);
        background.setDepthClearEnable(true);
        if (cachedImage != null) {
            int width = cachedImage.getWidth();
            int height = cachedImage.getHeight();
            long divisor = MathUtil.TWO_PI;
            int scrollPercent = session.scrollPercent;
            // The vertical shift is pitch times srFactor in fixed point, limited by srMax and then
            // by srMin.
            int speedOffset = (int) Math.max(
                    Math.min(session.srFactor * session.camera.pitch >> 20,
                            session.srMax), session.srMin);
            int offsetY = (session.srOffset + speedOffset) + session.trailOffset;
            // Horizontal scroll follows |yaw| as a share of a full turn, scaled by scrollPercent
            // and evaluated left to right in long arithmetic. For example, width 256, a yaw of a
            // quarter of TWO_PI and 100 percent give offsetX 64.
            int offsetX = (int) (width * Math
                    .abs(session.camera.yaw) / divisor * scrollPercent / 100L);
            // The two modulo steps keep offsetX within 0..width-1.
            offsetX = offsetX % width + width;
            offsetX %= width;
            // Positive offsets are cut to zero, so the crop's y, -offsetY, is never negative.
            if (-offsetY < 0)
                offsetY = 0;
            background.setCrop(offsetX, -offsetY, width, height);
        }
        graphics3D.clear(background);
    }

    /**
     * Uses Manhattan distance from the camera in whole units, after dropping 20 fraction bits; a
     * distance equal to d is not beyond. For example, gaps of 600, 0 and 500 give 1100, which is
     * beyond 1000.
     */
    public final boolean isBeyondRange(Vec3 v, Scene session, long d) {
        Vec3 playerPos;
        long dist = Math.abs((playerPos = session.camera.position).x
                - v.x)
                + Math.abs(playerPos.y - v.y) + Math.abs(playerPos.z - v.z);
        if ((dist >> 20) > d)
            return true;
        else
            return false;
    }

    public final void renderNode(ModelNode node, Graphics3D graphics,
            Scene session) {
        node.setSkinIndex(node.skinIndex);
        boolean farRange = isBeyondRange(node.position, session, 1000L);
        Object partCore = null;
        MeshPart part;
        // Mesh 1 is used past 1000 units and mesh 0 nearer.
        if (farRange)
            part = node.getMesh(1);
        else
            part = node.getMesh(0);
        // Nodes without a transform are always drawn. Only transformed nodes are tested, using
        // their part's bounding radius and their camera-relative position.
        if (node.transform == null
                || session.isWithinBounds(part.boundingRadius, node.position.x
                        - session.camera.position.x,
                        node.position.y
                                - session.camera.position.y,
                        node.position.z
                                - session.camera.position.z)) {
            // Read right to left, the matrix applies -center, then rotation and scale, then
            // +center, then the node position.
            objectTransform.setIdentity();
            objectTransform.postTranslate(9.536743e-07F * node.position.x,
                    9.536743e-07F * node.position.y, 9.536743e-07F
                            * node.position.z);
            if (node.center != null) {
                objectTransform.postTranslate(9.536743e-07F * node.center.x,
                        9.536743e-07F * node.center.y, 9.536743e-07F
                                * node.center.z);
            }
            if (node.transform != null) {
                matrixScratch[0] = node.transform.m00;
                matrixScratch[1] = node.transform.m01;
                matrixScratch[2] = node.transform.m02;
                matrixScratch[3] = 0.0f;
                matrixScratch[4] = node.transform.m10;
                matrixScratch[5] = node.transform.m11;
                matrixScratch[6] = node.transform.m12;
                matrixScratch[7] = 0.0f;
                matrixScratch[8] = node.transform.m20;
                matrixScratch[9] = node.transform.m21;
                matrixScratch[10] = node.transform.m22;
                matrixScratch[11] = 0.0f;

                tempTransform.set(matrixScratch);
                // The 1/2^20 factor is further scaled by session.scale percent unless the node has
                // flag 0x10000; for example, a scale of 50 halves the node.
                float scaleFactor = 9.536743e-07F;
                if ((node.flags & 0x10000) == 0)
                    scaleFactor = scaleFactor * session.scale / 100.0F;
                tempTransform.postScale(scaleFactor, scaleFactor, scaleFactor);
                objectTransform.postMultiply(tempTransform);
            }
            if (node.center != null) {
                objectTransform.postTranslate(-9.536743e-07F * node.center.x,
                        -9.536743e-07F * node.center.y, -9.536743e-07F
                                * node.center.z);
            }
            // Counts every node that passes the cull, whichever branch draws it.
            session.meshCount++;

            // A full Mesh draws each submesh with its own index buffer and appearance. Otherwise
            // the loose vertex buffer and strip array are drawn, and only that path adds to
            // triangleTotal.
            if (part.mesh != null) {
                int submeshCount = part.mesh.getSubmeshCount();
                for (int i = 0; i < submeshCount; i++)
                    graphics.render(part.mesh.getVertexBuffer(),
                            part.mesh.getIndexBuffer(i),
                            part.mesh.getAppearance(i), objectTransform, 1);
            } else if (part.vertexBuffer != null) {
                graphics.render(part.vertexBuffer, part.stripArray,
                        part.appearance, objectTransform, 1);
                session.triangleTotal += part.triangleCount;
            }
        }
    }

    /**
     * The Sprite3D is built once, as a scaled sprite, then reused with the new image on each call.
     * A scaled M3G sprite is a unit square centered on its origin, so an uncentered sprite is
     * raised by half its scale to put its lower edge at position.
     */
    public final void renderSprite(ResourceCache texture, int cropX, int cropY,
            int cropWidth, int cropHeight, Vec3 position, long scale,
            boolean centered) {
        Image2D image = texture.loader.texture.getImage();
        if (effectSprite == null) {
            Appearance appearance = new Appearance();
            CompositingMode compositingMode;
            (compositingMode = new CompositingMode()).setBlending(65);
            appearance.setCompositingMode(compositingMode);
            effectSprite = new Sprite3D(true, image, appearance);
        } else {
            effectSprite.setImage(image);
        }
        effectSprite.setCrop(cropX, cropY, cropWidth, cropHeight);
        spriteTransform.setIdentity();
        if (centered) {
            spriteTransform.postTranslate(9.536743e-07F * position.x,
                    9.536743e-07F * position.y, 9.536743e-07F * position.z);
        } else {
            spriteTransform.postTranslate(9.536743e-07F * position.x,
                    9.536743e-07F * position.y + ((float) scale * 9.536743e-07F)
                            / 2.0F, 9.536743e-07F * position.z);
        }
        spriteTransform.postScale(9.536743e-07F * scale, 9.536743e-07F * scale,
                9.536743e-07F * scale);
        graphics3D.render(effectSprite, spriteTransform);
    }

    // Builds the camera matrix from the vehicle's vectors and position.
    private void loadMatrix(RaceCamera vehicle) {
        // Column 0 is the right vector, column 1 is right × forward shifted back 20 bits, column 2
        // is the negated forward vector because an M3G camera looks down its -Z axis, and column 3
        // is the position.
        matrixScratch[0] = 9.536743e-07F * vehicle.rightDir.x;
        matrixScratch[1] = 9.536743e-07F
                * (vehicle.rightDir.y * vehicle.forwardDir.z - vehicle.rightDir.z
                        * vehicle.forwardDir.y >> 20);
        matrixScratch[2] = -9.536743e-07F
                * vehicle.forwardDir.x;
        matrixScratch[3] = 9.536743e-07F * vehicle.position.x;
        matrixScratch[4] = 9.536743e-07F * vehicle.rightDir.y;
        matrixScratch[5] = 9.536743e-07F
                * (vehicle.rightDir.z * vehicle.forwardDir.x - vehicle.rightDir.x
                        * vehicle.forwardDir.z >> 20);
        matrixScratch[6] = -9.536743e-07F
                * vehicle.forwardDir.y;
        matrixScratch[7] = 9.536743e-07F * vehicle.position.y;
        matrixScratch[8] = 9.536743e-07F * vehicle.rightDir.z;
        matrixScratch[9] = 9.536743e-07F
                * (vehicle.rightDir.x * vehicle.forwardDir.y - vehicle.rightDir.y
                        * vehicle.forwardDir.x >> 20);
        matrixScratch[10] = -9.536743e-07F
                * vehicle.forwardDir.z;
        matrixScratch[11] = 9.536743e-07F * vehicle.position.z;
        // If set throws, the exception is swallowed and the camera keeps its previous transform.
        try {
            cameraTransform.set(matrixScratch);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final MeshPart createMeshPart() {
        return new MeshPart();
    }

    public final TextureLoader createLoader() {
        return new TextureLoader();
    }

}
