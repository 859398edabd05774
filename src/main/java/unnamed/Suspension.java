/*
 * Steps a 2D vehicle body in 20-bit fixed point (1048576 is 1.0). primary holds the heading,
 * secondary the heading at the start of the step, and reference the direction position moves
 * along. Each step method records the old position and heading, turns the heading, may turn
 * reference at a cost in speed, then moves position by speed times dt and recomputes angularRate.
 * blendState then combines that step's movement and heading change at an offset point. Scratch
 * vectors and the returned result are static and shared by all instances.
 */
package unnamed;

public final class Suspension 
{
	public Suspension(long wheelBase, long treadWidth) 
	{
		
		this.wheelBase = wheelBase;
		this.treadWidth = treadWidth;
	}

	/**
	 * Returns 1 when |reference × primary| times |speed| is below 10.0, else 2. Example: a cross
	 * of 0.5 at speed 30.0 gives 15.0, so regime 2.
	 */
	public final int getRegime() 
	{
		long cross = Math.abs(reference.cross(primary));
		long angularVelocity = Math.abs(speed);
		long productSum = cross * angularVelocity >> 20;

		return (productSum < 10485760L ? 1 : 2);
		
	}

	public final Vector2 nextRegimeState() 
	{
		return blendState(lastMode = getRegime());
	}


	public final Vector2 getModeTwo() 
	{
		return blendState(lastMode = 2);
	}
	
	public final Vector2 getModeThree() {
		return blendState(lastMode = 3);
	}

	/**
	 * Returns position − prevPosition + A − B. A comes from primary and B from secondary: each is
	 * the unit heading, scaled by wheelBase >> 1 for type 3, by −wheelBase >> 1 for type 1,
	 * unscaled otherwise, plus or minus its perpendicular times treadWidth >> 1. Call it after a
	 * step, so that prevPosition and secondary hold that step's start. The returned vector is the
	 * shared static result, which the next call on any instance overwrites.
	 */
	public final Vector2 blendState(int regimeType) {
		long productSum;
		tempForceA.copyFrom(primary);
		tempForceB.copyFrom(secondary);
		// Mode-dependent offset: mode 3 uses half wheel base, mode 1 negative half wheel base
		if (regimeType == 3) {
			tempForceA.scale(wheelBase >> 1);
			tempForceB.scale(wheelBase >> 1);
		} else if (regimeType == 1) {
			tempForceA.scale(-wheelBase >> 1);
			tempForceB.scale(-wheelBase >> 1);
		} 
		tempTorqueA.copyFrom(primary.perpendicular());
		tempTorqueB.copyFrom(secondary.perpendicular());
		tempTorqueA.scale(treadWidth >> 1);
		tempTorqueB.scale(treadWidth >> 1);

		// The side of the perpendicular offset follows the sign of secondary × primary times
		// speed; zero takes the add branch.
		if ((productSum = secondary.cross(primary)) * speed > 0L) 
		{
			tempForceA.subtract(tempTorqueA);
			tempForceB.subtract(tempTorqueB);
		}
		else 
		{
			tempForceA.add(tempTorqueA);
			tempForceB.add(tempTorqueB);
		}
		
		result.copyFrom(position);
		result.subtract(prevPosition);
		result.add(tempForceA);
		result.subtract(tempForceB);
		return result;
	}

	// Angle difference between the two directions, wrapped to +-pi and rescaled by about 180/pi
	private long wrappedDiff(Vector2 oldDir, Vector2 targetDir) {
		long diff;
		if ((diff = MathUtil.atan2(-oldDir.y, oldDir.x) - MathUtil.atan2(-targetDir.y, targetDir.x)) > 3294198L) {
			diff -= MathUtil.TWO_PI;
		}
		if (diff < -3294198L) {
			diff += MathUtil.TWO_PI;
		}
		long wrapped;
		return (wrapped = diff * 60078991L >> 20);
	}

	/**
	 * Steering step. mask × dt turns primary within ±getDampingForce() of reference,
	 * updateIntegral then turns reference, and only after that is signedForce added to speed and
	 * the body moved. snapshot and syncPrimary must come first so that blendState sees this step's
	 * change.
	 */
	public final void applyForce(long signedForce, long mask, long dt) {
		mode = 1;
		snapshot();
		syncPrimary();

		// Reversing mirrors the steering input.
		if (speed < 0L) {
			mask = -mask;
		}

		long product = multiplyFixed(mask, dt);
		long slipAngle = wrappedDiff(primary, reference);
		long clampedValue = clampToLimit(product, slipAngle);
		updateIntegral(product, dt, clampedValue);
		accumulateSpeed(signedForce, dt);
		move(dt);
		updateAngularRate();
	}

	private long multiplyFixed(long a, long b) {
		long product;
		return (product = a * b >> 20);
	}

	public final long getDampingForce() {
		long productVal;
		return (productVal = damping * Math.abs(speed) >> 20);
	}

