/*
 * Builds and drives one scene object whose behaviour is chosen by the id in lastTrack. Id 20 shows
 * a hull with a second node placed at an offset from it. Id 10 watches the player car pass the
 * unit and lowers the scene speed, and id 21 shows turret nodes that flash at random intervals.
 * create sets scene and lastTrack, then init places the unit with setup, runs the loader for that
 * id, falls back to the scene's controller and registers the unit. Each onUpdate runs the matching
 * update, which first hands the nodes to the controller once and syncs their visibility with
 * active; any other id loads and updates nothing.
 */
package unnamed;

public final class MovingUnit extends PhysicsBody {

    /**
     * Only mode 0 has behaviour in updateTrack; any other value leaves the nodes where they are.
     */
    public int mode = 0;
    public ModelNode hullNode;
    public ModelNode trackNode;

    private Vec3 offset = new Vec3();
    /**
     * Running angle for the track node's Z rotation, grown in updateTrack.
     */
    private long elapsed = 0;
    /**
     * Set once the nodes have been handed to the controller, so attachNodes adds them only once.
     */
    private boolean attached = false;

    /**
     * The unit's position projected onto the scene track; updateSteering compares the player's
     * track positions with it.
     */
    private long baseHeading;
    private long trackTime;
    /**
     * Cleared when the player moves back past the unit; a forward pass lowers the speed only while
     * this is still true.
     */
    private boolean forward = true;
    /**
     * Static, so shared by every unit: it counts speed reductions, and each loadTrack call resets
     * it for all units.
     */
    public static int adjustCount = 0;
    public ModelNode[] turretNodes;
    public Vec3[] turretOffsets;
    /**
     * Per-turret countdown; all timers start at 0, so each gets a random value on the first
     * update.
     */
    private int[] turretTimers;

    private RaceWorld scene = null;

    /**
     * Indexed by track id, so ids must be below 30; the entries are config keys whose values give
     * the model and texture names.
     */
    public static String[] modelNames = new String[30];
    public static String[] textureNames = new String[30];


    /**
     * Relies on scene and lastTrack being set already, as create does. setup runs before the
     * loaders because loadTrack projects the position that setup sets.
     */
    public final void init(ConfigFile config, int[] polePosition, int[] poleEnd, Vec3 bindPoint) {
        // generic init stuff
        setup(polePosition, poleEnd, bindPoint);

        // load track types
        switch (lastTrack) {
            case 20:
                loadModel(config);
                break;
            case 10:
                loadTrack(config);
                break;
            case 21:
                loadTurrets(config);
                break;
        }

        // assign controller
        if (controller == null) {
            // Without a controller of their own, the nodes attach to the scene's controller on the
            // first update.
            controller = scene.scene;
        }
    }

    public final void onUpdate(long delta) {
        // invoke different update behaviors
        switch (lastTrack) {
            case 20:
                updateNodes(delta);
                break;
            case 10:
                updateSteering(delta);
                break;
            case 21:
                updateTurrets(delta);
                break;
        }
    }

    public static final void create(ConfigFile config, int trackId, int angle, int[] polePosition, int[] poleEnd, Vec3 bindPoint, RaceWorld scene) {

        MovingUnit instance = new MovingUnit();
        instance.scene = scene;
        instance.lastTrack = trackId;

        instance.init(config, polePosition, poleEnd, bindPoint);

        instance.scene.register(instance);
    }

    /**
     * Only the first texture is used, for both nodes; the track node always takes the fixed model
     * path.
     */
    public final void loadModel(ConfigFile config) {
        String modelName = config.getString(modelNames[lastTrack]);
        String[] textures = config.getStringArray(textureNames[lastTrack]);

        hullNode = new ModelNode(modelName, textures[0]);
        hullNode.transform = new Matrix();

        trackNode = new ModelNode("/mtl01", textures[0]);
        trackNode.transform = new Matrix();
    }

    /**
     * The track node is placed only while active; an inactive unit's nodes are merely hidden by
     * syncNodes.
     */
    private void updateNodes(long delta) {
        attachNodes();
        syncNodes();

        if (active) {
            updateTrack(delta);
        }
    }

