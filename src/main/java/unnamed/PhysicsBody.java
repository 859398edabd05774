/*
 * Keeps an object's position and facing, using 1 << 20 (1048576) as one unit, which the shifts by
 * 20 remove, and keeps pitch, yaw and roll in step with a forward and a right direction. setAngles
 * derives both directions from angles, while lookAt and turnTowards set a new forward direction
 * and derive the angles from it through updateAngles. checkActive flags the body as active only
 * within a distance of a given camera. Scratch vectors are static and shared by every instance.
 */
package unnamed;

public class PhysicsBody {
    /**
     * Points along +y with length 1 << 20; serves as the axis that forwardDir is crossed with to
     * get rightDir.
     */
    public static final Vec3 gravity = new Vec3(0L, 1048576L, 0L);
    public Vec3 position;
    public long pitch;
    public long yaw;
    public long roll;
    public int lastTrack;
    public int lastCar;
    public Scene controller;
    public boolean active;
    public Matrix orientation;

    private static Vector2 scratchVector1;
    private static Vec3 scratchVector3;
    private static Vec3 scratchVector2;
    private static Vector2 scratchVector4;
    public Vec3 rightDir;
    public Vec3 forwardDir;

    public PhysicsBody() {
        this.lastTrack = -1;
        this.lastCar = -1;
        this.controller = null;
        this.active = true;
        this.position = new Vec3();
        this.rightDir = new Vec3(1048576L, 0L, 0L);
        this.forwardDir = new Vec3(0L, 0L, -1048576L);
    }

    public void onUpdate(final long n) {
    }

    public void onLateUpdate(final long n) {
    }

    public void onWake(final long n, final boolean b) {
    }

    public void checkActive(final RaceCamera vehicle, final long n) {
        PhysicsBody.scratchVector1.set(vehicle.position.x - this.position.x,
                vehicle.position.z - this.position.z);
        // Only x and z count, so height never affects activation; the body is active when this
        // value is below (n >> 20) squared, so n = 3 << 20 gives a limit of 9.
        final long n2 = PhysicsBody.scratchVector1.lengthSquared() >> 20;
        final long n3 = n >> 20;
        this.active = (n2 < n3 * n3);
    }

    public final void setAngles(final long pitch, final long yaw, final long roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        this.forwardDir.x = MathUtil.cos(yaw);
        this.forwardDir.y = 0L;
        this.forwardDir.z = MathUtil.sin(yaw);
        // Forward lies in the horizontal plane with x = cos(yaw) and z = sin(yaw); right is its
        // cross product with the up axis.
        this.rightDir.copyFrom(this.forwardDir.cross(PhysicsBody.gravity));
    }

    public final void snapPosition(final long n, final long n2, final long n3, final long a) {
        PhysicsBody.scratchVector3.setComponents(n, n2, n3);
        PhysicsBody.scratchVector3.subtract(this.position);
        PhysicsBody.scratchVector3.scale(a);
        PhysicsBody.scratchVector3.add(this.position);
        // Moves toward the blended point but keeps the offset from the target a whole multiple of
        // 1 << 20, rounded down; with target x 10 << 20 and blended x 7.5 << 20, the 2.5-unit
        // offset becomes 2, so x ends at 8 << 20.
        this.position.x = n - (n - PhysicsBody.scratchVector3.x >> 20 << 20);
        this.position.y = n2 - (n2 - PhysicsBody.scratchVector3.y >> 20 << 20);
        this.position.z = n3 - (n3 - PhysicsBody.scratchVector3.z >> 20 << 20);
    }

    public final void turnTowards(final Vec3 vec3, final long n) {
        this.turnTowards(vec3.x, vec3.y, vec3.z, n);
    }

    public final void lookAt(final long n, final long n2, final long n3) {
        this.forwardDir.setComponents(n, n2, n3);
        this.forwardDir.subtract(this.position);
        this.forwardDir.normalize();
        this.updateAngles();
    }

    public final void setPosition(final long x, final long y, final long z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    public final void turnTowards(final long n, final long n2, final long n3, final long n4) {
        PhysicsBody.scratchVector2.setComponents(n, n2, n3);
        PhysicsBody.scratchVector2.subtract(this.position);
        PhysicsBody.scratchVector2.normalize();
        // Adds the gap to the wanted direction, scaled by n4, then renormalizes, so n4 sets how
        // much of the gap one call closes.
        PhysicsBody.scratchVector2.subtract(this.forwardDir);
        PhysicsBody.scratchVector2.scale(n4);
        this.forwardDir.add(PhysicsBody.scratchVector2);
        this.forwardDir.normalize();
        this.updateAngles();
    }

    private void updateAngles() {
        this.rightDir.copyFrom(this.forwardDir.cross(PhysicsBody.gravity));
        // atan2 of z over x mirrors setAngles, and pitch is the angle of y over the horizontal
        // length.
        this.yaw = MathUtil.atan2(this.forwardDir.z, this.forwardDir.x);
        PhysicsBody.scratchVector4.set(this.forwardDir.x, this.forwardDir.z);
        final long length = PhysicsBody.scratchVector4.length();
        this.pitch = MathUtil.atan2(this.forwardDir.y, length);
    }

    static {
        // Shared by every instance, so they hold no value from one call to the next.
        PhysicsBody.scratchVector1 = new Vector2();
        PhysicsBody.scratchVector3 = new Vec3();
        new Vec3();
        PhysicsBody.scratchVector2 = new Vec3();
        PhysicsBody.scratchVector4 = new Vector2();
    }
}
