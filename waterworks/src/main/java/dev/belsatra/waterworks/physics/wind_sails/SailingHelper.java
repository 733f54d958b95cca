package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.util.Mth;

/**
 * Helper class with utility methods for sailing calculations and decisions.
 */
public class SailingHelper {

	/**
	 * Calculates the angle difference between two angles, normalized to -180 to 180.
	 *
	 * @param angle1 first angle in degrees
	 * @param angle2 second angle in degrees
	 * @return normalized difference
	 */
	public static float angleDifference(float angle1, float angle2) {
		// Result is in [-180, 180), so 350 to 10 gives 20, not -340.
		return Mth.wrapDegrees(angle2 - angle1);
	}

	/**
	 * Determines if the vessel can tack at the current wind angle.
	 *
	 * @param windAngle the wind direction
	 * @param vesselHeading the vessel's current heading
	 * @return true if vessel can tack effectively
	 */
	public static boolean canTack(float windAngle, float vesselHeading) {
		// Both bounds are exclusive: exactly 30 or 170 cannot tack.
		float relativeWind = Math.abs(angleDifference(vesselHeading, windAngle));
		return relativeWind > 30.0f && relativeWind < 170.0f;
	}

	/**
	 * Determines if the vessel can jibe.
	 *
	 * @param windAngle the wind direction
	 * @param vesselHeading the vessel's current heading
	 * @param threshold minimum relative wind angle
	 * @return true if jibing is possible
	 */
	public static boolean canJibe(float windAngle, float vesselHeading, float threshold) {
		float relativeWind = Math.abs(angleDifference(vesselHeading, windAngle));
		return relativeWind > threshold;
	}

	/**
	 * Gets the wind angle relative to the vessel's bow.
	 * 0° = wind on bow, 90° = wind on beam, 180° = wind on stern.
	 *
	 * @param windAngle global wind direction
	 * @param vesselHeading vessel's heading
	 * @return relative wind angle in degrees (0-180)
	 */
	public static float getRelativeWindAngle(float windAngle, float vesselHeading) {
		// The absolute value makes wind on port and starboard give the same result.
		return Math.abs(angleDifference(vesselHeading, windAngle));
	}

	/**
	 * Calculates course over ground considering leeway (lateral drift).
	 *
	 * @param vesselHeading the direction the bow is pointing
	 * @param lateralVelocity lateral drift
	 * @param windHeading wind direction (currently unused)
	 * @return the actual direction of travel
	 */
	public static float getCourseOverGround(float vesselHeading, float lateralVelocity, float windHeading) {
		// Simplified: lateral drift adds slight offset to course
		float courseOffset = lateralVelocity * 5.0f;
		// Each unit of lateral velocity shifts the course 5 degrees, e.g. 0.4 gives 2.
		return Mth.wrapDegrees(vesselHeading + courseOffset);
	}

	/**
	 * Smoothly approaches a target angle.
	 *
	 * @param current current angle
	 * @param target target angle
	 * @param maxChange maximum change per call
	 * @return new angle approaching target
	 */
	public static float smoothAngle(float current, float target, float maxChange) {
		// Steps the shorter way round. The stepped result is not wrapped, so 179 moving 2 towards
		// -179 returns 181.
		float diff = angleDifference(current, target);
		// Within one step, it snaps exactly onto the target.
		if (Math.abs(diff) <= maxChange) {
			return target;
		}
		return current + Math.signum(diff) * maxChange;
	}

	/**
	 * Calculates the efficiency of a sailing vessel at a given wind angle.
	 * Reduces forward force in no-go zone.
	 *
	 * @param relativeWindAngle angle from vessel bow (0-180°)
	 * @return efficiency multiplier (0-1)
	 */
	public static float getSailingEfficiency(float relativeWindAngle) {
		// The ramps meet at 1.0 on the beam: 55 gives 0.5, 90 gives 1.0, 130 gives 0.5.
		relativeWindAngle = Math.abs(relativeWindAngle);

		if (relativeWindAngle < 20.0f) {
			return 0.0f; // No-go zone
		} else if (relativeWindAngle < 90.0f) {
			// Improving efficiency up to beam reach
			return (relativeWindAngle - 20.0f) / 70.0f;
		} else if (relativeWindAngle < 170.0f) {
			// Declining efficiency after beam reach
			return (170.0f - relativeWindAngle) / 80.0f;
		} else {
			return 0.0f; // Dead downwind
		}
	}

	/**
	 * Finds the ideal boom angle for a given wind angle.
	 *
	 * @param relativeWindAngle the relative wind angle
	 * @return ideal boom rotation in degrees
	 */
	public static float getIdealBoomAngle(float relativeWindAngle) {
		// 60 and 120 both give 30; the peak is 45 at 90.
		relativeWindAngle = Math.abs(Mth.wrapDegrees(relativeWindAngle));

		// Half the relative angle up to a beam reach, mirrored beyond it
		if (relativeWindAngle < 90.0f) {
			return relativeWindAngle * 0.5f;
		} else {
			return (180.0f - relativeWindAngle) * 0.5f;
		}
	}

	/**
	 * Calculates the balance between mainsail and jib boom angles.
	 *
	 * @param mainsail the mainsail
	 * @param jib the jib
	 * @return sail balance factor (negative = jib boom wider, positive = mainsail boom wider)
	 */
	public static float getSailBalance(Sail mainsail, Sail jib) {
		if (mainsail == null || jib == null) {
			return 0.0f;
		}

		float mainBoom = Math.abs(mainsail.getBoomRotation());
		float jibBoom = Math.abs(jib.getBoomRotation());

		// Example: mainsail boom 45 and jib boom 27 give (45 - 27) / 90 = 0.2.
		return (mainBoom - jibBoom) / 90.0f;
	}
}
