/*
 * Moves a camera body so it follows two reference bodies along a road track, in 20-bit fixed point
 * where 1048576 stands for 1.0. storeState records a local offset and a body in one of two slots:
 * type 1 gives the point passed to turnTowards, type 0 the point the position is pulled toward.
 * loadStateInto turns a slot into a world point through the body's axes. onUpdate moves the camera
 * according to mode, then projects it onto the track. settle reads the lateral offset and segment
 * that onUpdate just computed, so it runs after it to clamp, smooth and shake the position.
 */
package unnamed;

public final class RaceCamera extends PhysicsBody {

    /**
     * Selects the onUpdate behaviour: 0 follows with blended weights, 1 and 3 snap fully, 2
     * orbits; any other value only does the track bookkeeping.
     */
    public int mode = 0;

    /**
     * Start slot (type 1): an offset in bodyAtStart's local axes.
     */
    public PhysicsBody bodyAtStart;
    public long startX;
    public long startY;
    public long startZ;

    /**
     * End slot (type 0): an offset in bodyAtEnd's local axes.
     */
    public PhysicsBody bodyAtEnd;
    public long endX;
    public long endY;
    public long endZ;

    /**
     * Reused transform for loadStateInto; pushHistory rewrites its axes and copies its translation
     * entries back unchanged.
     */
    private Matrix history;
    private RaceWorld config;

    public Vec3 frontVec;
    public Vec3 backVec;

    /**
     * Scratch objects shared by every instance; they carry no value from one call to the next.
     */
    private static Vec3 _TEMP_A;
    private long orbitAngle = 0L;
    /**
     * Angle gained per 1.0 of dt in advanceOrbit: a dt of 1048576 adds 823549.
     */
    private long orbitSpeed = 823549L;
    private static Vec3 _TEMP_B;
    public long segStart;
    public int segment;
    /**
     * Signed distance from the track, set in onUpdate and clamped in settle.
     */
    private long lateralOffset;
    public int showLineIndex = 0;
    public int showLineLevel = 6;
    private static Vector2 _TEMP_C;
    private long angle;
    public boolean facingBackward;
    public Vec3 prevPos;
    /**
     * Counts down once per settle call; settle jitters the position while the value before the
     * decrement is positive.
     */
    private int hitShakeFrames;
    public Vec3 delta;
    public Vec3 solvedA;
    public Vec3 solvedB;
    private static long[] _TMP_STATE;

    /**
     * Both slot bodies stay null until storeState has been called for type 0 and type 1, and modes
     * 0 to 3 dereference both.
     */
    public RaceCamera(long x, long y, long z, RaceWorld config) {
        this.history = new Matrix();
        this.config = null;
        this.frontVec = new Vec3();
        this.backVec = new Vec3();
        this.prevPos = new Vec3();
        this.delta = new Vec3();
        this.solvedA = new Vec3();
        this.solvedB = new Vec3();
        this.config = config;
        this.position.setComponents(x, y, z);
    }

    /**
     * Blend weights grow with dt and are capped at 1.0: with primaryBlend 524288 (0.5), a dt of
     * 1048576 gives 524288, while a dt of 4194304 would give 2.0 and is capped to 1048576.
     */
    private void integrateTrack(long dt) {
        this.loadStateInto(this.frontVec, 1);
        this.loadStateInto(this.backVec, 0);
        // The position is pulled toward the type-0 point along bodyAtStart's forward and right
        // axes, each with its own weight.
        this.solveAnchors(this.backVec.x, this.backVec.y, this.backVec.z,
                this.bodyAtStart.forwardDir, this.bodyAtStart.rightDir,
                Math.min(1048576L, dt * this.config.primaryBlend >> 20),
                Math.min(1048576L, dt * this.config.secondaryBlend >> 20));
        this.turnTowards(this.frontVec.x, this.frontVec.y, this.frontVec.z,
                Math.min(1048576L, dt * this.config.primaryBlend >> 20));
        // Keep the distance to the end body while following its movement
        _TEMP_A.setComponents(this.endX, this.endY, this.endZ);
        // Only the end offset's length is kept; its direction is replaced by the line from
        // bodyAtEnd through the camera's current position.
        long len = _TEMP_A.length();
        _TEMP_A.setComponents(this.position.x - this.bodyAtEnd.position.x, this.position.y - this.bodyAtEnd.position.y,
                this.position.z - this.bodyAtEnd.position.z);
        _TEMP_A.setLength(len);
        this.position.x = this.bodyAtEnd.position.x + _TEMP_A.x;
        this.position.y = this.bodyAtEnd.position.y + _TEMP_A.y;
        this.position.z = this.bodyAtEnd.position.z + _TEMP_A.z;
    }