    private void updateTrack(long delta) {

        switch (mode) {
            case 0:
                // hullNode is used without a check here, so it must be set whenever trackNode is,
                // as loadModel does.
                if (trackNode != null) {
                    hullNode.transform.copyFrom(orientation);
                    hullNode.position.copyFrom(position);

                    // offset
                    offset.setComponents(5762973L, 941744979L, -1330118656L);
                    // The fixed offset is given in the hull's frame; transforming it by the hull
                    // orientation turns it into a world-space offset from the hull position.
                    hullNode.transform.transform(offset);

                    // then apply this transform to the track node
                    trackNode.position.copyFrom(hullNode.position);
                    trackNode.position.add(offset);
                    trackNode.transform.reset();

                    // spin the track node
                    elapsed += ((delta * 0x80000L) >> 20);
                    // Multiplying by 0x80000 and shifting right by 20 halves delta, so delta 32
                    // adds 16 to elapsed.
                    trackNode.transform.rotateZ(elapsed);
                    trackNode.transform.copyFrom(hullNode.transform);
                }
                break;
        }
    }

    /**
     * Whole-unit pole coordinates become 20-bit fixed point by the factor 0x100000, e.g. 3 becomes
     * 3145728; without a pole position, bindPoint must be given.
     */
    public final void setup(int[] polePosition, int[] poleEnd, Vec3 bindPoint) {

        // fixed position if given, otherwise the bind point
        if (polePosition != null) {
            position.setComponents(polePosition[0] * 0x100000L, polePosition[1] * 0x100000L, polePosition[2] * 0x100000L);
        } else {
            // bind the vector point
            setPosition(bindPoint.x, bindPoint.y, bindPoint.z);
        }

        // A fresh matrix on each call, so a repeated setup does not apply the yaw on top of an
        // earlier orientation.
        orientation = new Matrix();

        // Only index 3 of poleEnd is read, so the array needs at least four entries; the yaw goes
        // both to the body's angles and to the orientation matrix.
        if (poleEnd != null) {
            // the fourth value is the rotation in degrees
            long yaw = poleEnd[3] * 18301L;
            setAngles(0, yaw, 0);
            orientation.rotateY(yaw);
        }
    }

    /**
     * Does nothing until a controller exists. After the one-time add, nodes created later are
     * never handed over, so the loaders must run before the first update, as init ensures.
     */
    private void attachNodes() {
        if (controller == null) {
            return;
        }
        if (!attached) {
            attached = true;

            if (hullNode != null) {
                controller.addModel(hullNode);
            }

            if (trackNode != null) {
                controller.addModel(trackNode);
            }

            if (turretNodes != null) {
                for (int i = 0; i < turretNodes.length; i++) {
                    controller.addModel(turretNodes[i]);
                }
            }
        }
    }

    /**
     * Turret visibility is set per turret in updateTurrets instead.
     */
    private void syncNodes() {
        if (hullNode != null) {
            hullNode.visible = active;
        }
        if (trackNode != null) {
            trackNode.visible = active;
        }
    }

    /**
     * Also reads the value tm into trackTime from a file named after the model with .cfg appended.
     * Any exception while reading is dropped, and trackTime keeps its previous value.
     */
    public final void loadTrack(ConfigFile config) {
        String modelName = config.getString(modelNames[lastTrack]);
        String[] textures = config.getStringArray(textureNames[lastTrack]);

        hullNode = new ModelNode(modelName, textures[0]);
        hullNode.transform = new Matrix();

        try {
            String pmvPath = modelName + ".cfg";
            ConfigFile moveCFG = new ConfigFile(pmvPath);
            trackTime = moveCFG.getLong("tm");
        } catch (Exception e) {	}

        // Needs the position that setup already set.
        baseHeading = scene.track.projectOntoSegment(position.x, position.z, 0);
        adjustCount = 0;
    }

    private void updateSteering(long delta) {
        attachNodes();
        syncNodes();

        hullNode.position.copyFrom(position);
        hullNode.transform.copyFrom(orientation);

        boolean adjustSpeed = false;
        // During the countdown the hull still follows the body, but no pass is detected and the
        // speed does not change.
        if (scene.countdown > 0) {
            return;
        }

        // The three tests compare the player's current and previous track positions with each
        // other and with baseHeading; isAhead decides the direction.
        boolean passedCurrent = scene.track.isAhead(scene.playerCar.trackPos, scene.playerCar.prevTrackPos);
        boolean passedBase = scene.track.isAhead(scene.playerCar.trackPos, baseHeading);
        boolean passedPrev = scene.track.isAhead(scene.playerCar.prevTrackPos, baseHeading);

        // the car went from ahead of the unit back behind it
        if (passedPrev && !passedBase && !passedCurrent) {
            forward = false;
        }

        // the car went past the unit; adjust only if it had not gone back before
        if (!passedPrev && passedBase && passedCurrent) {
            if (forward) {
                adjustSpeed = true;
            }
            forward = true;
        }
        // During a pit stop a pass still re-arms forward, but no reduction happens and adjustCount
        // stays the same.
        if (adjustSpeed && this.scene.pitStopState == 0) {
            // each pass lowers the speed by another 20%, but not below a tenth of the base speed
            int newspeed = this.scene.baseSpeed;
            // Example with baseSpeed 100: adjustCount 0 keeps 100, then 80, 64 and 51 (512 / 10 in
            // integer division); later passes stop at the floor of 100 / 10 = 10.
            for (int i = 0; i < adjustCount; i++) {
                newspeed = (newspeed * 8) / 10;
            }
            newspeed = Math.max(newspeed, this.scene.baseSpeed / 10);
            adjustCount++;
            this.scene.setSpeed(newspeed);
        }
    }


