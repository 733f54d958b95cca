package dev.belsatra.waterworks.physics.wind_sails;

/**
 * Represents the types of sails available with their physics characteristics.
 */
public enum SailType {
    /**
     * Head sail - small sail at the front.
     */
    JIB("jib",
		0.10f, 45.0f, 34.0f, 26.0f, 1.18f, 0.20f, 0.35f, 1.12f),

    /**
     * Main sail - large sail at the back.
     */
    MAINSAIL("mainsail",
		0.45f, 75.0f, 42.0f, 31.0f, 1.00f, 0.24f, 0.55f, 0.92f),

    /**
     * Square sail - large sail across the vessel.
     * Boom stays at center.
     */
    SQUARE("square",
		0.60f, 90.0f, 67.0f, 22.0f, 0.55f, 0.42f, 1.28f, 0.34f),

	/**
	 * Lateen sail - triangular sail on an angled yard.
	 */
    LATEEN("lateen",
		0.35f, 60.0f, 38.0f, 34.0f, 1.08f, 0.22f, 0.62f, 1.00f),

    /**
     * Spinnaker sail - large sail for downwind sailing.
     */
    SPINNAKER("spinnaker",
		0.50f, 30.0f, 86.0f, 18.0f, 0.30f, 0.55f, 1.55f, 0.12f);

    /** Unique identifier */
    public final String id;

    /** Force multiplier for this sail type */
    public final float forceScale;

    /** Maximum boom rotation angle in degrees */
    public final float maxBoomAngle;

    /** No-go wind angle in degrees for this sail type */
    public final float noGoAngle;

    /** Stall angle in degrees for this sail type */
    public final float stallAngle;

    /** Lift coefficient for this sail type */
    public final float liftCoefficient;

    /** Drag coefficient for this sail type */
    public final float dragCoefficient;

    /** Efficiency of this sail type in downwind sailing */
    public final float downwindEfficiency;

    /** Efficiency of this sail type in upwind sailing */
    public final float upwindEfficiency;

    /**
     * Constants pass values by position in this order; swapping two arguments compiles silently.
     * maxBoomAngle bounds every boom setter on Sail, and SPINNAKER's 30 is the smallest.
     */
    SailType(String id, float forceScale, float maxBoomAngle, float noGoAngle, float stallAngle,
	     float liftCoefficient, float dragCoefficient, float downwindEfficiency, float upwindEfficiency) {
	this.id = id;
	this.forceScale = forceScale;
	this.maxBoomAngle = maxBoomAngle;
	this.noGoAngle = noGoAngle;
	this.stallAngle = stallAngle;
	this.liftCoefficient = liftCoefficient;
	this.dragCoefficient = dragCoefficient;
	this.downwindEfficiency = downwindEfficiency;
	this.upwindEfficiency = upwindEfficiency;
    }
}
