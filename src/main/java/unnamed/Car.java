/*
 * Simulates and draws one car on a looping track, as the player (controlMode 0), an AI driver (1)
 * or a ghost played back from RaceWorld.ghost (2). update sends each mode down its own path. The
 * player path turns keys into drive, brake and steer inputs in applyInput. step moves the chassis
 * through the Suspension, and updatePhysics projects the new position onto the track and refreshes
 * every lookup index. resolveWallHit pushes the car back from the edges, and submit registers its
 * bounds with the ContactManager. The AI path uses updateAiState and clampLateral in place of
 * input and the wall push. Afterwards checkCollision resolves any contact, and finishStep can roll
 * back to the state saved by saveState before it realigns the body to the road and drives the
 * models. pos holds car-space coordinates: 1/20 of PhysicsBody.position with x and z swapped. The
 * Suspension's primary vector and speed feed back into heading and speed on every step.
 */
package unnamed;

/**
 * A car on the track. Positions, speeds and angles are fixed-point values with 20 fractional bits.
 */
public final class Car extends PhysicsBody {
    public RoadTrack track;
    public TrackData course = null;
    public RaceWorld session = null;
    public int slot;
    public int lap;
    /**
     * When set, step brakes the car to a stop and then freezes it, and applyInput and
     * updateAiState force brakeInput on.
     */
    public boolean replayEnded = false;
    public boolean finished, forceFinish;
    /**
     * Neighbours in running order; getTopSpeed follows these links past player cars (controlMode
     * 0) to find the nearest AI car on each side.
     */
    public Car carAhead;
    public Car carBehind;
    /**
     * 0 takes keys, 1 runs the AI driver, 2 replays the ghost; update switches on this value.
     */
    public int controlMode = 0;
    /**
     * Value 1 gives the manual clutch handling in applyInput; any other value picks the gear from
     * speed on every input.
     */
    public int gearMode = 1;
    public int gearCount = 6;
    public int gear = 1;
    public boolean clutchEngaged = true;
    /**
     * Car-space position: x and z are world z and x divided by 20, and y is world y divided by 20.
     * updateDrive copies it back into PhysicsBody.position.
     */
    public Vec3 pos = new Vec3();
    /**
     * Snapshot taken by saveState; restoreState, interpolate and updateDrive's climb slowdown read
     * it back.
     */
    private Vec3 prevPos = new Vec3();
    public long heading;
    private long savedHeading;
    public SweptBounds bounds;
    public int segment = 0;
    /**
     * Distance along the track, in world units (pos times 20), as returned by
     * track.projectOntoSegment.
     */
    public long trackPos = 0;
    public long prevTrackPos = 0;
    /**
     * Signed world-unit distance from the centre line. Negative values select the surface1 and
     * lightLine1 tables, and other values select surface2 and lightLine2.
     */
    public long lateralOffset = 0;
    public long speed = 0;
    public int surface1Index = 0;
    public int surface2Index = 0;
    public int surface1LevelIndex = 0;
    public int surface2LevelIndex = 0;
    public int lightLine1Index = 0;
    public int lightLine1LevelIndex = 0;
    public int lightLine2Index = 0;
    public int lightLine2LevelIndex = 0;
    public int indicatorIndex;
    /**
     * Fraction, from 0 to 1.0, of the way through the current run of equal indicator levels; it is
     * 1.0 when the level is not positive.
     */
    public long segmentFraction;
    public int indicatorLevelIndex;
    /**
     * Search hint for this class's findSegment over stepPositions; only the AI path advances it.
     */
    public int segmentHint = 0;
    /**
     * Static scratch vectors are shared by every Car, so no value in them lasts past the call that
     * fills it.
     */
    private static Vector2 leftOffset = new Vector2();
    private static Vector2 rightOffset = new Vector2();
    /**
     * One effect slot per Scene.effectSlots. Odd slots follow wheel model 3 and even slots wheel
     * model 4; particleOffsets holds each slot's spread angle.
     */
    private Effect[] particles = new Effect[Scene.effectSlots];
    private long[] particleOffsets = new long[Scene.effectSlots];
    private static Vec3 particleScratch = new Vec3();
    public boolean spinning;
    public boolean highSpeed;
    private boolean brakeOff = true;
    private boolean recoveryEnabled = true;
    public boolean blinkOn = true;
    /**
     * How far trackDistance lags maxDistance, as set by shouldRecover; tryTeleport adds it to
     * trackPos to find the respawn point.
     */
    private long gapBehind = 0;
    public long trackDistance = 0;
    /**
     * 0x80000000 marks "not yet set": updatePhysics skips the wrap check until maxDistance holds a
     * real value.
     */
    public long prevDistance = 0x80000000;
    public long maxDistance = 0x80000000;
    private static Vector2 scratchPos = new Vector2();
    public long headingError = 0;
    public long trackAngle = 0;
    public long lateralClamp = 0;
    public long overshoot = 0;
    /**
     * Pitch built up while airborne from suspension.scaleByFactor; updateRearDrive rotates the
     * body about X by it, and take-off clears it.
     */
    private long driftAccum = 0;
    public long surfaceHeight = 0;
    public long signedHeadingError = 0;
    public long signedTrackAngle = 0;
    /**
     * These alignment values are rewritten by updateDrive each frame; the initial values describe
     * a level road straight ahead.
     */
    public long cosHeading = 0x100000;
    public long trackHeadingDelta = 0;
    public long lateralDot = 0;
    public long forwardDot = 0x100000;
    public long verticalSpeed = 0;
    public Vec3 roadNormal = new Vec3(0, 0x100000, 0);
    /**
     * Unit direction of the track ahead, one wheelbase forward of trackPos; it starts pointing
     * along negative z.
     */
    public Vec3 trackPoint = new Vec3(0, 0, -1048576);
    /**
     * Despite the name, this holds the normalized XZ part of trackPoint, so it is the track's
     * direction ahead on the ground. resolveWallHit and updateTarget build sideways offsets from
     * it.
     */
    public Vector2 sideDir = new Vector2(0, -1048576);
    public boolean reversing;
    private static Vector2 dirScratch = new Vector2();
    private Matrix steerRotation = new Matrix();
    private Matrix finalRotation = new Matrix();
    /**
     * Landing wobble: rollAngle is the current pitch offset and rollTarget the next extreme.
     * interpolateSteering moves between them, and a zero target stops the wobble.
     */
    private long rollAngle;
    private long rollTarget;
    /**
     * Time a steer key has been held. It grows by dt while a steer key is down and shrinks at
     * steerRelease after release; steerIndex turns it into a steerTable entry.
     */
    private long steerHold = 0;
    private boolean downshiftHeld = false;
    private boolean shiftHeld = false;
    public Suspension suspension;
    public long steerAngle = 0;
    private long steerRelease;
    public boolean brakeInput = false;
    public boolean reverseInput = false;
    public boolean grounded = true;
    private boolean wasGrounded = true;
    public long topSpeed;
    public long accelTorque;
    public long[] gearAccel;
    public long wheelBase;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyLength;
    public long treadWidth;
    /**
     * These handling values come from the "trackN." block of the car file, or from unprefixed keys
     * when any one of the six is missing; see loadEngine.
     */
    private long[] steerTable = null;
    private long dragScale;
    private long[] surfaceFriction;
    private long sideForceBase;
    private long sideForceDamp;
    /**
     * Percentage applied to AI top speed; getTopSpeed moves it an eighth of the way toward its
     * target each call.
     */
    public int speedScale = 100;
    private static Vector2 resolveScratch = new Vector2();
    private static Vector2 impulse = new Vector2();
    private boolean skidding;
    private Vector2 correction = new Vector2();
    /**
     * Index 0 is the body and 1 to 4 are the wheels; wheelOffsets uses the same indices, taken
     * from whfl, whfr, whrl and whrr.
     */
    public ModelNode[] wheelModels = new ModelNode[5];
    public Vec3[] wheelOffsets = new Vec3[5];
    /**
     * Body bounce: for chugPeriod after chugTimer is reset, animateWheels moves the body up and
     * down by a speed-based amplitude, switching direction each frame.
     */
    private long chugTimer;
    private long chugPeriod;
    private long chugOffset;
    private long chugDir = 1;
    /**
     * 0 draws the car grounded, 1 draws it airborne and 2 animates the wheels only; updateDrive
     * sets 0 or 1.
     */
    public int renderMode = 0;
    private long spinAngle;
    private long wheelRadius;
    public Vec3[] tailLightOffsets = new Vec3[2];
    private ModelNode tailLightLeft;
    private ModelNode tailLightRight;
    public boolean skidLeft = false;
    public boolean skidRight = false;
    private boolean beyondEdge = false;
    private Vec3 bodyPoint = new Vec3();
    private SpriteTrail leftTyreSkid;
    private SpriteTrail rightTyreSkid;
    private boolean modelsAttached;
    private static Vec3 wheelPos = new Vec3();
    private static Vec3 shadowPos = new Vec3();
    private static Vec3 shadowLight = new Vec3();
    private static Vector2 toCarVec = new Vector2();
    private static Vector2 relVec = new Vector2();
    public int aiState = 0;
    /**
     * Multiplier on AI top speed from setSpeedScale; 0x100000 leaves topSpeed unchanged.
     */
    public long topSpeedScale = 0x100000;
    public long laneScale = 0x100000;
    /**
     * Percentages chosen by setSpeedScale; indices outside 0..12 are clamped to the ends.
     */
    private static final int[] speedScaleTable = {50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170};
    /**
     * Look-ahead point the AI steers toward, in world coordinates; updateStuckTimer also compares
     * snapshots of it.
     */
    private Vec3 aiTarget = new Vec3();
    private long targetTrack = 0;
    private long targetOffset = 0;
    private static Vector2 steerVec = new Vector2();
    private long stuckTimer = 0;
    private Vec3 lastAiPos = new Vec3();
    private ModelNode shadowModel;
    private static Matrix shadowRotation = new Matrix();
    private long respawnTimer = 0;
    private boolean respawning = false;

