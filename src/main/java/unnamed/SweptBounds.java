/*
 * Tracks a rectangle in the plane through a current and a previous pose, each a position plus a
 * value named time that is used as the rotation. setPosition shifts the current pose into the
 * previous slot and rewind restores it; both mark the cached box dirty. getBounds then lazily
 * rebuilds the corners of both poses and an integer box around them. sweep writes a separate
 * corner set re-expressed against another point and rotation. Static scratch vectors are shared by
 * every instance, so a vector returned by translatedCorner or backtrackCorner is overwritten by
 * the next call.
 */
package unnamed;

public final class SweptBounds {

    /**
     * The constructor sets this to 1, and allocateCorners and initCorners act only in that state.
     */
    public int state;
    public int index;
    public Vector2 position;
    public Vector2 prevPosition;
    public long time;
    public long prevTime;
    public long width;
    public long depth;
    public long height;
    private static Vector2 tempA = new Vector2();
    private static Vector2 tempB = new Vector2();
    private static Vector2 tempC = new Vector2();
    /**
     * The four arrays are parallel: baseCorners holds the unrotated shape, prevCorners and
     * currCorners place it at each pose, and sweptCorners holds the output of sweep or
     * updateSweptCorners.
     */
    public Vector2[] baseCorners = null;
    public Vector2[] prevCorners = null;
    public Vector2[] currCorners = null;
    public Vector2[] sweptCorners = null;
    private static Vector2 scratchA = new Vector2();
    private static Vector2 scratchB = new Vector2();
    private boolean boundsDirty;
    private int[] bounds;

    public SweptBounds(long width, long depth, long height) {
        state = 0;
        index = -1;
        position = new Vector2();
        prevPosition = new Vector2();
        boundsDirty = true;
        bounds = new int[4];
        state = 1;
        allocateCorners(4);
        this.width = width;
        this.depth = depth;
        this.height = height;
        initCorners();
    }

    public final void allocateCorners(int size) {
        switch (state) {
        case 1: 
            int length = size;
            baseCorners = new Vector2[length];
            prevCorners = new Vector2[length];
            currCorners = new Vector2[length];
            sweptCorners = new Vector2[length];
            for (int i = 0; i < length; i++) {
                baseCorners[i] = new Vector2();
                prevCorners[i] = new Vector2();
                currCorners[i] = new Vector2();
                sweptCorners[i] = new Vector2();
            }
            break;
        default:
            return;
        }
    }

    /**
     * Corners run x from width/2 to -width/2 and y from -depth to height. For example, width 4,
     * depth 1 and height 3 give (2,-1), (-2,-1), (-2,3) and (2,3).
     */
    private void initCorners() {
        switch (state) {
        case 1: 
            baseCorners[0].set(width / 2L, -depth);
            baseCorners[1].set(-width / 2L, -depth);
            baseCorners[2].set(-width / 2L, height);
            baseCorners[3].set(width / 2L, height);
            break;
        default:
            return;
        }
    }

    /**
     * tempB is how far prevPosition shifts when its offset from vec1 is rotated by -time. tempC is
     * the motion since the previous pose, less vec2, rotated by -time. Each swept corner is the
     * base corner rotated by this.time - time, placed at prevPosition, then moved by both.
     */
    public final void sweep(Vector2 vec1, Vector2 vec2, long time) {
        tempA.copyFrom(prevPosition);
        tempA.subtract(vec1);
        tempB.copyFrom(tempA);
        tempB.rotateByAngle(-time);
        tempB.subtract(tempA);
        tempC.copyFrom(position);
        tempC.subtract(prevPosition);
        tempC.subtract(vec2);
        tempC.rotateByAngle(-time);
        long angle = this.time - time;
        int i = 0;
        for (int length = baseCorners.length; i < length; i++) {
            sweptCorners[i].copyFrom(baseCorners[i]);
            sweptCorners[i].rotateByAngle(angle);
            sweptCorners[i].add(prevPosition);
            sweptCorners[i].add(tempC);
            sweptCorners[i].add(tempB);
        }

    }

    /**
     * The previous pose is kept, so a second rewind changes nothing.
     */
    public final void rewind() {
        position.copyFrom(prevPosition);
        time = prevTime;
        markDirty();
    }

