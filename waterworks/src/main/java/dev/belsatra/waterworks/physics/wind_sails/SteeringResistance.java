package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.util.Mth;

/**
 * Calculates steering effectiveness based on wind conditions.
 * In high wind, the vessel becomes harder to steer.
 */
public class SteeringResistance {

	/** Base rudder response strength */
	private static final float BASE_STEERING_RESPONSE = 1.0f;

	/** How much wind affects steering (0-1) */
	private static final float WIND_RESISTANCE_MULTIPLIER = 0.15f;

	/** Maximum reduction in steering effectiveness (0-1) */
	private static final float MAX_WIND_RESISTANCE = 0.35f;

	/**
	 * Calculates the steering effectiveness multiplier based on wind.
	 * Higher wind = harder to steer = less responsive rudder.
	 *
	 * @param windSpeedMagnitude magnitude of wind force
	 * @return steering effectiveness multiplier
	 */
	public static float getSteeringEffectiveness(float windSpeedMagnitude) {
		// Each unit of wind speed costs 0.15, capped at 0.35, so speed 2 gives 0.7 and the floor
		// is 0.65.
		float resistance = Math.min(MAX_WIND_RESISTANCE, windSpeedMagnitude * WIND_RESISTANCE_MULTIPLIER);
		return 1.0f - resistance;
	}

	/**
	 * Calculates how effective the rudder is given wind and heading difference.
	 *
	 * @param windSpeed wind speed
	 * @param headingDifference difference between wind and vessel heading (degrees)
	 * @return rudder effectiveness, at least 0.65
	 */
	public static float getRudderEfficiency(float windSpeed, float headingDifference) {
		// Example: heading difference 90 at speed 1 gives 0.925 × 0.88 ≈ 0.814. The result never
		// drops below 0.65.
		float headingPenalty = 1.0f - (Math.abs(headingDifference) / 180.0f) * 0.15f;
		float windPenalty = 1.0f - (windSpeed * WIND_RESISTANCE_MULTIPLIER * 0.8f);
		return Math.max(0.65f, headingPenalty * windPenalty);
	}

	/**
	 * Calculates lateral drift due to wind.
	 *
	 * @param windSpeedMagnitude magnitude of wind
	 * @param windAngle global wind angle
	 * @param vesselHeading vessel's heading
	 * @return perpendicular drift force
	 */
	public static float getLateralWindDrift(float windSpeedMagnitude, float windAngle, float vesselHeading) {
		// Drift perpendicular to vessel heading
		float relativeAngle = windAngle - vesselHeading;
		// The absolute sine peaks with beam wind at 0.4 × speed and is zero for head or stern
		// wind.
		float sideComponent = Math.abs(Mth.sin((float) Math.toRadians(relativeAngle)));
		return windSpeedMagnitude * sideComponent * 0.4f;
	}

	/**
	 * Calculates the turning force applied by wind pressure on the yaw axis.
	 *
	 * @param windSpeedMagnitude magnitude of wind
	 * @param windAngle global wind angle
	 * @param vesselHeading vessel's heading
	 * @param sailBalance balance between mainsail and jib
	 * @return yaw torque
	 */
	public static float getWindYawTorque(float windSpeedMagnitude, float windAngle, float vesselHeading, float sailBalance) {
		// The signed sine makes torque follow the wind's side. Example: speed 2, wind 90 degrees
		// off the heading, balance 0 gives 0.5.
		float relativeWind = Mth.wrapDegrees(windAngle - vesselHeading);
		float baseTorque = Mth.sin((float) Math.toRadians(relativeWind)) * windSpeedMagnitude;

		// Modify by sail balance
		float torqueAdjustment = (float)(sailBalance * 0.3f);
		return (baseTorque + torqueAdjustment) * 0.25f;
	}
}