	/**
	 * Moves the angle by rawForce but keeps it within ±limit, rotates primary by the change and
	 * returns the new angle. An angle already past a limit may only move back toward the range.
	 * Example with limit 5.0: angle 3.0 plus 4.0 gives 5.0 and primary turns by 2.0; angle 8.0
	 * plus 1.0 stays 8.0 and primary does not turn.
	 */
	private long clampToLimit(long rawForce, long angle) {
		long limit = getDampingForce();
		long correctedAngle = angle;

		if (angle > limit) {
			if (rawForce < 0L) {
				long sum;
				correctedAngle = Math.max(sum = correctedAngle + rawForce, -limit);
			}
		} else if (correctedAngle < -limit) {
			if (rawForce > 0L) {
				long sum;
				correctedAngle = Math.min(sum = correctedAngle + rawForce, limit);
			}
		} else {
			long sum;
			long bounded;
			correctedAngle = Math.min(bounded = Math.max(sum = correctedAngle + rawForce, -limit), limit);
		}

		primary.rotateByAngle(correctedAngle - angle);
		primary.normalize();

		return correctedAngle;
	}

	public final void setLookupTable(long[] table) {
		if (table != null) {
			lookupTable = table;
		}
	}

	/**
	 * index is |integral| in tenths of 1.0. It stays inside the table only while |integral| is
	 * within the cap that updateIntegral keeps. Example with the five-entry default: the cap is
	 * 524287, which gives index 4.
	 */
	public final long lookupScale(long scale) {
		int index = (int) (Math.abs(integral) * 10L >> 20);
		long scaled;
		return (scaled = lookupTable[index] * scale >> 20);
	}

	/**
	 * integral counts the time the negated angle keeps one sign and resets when the sign flips or
	 * reaches zero. The table entry for that count shrinks the negated angle toward zero, and the
	 * remainder is clamped to ±limit. reference is then turned by the amount removed, and
	 * resolveVector scales speed. Example: clampedForce −3.0, lookupScale 0.5 and limit 5.0 give
	 * 2.5 and turn reference by −0.5.
	 */
	private long updateIntegral(long rawForce, long dt, long clampedForce) {
		long limit = getDampingForce();
		long negated = -clampedForce;
		long originalNegated = negated;

		if (negated > 0L) {
			if (integral < 0L) {
				integral = 0L;
			}
			integral += dt;
			long maxIntegral = lookupTable.length * 1048576L / 10L - 1L;
			integral = Math.min(integral, maxIntegral);

			long lookup;
			negated = Math.max(lookup = negated - lookupScale(dt), 0L);
		} else if (negated < 0L) {
			if (integral > 0L) {
				integral = 0L;
			}
			integral -= dt;
			long maxIntegral = lookupTable.length * 1048576L / 10L - 1L;
			integral = Math.max(integral, -maxIntegral);

			long lookup;
			negated = Math.min(lookup = negated + lookupScale(dt), 0L);
		} else {
			integral = 0L;
		}

		long min;
		long max = Math.max(min = Math.min(negated, limit), -limit);

		scratch.copyFrom(reference);
		scratch.rotateByAngle(max - originalNegated);
		resolveVector(scratch);

		long correction = -max;

		// Past threshold, a kick of gain × dt with the sign of clampedForce is passed to
		// clampToLimit, turning primary, unless rawForce has that same sign.
		if (Math.abs(clampedForce) > threshold) {
			long kick = gain * dt >> 20;

			if (clampedForce > 0L) {
				if (rawForce <= 0L) {
					correction = clampToLimit(kick, correction);
				}
			} else if (rawForce >= 0L) {
				correction = clampToLimit(-kick, correction);
			}
		}

		return correction;
	}

	/**
	 * Normalizes vector, scales speed by |reference · vector|, which is the cosine of the turn
	 * when reference is a unit vector, then makes vector the new reference. Example: a 60 degree
	 * turn halves speed.
	 */
	public final void resolveVector(Vector2 vector) {
		vector.normalize();
		long abs = Math.abs(reference.dot(vector));
		speed = speed * abs >> 20;
		reference.copyFrom(vector);
	}

	private void accumulateSpeed(long deltaForce, long dt) {
		speed += deltaForce * dt >> 20;
	}

	/**
	 * Travels along reference, so the body moves that way even when primary points elsewhere.
	 */
	private void move(long dt) {
		scratchTwo.copyFrom(reference);
		scratchTwo.scale(speed * dt >> 20);
		position.add(scratchTwo);
	}

	public final long scaleByFactor(long value) {
		return factor * value >> 20;
	}

	public final void setFactor(long value) {
		factor = computeFactor(value);
	}

	/**
	 * Returns 0 when speed is 0, which avoids dividing by it; otherwise wheelBase must be
	 * non-zero. The >> 20 << 20 drops the fractional bits of wheelBase × value before the
	 * division.
	 */
	private long computeFactor(long value) {
		long currentSpeed;
		if ((currentSpeed = speed) != 0L) {
			return -(((wheelBase * value >> 20) << 20) / currentSpeed) * 10276044L / wheelBase;
		}
		return 0L;
	}

