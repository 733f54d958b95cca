package dev.belsatra.waterworks.physics.wind_sails;

/**
 * Handles tacking and jibing maneuvers for the vessel.
 * Tacking = turning bow to wind.
 * Jibing = turning stern to wind.
 */
public class TackingManeuver {

    /**
     * A tack runs START, MIDDLE, END, then NONE; a jibe follows the same pattern.
     */
    public enum State {
	NONE,      // Normal sailing
	TACKING_START,
	TACKING_MIDDLE,
	TACKING_END,
	JIBING_START,
	JIBING_MIDDLE,
	JIBING_END
    }

    private State state = State.NONE;
    private int duration = 0;
    private float targetYaw = 0.0f;
    private float startingYaw = 0.0f;

    /**
     * A full tack lasts 5 + 20 + 15 = 40 ticks; a full jibe lasts 3 + 15 + 12 = 30.
     */
    private static final int TACK_START_DURATION = 5;
    private static final int TACK_MIDDLE_DURATION = 20;
    private static final int TACK_END_DURATION = 15;

    private static final int JIBE_START_DURATION = 3;
    private static final int JIBE_MIDDLE_DURATION = 15;
    private static final int JIBE_END_DURATION = 12;

    public State getState() {
	return state;
    }

    public boolean isActive() {
	return state != State.NONE;
    }

    /**
     * Initiates a tacking maneuver (turn bow to wind).
     *
     * @param currentYaw current vessel yaw
     * @param tackedSideAngle angle to turn (positive or negative)
     */
    public void startTack(float currentYaw, float tackedSideAngle) {
	// A start while active is ignored and keeps the running maneuver's yaws.
	if (isActive()) {
	    return; // Already maneuvering
	}

	this.startingYaw = currentYaw;
	// The target is not wrapped: 170 plus 100 gives 270.
	this.targetYaw = currentYaw + tackedSideAngle;
	this.state = State.TACKING_START;
	this.duration = TACK_START_DURATION;
    }

    /**
     * Initiates a jibing maneuver (turn stern to wind).
     *
     * @param currentYaw current vessel yaw
     * @param jibedSideAngle angle to jibe (positive or negative)
     */
    public void startJibe(float currentYaw, float jibedSideAngle) {
	if (isActive()) {
	    return; // Already maneuvering
	}

	this.startingYaw = currentYaw;
	this.targetYaw = currentYaw + jibedSideAngle;
	this.state = State.JIBING_START;
	this.duration = JIBE_START_DURATION;
    }

    /**
     * Updates the maneuver state. Call this every tick.
     */
    public void tick() {
	if (!isActive()) {
	    return;
	}

	// Decrement first, so a phase of N ticks ends on the Nth call.
	duration--;

	if (duration <= 0) {
	    advanceState();
	}
    }

    /**
     * NONE falls to default, though tick returns before reaching here when inactive.
     */
    private void advanceState() {
	switch (state) {
	    case TACKING_START -> {
		state = State.TACKING_MIDDLE;
		duration = TACK_MIDDLE_DURATION;
	    }
	    case TACKING_MIDDLE -> {
		state = State.TACKING_END;
		duration = TACK_END_DURATION;
	    }
	    case TACKING_END -> {
		state = State.NONE;
		duration = 0;
	    }
	    case JIBING_START -> {
		state = State.JIBING_MIDDLE;
		duration = JIBE_MIDDLE_DURATION;
	    }
	    case JIBING_MIDDLE -> {
		state = State.JIBING_END;
		duration = JIBE_END_DURATION;
	    }
	    case JIBING_END -> {
		state = State.NONE;
		duration = 0;
	    }
	    default -> {}
	}
    }

    /**
     * Gets the progress of the current maneuver phase (0-1).
     */
    public float getPhaseProgress() {
	if (state == State.NONE) {
	    return 0.0f;
	}

	int phaseDuration = switch (state) {
	    case TACKING_START -> TACK_START_DURATION;
	    case TACKING_MIDDLE -> TACK_MIDDLE_DURATION;
	    case TACKING_END -> TACK_END_DURATION;
	    case JIBING_START -> JIBE_START_DURATION;
	    case JIBING_MIDDLE -> JIBE_MIDDLE_DURATION;
	    case JIBING_END -> JIBE_END_DURATION;
	    default -> 0;
	};

	if (phaseDuration == 0) {
	    return 0.0f;
	}

	// Progress is elapsed over total, e.g. TACKING_MIDDLE with 5 left gives 0.75.
	return Math.max(0.0f, 1.0f - ((float) duration / phaseDuration));
    }

    public float getTargetYaw() {
	return targetYaw;
    }

    public float getStartingYaw() {
	return startingYaw;
    }

    /**
     * Cancels the current maneuver.
     */
    public void cancel() {
	// Starting and target yaw keep their last values after cancelling.
	state = State.NONE;
	duration = 0;
    }
}
