package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.util.Mth;

/**
 * Helper class for helm (steering) input handling.
 * Centralizes all helm command execution logic.
 */
public class HelmInputHandler {

	/**
	 * Adjusts the boom rotation based on input.
	 *
	 * @param sail the sail to adjust
	 * @param input the input value (-1 to 1)
	 * @param maxChange maximum rotation change per tick
	 */
	public static void adjustBoomRotation(Sail sail, float input, float maxChange) {
		// Inputs within 0.01 of zero count as none, so stick jitter leaves the boom untouched.
		if (Math.abs(input) < 0.01f) {
			return; // No input
		}

		float currentRotation = sail.getBoomRotation();
		// The step is input times maxChange, e.g. input 0.5 with maxChange 2 moves 1 degree;
		// setBoomRotation then wraps and clamps to the type's max.
		float newRotation = currentRotation + (input * maxChange);
		sail.setBoomRotation(newRotation);
	}

	/**
	 * Flips the boom to the opposite side.
	 * 
	 * @param sail the sail to flip
	 * @param fallbackAngle the angle used when the sail is currently centered
	 */
	public static void flipBoomSide(Sail sail, float fallbackAngle) {
		float currentRotation = sail.getBoomRotation();
		// The flip keeps the larger of the current swing and the fallback capped at maxBoomAngle.
		// Example: current 10, fallback 50, MAINSAIL max 75 gives 50, so the boom goes to -50.
		float targetAngle = Math.max(Math.abs(currentRotation), Math.min(Math.abs(fallbackAngle), sail.getType().maxBoomAngle));
		// Below 5 degrees the flip uses 35, capped at maxBoomAngle; a SPINNAKER, with max 30, gets
		// 30.
		if (targetAngle < 5.0f) {
			targetAngle = Math.min(35.0f, sail.getType().maxBoomAngle);
		}
		// A boom at exactly 0 counts as the positive side and flips to negative.
		sail.setBoomRotation(currentRotation >= 0.0f ? -targetAngle : targetAngle);
	}

	/**
	 * Adjusts the mainsheet length based on input.
	 *
	 * @param sail the sail to adjust
	 * @param input the input value (-1 to 1)
	 * @param maxChange maximum change per tick
	 */
	public static void adjustMainsheet(Sail sail, float input, float maxChange) {
		if (Math.abs(input) < 0.01f) {
			return; // No input
		}

		float currentLength = sail.getMainsheetLength();
		float newLength = currentLength + (input * maxChange);
		sail.setMainsheetLength(Mth.clamp(newLength, 0.0f, 1.0f));
	}

	/**
	 * Toggles sail activation.
	 *
	 * @param sail the sail to toggle
	 */
	public static void toggleSail(Sail sail) {
		sail.setActive(!sail.isActive());
	}

	/**
	 * Auto-trims all active sails based on current wind and heading.
	 *
	 * @param sails the sail configuration
	 * @param currentWind the current wind
	 * @param vesselHeading the vessel's heading in degrees
	 */
	public static void autoTrimSails(SailConfiguration sails, Wind currentWind, float vesselHeading) {
		for (Sail sail : sails.getSails()) {
			if (!sail.isActive()) {
				continue;
			}

			// Square sails skip wind-angle trim. The boom moves at most 3 degrees per tick towards
			// centre.
			if (sail.getType() == SailType.SQUARE) {
				// Square sails are centred and their sheet is eased towards fully pulled in
				sail.tickBoomRotation(0.0f, 3.0f);
				sail.setMainsheetLength(Mth.lerp(0.05f, sail.getMainsheetLength(), 1.0f));
				continue;
			}

			// Calculate relative wind angle
			float sailHeading = Mth.wrapDegrees(vesselHeading + sail.getMountYaw());
			// The relative angle is 0 to 180, so the ideal boom angle is always 0 to 45 and never
			// negative.
			float relativeWindAngle = SailingHelper.getRelativeWindAngle(currentWind.angle, sailHeading);

			// Get ideal boom angle
			float idealBoomAngle = SailingHelper.getIdealBoomAngle(relativeWindAngle);

			// Smoothly adjust towards ideal
			sail.tickBoomRotation(idealBoomAngle, 2.0f);

			float targetMainsheet = 1.0f;

			// Smoothly adjust mainsheet
			float currentMainsheet = sail.getMainsheetLength();
			// Each tick closes 5% of the gap, e.g. a sheet at 0.3 becomes 0.335.
			sail.setMainsheetLength(Mth.lerp(0.05f, currentMainsheet, targetMainsheet));
		}
	}

