/*
 * Finds the earliest contact between pairs of registered bodies for one step and keeps the results
 * as pooled events. add packs bodies into a fixed array, and clear removes them all at once.
 * computeCollisions empties the event pool, keeps pairs whose bounding boxes overlap and runs
 * collide on each pair in both orders. collide picks solveContact or solveSeparation from the
 * bodies' state bits. Each solver tests swept corners against edges with timeOfImpact, keeps the
 * lowest time and copies the result into the pool through addEvent, where findEventFor reads it
 * back. All instances share the static scratch vectors, so their contents last only until the next
 * solver call.
 */
package unnamed;

public final class ContactManager {
    /**
     * Capacity of the body array; once every slot from nextSlot on is taken, add ignores further
     * bodies.
     */
    private static final int MAX_BODIES = 64;

    private SweptBounds[] bodies = new SweptBounds[MAX_BODIES];
    /**
     * Index of the first slot add searches. Every slot below it is filled, because only clear
     * empties slots and clear resets this to zero, so bodies form a packed prefix that
     * computeCollisions relies on.
     */
    private int nextSlot = 0;

    /**
     * Starts with one slot per body and doubles in addEvent when full; entries are allocated on
     * first use and reused after resetEvents.
     */
    private ContactEvent[] eventPool = new ContactEvent[bodies.length];
    /**
     * Parallel to eventPool; true marks a slot that holds an event of the current pass.
     */
    private boolean[] eventInUse = new boolean[eventPool.length];
    private int eventCount = 0;

    /**
     * Static, so every instance writes the same vectors; a value left in one is valid only until
     * the next solver call.
     */
    private static Vector2 scratchA = new Vector2();
    private static Vector2 scratchB = new Vector2();
    private static Vector2 scratchC = new Vector2();
    private static Vector2 scratchD = new Vector2();
    private static Vector2 scratchE = new Vector2();
    private static Vector2 scratchF = new Vector2();
    private static Vector2 scratchG = new Vector2();
    private static Vector2 scratchH = new Vector2();
    private static Vector2 scratchI = new Vector2();
    private static Vector2 scratchJ = new Vector2();
    private static Vector2 scratchK = new Vector2();
    private static Vector2 scratchL = new Vector2();

    /**
     * One contact result. time is the fixed-point fraction of the movement at impact, from 0 to
     * 1048576, and findEventFor matches on bodyA. flipped is true for events whose normal is taken
     * from bodyA's base corner.
     */
    public static class ContactEvent {
        public long time = 0L;
        public SweptBounds bodyA = null;
        public SweptBounds bodyB = null;
        public Vector2 normal = new Vector2();
        public Vector2 point = new Vector2();
        public boolean flipped = false;

        /**
         * Values go into this event's own normal and point vectors, so a pooled event shares no
         * vectors with the source; the body references are shared.
         */
        public final void copyFrom(ContactEvent event) {
            time = event.time;
            bodyA = event.bodyA;
            bodyB = event.bodyB;
            normal.copyFrom(event.normal);
            point.copyFrom(event.point);
            flipped = event.flipped;
        }
    }

    /**
     * A body that finds no free slot from nextSlot on is dropped and keeps its negative index.
     */
    public final void add(SweptBounds body) {
        if (body.index >= 0) {
            return; // already added
        }
        for (int slot = nextSlot; slot < bodies.length; slot++) {
            if (bodies[slot] == null) {
                bodies[slot] = body;
                body.index = slot;
                nextSlot = slot + 1;
                return;
            }
        }
    }

    /**
     * Resetting each index to -1 lets add accept the same bodies again.
     */
    public final void clear() {
        for (int i = 0, c = bodies.length; i < c; i++) {
            if (bodies[i] != null) {
                bodies[i].index = -1;
                bodies[i] = null;
            }
        }
        nextSlot = 0;
    }