    private static Vec3 scratchOffset = new Vec3();

    /**
     * Turrets are built only when the model's .cfg file exists and holds num, width, height, base,
     * model and texture. Otherwise numTurrets stays 0 and turretNodes stays null, which both
     * updateTurrets and attachNodes skip.
     */
    public final void loadTurrets(ConfigFile config) {
        String modelName = config.getString(modelNames[lastTrack]);
        String[] textures = config.getStringArray(textureNames[lastTrack]);

        hullNode = new ModelNode(modelName, textures[0]);
        hullNode.transform = new Matrix();

        String cfgFile = modelName + ".cfg";

        int numTurrets = 0;
        int turretWidth = 0;
        int turretHeight = 0;
        int turretBaseLevel = 0;
        String turretModel = "";
        String turretTexture = "";

        if (GameStorage.exists(cfgFile)) {

            ConfigFile moveCFG = new ConfigFile(cfgFile);

            numTurrets = moveCFG.getInt("num");
            turretWidth = moveCFG.getInt("width");
            turretHeight = moveCFG.getInt("height");
            turretBaseLevel = moveCFG.getInt("base");

            // the base model and texture
            turretModel = moveCFG.getString("model");
            turretTexture = moveCFG.getString("texture");

            if (numTurrets == ConfigFile.MISSING || turretWidth == ConfigFile.MISSING || turretHeight == ConfigFile.MISSING || turretBaseLevel == ConfigFile.MISSING || turretModel == null || turretTexture == null) {
                numTurrets = 0;
            }
        }
        if (numTurrets > 0) {
            turretNodes = new ModelNode[numTurrets];
            turretOffsets = new Vec3[numTurrets];
            turretTimers = new int[numTurrets];
            for (int i = 0; i < numTurrets; i++) {
                turretNodes[i] = new ModelNode(turretModel, turretTexture);
                turretNodes[i].transform = new Matrix();
                turretNodes[i].setLayer(2);
                turretNodes[i].flags |= 0x100;

                // random offset within the configured width and height
                long ox = MathUtil.randomInt(turretWidth) - turretWidth / 2;
                // ox is centred by subtracting half the width; oy starts at turretBaseLevel, with
                // a random range of turretHeight - turretBaseLevel.
                long oy = turretBaseLevel + MathUtil.randomInt(turretHeight - turretBaseLevel);

                // Config units become fixed point through 0x100000 and are scaled by
                // scene.scene.scale as a percentage. For example, ox 4 at scale 50 gives 4 *
                // 1048576 * 50 / 100 = 2097152, i.e. 2.0, and the depth is a constant 5.0 before
                // scaling.
                turretOffsets[i] = new Vec3(((ox * 0x100000L) * scene.scene.scale) / 100L,
                                            ((oy * 0x100000L) * scene.scene.scale) / 100L,
                                            ((0x500000L) * scene.scene.scale) / 100L);
            }
        }
    }

    private void updateTurrets(long delta) {
        attachNodes();
        syncNodes();

        hullNode.position.copyFrom(position);
        hullNode.transform.copyFrom(orientation);

        if (turretNodes != null) {
            for (int i = 0; i < turretNodes.length; i++) {
                turretTimers[i]--;
                // A timer below zero restarts at 10 plus a random amount. A node shows while its
                // timer is 1 or 0, two updates per cycle: after a restart at 12 it shows on the
                // 11th and 12th updates.
                if (turretTimers[i] < 0) {
                    turretTimers[i] = 10 + MathUtil.randomInt(10);
                }
                turretNodes[i].visible = (turretTimers[i] <=1) && active;

                if (turretNodes[i].visible) {
                    turretNodes[i].transform.copyFrom(hullNode.transform);
                    scratchOffset.copyFrom(turretOffsets[i]);
                    // The local offset is rotated by the hull orientation copied above;
                    // scratchOffset is static and shared, so it holds the value only within this
                    // step.
                    turretNodes[i].transform.transform(scratchOffset);

                    // point to world space
                    turretNodes[i].position.copyFrom(scratchOffset);
                    turretNodes[i].position.add(position);
                }
            }
        }
    }

}