	/**
	 * Initiates a maneuver (tack or jibe) based on wind position.
	 *
	 * @param sails the sail configuration
	 * @param maneuver the tacking maneuver to initiate
	 * @param currentYaw the current vessel yaw
	 * @param rudderInput the rudder input (-1 to 1)
	 * @param windDirection the wind direction
	 */
	public static void initiateManeuver(SailConfiguration sails, TackingManeuver maneuver, float currentYaw, float rudderInput, float windDirection) {
		if (maneuver.isActive()) {
			return; // Already maneuvering
		}

		// Check if we can tack or jibe based on wind angle
		float relativeWind = SailingHelper.angleDifference(currentYaw, windDirection);
		// Wind within 90 degrees of the bow means tacking; 90 or more means jibing.
		boolean isTacking = Math.abs(relativeWind) < 90.0f;

		// canTack also needs more than 30 and less than 170, so a tack starts only between 30 and
		// 90 degrees.
		if (isTacking && SailingHelper.canTack(windDirection, currentYaw)) {
			// The target is always current yaw plus 100 degrees.
			maneuver.startTack(currentYaw, 100.0f);

			// Activate all sails for tack
			for (Sail sail : sails.getSails()) {
				sail.setActive(true);
			}
		} else if (!isTacking && SailingHelper.canJibe(windDirection, currentYaw, 60.0f)) {
			maneuver.startJibe(currentYaw, 100.0f);

			for (Sail sail : sails.getSails()) {
				if (sail.getType() == SailType.MAINSAIL) {
					// Only mainsails are eased; other types keep their sheet.
					sail.setMainsheetLength(0.3f); // Ease sheet for jibe
				}
			}
		}
	}

	/**
	 * Cancels any active maneuver.
	 *
	 * @param maneuver the tacking maneuver
	 */
	public static void cancelManeuver(TackingManeuver maneuver) {
		maneuver.cancel();
	}

	/**
	 * Processes helm input for the vessel.
	 *
	 * @param sails the sail configuration
	 * @param maneuver the tacking maneuver
	 * @param currentWind the current wind
	 * @param vesselHeading the vessel's heading
	 * @param rudderInput rudder steering input (-1 to 1)
	 * @param boomInput boom rotation input (-1 to 1)
	 * @param mainsheetInput mainsheet length input (-1 to 1)
	 * @param autoTrim whether to automatically trim sails
	 * @return effective rudder input after resistance calculation
	 */
	public static float processHelmInput(
			SailConfiguration sails,
			TackingManeuver maneuver,
			Wind currentWind,
			float vesselHeading,
			float rudderInput,
			float boomInput,
			float mainsheetInput,
			boolean autoTrim) {

		// Auto-trim if enabled
		if (autoTrim) {
			// Auto-trim replaces the manual boom and sheet inputs entirely for this tick.
			autoTrimSails(sails, currentWind, vesselHeading);
		} else {
			// Manual sail adjustment
			Sail mainsail = sails.getSail(SailType.MAINSAIL);
			// getSail returns only the first mainsail, so any further mainsails ignore manual boom
			// and sheet input.
			if (mainsail != null && mainsail.isActive()) {
				adjustBoomRotation(mainsail, boomInput, 2.0f);
				adjustMainsheet(mainsail, mainsheetInput, 0.05f);
			}

			for (Sail sail : sails.getSails()) {
				if (!sail.isActive() || sail.getType() != SailType.SQUARE) {
					continue;
				}

				// Square sails recentre even in manual mode and take sheet input but never boom
				// input.
				sail.tickBoomRotation(0.0f, 3.0f);
				adjustMainsheet(sail, mainsheetInput, 0.05f);
			}
		}


		// Apply steering resistance
		float steeringEffectiveness = SteeringResistance.getSteeringEffectiveness(currentWind.speed);
		// Wind speed 1 gives 0.85 of the rudder; from about 2.34 upward it stays at 0.65.
		return rudderInput * steeringEffectiveness;
	}
}