    /**
     * Copies the event into the lowest free slot, so callers can pass a temporary event. Slots
     * fill from index 0 and resetEvents clears all of them, so the used slots always form a
     * prefix, which findEventFor relies on. A null event is ignored.
     */
    private void addEvent(ContactEvent event) {
        if (event == null) {
            return;
        }
        for (int i = 0, c = eventPool.length; i < c; i++) {
            ContactEvent slot = eventPool[i];
            if (eventInUse[i]) {
                continue;
            }
            eventInUse[i] = true;
            eventCount = eventCount + 1;

            if (slot == null) {
                eventPool[i] = slot = new ContactEvent();
            }
            slot.copyFrom(event);
            return;
        }
        // every slot is taken: double the pool and add the event there
        ContactEvent[] pool = new ContactEvent[eventPool.length * 2];
        boolean[] inUse = new boolean[pool.length];
        System.arraycopy(eventPool, 0, pool, 0, eventPool.length);
        System.arraycopy(eventInUse, 0, inUse, 0, eventInUse.length);
        eventPool = pool;
        eventInUse = inUse;
        // The retry finds the first new slot, at the old length, because every lower slot is in
        // use; with a pool of 64 the event lands in slot 64 of 128.
        addEvent(event);
    }

    /**
     * Only the flags are cleared; the event objects stay in the pool and later addEvent calls
     * overwrite them.
     */
    private void resetEvents() {
        for (int i = 0, c = eventPool.length; i < c; i++) {
            eventInUse[i] = false;
        }
        eventCount = 0;
    }

