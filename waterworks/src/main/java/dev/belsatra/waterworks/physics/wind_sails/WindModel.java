package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Interface for computing wind at a given position.
 */
public interface WindModel {

    /**
     * Get wind at a given position.
     * @param pos The world position
     * @return Wind at that position
     */
    Wind getWind(BlockPos pos);

    /**
     * Factory for creating a wind model for a level.
     */
    @FunctionalInterface
    interface WindModelFactory {
        /**
         * Creates one wind model for each level passed in.
         */
        WindModel create(Level level);
    }
}