	/**
	 * Keeps speed and heading unchanged, moves along reference, then zeroes angularRate.
	 */
	public final void applyBrake(long dt) {
		mode = 2;
		snapshot();
		syncPrimary();
		move(dt);
		stopRotation();
	}

	/**
	 * Works as applyForce does, but sets mode 4, and reversing flips signedForce instead of the
	 * steering mask.
	 */
	public final void applyReverseForce(long signedForce, long mask, long dt) {
		mode = 4;
		snapshot();
		syncPrimary();

		if (speed < 0L) {
			signedForce = -signedForce;
		}

		long product = multiplyFixed(mask, dt);
		long slipAngle = wrappedDiff(primary, reference);
		long clampedValue = clampToLimit(product, slipAngle);
		updateIntegral(product, dt, clampedValue);
		accumulateSpeed(signedForce, dt);
		move(dt);
		updateAngularRate();
	}

	/**
	 * Turns primary directly and makes it the reference at once, with no clamp and no integral;
	 * speed keeps only the cosine of the turn.
	 */
	public final void applyLateralForce(long deltaForce, long angularDelta, long dt) {
		mode = 1;
		snapshot();
		syncPrimary();

		if (speed < 0L) {
			angularDelta = -angularDelta;
		}

		primary.rotateByAngle(angularDelta);
		primary.normalize();
		resolveVector(primary);
		accumulateSpeed(deltaForce, dt);
		move(dt);
		updateAngularRate();
	}

	/**
	 * Adds a step of sqrt(|10276044 × value|) / 6 whose sign is opposite to value. If that step
	 * would carry a non-zero speed past zero, speed stops at zero; from zero the step is applied
	 * in full. Inputs below 104857 in magnitude change nothing.
	 */
	public final void decaySpeed(long value) {
		if (Math.abs(value) < 104857L) {
			return;
		}

		long scaled;
		long step = MathUtil.sqrt(Math.abs(scaled = 10276044L * value)) / 6L;
		long delta = (value > 0L ? -step : step);

		if (this.speed > 0L) {
			this.speed = Math.max(0L, this.speed + delta);
		} else if (this.speed < 0L) {
			this.speed = Math.min(0L, this.speed + delta);
		} else {
			this.speed += delta;
		}
	}

	/**
	 * Recomputed from the current angle each step rather than accumulated, then clamped to ±58254.
	 */
	public final void updateAngularRate() {
		long cross = -reference.cross(primary);
		angularRate = cross;
		angularRate = (cross * speed >> 20) * 5825L >> 20;
		angularRate = Math.min(angularRate, 58254L);
		angularRate = Math.max(angularRate, -58254L);
	}

	public final void stopRotation() {
		angularRate = 0L;
	}

	public final void snapshot() {
		prevPosition.copyFrom(position);
	}

	public final void syncPrimary() {
		secondary.copyFrom(primary);
	}

	/**
	 * secondary is set too, so the heading and the previous heading agree until the next step.
	 */
	public final void setHeading(long dirX, long dirY) {
		primary.set(dirX, dirY);
		primary.normalize();
		secondary.copyFrom(primary);
	}

	/**
	 * prevPosition matches, so blendState does not count the jump as movement.
	 */
	public final void setPosition(long dx, long dy) {
		position.set(dx, dy);
		prevPosition.copyFrom(position);
	}

	/**
	 * Leaves integral, angularRate, the headings and position as they are.
	 */
	public final void resetState() {
		mode = 0;
		speed = 0L;
	}

	public int mode = 0;
	/**
	 * Headings start as the unit vector along +y.
	 */
	public Vector2 primary = new Vector2(0L, 1048576L);
	public Vector2 secondary = new Vector2(0L, 1048576L);
	public Vector2 position = new Vector2();
	public Vector2 prevPosition = new Vector2();
	public Vector2 reference = new Vector2(0L, 1048576L);
	public long speed;
	public long angularRate;
	public long wheelBase;
	public long treadWidth;
	public int lastMode;
	private static Vector2 tempForceA = new Vector2();
	private static Vector2 tempForceB = new Vector2();
	private static Vector2 tempTorqueA = new Vector2();
	private static Vector2 tempTorqueB = new Vector2();
	private static Vector2 result = new Vector2();
	/**
	 * With the default of 1.0, the angle limit equals |speed|.
	 */
	public long damping = 1048576L;
	public long[] lookupTable = {40L, 50L, 60L, 70L, 80L};
	public long integral;
	/**
	 * threshold 10.0 and gain 35.0 in fixed point; only updateIntegral's kick uses them.
	 */
	public long threshold = 10485760L;
	public long gain = 36700160L;
	private static Vector2 scratch = new Vector2();
	private static Vector2 scratchTwo = new Vector2();
	public long factor;
}
