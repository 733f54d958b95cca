package dev.belsatra.waterworks.physics.wind_sails;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Manages the configuration of sails on a vessel.
 * Holds any number of sails with their types, positions, and orientations.
 */
public class SailConfiguration {

	/**
	 * Sails keep insertion order, which decides which sail getSail and toggleSail pick.
	 */
	private final List<Sail> sails;
	private float acceleration = 0.0f;
	private float momentumSubtractor = 0.02f;

	/**
	 * Creates an empty sail configuration.
	 */
	public SailConfiguration() {
		this.sails = new ArrayList<>();
	}

	/**
	 * Adds a sail to this configuration.
	 *
	 * @param sailType the type of sail to add
	 */
	public void addSail(SailType sailType) {
		sails.add(new Sail(sailType));
	}

	/**
	 * Adds a sail at a mast block.
	 *
	 * @param sailType the type of sail to add
	 * @param blockPos the mast block position
	 * @param mountYaw the yaw offset of the mast relative to the vessel bow
	 */
	public void addSail(SailType sailType, BlockPos blockPos, float mountYaw) {
		sails.add(new Sail(sailType, blockPos, mountYaw));
	}

	/**
	 * Adds a sail at a mast block.
	 *
	 * @param sailType the type of sail to add
	 * @param blockPos the mast block position
	 * @param mountYaw the yaw offset of the mast relative to the vessel bow
	 * @param areaScale relative sail area scale
	 */
	public void addSail(SailType sailType, BlockPos blockPos, float mountYaw, float areaScale) {
		sails.add(new Sail(sailType, blockPos, mountYaw, areaScale));
	}

	/**
	 * Gets the list of all sails in this configuration.
	 */
	public List<Sail> getSails() {
		// Returns the backing list, so changes made through it alter this configuration.
		return sails;
	}

	/**
	 * Gets a sail by type, or null if not found.
	 */
	public Sail getSail(SailType type) {
		// Returns the first sail of the type, or null if none; in squareRigged only the first
		// SQUARE sail is ever found.
		return sails.stream()
		.filter(s -> s.getType() == type)
		.findFirst()
		.orElse(null);
	}

	/**
	 * Toggles activation of a sail by type.
	 *
	 * @param type the sail type to toggle
	 */
	public void toggleSail(SailType type) {
		// Toggles only the first sail of the type; duplicates are left as they are.
		Sail sail = getSail(type);
		if (sail != null) {
			sail.setActive(!sail.isActive());
		}
	}

	/**
	 * Gets the total number of active sails.
	 */
	public float getTotalActiveSails() {
		// The long count is widened to float.
		return sails.stream().filter(Sail::isActive).count();
	}

	/**
	 * Gets the current acceleration of the vessel.
	 */
	public float getAcceleration() {
		return acceleration;
	}

	/**
	 * Sets the acceleration of the vessel, never below zero.
	 */
	public void setAcceleration(float acceleration) {
		// Negative acceleration is stored as 0.
		this.acceleration = Math.max(0.0f, acceleration);
	}


	/**
	 * Gets the momentum subtraction multiplier of the vessel.
	 */
	public float getMomentumSubtractor() {
		return momentumSubtractor;
	}

	/**
	 * Sets the momentum subtraction multiplier of the vessel.
	 */
	public void setMomentumSubtractor(float subtractor) {
		// Negative values are stored as 0.
		this.momentumSubtractor = Math.max(0.0f, subtractor);
	}

	/**
	 * Resets all rigging to default state.
	 */
	public void resetSails() {
		// The reset sets the sheet to 0.5 rather than the constructor's 1.0. momentumSubtractor is
		// kept.
		sails.forEach(s -> {
						  s.setActive(false);
						  s.setBoomRotation(0.0f);
						  s.setMainsheetLength(0.5f);
					  });
		acceleration = 0.0f;
	}

	/**
	 * Creates a standard sloop configuration with mainsail and jib.
	 */
	public static SailConfiguration sloop() {
		// Preset sails have no block position, yaw offset 0, area scale 1, and start inactive.
		SailConfiguration config = new SailConfiguration();
		config.addSail(SailType.MAINSAIL);
		config.addSail(SailType.JIB);
		return config;
	}

	/**
	 * Creates a standard cutter configuration with mainsail, jib, and lateen.
	 */
	public static SailConfiguration cutter() {
		SailConfiguration config = new SailConfiguration();
		config.addSail(SailType.MAINSAIL);
		config.addSail(SailType.JIB);
		config.addSail(SailType.LATEEN);
		return config;
	}

	/**
	 * Creates a square-rigged configuration (historical).
	 */
	public static SailConfiguration squareRigged() {
		SailConfiguration config = new SailConfiguration();
		config.addSail(SailType.SQUARE);
		config.addSail(SailType.SQUARE);
		// Square rigs lose momentum faster than the default
		config.setMomentumSubtractor(0.035f);
		return config;
	}

	/**
	 * Creates a racing configuration (mainsail + jib + spinnaker).
	 */
	public static SailConfiguration racing() {
		SailConfiguration config = new SailConfiguration();
		config.addSail(SailType.MAINSAIL);
		config.addSail(SailType.JIB);
		config.addSail(SailType.SPINNAKER);
		return config;
	}
}