    /**
     * Rotates the end offset in the x-z plane, keeping its horizontal length and endY, then snaps
     * onto the rotated point. cos and sin take the running orbitAngle, so the offset's previous
     * bearing is replaced rather than added to.
     */
    public final void advanceOrbit(long dt) {
        this.orbitAngle += this.orbitSpeed * dt >> 20;
        _TEMP_B.setComponents(this.endX, 0L, this.endZ);
        long mag = _TEMP_B.length();
        this.endX = mag * MathUtil.cos(this.orbitAngle) >> 20;
        this.endZ = mag * MathUtil.sin(this.orbitAngle) >> 20;
        this.loadStateInto(this.frontVec, 1);
        this.loadStateInto(this.backVec, 0);
        this.snapPosition(this.backVec.x, this.backVec.y, this.backVec.z, 1048576L);
        this.turnTowards(this.frontVec.x, this.frontVec.y, this.frontVec.z, 1048576L);
    }

    /**
     * Places the camera on the type-0 point and aims it at the type-1 point with full weight,
     * leaving the stored offsets unchanged.
     */
    private void snapPosture() {
        this.loadStateInto(this.frontVec, 1);
        this.loadStateInto(this.backVec, 0);
        this.snapPosition(this.backVec.x, this.backVec.y, this.backVec.z, 1048576L);
        this.turnTowards(this.frontVec.x, this.frontVec.y, this.frontVec.z, 1048576L);
    }

    /**
     * Same steps as snapPosture; reached through mode 1.
     */
    private void snapPostureAlt() {
        this.loadStateInto(this.frontVec, 1);
        this.loadStateInto(this.backVec, 0);
        this.snapPosition(this.backVec.x, this.backVec.y, this.backVec.z, 1048576L);
        this.turnTowards(this.frontVec.x, this.frontVec.y, this.frontVec.z, 1048576L);
    }

    public final void onUpdate(long dt) {
        switch (mode) {
        case 0:
            this.integrateTrack(dt);
            break;
        case 1:
            this.snapPostureAlt();
            break;
        case 2:
            this.advanceOrbit(dt);
            break;
        case 3:
            this.snapPosture();
        }
        // Track bookkeeping runs in every mode, and each lookup is given the previous segment or
        // index.
        RoadTrack track = this.config.track;
        this.segStart = track.projectOntoSegment(this.position.x, this.position.z, this.segment);
        this.segment = track.findSegment(this.segStart, this.segment);
        this.lateralOffset = track.lateralDistance(this.position.x, this.position.z, this.segment);
        this.showLineIndex = track.findIndex(track.showLinePositions, this.segStart, this.showLineIndex);
        this.showLineLevel = track.levelAt(track.showLineLevels, this.showLineIndex);
        // Only the x and z parts of the forward axis take part in the comparison.
        _TEMP_C.set(this.forwardDir.x, this.forwardDir.z);
        this.angle = _TEMP_C.dot(this.config.playerCar.sideDir);
        // True when the dot product with the player car's side direction is negative; zero counts
        // as not backward.
        this.facingBackward = this.angle < 0L;
    }

    public final void settle() {
        RoadTrack track = this.config.track;
        boolean changed = false;
        // Allowed lateral distance is twenty times half the road width plus the side width: a road
        // of 100 and a side of 20 give (50 + 20) * 20 = 1400.
        long limit = (track.roadWidth / 2L + track.sideWidth) * 20L;
        if (Math.abs(this.lateralOffset) > limit) {
            this.lateralOffset = this.lateralOffset > 0L ? limit : -limit;
            // Moves back to the clamped offset and raises the camera by the x-z Manhattan distance
            // moved, so a jump of 30 in x and 40 in z lifts it by 70.
            Vec3 v = track.shiftAcrossTrack(this.segStart, -this.lateralOffset, this.segment);
            long dist = Math.abs(v.x - this.position.x) + Math.abs(v.z - this.position.z);
            this.position.y = this.position.y + dist;
            this.position.x = v.x;
            this.position.z = v.z;
            changed = true;
        }
        // Halves any vertical change since the last settle: a previous y of 100 and a new y of 140
        // give 120.
        long dy = this.position.y - this.prevPos.y;
        this.position.y = this.prevPos.y + dy / 2L;
        // Saved before the shake so the jitter never feeds into the next frame's smoothing.
        this.prevPos.copyFrom(this.position);
        // Post-decrement: the shake runs while the count was above zero, and the counter keeps
        // falling below zero afterwards.
        if (this.hitShakeFrames-- > 0) {
            changed = true;
            this.position.x = this.position.x
                    + (MathUtil.randomInt(8192) - 4096) * 1024L;
            this.position.y = this.position.y
                    + (MathUtil.randomInt(8192) - 4096) * 1024L;
            this.position.z = this.position.z
                    + (MathUtil.randomInt(8192) - 4096) * 1024L;
        }
        // Re-aims at the last type-1 point from onUpdate whenever this method moved the camera.
        if (changed) {
            this.turnTowards(this.frontVec, 1048576L);
        }
    }

