/*
 * Moves water-touching sub-levels up or down each server tick by one clamped step that combines
 * air-pocket lift, ballast sink bias and a depth-based sink. tick first drops sub-levels with a
 * cheap Y-band test (mightTouchWater) and then with a sampled block scan (vehicleTouchesWater),
 * before any pressure or ballast lookup runs. Sealed compartment boxes are gathered at most once
 * per tick and shared by every sub-level's computeAirPocketLift call. The whole pass is skipped
 * when water displacement is enabled, when the physics API is off, or when neither compartment
 * buoyancy nor pressure is on.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.content.BallastControl;
import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

public final class SubLevelEnvironmentalMotionSystem {
    /**
     * Sealed submerged volume that gives full air-pocket lift: 12 cubic units gives half, and 24
     * or more is capped at the full factor.
     */
    private static final double WATERWORKS_AIR_POCKET_VOLUME_NORMALIZER = 24.0;
    /**
     * Sink per unit of depth: a pressure of 3.0 gives depth 2.0 and a downward term of 0.04.
     */
    private static final double WATERWORKS_PRESSURE_SINK_SCALE = 0.02;
    /**
     * Largest vertical move per tick in either direction; the summed displacement is clamped to
     * ±3.25.
     */
    private static final double WATERWORKS_MAX_VERTICAL_STEP = 3.25;

    private SubLevelEnvironmentalMotionSystem() {
    }

    public static void tick(ServerLevel level) {
        if (WaterworksConfig.waterDisplacementEnabled()) {
            return;
        }
        if (!WaterworksConfig.physicsApiEnabled() || !(WaterworksConfig.compartmentBuoyancyEnabled() || WaterworksConfig.PRESSURE_ENABLED.get())) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // Stays empty when compartment buoyancy is off, so no compartments are seen; otherwise the
        // level-wide scan runs lazily, only once some sub-level gets this far.
        Set<CompartmentDetector.DebugBox> sealedCompartments = Collections.emptySet();
        boolean collectedSealedCompartments = false;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved() || subLevel.getPlot() == null) {
                continue;
            }
            BoundingBox3dc bounds = subLevel.boundingBox();
            // The Y-band check runs first so that fluid sampling only happens for sub-levels near
            // sea level.
            if (bounds == null || !mightTouchWater(level, bounds) || !vehicleTouchesWater(level, bounds)) {
                continue;
            }
            Pose3d pose = subLevel.logicalPose();
            Vector3d position = pose.position();
            BlockPos samplePos = BlockPos.containing(position.x(), position.y(), position.z());
            // Ballast tanks are the ship's own blocks, so ballast is sampled in its plot.
            Vector3d plotCenter = pose.transformPositionInverse(new Vector3d(position));
            double ballastLoad = BallastControl.sampleBallastSinkBias(level, BlockPos.containing(plotCenter.x, plotCenter.y, plotCenter.z));
            // If the sample at the plot centre is effectively zero (magnitude at most 1e-4), the
            // plot-space box from the inverse-transformed world bounds is sampled instead.
            if (Math.abs(ballastLoad) <= 1.0E-4) {
                BoundingBox3dc plotBounds = new BoundingBox3d(bounds).transformInverse(pose);
                BlockPos minPos = BlockPos.containing(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ());
                BlockPos maxPos = BlockPos.containing(plotBounds.maxX(), plotBounds.maxY(), plotBounds.maxZ());
                ballastLoad = BallastControl.sampleBallastSinkBias(level, minPos, maxPos);
            }
            // Pressure above 1.0 counts as depth; lower readings give 0, so shallow water adds no
            // sink.
            double depth = Math.max(0.0, WaterworksPhysics.api().samplePressure(level, samplePos) - 1.0);
            if (WaterworksConfig.compartmentBuoyancyEnabled() && !collectedSealedCompartments) {
                sealedCompartments = CompartmentDetector.collectDebugBoxes(level);
                collectedSealedCompartments = true;
            }
            double airPocketLift = computeAirPocketLift(level, subLevel, sealedCompartments);
            double dragX = 0.0;
            double dragZ = 0.0;
            // Example: lift 0.5, ballast 0.25 with buoyancy lift 2 and sink scale 1, and depth 5,
            // gives 0.5 - 0.5 - 0.1 = -0.1, a small downward step.
            double verticalDisplacement = Mth.clamp(
                airPocketLift
                    - ballastLoad * WaterworksConfig.compartmentBuoyancyLift() * WaterworksConfig.ballastSinkScale()
                    - depth * WATERWORKS_PRESSURE_SINK_SCALE,
                -WATERWORKS_MAX_VERTICAL_STEP,
                WATERWORKS_MAX_VERTICAL_STEP
            );
            // Steps of 1e-5 or less on every axis are dropped, so a resting sub-level keeps its
            // pose untouched.
            if (Math.abs(dragX) <= 1.0E-5 && Math.abs(verticalDisplacement) <= 1.0E-5 && Math.abs(dragZ) <= 1.0E-5) {
                continue;
            }

            // updateLastPose runs before the position vector is shifted and updateBoundingBox runs
            // after it.
            subLevel.updateLastPose();
            position.add(dragX, verticalDisplacement, dragZ);
            subLevel.updateBoundingBox();
        }
    }

    /**
     * Turns the sealed, submerged volume of compartments that overlap the sub-level's bounds into
     * an upward step scaled by the config lift and air-pocket scale. It returns 0 when buoyancy is
     * off, the bounds are missing or no volume is found.
     */
    private static double computeAirPocketLift(ServerLevel level, SubLevel subLevel, Set<CompartmentDetector.DebugBox> sealedCompartments) {
        if (!WaterworksConfig.compartmentBuoyancyEnabled()) {
            return 0.0;
        }

        BoundingBox3dc subLevelBounds = subLevel.boundingBox();
        if (subLevelBounds == null) {
            return 0.0;
        }

        // Sea level is taken as the water surface; only the part of a sealed pocket
        // below it counts as displaced volume.
        double waterLevel = level.getSeaLevel();
        double sealedVolume = 0.0;

        // Each sealed box adds its overlap with the sub-level bounds, cut off at sea level.
        // Example: a 2×2 horizontal overlap spanning Y 60 to 66 with sea level 63 adds 2×3×2 = 12.
        for (CompartmentDetector.DebugBox compartment : sealedCompartments) {
            if (!compartment.sealed() || compartment.worldBounds() == null || !intersects(compartment.worldBounds(), subLevelBounds)) {
                continue;
            }

            AABB bounds = compartment.worldBounds();
            double overlapX = Math.max(0.0, Math.min(bounds.maxX, subLevelBounds.maxX()) - Math.max(bounds.minX, subLevelBounds.minX()));
            double overlapZ = Math.max(0.0, Math.min(bounds.maxZ, subLevelBounds.maxZ()) - Math.max(bounds.minZ, subLevelBounds.minZ()));

            double pocketTop = Math.min(bounds.maxY, subLevelBounds.maxY());
            double pocketBottom = Math.max(bounds.minY, subLevelBounds.minY());
            double submergedTop = Math.min(pocketTop, waterLevel);

            if (submergedTop <= pocketBottom) {
                continue;
            }

            double overlapY = submergedTop - pocketBottom;
            sealedVolume += overlapX * overlapY * overlapZ;
        }

        if (sealedVolume <= 0.0) {
            return 0.0;
        }

        double volumeFactor = net.minecraft.util.Mth.clamp(sealedVolume / WATERWORKS_AIR_POCKET_VOLUME_NORMALIZER, 0.0, 1.0);
        return volumeFactor * WaterworksConfig.compartmentBuoyancyLift() * WaterworksConfig.airPocketBuoyancyScale();
    }

    /**
     * The comparisons are strict, so boxes that only share a face do not count as overlapping.
     */
    private static boolean intersects(AABB bounds, BoundingBox3dc subLevelBounds) {
        return bounds.maxX > subLevelBounds.minX()
            && bounds.minX < subLevelBounds.maxX()
            && bounds.maxY > subLevelBounds.minY()
            && bounds.minY < subLevelBounds.maxY()
            && bounds.maxZ > subLevelBounds.minZ()
            && bounds.minZ < subLevelBounds.maxZ();
    }

    /**
     * Passes when the bottom is at most one block above sea level and the top reaches at least 48
     * blocks below it.
     */
    private static boolean mightTouchWater(ServerLevel level, BoundingBox3dc bounds) {
        return bounds.minY() <= level.getSeaLevel() + 1.0
            && bounds.maxY() >= level.getSeaLevel() - 48.0;
    }

    /**
     * Samples at most 5×6×5 block positions over the bounds, with the top capped one block above
     * sea level, and returns true on the first water found. A sub-level wholly above that cap
     * returns false without sampling.
     */
    private static boolean vehicleTouchesWater(ServerLevel level, BoundingBox3dc bounds) {
        int minX = Mth.floor(bounds.minX());
        int maxX = Mth.floor(bounds.maxX());
        int minY = Mth.floor(bounds.minY());
        int maxY = Mth.floor(Math.min(bounds.maxY(), level.getSeaLevel() + 1.0));
        int minZ = Mth.floor(bounds.minZ());
        int maxZ = Mth.floor(bounds.maxZ());

        if (minY > maxY) {
            return false;
        }

        int[] xs = sampleRange(minX, maxX, 5);
        int[] ys = sampleRange(minY, maxY, 6);
        int[] zs = sampleRange(minZ, maxZ, 5);
        for (int x : xs) {
            for (int z : zs) {
                for (int y : ys) {
                    if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) {
                        return true;
                    }
                }
                if (level.getFluidState(new BlockPos(x, maxY, z)).is(FluidTags.WATER)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns up to samples evenly spread integers that include both ends. Example: (0, 10, 5)
     * gives 0, 3, 5, 8, 10, since Math.round rounds 2.5 and 7.5 up. An empty or one-block span
     * gives only min.
     */
    private static int[] sampleRange(int min, int max, int samples) {
        if (max <= min || samples <= 1) {
            return new int[] {min};
        }

        int count = Math.min(samples, (max - min) + 1);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            double fraction = (double) i / (double) (count - 1);
            values[i] = min + (int) Math.round((max - min) * fraction);
        }
        return values;
    }
}