    /**
     * Resets to first gear with the clutch engaged, so limitSpeed's clutch cap does not apply
     * until a brake key opens the clutch again.
     */
    public final void setGearing(int mode, int count) {
        gearMode = mode;
        gearCount = count;
        gear = 1;
        clutchEngaged = true;
    }


    /**
     * session must already hold its scene: controller is taken from it before init, and init's
     * model loading reads both session.scene.scale and session.course.
     */
    public Car(RoadTrack track, String carRes, TrackData course, String engineRes, int controlMode, RaceWorld session) {
        this.controlMode = controlMode;
        this.session = session;
        controller = this.session.scene;
        init(track, carRes, course, engineRes);
    }

    /**
     * Loading order matters. loadEngine fills wheelBase, treadWidth and the handling values that
     * the Suspension is built from, and loadDimensions needs session.scene.scale. The suspension
     * is created only once and starts at pos with the same base heading as syncChassis.
     */
    private void init(RoadTrack track, String carRes, TrackData course, String engineRes) {
        this.track = track;
        this.course = course;
        orientation = new Matrix();
        ConfigFile cfg = new ConfigFile(carRes);
        loadEngine(cfg);
        loadDimensions(cfg);
        if (engineRes != null) {
            loadModels(cfg, engineRes, true);
        } else {
            loadModels(cfg, null, true);
        }
        if (suspension == null) {
            suspension = new Suspension(wheelBase, treadWidth);
            suspension.setPosition(pos.x, -pos.z);
            suspension.setHeading(-1048576, 0);
            suspension.damping = dragScale;
            suspension.setLookupTable(surfaceFriction);
            suspension.threshold = sideForceDamp;
            suspension.gain = sideForceBase;
        }
    }

    /**
     * Records the pose before a move so collision handling can rewind it (restoreState) or blend
     * back toward it (interpolate).
     */
    public final void saveState() {
        prevPos.copyFrom(pos);
        savedHeading = heading;
    }

    public final void restoreState() {
        pos.copyFrom(prevPos);
        heading = savedHeading;
    }

    /**
     * Blends from the saved pose toward the current one, with alpha 0 giving the saved pose and
     * 0x100000 keeping the current one. For heading: saved 0, current 0x200000 and angAlpha
     * 0x80000 give 0x200000 * 0x80000 >> 20 = 0x100000.
     */
    public final void interpolate(long posAlpha, long angAlpha) {
        pos.subtract(prevPos);
        pos.scale(posAlpha);
        pos.add(prevPos);
        heading -= savedHeading;
        heading = heading * angAlpha >> 20;
        heading += savedHeading;
    }

    /**
     * Config sizes are scaled by the scene's percentage, and the collision box is built at 1/20 of
     * that to match car space. Example: bw 200 with scale 100 gives bodyWidth 200 and a box width
     * of 10.
     */
    private void loadDimensions(ConfigFile cfg) {
        bodyWidth = cfg.getLong("bw") * session.scene.scale / 100;
        bodyHeight = cfg.getLong("bh") * session.scene.scale / 100;
        bodyLength = cfg.getLong("be") * session.scene.scale / 100;
        bounds = new SweptBounds(bodyWidth / 20, bodyHeight / 20, bodyLength / 20);
    }

    /**
     * topSpeed is mv * 10 / 36, so mv 180 gives 50. Per-gear accelerations acc1..accN fall back to
     * acc, and acc falls back to 0xA00000 when it is missing.
     */
    private void loadEngine(ConfigFile cfg) {
        topSpeed = cfg.getLong("mv") * 10 / 36;
        wheelBase = cfg.getLong("wb");
        treadWidth = cfg.getLong("tread");
        gearCount = cfg.getInt("gearLevel");
        if (gearCount == ConfigFile.MISSING) gearCount = 6;
        accelTorque = cfg.getLong("acc");
        if (accelTorque == ConfigFile.MISSING) accelTorque = 0xA00000;
        gearAccel = new long[gearCount];
        for (int i = 0; i < gearCount; i++) {
            gearAccel[i] = cfg.getLong("acc" + (i + 1));
            if (gearAccel[i] == ConfigFile.MISSING) gearAccel[i] = accelTorque;
        }
        // The per-track handling block is used only when all six of its keys are present; if any
        // one is missing, all six are reloaded from the unprefixed keys, so a partial block is
        // ignored.
        String prefix = "track" + session.course.index + ".";
        steerRelease = cfg.getLong(prefix + "tretk");
        steerTable = cfg.getLongArray(prefix + "td");
        dragScale = cfg.getLong(prefix + "dsdk");
        surfaceFriction = cfg.getLongArray(prefix + "sfk");
        sideForceBase = cfg.getLong(prefix + "sfbk");
        sideForceDamp = cfg.getLong(prefix + "sfbd");
        if (steerRelease == ConfigFile.MISSING || steerTable == null || dragScale == ConfigFile.MISSING || surfaceFriction == null || sideForceBase == ConfigFile.MISSING || sideForceDamp == ConfigFile.MISSING) {
            steerRelease = cfg.getLong("tretk");
            steerTable = cfg.getLongArray("td");
            dragScale = cfg.getLong("dsdk");
            surfaceFriction = cfg.getLongArray("sfk");
            sideForceBase = cfg.getLong("sfbk");
            sideForceDamp = cfg.getLong("sfbd");
        }
    }

    /**
     * Scans forward from hint for the first step whose start is at or beyond trackPos, restarting
     * at 0 when trackPos lies before the hint's start. Running off the end returns 0. Example:
     * starts {0, 100, 200}, trackPos 150 and hint 0 step through 1 and stop at 2.
     */
    public final int findSegment(long trackPos, int hint) {
        long stepStart = track.stepPositions[hint];
        if (trackPos < stepStart) {
            hint = 0;
            stepStart = track.stepPositions[0];
        }
        int length = track.stepPositions.length;
        while (trackPos > stepStart) {
            if (++hint >= length) return 0;
            stepStart = track.stepPositions[hint];
        }
        return hint;
    }

    public final long segmentPosition(int index) {
        return track.stepPositions[index];
    }

    public final long segmentOffset(int index) {
        long value = track.stepValues[index];
        return value;
    }


    /**
     * Call after pos changes. It projects pos (scaled up by 20 and swapped to world x/z) onto the
     * track, then advances every indexed table along trackPos using the previous index as a hint.
     */
    public final void updatePhysics(long dt) {
        prevTrackPos = trackPos;
        trackPos = track.projectOntoSegment(pos.z * 20, pos.x * 20, segment);
        segment = track.findSegment(trackPos, segment);
        lateralOffset = track.lateralDistance(pos.z * 20, pos.x * 20, segment);
        speed = suspension.speed;
        trackDistance = getTrackDistance() * 20;
        // prevDistance keeps the old best. A rise larger than half a lap is taken as a wrap at the
        // start line and undone. Example: a best of 1000 jumping to 900000 on a track with
        // halfLength 50000 goes back to 1000.
        prevDistance = maxDistance;
        if (trackDistance > maxDistance) {
            maxDistance = trackDistance;
        }
        if (prevDistance != 0x80000000 && Math.abs(prevDistance - maxDistance) > track.halfLength) {
            maxDistance = prevDistance;
        }
        surface1Index = track.findIndex(track.surface1Positions, trackPos, surface1Index);
        surface2Index = track.findIndex(track.surface2Positions, trackPos, surface2Index);
        surface1LevelIndex = track.levelAt(track.surface1Levels, surface1Index);
        surface2LevelIndex = track.levelAt(track.surface2Levels, surface2Index);
        lightLine1Index = track.findIndex(track.lightLine1Positions, trackPos, lightLine1Index);
        lightLine1LevelIndex = track.levelAt(track.lightLine1Levels, lightLine1Index);
        lightLine2Index = track.findIndex(track.lightLine2Positions, trackPos, lightLine2Index);
        lightLine2LevelIndex = track.levelAt(track.lightLine2Levels, lightLine2Index);
        if (controlMode == 0) {
            updateIndicator();
        }
        if (controlMode == 1) {
            segmentHint = findSegment(trackPos, segmentHint);
        }
    }