    /**
     * Splits the move toward a target into parts along two axes and applies each part with its own
     * weight.
     */
    private void solveAnchors(long px, long py, long pz, Vec3 anchorA,
            Vec3 anchorB, long wA, long wB) {
        delta.setComponents(px, py, pz);
        delta.subtract(this.position);
        // 20971520 is 20.0 in 20-bit fixed point, so the box allows up to 400.0 per axis.
        long dx = 20971520L * 20L;
        if (Math.abs(delta.x) <= dx && Math.abs(delta.y) <= dx && Math.abs(delta.z) <= dx) {
            solvedA.copyFrom(anchorA);
            solvedB.copyFrom(anchorB);
            // Each axis is scaled by delta's component along it; solvedB starts from solvedA, so
            // the second target adds the B part on top of the A part.
            solvedA.scale(delta.dot(solvedA));
            solvedB.scale(delta.dot(solvedB));
            solvedA.add(this.position);
            solvedB.add(solvedA);
            // Both snaps keep the target's y, so only the horizontal parts are split between the
            // axes.
            this.snapPosition(solvedA.x, py, solvedA.z, wA);
            this.snapPosition(solvedB.x, py, solvedB.z, wB);
        } else {
            // Outside the box the camera moves straight at the target, with weight wA only.
            this.snapPosition(px, py, pz, wA);
        }
    }

    /**
     * scene.scale is a percentage: a scale of 150 turns x = 1000 into 1500, and multiplying before
     * dividing keeps precision.
     */
    public final void setScaledState(PhysicsBody body, long x, long y, long z, int type) {
        this.storeState(body, x * this.config.scene.scale / 100L, y
                * this.config.scene.scale / 100L, z * this.config.scene.scale / 100L,
                type);
    }

    /**
     * type 1 fills the start slot and type 0 the end slot; any other type stores nothing.
     */
    public final void storeState(PhysicsBody body, long x, long y, long z, int type) {
        if (type == 1) {
            this.startX = x;
            this.startY = y;
            this.startZ = z;
            this.bodyAtStart = body;
        }
        if (type == 0) {
            this.endX = x;
            this.endY = y;
            this.endZ = z;
            this.bodyAtEnd = body;
        }
    }

    /**
     * type must be 0 or 1; otherwise refBody stays null and pushHistory fails on it.
     */
    public final void loadStateInto(Vec3 out, int type) {
        long lx = 0L;
        long ly = 0L;
        long lz = 0L;
        PhysicsBody refBody = null;
        if (type == 1) {
            lx = this.startX;
            ly = this.startY;
            lz = this.startZ;
            refBody = this.bodyAtStart;
        }
        if (type == 0) {
            lx = this.endX;
            ly = this.endY;
            lz = this.endZ;
            refBody = this.bodyAtEnd;
        }
        out.setComponents(lx, ly, lz);
        pushHistory(type);
        // The offset's x, y and z run along the reference body's forward axis, this body's gravity
        // vector and the reference body's right axis.
        history.transform(out);
        out.add(refBody.position);
    }

    // Builds the 3x4 transform from the reference body's axes
    private void pushHistory(int type) {
        PhysicsBody refBody = null;
        if (type == 1) {
            refBody = this.bodyAtStart;
        }
        if (type == 0) {
            refBody = this.bodyAtEnd;
        }
        // Each group of four entries takes one world component of the three axes, so the axes form
        // the matrix columns, and the fourth entry is copied back from history.
        _TMP_STATE[0] = refBody.forwardDir.x;
        _TMP_STATE[1] = gravity.x;
        _TMP_STATE[2] = refBody.rightDir.x;
        _TMP_STATE[3] = history.m03;
        _TMP_STATE[4] = refBody.forwardDir.y;
        _TMP_STATE[5] = gravity.y;
        _TMP_STATE[6] = refBody.rightDir.y;
        _TMP_STATE[7] = history.m13;
        _TMP_STATE[8] = refBody.forwardDir.z;
        _TMP_STATE[9] = gravity.z;
        _TMP_STATE[10] = refBody.rightDir.z;
        _TMP_STATE[11] = history.m23;
        this.history.set(_TMP_STATE);
    }

    static {
        // Created once for the class and shared by all cameras.
        _TEMP_A = new Vec3();
        _TEMP_B = new Vec3();
        _TEMP_C = new Vector2();
        _TMP_STATE = new long[12];
    }
}