    /**
     * Returns the in-use event with the smallest time whose bodyA is the given body, or null if
     * there is none. On equal times the lower slot wins because the comparison is strict. The scan
     * stops at the first unused slot, since in-use slots form a prefix.
     */
    public final ContactEvent findEventFor(SweptBounds body) {
        ContactEvent best = null;
        for (int i = 0, c = eventPool.length; i < c; i++) {
            ContactEvent candidate;
            if (!eventInUse[i]) {
                return best;
            }
            candidate = eventPool[i];
            if (candidate.bodyA == body && (best == null || best.time > candidate.time)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Events from the previous call are dropped first, so findEventFor and hasEvents reflect only
     * this pass.
     */
    public final void computeCollisions() {
        resetEvents();

        for (int i = 0, c = bodies.length; i < c - 1; i++) {
            SweptBounds a, b;
            // Bodies are packed from slot 0, so the first empty slot ends the whole pass; the
            // inner loop stops at an empty slot the same way.
            if ((a = bodies[i]) == null) {
                return;
            }
            int[] aABB = a.getBounds();
            for (int j = i + 1; j < c && (b = bodies[j]) != null; j++) {
                int[] bABB = b.getBounds();
                // Indices 0 and 1 are read as the box minimum and 2 and 3 as its maximum. Boxes
                // that only touch still count as overlapping: a = [0,0,10,10] and b = [10,5,20,15]
                // pass, because 10 < 10 is false.
                if ((aABB[0] > bABB[2] || aABB[2] < bABB[0] ||
                     aABB[1] > bABB[3] || aABB[3] < bABB[1])) {
                    continue;
                }
                // Both orders run because solveSeparation sweeps its first argument against the
                // second one's edges, so each direction needs its own call.
                collide(a, b);
                collide(b, a);
            }
        }
    }

    public final boolean hasEvents() {
        return eventCount > 0;
    }


    /**
     * The two state values are OR-ed: 3 leads to solveContact, 1 leads to solveSeparation, and any
     * other value adds no event.
     */
    public final void collide(SweptBounds a, SweptBounds b) {
        int state = a.state | b.state;
        if (state == 3) {
            solveContact(a, b);
        } else if (state == 1) {
            solveSeparation(a, b);
        }
    }

    /**
     * Passes b's previous position, displacement and elapsed time to a.sweep. It then tests each
     * of a's swept corners against every edge of b's previous outline, where edge j runs from
     * corner j to j + 1 and the last edge wraps to corner 0. One count drives both loops, so
     * b.prevCorners needs at least as many entries as a.sweptCorners. The earliest hit yields one
     * event per body, with opposite contact offsets.
     */
    private void solveSeparation(SweptBounds a, SweptBounds b) {
        scratchA.copyFrom(b.position);
        scratchA.subtract(b.prevPosition);

        long elapsed = b.time - b.prevTime;
        a.sweep(b.prevPosition, scratchA, elapsed);

        Vector2[] aSweptCorners = a.sweptCorners;
        Vector2[] aPrevCorners = a.prevCorners;
        Vector2[] aBaseCorners = a.baseCorners;
        Vector2[] bPrevCorners = b.prevCorners;

        // Sentinel above the largest accepted time (1048576), so the first hit always replaces it,
        // and an unchanged value means no hit.
        long earliest = 1099511627776L;
        ContactEvent forA = new ContactEvent();
        ContactEvent forB = new ContactEvent();

        for (int i = 0, c = aSweptCorners.length; i < c; i++) {
            for (int j = 0; j < c; j++) {
                int start = j;
                int end = j < c - 1 ? j + 1 : 0;

                long time = timeOfImpact(bPrevCorners[start], bPrevCorners[end], aSweptCorners[i], aPrevCorners[i], scratchB, scratchC);
                // Negative results mean no crossing; a time equal to the best so far is skipped,
                // so the first corner and edge found are kept.
                if (time < 0 || time > 1048576L || time >= earliest) {
                    continue;
                }
                earliest = time;
                forB.time = time;
                forB.bodyA = b;
                forB.bodyB = a;
                forB.normal.copyFrom(SweptBounds.backtrackCorner(scratchB, b.prevPosition, b.prevTime));
                forB.flipped = false;
                forA.time = time;
                forA.bodyA = a;
                forA.bodyB = b;
                forA.normal.copyFrom(aBaseCorners[i]);
                forA.flipped = true;
                // forA.point is built from the corner's movement, projected onto the edge normal
                // that timeOfImpact left in scratchC.
                updateContact(i, time, a, scratchC, forA.point, elapsed);
                forB.point.copyFrom(forA.point);
                forB.point.negate();
            }
        }
        if (earliest < 0 || earliest > 1048576L) {
            return;
        }
        addEvent(forB);
        addEvent(forA);
    }

    /**
     * The body whose state has bit 2 set is treated as stationary; if both have it, a is. Only the
     * stationary body's first edge, prevCorners[0] to prevCorners[1], is tested against every
     * swept corner of the moving body.
     */
    private void solveContact(SweptBounds a, SweptBounds b) {
        SweptBounds moving, stationary;
        if ((a.state & 2) != 0) {
            stationary = a;
            moving = b;
        } else {
            moving = a;
            stationary = b;
        }
        moving.updateSweptCorners();
        Vector2[] corners = moving.sweptCorners;
        Vector2[] prevCorners = moving.prevCorners;
        Vector2[] baseCorners = moving.baseCorners;
        Vector2[] lineCorners = stationary.prevCorners;

        long earliest = 1099511627776L;
        ContactEvent event = new ContactEvent();

        for (int i = 0, c = corners.length; i < c; i++) {
            long time = timeOfImpact(lineCorners[0], lineCorners[1],
                corners[i], prevCorners[i],
                scratchD, scratchE);
            if (time < 0 || time > 1048576L || time >= earliest) {
                continue;
            }
            earliest = time;
            event.time = time;
            event.bodyA = moving;
            event.bodyB = stationary;
            event.normal.copyFrom(baseCorners[i]);
            event.flipped = true;
            // A sweep time of 0 leaves the contact offset unrotated, because rotateByAngle returns
            // early on zero.
            updateContact(i, time, moving, scratchE, event.point, 0);
        }
        if (earliest < 0 || earliest > 1048576L) {
            return;
        }
        addEvent(event);
    }

    /**
     * Example in real units: the edge (0,0) to (1,0) gives direction (1,0) and mirror (0,-1). A
     * point moving from (0.5,1) to (0.5,-1) passes the side test, and dot1 = 2 with dot2 = 1 gives
     * time 0.5 (524288). The crossing (0.5,0) lies halfway along the edge, so contact becomes
     * (0.5,0) and 524288 is returned.
     */
    private long timeOfImpact(Vector2 lineA, Vector2 lineB, Vector2 point, Vector2 lastPoint, Vector2 contact, Vector2 mirror) {
        // finds where the point, moving from lastPoint, crosses the edge lineA-lineB.
        // returns the fraction of the movement (20-bit fixed point, 0...1) or a negative
        // value when there is no crossing. mirror receives the edge normal, contact the
        // crossing point.
        scratchF.copyFrom(lineB);
        scratchF.subtract(lineA);
        long lineLength = scratchF.length();
        scratchF.normalize();
        // perpendicular returns a shared vector, so it is copied at once; mirror is written even
        // when the method rejects, contact only on success.
        mirror.copyFrom(scratchF.perpendicular());

        // a point on the outer side of the edge can't cross it
        scratchG.copyFrom(point);
        scratchG.subtract(lineA);
        // The cross product is positive when the point lies on the side opposite the mirror, e.g.
        // above an edge that runs along +x.
        if (scratchG.cross(scratchF) > 0) {
            return -1048576L;
        }

        scratchH.copyFrom(point);
        scratchH.subtract(lastPoint);
        scratchI.copyFrom(lineA);
        scratchI.subtract(lastPoint);
        long dot1 = scratchH.dot(mirror);
        long dot2 = scratchI.dot(mirror);
        long time;
        // A zero dot1 means the movement runs parallel to the edge, so there is no crossing.
        if (dot1 != 0) {
            time = (dot2 << 20) / dot1;  // (0...1)
        } else {
            time = -1048576L;
        }
        if (time < 0 || time > 1048576L) {
            return -1048576L;
        }
        scratchJ.copyFrom(scratchH);
        scratchJ.multiply(time);
        scratchJ.add(lastPoint);
        scratchK.copyFrom(scratchJ);
        scratchK.subtract(lineA);
        // Gives the crossing's position along the edge as a fraction of its length; a crossing
        // beyond either end is rejected below.
        long dotresult = scratchK.dot(scratchF);
        long length = 0;
        if (lineLength != 0) {
            length = (dotresult << 20) / lineLength;  // (0...1)
        } else {
            length = -1048576L;
        }
        if (length < 0 || length > 1048576L) {
            return -1048576L;
        }
        contact.copyFrom(scratchJ);

        return time;
    }

    /**
     * Example: a corner movement that projects to (0,-2) with time 0.25 (262144) is multiplied by
     * -0.75, giving (0,1.5), the remaining movement pointed backwards. A nonzero sweepTime then
     * rotates it by sweepTime scaled by the impact fraction.
     */
    private void updateContact(int cornerIndex, long time, SweptBounds bounds, Vector2 for_lineB, Vector2 result, long sweepTime) {
        result.copyFrom(bounds.sweptCorners[cornerIndex]);
        result.subtract(bounds.prevCorners[cornerIndex]);

        // project the corner's movement onto for_lineB
        scratchL.copyFrom(for_lineB);
        // project scales its argument by the dot product, which is the true projection here
        // because the mirror passed in is a unit normal; its result is a shared vector, hence the
        // copy.
        result.copyFrom(result.project(scratchL));

        // scale back by the part of the movement left after the impact (time is 0...1)
        result.multiply(-(1048576L - time));

        // now backtrack the corner
        result.rotateByAngle((sweepTime * time) >> 20);
    }

}
