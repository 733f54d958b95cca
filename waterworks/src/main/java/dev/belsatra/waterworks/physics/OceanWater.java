/*
 * Reshapes the water the game sees at a position into a moving wave surface. column combines the
 * still surface height, a wave sample from the physics API and the water depth. fluid and height
 * then use that column to report water below the crest and empty space above it. This happens only
 * within a band around the still surface, and only where the original fluid is empty or water.
 * NONE, whose surface is NaN, marks a position with waves disabled, no open surface, or negligible
 * exposure.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class OceanWater {
    public record Column(double base, double surface, double bottom) {
        public boolean active() { return Double.isFinite(surface); }
    }

    public static final Column NONE = new Column(Double.NaN, Double.NaN, Double.NaN);

    private OceanWater() {
    }

    public static Column column(Level level, double x, double z, float partial) {
        if (level == null || !WaterworksConfig.wavesEnabled()
                || OceanEnvironment.surfaceBlockY(level, x, z) == Integer.MIN_VALUE
                || OceanEnvironment.exposure(level, x, z) <= 1.0e-5)
            return NONE;
        // When partial is above 0, the wave heights at tick and tick + 1 are blended for smooth
        // rendering.
        double base = OceanEnvironment.surfaceHeight(level, x, z);
        long tick = level.getGameTime();
        double h = WaterworksPhysics.api().sampleWave(level, x, z, tick).height();
        if (partial > 0.0F)
            h += (WaterworksPhysics.api().sampleWave(level, x, z, tick + 1L).height() - h)
                    * Math.clamp(partial, 0.0F, 1.0F);
        // The bottom is the top of the block just below the water. For example, base 62.9 with a
        // depth of 5 gives 63 − 5 = 58.
        return new Column(base, base + h, Math.floor(base) + 1.0
                - OceanEnvironment.columnDepth(level, (int) Math.floor(x), (int) Math.floor(base), (int) Math.floor(z)));
    }

    public static FluidState fluid(Level level, BlockPos pos, FluidState original, Column column) {
        if (!column.active() || !original.isEmpty() && !original.is(FluidTags.WATER)) return original;
        // Positions below the water bed, or more than oceanMaxHeight + 1 away from the still
        // surface, keep their original fluid.
        if (pos.getY() < column.bottom() || pos.getY() < column.base()
                - WaterworksConfig.oceanMaxHeight() - 1.0 || pos.getY() > column.base()
                + WaterworksConfig.oceanMaxHeight() + 1.0) return original;
        if (level.getBlockState(pos).blocksMotion()) return original;
        return pos.getY() < column.surface() ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    public static float height(FluidState fluid, BlockPos pos, float original, Column column) {
        if (!column.active() || !fluid.is(FluidTags.WATER)) return original;
        // The part of the block below the wave surface, held in 0..1. For example, a surface of
        // 63.4 at y 63 gives 0.4.
        return (float) Math.clamp(column.surface() - pos.getY(), 0.0, 1.0);
    }
}