    /**
     * Walks backward from the current indicator entry to the first entry of the run sharing its
     * level, and forward to the first entry after the run. It then measures progress between the
     * two with wrap-around. Example: length 1000, run start 900, next entry 100 and trackPos 950
     * give span 200 and a fraction of (50 << 20) / 200, which is 0.25.
     */
    private void updateIndicator() {
        indicatorIndex = track.findIndex(track.indicatorPositions, trackPos, indicatorIndex);
        indicatorLevelIndex = track.levelAt(track.indicatorLevels, indicatorIndex);
        segmentFraction = 0x100000;
        if (indicatorLevelIndex > 0) {
            int p = indicatorIndex;
            while (true) {
                int prevIndex = (p - 1 + track.indicatorPositions.length) % track.indicatorPositions.length;
                if (track.levelAt(track.indicatorLevels, prevIndex) != indicatorLevelIndex) break;
                p = prevIndex;
            }
            int nextIndex;
            for (nextIndex = (indicatorIndex + 1) % track.indicatorPositions.length; track.levelAt(track.indicatorLevels, nextIndex) == indicatorLevelIndex; nextIndex = (nextIndex + 1) % track.indicatorPositions.length) {
            }
            long pos1 = track.indicatorPositions[p];
            long pos2 = track.indicatorPositions[nextIndex];
            if (pos1 != pos2) {
                long span = (pos2 - pos1 + track.totalLength) % track.totalLength;
                segmentFraction = ((trackPos - pos1 + track.totalLength) % track.totalLength << 20) / span;
            }
        }
    }

    /**
     * AI-only hard limit. A car beyond the road half-width plus the side width is moved back onto
     * that line through track.shiftAcrossTrack, with the world coordinates swapped back into car
     * space. The chassis is resynced and speed bleeds off by 1024 * dt.
     */
    private void clampLateral(long dt) {
        if (session.course.preview) return;
        long limit = (track.roadWidth / 2 + track.sideWidth) * 20;
        if (Math.abs(lateralOffset) > limit) {
            skidding = true;
            if (lateralOffset > 0) {
                lateralOffset = limit;
            } else {
                lateralOffset = -limit;
            }
            Vec3 shift = track.shiftAcrossTrack(trackPos, -lateralOffset, segment);
            pos.x = shift.z / 20;
            pos.z = shift.x / 20;
            syncChassis();
            suspension.decaySpeed(1024L * dt);
        }
    }

    /**
     * Player wall response. Two body corner points on the outer side are rotated by the
     * track-relative facing and added to the lateral offset. A corner whose limit ratio falls
     * below 1.0 is past the limit, so the car is pushed back along sideDir by the overrun of
     * whichever corner is deeper.
     */
    private void resolveWallHit() {
        int side;
        // The outer side depends on travel direction: a positive offset uses the +x corners when
        // facing along the track, and the -x corners when reversing.
        if ((side = lateralOffset > 0 && !reversing || lateralOffset < 0 && reversing ? 1 : 0) != 0) {
            leftOffset.set(bodyWidth / 2 / 20, -bodyHeight / 20);
            rightOffset.set(bodyWidth / 2 / 20, bodyLength / 20);
        } else {
            leftOffset.set(-bodyWidth / 2 / 20, -bodyHeight / 20);
            rightOffset.set(-bodyWidth / 2 / 20, bodyLength / 20);
        }
        leftOffset.rotate(forwardDot, lateralDot);
        rightOffset.rotate(forwardDot, lateralDot);
        long offX = lateralOffset / 20;
        long offY = lateralOffset / 20;
        long l3 = offX + leftOffset.x;
        long l4 = offY + rightOffset.x;
        long limitWidth;
        long ratioL = (limitWidth = track.roadWidth / 2 + track.sideWidth) * 0x100000L / Math.abs(l3);
        long ratioR = limitWidth * 0x100000L / Math.abs(l4);
        long l8 = 0;
        int i2 = 0;
        // Only one corner is used. When the ratios are equal, neither branch runs and no push
        // happens.
        if (ratioL < ratioR && ratioL < 0x100000) {
            l8 = -l3 * (0x100000L - ratioL) >> 20;
            i2 = 1;
        }
        if (ratioR < ratioL && ratioR < 0x100000) {
            l8 = -l4 * (0x100000L - ratioR) >> 20;
            i2 = 0;
        }
        if (l8 != 0) {
            skidding = true;
            impulse.copyFrom(sideDir);
            impulse.scale(l8);
            pos.x += impulse.x;
            pos.z -= impulse.y;
            applyImpulse(impulse, 128);
            if (i2 != 0) {
                // A hit by the first corner also turns the car. Example: speed 0x1E00000 gives
                // 31457280 / 75 = 419430, and 419430 * 146408 >> 20 = 58563 of heading, with its
                // sign set against the side of the road.
                long headingKick = Math.abs(speed) / 75 * 146408 >> 20;
                if (lateralOffset > 0) {
                    headingKick = -headingKick;
                }
                heading += headingKick;
            }
            syncChassis();
            // The Suspension's primary vector is pulled toward its reference: their difference is
            // scaled by 174762 and added back to the reference before resolveVector.
            resolveScratch.copyFrom(suspension.primary);
            resolveScratch.subtract(suspension.reference);
            resolveScratch.multiply(174762);
            resolveScratch.add(suspension.reference);
            suspension.resolveVector(resolveScratch);
        }
    }

