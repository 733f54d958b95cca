package dev.belsatra.waterworks.physics.wind_sails;

/**
 * Sailing mode determines the physics simulation detail level.
 * 
 * SIMULATION: detailed sail physics.
 * 
 * ARCADE: simplified sail physics.
 */
public enum SailingMode {
	SIMULATION,
	ARCADE;

	/**
	 * Get the next mode in a cycle.
	 */
	public SailingMode next() {
		// With only two modes, next always flips to the other.
		return this == SIMULATION ? ARCADE : SIMULATION;
	}
}
