package unnamed;

public class PhysicsBody {
    public static final Vec3 gravity = new Vec3(0L, 1048576L, 0L);
    public Vec3 position;
    public long stateX;
    public long stateY;
    public long stateZ;
    public int lastTrack;
    public int lastCar;
    public Scene controller;
    public boolean active;
    public Matrix physicsWorld;

    private static Vector2 scratchVector1;
    private static Vec3 scratchVector3;
    private static Vec3 scratchVector2;
    private static Vector2 scratchVector4;
    public Vec3 upperBound;
    public Vec3 lowerBound;

    public PhysicsBody() {
        this.lastTrack = -1;
        this.lastCar = -1;
        this.controller = null;
        this.active = true;
        this.position = new Vec3();
        this.upperBound = new Vec3(1048576L, 0L, 0L);
        this.lowerBound = new Vec3(0L, 0L, -1048576L);
    }

    public void onUpdate(final long n) {
    }

    public void onLateUpdate(final long n) {
    }

    public void onWake(final long n, final boolean b) {
    }

    public void checkActive(final RaceCamera vehicle, final long n) {
        PhysicsBody.scratchVector1.set(((PhysicsBody) vehicle).position.x - this.position.x,
                ((PhysicsBody) vehicle).position.z - this.position.z);
        final long n2 = PhysicsBody.scratchVector1.lengthSquared() >> 20;
        final long n3 = n >> 20;
        this.active = (n2 < n3 * n3);
    }

    public final void setState(final long stateX, final long stateY, final long stateZ) {
        this.stateX = stateX;
        this.stateY = stateY;
        this.stateZ = stateZ;
        this.lowerBound.x = MathUtil.cos(stateY);
        this.lowerBound.y = 0L;
        this.lowerBound.z = MathUtil.sin(stateY);
        this.upperBound.copyFrom(this.lowerBound.cross(PhysicsBody.gravity));
    }

    public final void snapPosition(final long n, final long n2, final long n3, final long a) {
        PhysicsBody.scratchVector3.setComponents(n, n2, n3);
        PhysicsBody.scratchVector3.subtract(this.position);
        PhysicsBody.scratchVector3.scale(a);
        PhysicsBody.scratchVector3.add(this.position);
        this.position.x = n - (n - PhysicsBody.scratchVector3.x >> 20 << 20);
        this.position.y = n2 - (n2 - PhysicsBody.scratchVector3.y >> 20 << 20);
        this.position.z = n3 - (n3 - PhysicsBody.scratchVector3.z >> 20 << 20);
    }

    public final void setPositionVector(final Vec3 vec3, final long n) {
        this.stepTo(vec3.x, vec3.y, vec3.z, n);
    }

    public final void stepForward(final long n, final long n2, final long n3) {
        this.lowerBound.setComponents(n, n2, n3);
        this.lowerBound.subtract(this.position);
        this.lowerBound.normalize();
        this.updateFromState();
    }

    public final void setPosition(final long x, final long y, final long z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    public final void stepTo(final long n, final long n2, final long n3, final long n4) {
        PhysicsBody.scratchVector2.setComponents(n, n2, n3);
        PhysicsBody.scratchVector2.subtract(this.position);
        PhysicsBody.scratchVector2.normalize();
        PhysicsBody.scratchVector2.subtract(this.lowerBound);
        PhysicsBody.scratchVector2.scale(n4);
        this.lowerBound.add(PhysicsBody.scratchVector2);
        this.lowerBound.normalize();
        this.updateFromState();
    }

    private void updateFromState() {
        this.upperBound.copyFrom(this.lowerBound.cross(PhysicsBody.gravity));
        this.stateY = MathUtil.atan2(this.lowerBound.z, this.lowerBound.x);
        PhysicsBody.scratchVector4.set(this.lowerBound.x, this.lowerBound.z);
        final long length = PhysicsBody.scratchVector4.length();
        this.stateX = MathUtil.atan2(this.lowerBound.y, length);
    }

    static {
        PhysicsBody.scratchVector1 = new Vector2();
        PhysicsBody.scratchVector3 = new Vec3();
        new Vec3();
        PhysicsBody.scratchVector2 = new Vec3();
        PhysicsBody.scratchVector4 = new Vector2();
    }
}
