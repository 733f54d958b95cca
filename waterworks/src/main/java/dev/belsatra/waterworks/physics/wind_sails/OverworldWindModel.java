package dev.belsatra.waterworks.physics.wind_sails;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.physics.HighSeasWindField;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Wind model that samples from the high seas wind field of the given level.
 */
public class OverworldWindModel implements WindModel {
	private final Level level;

	public OverworldWindModel(Level level) {
		this.level = level;
	}

	@Override
	public Wind getWind(BlockPos pos) {
		// A missing level or position yields zero wind instead of throwing.
		if (level == null || pos == null) {
			return Wind.ZERO;
		}

		// Sample the wind field at the block centre
		HighSeasWindField.Sample sample = HighSeasWindField.sample(level, pos.getX() + 0.5, pos.getZ() + 0.5, level.getGameTime() / 20.0);
		// The field is sampled with time in seconds (game ticks over 20). Speed is the configured
		// base speed times the sample strength.
		float speed = (float) (WaterworksConfig.windBaseSpeed() * sample.strength());

		// Horizontal wind from the sampled direction scaled by speed
		return Wind.fromComponents((float) (sample.dirX() * speed), (float) (sample.dirZ() * speed));
	}

	/**
	 * Factory for creating OverworldWindModel instances.
	 */
	public static final WindModel.WindModelFactory FACTORY = OverworldWindModel::new;
}