    /**
     * Fills empty slots with the effect for this surface kind. Kinds 1, 2, 3 and 9 create effects
     * only when that effect is enabled and the car is active, and other kinds create nothing. Live
     * effects are still moved, and dead ones free their slot.
     */
    private void spawnParticles(int kind) {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null) {
                if (kind == 1 && Scene.sparkEnabled && super.active) {
                    particles[i] = Effect.createSpark(super.position);
                }
                if (kind == 2 && Scene.glowEnabled && super.active) {
                    particles[i] = Effect.createGlow(super.position);
                }
                if (kind == 3 && Scene.ringEnabled && super.active) {
                    particles[i] = Effect.createRing(super.position);
                }
                if (kind == 9 && Scene.longRingEnabled && super.active) {
                    particles[i] = Effect.createLongRing(super.position);
                }
            }
            Effect effect;
            if ((effect = particles[i]) != null) {
                if (effect.dead) {
                    particles[i] = null;
                } else {
                    // On an effect's first frame, pick a random duration and a random spread angle
                    // for its slot.
                    if (effect.elapsed == 0) {
                        effect.duration = 0x80000L * (5 + MathUtil.randomInt(5)) / 10;
                        particleOffsets[i] = (MathUtil.randomInt(10) - 5) * 0x100000L;
                    }
                    // The effect sits behind a rear wheel, along the suspension reference turned
                    // into XZ. Its distance grows from 0x1400000 with elapsed time, by 0x7800000
                    // for every 0x80000 elapsed.
                    particleScratch.setComponents(suspension.reference.y, 0x2AAAAL, -suspension.reference.x);
                    particleScratch.setLength(0x1400000L + 0x7800000L * effect.elapsed / 0x80000);
                    particleScratch.rotateXZ(particleOffsets[i]);
                    if ((i & 1) == 1) {
                        effect.position.copyFrom(wheelModels[3].position);
                    } else {
                        effect.position.copyFrom(wheelModels[4].position);
                    }
                    effect.position.add(particleScratch);
                }
            }
        }
    }

    /**
     * Chooses the surface under the car for spawnParticles. Off the road's painted surface it uses
     * 9 when beyond the edge or spinning, otherwise the track default. Airborne it uses 0, which
     * only advances existing effects.
     */
    private void updateParticles(long dt) {
        if (controlMode == 2) return;
        if (session.course.preview) return;
        if (replayEnded && speed < 0x100000) return;
        // spinning means the suspension's last regime was not 1; highSpeed means more than
        // 0xF00000 in either direction.
        spinning = suspension.lastMode != 1;
        highSpeed = Math.abs(speed) > 0xF00000;
        int surface = 0;
        if (grounded) {
            if (lateralOffset < 0) {
                surface = surface1LevelIndex;
            } else {
                surface = surface2LevelIndex;
            }
            if (surface <= 0) {
                if (beyondEdge) {
                    surface = 9;
                } else if (spinning) {
                    surface = 9;
                } else {
                    surface = track.defaultSurface;
                }
            }
        }
        spawnParticles(surface);
    }

    /**
     * Picks the light-line level on the car's side of the centre line. A positive level switches
     * the body model to skin 1 and clears brakeOff, which also stops updateEffects from drawing
     * the shadow.
     */
    private void updateBrakeLight() {
        if (!Scene.brakeLightEnabled) return;
        if (session.course.preview) return;
        int m1;
        if (lateralOffset < 0) {
            m1 = lightLine1LevelIndex;
        } else {
            m1 = lightLine2LevelIndex;
        }
        if (m1 <= 0) {
            brakeOff = true;
            wheelModels[0].setSkinIndex(0);
            return;
        }
        brakeOff = false;
        wheelModels[0].setSkinIndex(1);
    }


    /**
     * One integration tick. Inputs pick a drive force and steering for the Suspension, gravity
     * changes verticalSpeed, and the Suspension's motion vector moves pos. Exactly one of the
     * airborne, reverse, brake or drive regimes runs, each ending with updateHeading. dt must be
     * nonzero because it divides driveForce.
     */
    public final void step(long dt) {
        if (respawning) return;
        // Reverse speed is capped at -13631488.
        if (speed < -13631488) {
            suspension.speed = -13631488;
        }
        // After the replay ends, speed decays by 8 * dt each tick until it is below 1.0 in
        // magnitude, and then the suspension state is cleared.
        if (replayEnded) {
            if (Math.abs(speed) < 0x100000) {
                suspension.resetState();
                return;
            }
            suspension.decaySpeed(8 * dt);
        }
        // Saved before any movement, so later rollback uses this tick's starting pose.
        saveState();
        boolean teleported;
        if (teleported = tryTeleport(dt)) {
            return;
        }
        long driveForce = 0;
        long driveCap = 0;
        // Force is computed from last tick's contact, so a car that has just left the road gets no
        // drive. Reverse and drive take the speed change from limitSpeed. Braking uses eight times
        // dt backwards and halves the result.
        if (wasGrounded) {
            if (reverseInput) {
                if (session.drivable) {
                    long min = Math.min(speed, 0);
                    driveForce = limitSpeed(min, -dt) - min;
                    driveCap = steerAngle;
                }
            } else if (brakeInput) {
                if (session.drivable) {
                    long max = Math.max(speed, 0);
                    driveForce = (limitSpeed(max, -8 * dt) - max) / 2;
                    driveCap = steerAngle;
                }
            } else if (session.drivable) {
                long max = Math.max(speed, 0);
                driveForce = limitSpeed(max, dt) - max;
                driveCap = steerAngle;
            }
        }
        long driveAccel = driveForce * 0x100000 / dt;
        if (!session.drivable) {
            driveAccel = 0;
            driveCap = 0;
        }
        // Gravity takes 9.8 per unit of time; in the air it is also scaled by
        // session.lateralScale.
        if (!grounded) {
            verticalSpeed -= dt * 98 / 10 * session.lateralScale >> 20;
        } else {
            verticalSpeed -= dt * 98 / 10;
        }
        pos.y += verticalSpeed * dt >> 20;
        // Airborne: the suspension brakes and glides, and the glide factor is added into
        // driftAccum for the airborne pitch.
        if (!grounded) {
            suspension.applyBrake(dt);
            Vector2 ae1 = suspension.getModeTwo();
            pos.x += ae1.x;
            pos.z += -ae1.y;
            updateHeading();
            long b1 = suspension.scaleByFactor(dt);
            driftAccum += b1 * session.lateralScale >> 20;
            return;
        }
        if (reverseInput) {
            suspension.applyForce(driveAccel, driveCap, dt);
            Vector2 ae1 = suspension.nextRegimeState();
            pos.x += ae1.x;
            pos.z += -ae1.y;
            updateHeading();
            return;
        }
        if (brakeInput) {
            suspension.applyReverseForce(driveAccel, driveCap, dt);
            Vector2 ae1 = suspension.getModeThree();
            pos.x += ae1.x;
            pos.z += -ae1.y;
            updateHeading();
            return;
        }
        if (controlMode == 0) {
            suspension.applyForce(driveAccel, driveCap, dt);
        } else {
            suspension.applyLateralForce(driveAccel, driveCap, dt);
        }
        Vector2 ae1 = suspension.nextRegimeState();
        pos.x += ae1.x;
        pos.z += -ae1.y;
        updateHeading();
    }

    /**
     * When facing against the track (reversing), steering is forced to full lock, 0xA00000, in the
     * direction that turns the car back around. The sign depends on which side the track lies and
     * on the sign of speed. If the car has fallen too far behind its best distance, it is
     * respawned there and true tells step to skip this tick.
     */
    public final boolean tryTeleport(long dt) {
        if (reversing) {
            if (lateralDot > 0) {
                if (speed > 0 && steerAngle < 0) {
                    steerAngle = 0xA00000L;
                }
                if (speed < 0 && steerAngle > 0) {
                    steerAngle = -0xA00000L;
                }
            }
            if (lateralDot < 0) {
                if (speed > 0 && steerAngle > 0) {
                    steerAngle = -0xA00000L;
                }
                if (speed < 0 && steerAngle < 0) {
                    steerAngle = 0xA00000L;
                }
            }
        }
        if (recoveryEnabled && shouldRecover(dt)) {
            // trackPos + gapBehind wraps to the point where maxDistance was reached. A rival
            // within one body width of that point moves the spot to two widths behind that rival.
            long wrapped = (trackPos + gapBehind + track.totalLength) % track.totalLength;
            for (int i1 = 0; i1 < session.rivalCount; i1++) {
                if (Math.abs(wrapped - session.rivals[i1].trackPos) < bodyWidth) {
                    wrapped = session.rivals[i1].trackPos - bodyWidth * 2;
                }
            }
            resetPosition(wrapped);
            return true;
        }
        return false;
    }

    /**
     * While respawning, it toggles blinkOn on every tick whose elapsed time falls in an even
     * 0x19999 window, and uses it as visibility. After 0x100000 of time the car shows again.
     * Returning true makes applyInput ignore the keys for that tick.
     */
    private boolean updateRecovery(long dt) {
        if (!recoveryEnabled) return false;
        if (respawning) {
            respawnTimer += dt;
            if (respawnTimer / 0x19999L % 2 == 0) {
                blinkOn = !blinkOn;
            }
            super.active = blinkOn;
            if (respawnTimer > 0x100000) {
                respawnTimer = 0;
                respawning = false;
                blinkOn = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Player only. A lag of more than half a lap is taken as a wrap and counts as zero. A lag
     * above 1048576000 triggers recovery.
     */
    private boolean shouldRecover(long dt) {
        if (!recoveryEnabled) return false;
        if (controlMode != 0) return false;
        gapBehind = maxDistance - trackDistance > track.halfLength ? 0 : maxDistance - trackDistance;
        if (gapBehind > 1048576000L) return true;
        return false;
    }

    /**
     * Copies a start pose, swapping world x/z into car space and deriving heading from the start's
     * forward direction. It then saves and syncs so the chassis, bounds and track indices all
     * agree before the first tick.
     */
    public final void placeAt(PhysicsBody start) {
        pos.setComponents(start.position.z / 20, start.position.y / 20, start.position.x / 20);
        heading = -(MathUtil.atan2(start.forwardDir.x, start.forwardDir.z) - 1647099L);
        saveState();
        syncChassis();
        updateBounds();
        updatePhysics(0L);
    }

    /**
     * Puts pos and heading into the Suspension. The primary vector is reset to (-1.0, 0) and
     * rotated by the converted heading plus 0x5A00000. updateHeading undoes this mapping.
     */
    private void syncChassis() {
        suspension.setPosition(pos.x, -pos.z);
        suspension.setHeading(-1048576, 0);
        suspension.primary.rotateByAngle(-((heading * 60078991L >> 20) + 0x5A00000L));
    }

    /**
     * Reads heading back from the Suspension's primary vector after it has moved; this is the
     * inverse of syncChassis.
     */
    private void updateHeading() {
        heading = -(MathUtil.atan2(-suspension.primary.y, suspension.primary.x) - MathUtil.atan2(1L, 0L));
    }

    /**
     * The bounds use the same heading conversion as syncChassis, with the car's z negated into the
     * 2D plane.
     */
    private void updateBounds() {
        scratchPos.set(pos.x, -pos.z);
        long angle = heading * 60078991L >> 20;
        bounds.setPosition(scratchPos, -angle);
    }

    public final void submit(long dt) {
        updateBounds();
        ContactManager contacts;
        (contacts = session.contactManager).add(bounds);
    }


    /**
     * Aligns the car with the road after movement. It finds the track direction and normal,
     * measures how far the car faces away from the track, and decides whether it is grounded. It
     * snaps the car onto the surface, applies road-edge effects, then builds the orientation and
     * updates the models.
     */
    public final void updateDrive(long dt) {
        trackPoint.copyFrom(track.segmentDelta(trackPos, segment, suspension.wheelBase * 20));
        trackPoint.normalize();
        roadNormal.copyFrom(track.upNormal(trackPoint));
        dirScratch.set(super.forwardDir.x, super.forwardDir.z);
        sideDir.set(trackPoint.x, trackPoint.z);
        sideDir.normalize();
        // forwardDot is the cosine between the car's facing and the track. Below 1.0 the angle is
        // taken with acos and converted, and the sign comes from the cross product.
        forwardDot = dirScratch.dot(sideDir);
        trackHeadingDelta = 0L;
        if (forwardDot < 0x100000) {
            trackHeadingDelta = MathUtil.acos(forwardDot) * 60078991L >> 20;
        }
        lateralDot = dirScratch.cross(sideDir);
        if (lateralDot < 0) {
            trackHeadingDelta = -trackHeadingDelta;
        }
        reversing = forwardDot < 0;
        trackAngle = trackPoint.y;
        headingError = 1647099L - MathUtil.acos(trackAngle);
        signedHeadingError = reversing ? -headingError : headingError;
        signedTrackAngle = reversing ? -trackAngle : trackAngle;
        cosHeading = MathUtil.cos(signedHeadingError);
        surfaceHeight = track.interpolateAt(trackPos, segment).y / 20;
        // Hysteresis: a grounded car stays grounded up to 0x80000 above the surface, but a falling
        // car lands only at or below it. Without heightClamp the car is always grounded.
        if (session.heightClamp) {
            if (grounded) {
                grounded = pos.y <= surfaceHeight + 0x80000L;
            } else {
                grounded = pos.y <= surfaceHeight;
            }
        } else {
            grounded = true;
        }
        // On the ground, verticalSpeed is at least speed * slope / cos, so cresting a rise
        // launches the car upward. Landing starts the wobble, and take-off resets the pitch and
        // hands the slope factor to the suspension.
        if (grounded) {
            if (cosHeading != 0) {
                long l2 = speed * signedTrackAngle / cosHeading;
                verticalSpeed = Math.max(verticalSpeed, l2);
            }
            if (!wasGrounded) {
                updateSteering(dt);
            }
        } else if (wasGrounded) {
            driftAccum = 0;
            suspension.setFactor(cosHeading);
        }
        wasGrounded = grounded;
        // pos is never left below the surface, and speed is reduced by the height gained this
        // tick, so climbing slows the car.
        pos.y = Math.max(surfaceHeight, pos.y);
        suspension.decaySpeed(pos.y - prevPos.y);
        super.position.x = pos.z * 20;
        super.position.y = pos.y * 20;
        super.position.z = pos.x * 20;
        setAngles(0, heading, -suspension.angularRate);
        beyondEdge = false;
        overshoot = 0;
        lateralClamp = 0;
        skidLeft = false;
        skidRight = false;
        long lateralDist;
        // Past the road half-width the car slows once it is above sideAttenuationMin. It is raised
        // by overshoot along the side slope and tilted by sideAngle toward the outside. The skid
        // flags swap sides when reversing, because left and right flip relative to the track.
        if (Math.abs(lateralDist = lateralOffset / 20) > track.roadWidth / 2) {
            if (speed > track.sideAttenuationMin) {
                suspension.decaySpeed(track.sideAttenuation * dt >> 20);
            }
            beyondEdge = true;
            overshoot = (Math.abs(lateralDist) - track.roadWidth / 2) * track.sideSlope >> 20;
            if (!reversing) {
                if (lateralDist < 0) {
                    lateralClamp = -track.sideAngle;
                    skidLeft = true;
                } else {
                    lateralClamp = track.sideAngle;
                    skidRight = true;
                }
            } else if (lateralDist < 0) {
                lateralClamp = -track.sideAngle;
                skidRight = true;
            } else {
                lateralClamp = track.sideAngle;
                skidLeft = true;
            }
        }
        updateAxles(dt);
        if (grounded) {
            updateFrontDrive(dt);
            renderMode = 0;
        } else {
            updateRearDrive(dt);
            renderMode = 1;
        }
        updateModels(dt);
    }

    /**
     * Builds the terrain tilt: pitch about trackPoint × roadNormal, then roll about the track
     * direction for the road-edge slope. Angles below 18301 are skipped. finalRotation keeps the
     * last grounded tilt for use in the air.
     */
    public final void updateAxles(long dt) {
        steerRotation.reset();
        Vec3 axis = trackPoint.cross(roadNormal);
        if (Math.abs(headingError) > 18301L) {
            steerRotation.rotateAxis(-headingError, axis.x, axis.y, axis.z);
        }
        if (Math.abs(lateralClamp) > 18301L) {
            steerRotation.rotateAxis(lateralClamp, trackPoint.x, trackPoint.y, trackPoint.z);
        }
        if (grounded) {
            finalRotation.copyFrom(steerRotation);
        }
    }

    /**
     * Grounded orientation: roll, then the landing wobble about X, then yaw offset by 1647099,
     * then the terrain tilt.
     */
    public final void updateFrontDrive(long dt) {
        orientation.reset();
        if (Math.abs(super.roll) > 18301L) {
            orientation.rotateZ(super.roll);
        }
        interpolateSteering(dt);
        orientation.rotateX(-rollAngle);
        orientation.rotateY(super.yaw + 1647099L);
        orientation.append(steerRotation);
    }

    /**
     * Airborne orientation: accumulated pitch and yaw over the tilt frozen at take-off.
     */
    public final void updateRearDrive(long dt) {
        orientation.reset();
        orientation.rotateX(driftAccum);
        orientation.rotateY(super.yaw + 1647099L);
        orientation.append(finalRotation);
    }

    /**
     * Starts the landing wobble at ±137258, with its sign taken from orientation.spin, and sets
     * the next extreme to the opposite value. Only the player's phone vibrates.
     */
    private void updateSteering(long dt) {
        rollAngle = orientation.spin > 0 ? 137258L : -137258L;
        rollTarget = -rollAngle;
        if (controlMode == 0) GameScreen.vibrate(100);
    }

    /**
     * Moves rollAngle toward rollTarget at 16.0 times the remaining gap per unit of time. Within
     * 18301 of the target it snaps there and aims at 0.8 of the target on the other side. Example:
     * 137258 then aims at -109806, which then aims at 87845.
     */
    private void interpolateSteering(long dt) {
        if (rollTarget != 0) {
            long rollDiff;
            long rollStep = ((rollDiff = rollTarget - rollAngle) * 0x1000000L >> 20) * dt >> 20;
            rollAngle += rollStep;
            if (Math.abs(rollTarget - rollAngle) < 18301L) {
                rollAngle = rollTarget;
                rollTarget = -(rollTarget * 0xCCCCCL >> 20);
            }
        }
    }

    /**
     * Each 0.1 of hold time advances one table entry. Hold time is capped one raw unit below
     * length / 10. Example: with 5 entries the cap is 524287, which gives index 524287 * 10 >> 20
     * = 4.
     */
    public final int steerIndex(long[] table) {
        long maxIndex = table.length * 0x100000L / 10L - 1L;
        if (steerHold > maxIndex) {
            steerHold = maxIndex;
        }
        return (int) (steerHold * 10L >> 20);
    }


    /**
     * Turns the key bitmask into brake, reverse, gear and steering state. Each pair of bits in a
     * mask is tested together, so either key of the pair counts.
     */
    public final void applyInput(int keys, long dt) {
        if (updateRecovery(dt)) return;
        if (!session.drivable) return;
        if (gearMode == 1) {
            // Manual mode: pressing a brake key opens the clutch and drops one gear, once per
            // press thanks to shiftHeld. Pressing an accelerate key closes the clutch, and gear
            // follows speed only while the clutch is closed. Reverse replaces braking once speed
            // is at or below 1.0.
            if ((keys & 0x2100) != 0) {
                clutchEngaged = false;
                if (!shiftHeld) {
                    shiftHeld = true;
                    gear = Math.max(1, gear - 1);
                }
                brakeInput = true;
                if (speed <= 0x100000) {
                    reverseInput = true;
                }
            } else {
                shiftHeld = false;
                brakeInput = false;
                reverseInput = false;
            }
            if ((keys & 0x1004) != 0) {
                clutchEngaged = true;
                if (!downshiftHeld) {
                    downshiftHeld = true;
                }
            } else {
                downshiftHeld = false;
            }
            if (clutchEngaged) selectGear();
        } else {
            if ((keys & 0x2100) != 0) {
                brakeInput = true;
                if (speed <= 0x100000) {
                    reverseInput = true;
                }
            } else {
                brakeInput = false;
                reverseInput = false;
            }
            selectGear();
        }
        if (replayEnded) {
            brakeInput = true;
            reverseInput = false;
        }
        // Holding a steer key grows steerHold and takes the table value, with its sign set by the
        // key. After release, steerHold shrinks at steerRelease per unit of time and the last sign
        // is kept until the hold reaches zero.
        long[] table = steerTable;
        if ((keys & 0x4010) != 0) {
            steerHold += dt;
            steerAngle = table[steerIndex(table)];
            return;
        }
        if ((keys & 0x8040) != 0) {
            steerHold += dt;
            steerAngle = -table[steerIndex(table)];
            return;
        }
        steerHold -= dt * steerRelease >> 20;
        steerHold = Math.max(steerHold, 0);
        if (steerHold == 0) {
            steerAngle = 0;
            return;
        }
        if (steerAngle > 0) {
            steerAngle = table[steerIndex(table)];
            return;
        }
        steerAngle = -table[steerIndex(table)];
    }

    /**
     * Gear grows with speed in equal bands, clamped to 1..gearCount. Example: 6 gears, topSpeed
     * 50.0 and speed 20.0 give 6 * 20 / 50 = 2, plus 1, so gear 3.
     */
    public final void selectGear() {
        gear = (int) (gearCount * speed / topSpeed) + 1;
        gear = Math.max(gear, 1);
        gear = Math.min(gear, gearCount);
    }

    /**
     * The player always gets topSpeed. AI cars get a percentage that starts at 100 and is adjusted
     * by gaps of more than 0xFA000000 to the nearest AI car ahead and behind, and by how far the
     * player leads or trails. The result is clamped to 20..200, and speedScale moves an eighth of
     * the way toward it per call. Example: 100 toward 140 becomes 105.
     */
    public final long getTopSpeed() {
        if (controlMode == 0) {
            return topSpeed;
        }
        int adjust = 100;
        Car ahead;
        for (ahead = carAhead; ahead != null && ahead.controlMode == 0; ahead = ahead.carAhead) {
        }
        if (ahead != null) {
            long gap;
            if ((gap = ahead.getTrackDistance() * 20 - getTrackDistance() * 20) > 0xFA000000L) {
                adjust += 40;
            } else if (gap < -0xFA000000L) {
                adjust -= 40;
            }
        }
        Car behind;
        for (behind = carBehind; behind != null && behind.controlMode == 0; behind = behind.carBehind) {
        }
        if (behind != null) {
            long behindDist = behind.getTrackDistance() * 20;
            long myDist;
            long diff;
            if ((diff = (myDist = getTrackDistance() * 20) - behindDist) > 0xFA000000L) {
                adjust -= 40;
            } else if (diff < -0xFA000000L) {
                adjust += 40;
            }
        }
        // When the player leads, every AI car gets +60, +30 or +15 depending on whether the lead
        // is over 0xFA000000, over 0x19000000 or smaller.
        if (session.playerCar.carAhead == null && session.playerCar.carBehind != null) {
            long gap;
            if ((gap = session.playerCar.getTrackDistance() * 20 - session.playerCar.carBehind.getTrackDistance() * 20) > 0xFA000000L) {
                adjust += 60;
            } else if (gap > 0x19000000L) {
                adjust += 30;
            } else {
                adjust += 15;
            }
        }
        // When the player is last, AI cars give up 30, 15 or 7 depending on the player's gap to
        // the car ahead.
        if (session.playerCar.carBehind == null && session.playerCar.carAhead != null) {
            long mine = session.playerCar.getTrackDistance() * 20;
            long other;
            long diff;
            if ((diff = (other = session.playerCar.carAhead.getTrackDistance() * 20) - mine) > 0xFA000000L && diff < 0x1F4000000L) {
                adjust -= 30;
            } else if (diff > 0x19000000L) {
                adjust -= 15;
            } else if (diff < 0x19000000L) {
                adjust -= 7;
            }
        }
        int min = Math.min(Math.max(adjust, 20), 200);
        speedScale += (min - speedScale) / 8;
        long base = topSpeedScale * topSpeed >> 20;
        return base * speedScale / 100;
    }

    /**
     * Total distance since the start line, in car units. Example: totalLength 20000, lap 1,
     * trackPos 500 and startOffset 1000 give (20000 + 19500) / 20 = 1975.
     */
    public final long getTrackDistance() {
        return (lap * track.totalLength + (trackPos - session.startOffset + track.totalLength) % track.totalLength) / 20;
    }

    /**
     * Adds 29127111 * dt divided by the current gear's acceleration, so a negative dt slows the
     * car. gear must lie in 1..gearCount. In manual mode with the clutch open, the cap is the
     * gear's share of top speed.
     */
    public final long limitSpeed(long speedIn, long dt) {
        long next = speedIn + 29127111L * dt / gearAccel[gear - 1];
        long topLimit = getTopSpeed();
        if (gearMode == 1 && !clutchEngaged) {
            topLimit = topLimit * gear / gearCount;
        }
        if (next > topLimit) {
            next = topLimit;
        }
        return next;
    }

    public final void checkCollision(long dt) {
        ContactManager contacts = session.contactManager;
        ContactManager.ContactEvent contact;
        if ((contact = contacts.findEventFor(bounds)) != null) {
            resolveCollision(contact, dt);
        }
    }

    /**
     * Rewinds the bounds and the pose to the contact time and keeps only the part of the lost
     * motion that runs along the surface, by projecting it onto the normal's perpendicular. It
     * then pushes the car 131072 out along the normal, cuts speed, and turns the car by a
     * speed-based amount whose sign depends on which side was hit.
     */
    private void resolveCollision(ContactManager.ContactEvent contact, long dt) {
        skidding = true;
        correction.set(pos.x, -pos.z);
        bounds.rewind();
        interpolate(contact.time, contact.time);
        correction.x -= pos.x;
        correction.y += pos.z;
        correction.copyFrom(correction.project(contact.normal.perpendicular()));
        pos.x += correction.x;
        pos.z -= correction.y;
        impulse.copyFrom(contact.normal);
        impulse.setLength(131072L);
        pos.x += impulse.x;
        pos.z -= impulse.y;
        applyImpulse(impulse, 2048);
        long headingKick = Math.abs(speed) / 100L * 73204L >> 20;
        if (impulse.cross(suspension.primary) * contact.point.y > 0L) {
            headingKick = -headingKick;
        }
        heading += headingKick;
        syncChassis();
        updateBounds();
    }

    /**
     * Cuts speed by strength times the push's dot with the suspension reference, so a push against
     * the travel direction slows the car.
     */
    private void applyImpulse(Vector2 push, int strength) {
        long loss = -strength * push.dot(suspension.reference);
        suspension.decaySpeed(loss);
    }

    /**
     * restore throws away this tick's move, putting back the saved pose and the speed read by
     * updatePhysics. Either way the car is then realigned and its effects refreshed. A skid gives
     * the player one vibration and clears the flag.
     */
    public final void finishStep(long dt, boolean restore) {
        if (restore) {
            restoreState();
            syncChassis();
            suspension.speed = speed;
            updateBounds();
        }
        if (!session.course.preview && skidding) {
            if (controlMode == 0) {
                GameScreen.vibrate(100);
            }
            skidding = false;
        }
        updateDrive(dt);
        updateParticles(dt);
        updateBrakeLight();
    }

    /**
     * The player car is hidden in camera mode 1. Every other car is active only between the
     * session's viewStart and viewEnd along the track.
     */
    public final void updateVisibility(RaceCamera camera, long dt) {
        if (controlMode == 0 && camera.mode == 1) {
            super.active = false;
            return;
        }
        super.active = track.isAhead(trackPos, session.viewEnd) && track.isAhead(session.viewStart, trackPos);
    }

    /**
     * Builds tail lights, shadow and tyre trails when full is set and each feature is enabled,
     * then the body and four wheels. Ghosts get no colour table and draw on layer 1. Offsets are
     * scaled by the scene percentage; lightp must supply six values and each wheel array three.
     */
    private void loadModels(ConfigFile cfg, String engineRes, boolean full) {
        if (full) {
            if (Scene.tailLightsEnabled) {
                long[] lightPos = cfg.getLongArray("lightp");
                for (int i = 0; i < lightPos.length; i++) {
                    lightPos[i] = lightPos[i] * session.scene.scale / 100;
                }
                tailLightOffsets[0] = new Vec3(lightPos[0], lightPos[1], lightPos[2]);
                tailLightOffsets[1] = new Vec3(lightPos[3], lightPos[4], lightPos[5]);
                tailLightLeft = new ModelNode(cfg.getString("taillightmod"), cfg.getString("taillighttex"));
                tailLightLeft.transform = new Matrix();
                tailLightLeft.setLayer(2);
                tailLightLeft.flags = 272;
                controller.addModel(tailLightLeft);
                tailLightRight = new ModelNode(cfg.getString("taillightmod"), cfg.getString("taillighttex"));
                tailLightRight.transform = new Matrix();
                tailLightRight.setLayer(2);
                tailLightRight.flags = 272;
                controller.addModel(tailLightRight);
            }
            if (controlMode != 2 && Scene.shadowsEnabled) {
                loadShadow(cfg.getString("shadowmod"), cfg.getString("shadowtex"));
            }
            if (Scene.tyreMarksEnabled && cfg.getString("tyretex") != null) {
                leftTyreSkid = new SpriteTrail("/effects", 224, 224, 32, 32);
                rightTyreSkid = new SpriteTrail("/effects", 224, 224, 32, 32);
            }
        }
        wheelRadius = cfg.getLong("whr");
        String[] colorTable = controlMode == 2 ? null : cfg.getStringArray("colortable");
        wheelModels[0] = new ModelNode(cfg.getString("bodymod"), cfg.getString("bodytxt"), colorTable);
        wheelModels[0].flags = 16;
        for (int i = 1; i <= 4; i++) {
            wheelModels[i] = new ModelNode(cfg.getString("wheelmod"), cfg.getString("wheeltxt"), colorTable);
            wheelModels[i].flags = 16;
        }
        for (int i = 0; i < 5; i++) {
            wheelModels[i].transform = new Matrix();
            if (controlMode == 2) {
                wheelModels[i].setLayer(1);
            }
        }
        wheelOffsets[0] = new Vec3(0L, 0L, 0L);
        long[] frontLeft = cfg.getLongArray("whfl");
        for (int i = 0; i < frontLeft.length; i++) {
            frontLeft[i] = frontLeft[i] * session.scene.scale / 100;
        }
        long[] frontRight = cfg.getLongArray("whfr");
        for (int i = 0; i < frontRight.length; i++) {
            frontRight[i] = frontRight[i] * session.scene.scale / 100;
        }
        long[] rearLeft = cfg.getLongArray("whrl");
        for (int i = 0; i < rearLeft.length; i++) {
            rearLeft[i] = rearLeft[i] * session.scene.scale / 100;
        }
        long[] rearRight = cfg.getLongArray("whrr");
        for (int i = 0; i < rearRight.length; i++) {
            rearRight[i] = rearRight[i] * session.scene.scale / 100;
        }
        wheelOffsets[1] = new Vec3(frontLeft[0], frontLeft[1], frontLeft[2]);
        wheelOffsets[2] = new Vec3(frontRight[0], frontRight[1], frontRight[2]);
        wheelOffsets[3] = new Vec3(rearLeft[0], rearLeft[1], rearLeft[2]);
        wheelOffsets[4] = new Vec3(rearRight[0], rearRight[1], rearRight[2]);
    }

    /**
     * Adds the models to the scene once, on first use, with the wheels before the body.
     */
    private void attachModels() {
        if (controller != null && !modelsAttached) {
            for (int i = 1; i <= 4; i++) {
                controller.addModel(wheelModels[i]);
            }
            controller.addModel(wheelModels[0]);
            modelsAttached = true;
        }
    }

    /**
     * Every frame, the lights and shadow are hidden first and updateEffects shows them again.
     * Inactive cars stop there. A grounded car is drawn raised by overshoot, and going beyond the
     * edge restarts the body bounce each frame.
     */
    public final void updateModels(long dt) {
        attachModels();
        for (int i = 0; i < wheelModels.length; i++) {
            wheelModels[i].visible = super.active;
        }
        if (tailLightLeft != null) {
            tailLightLeft.visible = false;
        }
        if (tailLightRight != null) {
            tailLightRight.visible = false;
        }
        hideShadow();
        if (!super.active) {
            return;
        }
        bodyPoint.copyFrom(super.position);
        if (renderMode == 0) {
            bodyPoint.y += overshoot * 20;
        }
        switch (renderMode) {
            case 0:
                if (beyondEdge) {
                    chugTimer = 0;
                    chugPeriod = 104857L;
                }
                // falls through
            case 1:
                animateWheels(dt);
                updateEffects(dt);
                break;
            case 2:
                animateWheels(dt);
                return;
            default:
                break;
        }
    }

    /**
     * Tail lights follow the body only while braking or reversing. Tyre marks are laid from the
     * front wheels when braking fast, spinning, or on the skidding side at an edge. The shadow is
     * drawn on the ground below, using the scene light.
     */
    private void updateEffects(long dt) {
        if (replayEnded && speed < 0x100000) {
            return;
        }
        if (brakeInput || reverseInput) {
            if (tailLightLeft != null) {
                wheelPos.copyFrom(tailLightOffsets[0]);
                orientation.transform(wheelPos);
                tailLightLeft.position.copyFrom(bodyPoint);
                tailLightLeft.position.add(wheelPos);
                tailLightLeft.transform = orientation;
                tailLightLeft.visible = true;
            }
            if (tailLightRight != null) {
                wheelPos.copyFrom(tailLightOffsets[1]);
                orientation.transform(wheelPos);
                tailLightRight.position.copyFrom(bodyPoint);
                tailLightRight.position.add(wheelPos);
                tailLightRight.transform = orientation;
                tailLightRight.visible = true;
            }
        }
        if (Scene.tyreMarksEnabled && grounded) {
            boolean sliding;
            // A single | is used, so both operands are evaluated; the result is the same as with
            // ||.
            boolean leftSkid = (sliding = brakeInput && highSpeed || spinning) | skidLeft;
            boolean rightSkid = sliding | skidRight;
            if (leftSkid && leftTyreSkid != null) {
                leftTyreSkid.update(wheelModels[1].position, super.forwardDir, 4194304L, controller);
            }
            if (rightSkid && rightTyreSkid != null) {
                rightTyreSkid.update(wheelModels[2].position, super.forwardDir, 4194304L, controller);
            }
        }
        if (Scene.shadowsEnabled && brakeOff) {
            showShadow();
            long groundHeight = surfaceHeight + overshoot;
            shadowPos.setComponents(super.position.x, groundHeight * 20, super.position.z);
            shadowLight.setComponents(session.scene.lightX, session.scene.lightY, session.scene.lightZ);
            updateShadow(shadowPos, super.position, shadowLight, orientation, steerRotation);
        }
    }

    /**
     * Front-wheel turn is -8 * steerAngle * dt, clamped to ±52428800 and then scaled by 18301.
     * Spin grows by speed / wheelRadius. Rear wheels only spin, with model 4 mirrored; fronts copy
     * the rear transform and add the turn. Every wheel is then placed by its rotated offset from
     * bodyPoint.
     */
    private void animateWheels(long dt) {
        long turn;
        if ((turn = -8L * steerAngle * dt >> 20) > 52428800L) {
            turn = 52428800L;
        }
        if (turn < -52428800L) {
            turn = -52428800L;
        }
        long wheelTurn = turn * 18301L >> 20;
        long spinStep = (speed << 20) / wheelRadius;
        if (chugTimer < chugPeriod) {
            chugTimer += dt;
            long amplitude = Math.abs(speed) / 75L;
            chugOffset += chugDir * amplitude;
            chugDir = -chugDir;
        } else {
            chugOffset = 0L;
        }
        wheelModels[0].transform.copyFrom(orientation);
        wheelModels[0].position.copyFrom(bodyPoint);
        wheelModels[0].position.y += chugOffset;
        spinAngle += spinStep;
        wheelModels[3].transform.reset();
        wheelModels[3].transform.rotateX(-spinAngle);
        wheelModels[4].transform.reset();
        wheelModels[4].transform.mirror();
        wheelModels[4].transform.rotateX(-spinAngle);
        wheelModels[1].transform.copyFrom(wheelModels[3].transform);
        wheelModels[1].transform.rotateY(wheelTurn);
        wheelModels[2].transform.copyFrom(wheelModels[4].transform);
        wheelModels[2].transform.rotateY(wheelTurn);
        for (int i = 1; i <= 4; i++) {
            wheelPos.copyFrom(wheelOffsets[i]);
            orientation.transform(wheelPos);
            wheelModels[i].position.copyFrom(bodyPoint);
            wheelModels[i].position.add(wheelPos);
            wheelModels[i].transform.append(orientation);
        }
    }

    /**
     * Ghosts take their pose from the recorded playback and only refresh their track indices; they
     * never run step.
     */
    public final void update(long dt) {
        switch (controlMode) {
            case 0:
                updatePlayer(dt);
                return;
            case 1:
                updateAi(dt);
                return;
            case 2:
                if (RaceWorld.ghost != null) {
                    RaceWorld.ghost.interpolate(dt, this);
                }
                updatePhysics(dt);
                break;
            default:
                break;
        }
    }

    /**
     * Input must come before step so this tick's forces are used, and updatePhysics must follow
     * step so the wall check and bounds see the new track position.
     */
    public final void updatePlayer(long dt) {
        applyInput(course.keys, dt);
        step(dt);
        updatePhysics(dt);
        resolveWallHit();
        submit(dt);
    }

    /**
     * Preview runs skip submit, so AI cars there take part in no contacts.
     */
    public final void updateAi(long dt) {
        updateAiState(dt);
        step(dt);
        updatePhysics(dt);
        clampLateral(dt);
        if (!session.course.preview) {
            submit(dt);
        }
    }


    /**
     * Steers toward aiTarget by the signed angle between facing and the direction to the target,
     * converted like the other heading values and clamped to ±0xA00000.
     */
    public final void updateAiTarget(long dt) {
        toCarVec.set(super.forwardDir.x, super.forwardDir.z);
        relVec.set(aiTarget.x, aiTarget.z);
        relVec.x -= super.position.x;
        relVec.y -= super.position.z;
        relVec.normalize();
        long cross = toCarVec.cross(relVec);
        long angle = MathUtil.acos(toCarVec.dot(relVec));
        if (cross < 0) {
            angle = -angle;
        }
        steerAngle = angle * 60078991L >> 20;
        steerAngle = Math.min(steerAngle, 0xA00000L);
        steerAngle = Math.max(steerAngle, -0xA00000L);
    }

    /**
     * State 0 chases the look-ahead point and state 1 reverses out of trouble; a stuck check
     * switches between them. gear is refreshed every call, including in states other than 0 and 1.
     */
    public final void updateAiState(long dt) {
        if (replayEnded) {
            brakeInput = true;
            reverseInput = false;
            return;
        }
        switch (aiState) {
            case 0:
                if (updateStuckTimer(dt)) {
                    aiState = 1;
                    break;
                }
                updateTarget(dt);
                updateAiTarget(dt);
                brakeInput = false;
                reverseInput = false;
                break;
            case 1:
                if (updateStuckTimer(dt)) {
                    aiState = 0;
                    break;
                }
                recoverFromStuck();
                brakeInput = false;
                reverseInput = true;
                break;
            default:
                break;
        }
        selectGear();
    }

    public final void setSpeedScale(int index) {
        topSpeedScale = scaleFromTable(index);
    }

    public final void setLaneScale(int index) {
        laneScale = scaleLinear(index);
    }

    /**
     * Example: index 5 gives 100 percent, or 0x100000.
     */
    private long scaleFromTable(int i) {
        if (i < 0) i = 0;
        if (i > speedScaleTable.length - 1) i = speedScaleTable.length - 1;
        return 0x100000L * speedScaleTable[i] / 100L;
    }

    /**
     * Maps 0..5 to 0..1.0 in steps of 0.2; index 3 gives 629145.
     */
    private long scaleLinear(int i) {
        if (i < 0) i = 0;
        if (i > 5) i = 5;
        return 0x100000L * i / 5L;
    }

    /**
     * Looks 0xC00000 plus one tick of travel ahead, converted to world units. It finds the
     * racing-line offset there, adjusts it for the car ahead, and moves the target sideways by
     * that offset using the perpendicular of sideDir.
     */
    public final void updateTarget(long dt) {
        targetTrack = trackPos + (0xC00000L + (speed * dt >> 20)) * 20;
        targetOffset = interpolateLane(targetTrack);
        targetOffset = avoidCollision(targetTrack, targetOffset, dt);
        steerVec.copyFrom(sideDir.perpendicular());
        steerVec.scale(-targetOffset);
        aiTarget.copyFrom(track.positionOnTrack(targetTrack, segment));
        aiTarget.x += steerVec.x;
        aiTarget.z += steerVec.y;
    }

    /**
     * The offset eases from the previous step's value to this step's value, with step 0 wrapping
     * back to the last step, and is then scaled by laneScale.
     */
    private long interpolateLane(long t) {
        int seg = findSegment(t, segmentHint);
        long startPos = segmentPosition(seg);
        long startOffset = segmentOffset(seg);
        int prevSeg = seg - 1;
        if (prevSeg < 0) {
            prevSeg = track.stepPositions.length - 1;
        }
        long lerp;
        return (lerp = cosineInterpolate(t, segmentPosition(prevSeg), segmentOffset(prevSeg), startPos, startOffset)) * laneScale >> 20;
    }

    /**
     * ratio is the wrapped fraction of the way from p0 to p1. It maps to an angle from -1647099
     * (ratio 0) to +1647099 (ratio 1.0), and the blend weight is (sin + 1.0) / 2, an S-shaped ease
     * from o0 to o1.
     */
    private long cosineInterpolate(long t, long p0, long o0, long p1, long o1) {
        long ratio;
        long angle;
        return ((o1 - o0) * (MathUtil.sin(angle = ((ratio = ((((t - p0 + track.totalLength) % track.totalLength) << 20) / ((p1 - p0 + track.totalLength) % track.totalLength))) * 3294198L >> 20) + -1647099L) + 0x100000L >> 1) >> 20) + o0;
    }

    /**
     * Acts only when this car would reach the car ahead within 3.0 of time (gap << 20 / closing
     * speed). The weight grows as that time shrinks; for example a ratio of 0x200000 gives 1048576
     * - 699050 = 349526. The needed clearance is both widths times an eased shape. The pass side
     * is away from a car in the outer third of the road, or away from its own lane line when it is
     * near the middle.
     */
    private long avoidCollision(long t, long offset, long dt) {
        long limit = 2251799812636672L;
        Car ahead;
        if ((ahead = carAhead) == null) return offset;
        long gapTrack = (ahead.trackPos - trackPos + track.totalLength) % track.totalLength;
        long relSpeed = (speed - ahead.speed) * 20;
        long ratio = 2251799812636672L;
        if (relSpeed != 0) ratio = (gapTrack << 20) / relSpeed;
        if (ratio >= 0 && ratio <= 0x300000) {
            long weight;
            if ((weight = 0x100000L - (ratio << 20) / 0x300000L) > limit) return offset;
            long angleArg;
            long shape = MathUtil.sin(angleArg = (weight * 3294198L >> 20) - 1647099L) + 0x100000L >> 1;
            long sumWidth;
            long clearance = (sumWidth = bodyWidth + ahead.bodyWidth) * shape >> 20;
            long correction = 0;
            long lateral = offset - ahead.lateralOffset;
            if (ahead.lateralOffset > track.roadWidth / 2 * 20 / 3) {
                if (lateral > -clearance) {
                    correction = -clearance - lateral;
                }
            } else if (ahead.lateralOffset < -track.roadWidth / 2 * 20 / 3) {
                if (lateral < clearance) {
                    correction = clearance - lateral;
                }
            } else {
                long laneOffset = interpolateLane(ahead.trackPos);
                if (ahead.lateralOffset > laneOffset) {
                    if (lateral > -clearance) {
                        correction = -clearance - lateral;
                    }
                } else if (lateral < clearance) {
                    correction = clearance - lateral;
                }
            }
            long scaledCorrection = correction * weight >> 20;
            // The correction is weighted and damped by 1.0 - 4 * dt, which falls to zero once dt
            // reaches 0x40000.
            return offset + (scaledCorrection * Math.max(0L, 0x100000L - dt * 4) >> 20);
        }
        return offset;
    }

    /**
     * Every 0xA00000 of driving time it compares aiTarget with the previous snapshot, and a
     * squared distance below 0x1900000000000 counts as stuck. While the session is not drivable
     * the timer stays at zero.
     */
    private boolean updateStuckTimer(long dt) {
        if (!session.drivable) {
            lastAiPos.copyFrom(aiTarget);
            stuckTimer = 0;
            return false;
        }
        boolean stuck = false;
        stuckTimer += dt;
        if (stuckTimer >= 0xA00000L) {
            long dist;
            if ((dist = lastAiPos.distanceSquaredTo(aiTarget)) < 0x1900000000000L) {
                stuck = true;
            }
            lastAiPos.copyFrom(aiTarget);
            stuckTimer = 0;
        }
        return stuck;
    }

    /**
     * Steers against the heading error relative to the track, clamped to full lock. It returns to
     * state 0 once near the centre line or nearly aligned, that is within 20971520 on either
     * measure.
     */
    private void recoverFromStuck() {
        long reverse;
        steerAngle = -(reverse = trackHeadingDelta);
        steerAngle = Math.min(steerAngle, 0xA00000L);
        steerAngle = Math.max(steerAngle, -0xA00000L);
        if (Math.abs(lateralOffset) < 20971520 || Math.abs(reverse) < 20971520) {
            aiState = 0;
        }
    }

    public final void loadShadow(String model, String texture) {
        if (Scene.shadowsEnabled) {
            shadowModel = new ModelNode(model, texture);
            shadowModel.flags = 280;
            shadowModel.transform = new Matrix();
            shadowModel.setLayer(1);
        }
    }

    /**
     * Projects the shadow flat from the light using the body's height above the ground. It applies
     * the body orientation, then the projection, then the terrain tilt, and lifts the shadow
     * 5242880 above the ground point.
     */
    public final void updateShadow(Vec3 ground, Vec3 body, Vec3 light, Matrix world, Matrix tilt) {
        if (shadowModel != null) {
            shadowRotation.setShadowProjection(light.x, light.y, light.z, body.y - ground.y);
            shadowModel.transform.copyFrom(world);
            shadowModel.transform.append(shadowRotation);
            shadowModel.transform.append(tilt);
            shadowModel.position.copyFrom(ground);
            shadowModel.position.y += 5242880L;
        }
    }

    public final void showShadow() {
        if (shadowModel != null) {
            controller.addModel(shadowModel);
        }
    }

    /**
     * Called every frame from updateModels; showShadow adds the shadow back only while
     * updateEffects draws it.
     */
    public final void hideShadow() {
        if (shadowModel != null) {
            controller.removeModel(shadowModel);
        }
    }

    public final void removeModels() {
        for (int i = 0; i < wheelModels.length; i++) {
            controller.removeModel(wheelModels[i]);
        }
        if (shadowModel != null) {
            controller.removeModel(shadowModel);
        }
        if (tailLightLeft != null) {
            controller.removeModel(tailLightLeft);
        }
        if (tailLightRight != null) {
            controller.removeModel(tailLightRight);
        }
    }


    /**
     * Respawns at track distance target. lookAt turns the body along the track there, so heading
     * can be read from the new forward direction. Inputs are cleared, and the pose is saved before
     * syncing so a rollback cannot return to the old spot. Setting respawning starts the blink in
     * updateRecovery and makes step idle.
     */
    public final void resetPosition(long target) {
        Vec3 start = track.positionOnTrack(target, segment);
        Vec3 offset = track.segmentDirectionAt(target, 0);
        lookAt(super.position.x + offset.x, super.position.y, super.position.z + offset.z);
        pos.setComponents(start.z / 20, start.y / 20, start.x / 20);
        heading = -(MathUtil.atan2(super.forwardDir.x, super.forwardDir.z) - 1647099L);
        reverseInput = false;
        brakeInput = false;
        saveState();
        syncChassis();
        suspension.resetState();
        updateBounds();
        updatePhysics(0L);
        respawning = true;
    }
}