    /**
     * The box therefore spans the last two poses given.
     */
    public final void setPosition(Vector2 vec, long time) {
        prevPosition.copyFrom(position);
        position.copyFrom(vec);
        prevTime = this.time;
        this.time = time;
        markDirty();
    }

    private void computePrevCorners() {
        if (baseCorners != null) {
            int i = 0;
            for (int j = baseCorners.length; i < j; i++)
                prevCorners[i].copyFrom(translatedCorner(baseCorners[i],
                        prevPosition, prevTime));

        }
    }

    private void computeCurrCorners() {
        if (baseCorners != null) {
            int i = 0;
            for (int j = baseCorners.length; i < j; i++)
                currCorners[i].copyFrom(translatedCorner(baseCorners[i],
                        position, time));

        }
    }

    /**
     * currCorners is refreshed only inside getBounds, so call getBounds first to copy the present
     * pose.
     */
    public final void updateSweptCorners() {
        int i = 0;
        for (int j = sweptCorners.length; i < j; i++)
            sweptCorners[i].copyFrom(currCorners[i]);

    }

    /**
     * Rotates the corner, then adds translation, writing into shared scratchA; copy the result
     * before the next call.
     */
    public static final Vector2 translatedCorner(Vector2 cornerIn,
            Vector2 translation, long time) {
        scratchA.copyFrom(cornerIn);
        scratchA.rotateByAngle(time);
        scratchA.add(translation);
        return scratchA;
    }

    /**
     * The inverse of translatedCorner: subtracts translation, then rotates by -time into shared
     * scratchB.
     */
    public static final Vector2 backtrackCorner(Vector2 cornerIn,
            Vector2 translation, long time) {
        scratchB.copyFrom(cornerIn);
        scratchB.subtract(translation);
        scratchB.rotateByAngle(-time);
        return scratchB;
    }

    public final void markDirty() {
        boundsDirty = true;
    }

    // Integer box {minX, minY, maxX, maxY} around the previous and current corners, padded by one.
    public final int[] getBounds() {
        // Rebuilt only after markDirty; otherwise the same cached array is returned. For example,
        // whole-unit corner x values of 3 and 7 give a minX of 2 and a maxX of 8.
        if (boundsDirty) {
            boundsDirty = false;
            computePrevCorners();
            computeCurrCorners();
            Vector2[] prevCorners = this.prevCorners;
            Vector2[] currCorners = this.currCorners;
            int offset = 1;
            // Seeding from the first previous corner gives both extremes a real starting value.
            bounds[0] = (int) (prevCorners[0].x >> 20) - offset;
            bounds[1] = (int) (prevCorners[0].y >> 20) - offset;
            bounds[2] = (int) (prevCorners[0].x >> 20) + offset;
            bounds[3] = (int) (prevCorners[0].y >> 20) + offset;
            int i = 0;
            for (int j = prevCorners.length; i < j; i++) {
                int minX = (int) (prevCorners[i].x >> 20) - offset;
                int minY = (int) (prevCorners[i].y >> 20) - offset;
                int maxX = (int) (prevCorners[i].x >> 20) + offset;
                int maxY = (int) (prevCorners[i].y >> 20) + offset;
                if (bounds[0] > minX)
                    bounds[0] = minX;
                if (bounds[1] > minY)
                    bounds[1] = minY;
                if (bounds[2] < maxX)
                    bounds[2] = maxX;
                if (bounds[3] < maxY)
                    bounds[3] = maxY;
            }

            if (currCorners != null) {
                int k = 0;
                for (int l = currCorners.length; k < l; k++) {
                    int minX2 = (int) (currCorners[k].x >> 20) - offset;
                    int minY2 = (int) (currCorners[k].y >> 20) - offset;
                    int maxX2 = (int) (currCorners[k].x >> 20) + offset;
                    int maxY2 = (int) (currCorners[k].y >> 20) + offset;
                    if (bounds[0] > minX2)
                        bounds[0] = minX2;
                    if (bounds[1] > minY2)
                        bounds[1] = minY2;
                    if (bounds[2] < maxX2)
                        bounds[2] = maxX2;
                    if (bounds[3] < maxY2)
                        bounds[3] = maxY2;
                }

            }
        }
        return bounds;
    }
}
