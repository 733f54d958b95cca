/*
 * Combines three per-block signals into one InteriorQuery: whether the block holds water,
 * SealedVolumeTracker.queryOcclusion and CompartmentFloodingSystem.query. The boolean helpers are
 * views on that single query. A separate check reports how much water surrounds a porthole block
 * by scanning its six neighbours.
 */
package dev.belsatra.waterworks.util;

import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.registry.WaterworksBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class WaterworksShipTracker {
    private static final Direction[] CARDINAL = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.EAST,
            Direction.WEST,
            Direction.UP,
            Direction.DOWN
    };

    private WaterworksShipTracker() {}

    /**
     * The position counts as sealed if any source says inside, and as flooded if the block holds
     * water or the flooding system says so. It is dry only when sealed and not flooded, so a
     * boundary result with water at the position is sealed and flooded but not dry. The fill
     * percentage is passed through from the flood query.
     */
    public static InteriorQuery query(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return InteriorQuery.OUTSIDE;
        }

        boolean waterAtCamera = level.getFluidState(pos).is(FluidTags.WATER);
        SealedVolumeTracker.OcclusionQueryResult occlusion = SealedVolumeTracker.queryOcclusion(level, pos);
        CompartmentFloodingSystem.FloodQuery flood = CompartmentFloodingSystem.query(level, pos);

        boolean sealed = occlusion.fullyInside() || occlusion.dryInterior() || flood.insideCompartment();
        boolean flooded = waterAtCamera || flood.flooded();
        boolean dry = sealed && !flooded;

        return new InteriorQuery(sealed, dry, flooded, flood.fillPercent(), waterAtCamera);
    }

    /**
     * Uses the block that contains the point, rounding each coordinate down.
     */
    public static InteriorQuery query(Level level, Vec3 pos) {
        return query(level, BlockPos.containing(pos));
    }

    public static boolean isDryInterior(Level level, BlockPos pos) {
        return query(level, pos).dry();
    }

    public static boolean isFloodedInterior(Level level, BlockPos pos) {
        InteriorQuery query = query(level, pos);
        // Flooding alone is not enough; the position must also count as inside.
        return query.insideShip() && query.flooded();
    }

    public static WindowWaterQuery queryWindowWater(Level level, BlockPos windowPos) {
        if (level == null || windowPos == null || !isWaterworksWindow(level.getBlockState(windowPos))) {
            return WindowWaterQuery.NONE;
        }

        // -1 means no water was seen. Each neighbour holding water has a depth of sea level minus
        // its y, clamped at 0: with sea level 63, a neighbour at y 50 gives 13 and one at y 70
        // gives 0.
        double deepest = -1.0;
        int waterFaces = 0;
        for (Direction direction : CARDINAL) {
            BlockPos outside = windowPos.relative(direction);
            if (!level.getFluidState(outside).is(FluidTags.WATER)) {
                continue;
            }

            waterFaces++;
            deepest = Math.max(deepest, Math.max(0.0, level.getSeaLevel() - outside.getY()));
        }

        // When no face has water, NONE is returned, keeping depth -1 and zero faces.
        return waterFaces <= 0
                ? WindowWaterQuery.NONE
                : new WindowWaterQuery(true, deepest, waterFaces);
    }

    public static boolean isWaterworksWindow(BlockState state) {
        return state.is(WaterworksBlocks.PORTHOLE.get())
                || state.is(WaterworksBlocks.PORTHOLE_BRASS.get())
                || state.is(WaterworksBlocks.PORTHOLE_REINFORCED.get());
    }

    public record InteriorQuery(
            boolean insideShip,
            boolean dry,
            boolean flooded,
            double floodPercent,
            boolean cameraInWater
    ) {
        private static final InteriorQuery OUTSIDE =
                new InteriorQuery(false, false, false, 0.0D, false);
    }

    public record WindowWaterQuery(
            boolean exteriorWater,
            double exteriorDepth,
            int waterFaces
    ) {
        private static final WindowWaterQuery NONE =
                new WindowWaterQuery(false, -1.0D, 0);
    }
}
