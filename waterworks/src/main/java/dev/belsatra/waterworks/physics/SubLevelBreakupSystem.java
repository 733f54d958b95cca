/*
 * Breaks up a failed hull on the server over time. scheduleBreakup plays an implosion sound and
 * particles once per breakup spot, then queues block removals in timed stages: a horizontal cut at
 * mid height, a vertical cut along the longer horizontal axis, and, for catastrophic failures, a
 * sparse random scatter. tick must run every server tick for each level; it drains that
 * dimension's due removals, destroying blocks and waking nearby water. The static queue and
 * active-breakup map are shared by all levels, and both are cleared whenever compartment failure
 * is disabled.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.registry.WaterworksSounds;
import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

public final class SubLevelBreakupSystem {
    /**
     * Counts only blocks actually destroyed; due entries that are no longer fracturable are
     * dropped without using up this budget.
     */
    private static final int MAX_REMOVALS_PER_TICK = 96;
    /**
     * Cap on the total queue size across all breakups and dimensions; positions offered while it
     * is full are discarded, not deferred.
     */
    private static final int MAX_SCHEDULED_BLOCKS = 4096;
    private static final int ACTIVE_BREAKUP_TICKS = 600;
    /**
     * Entries stay in insertion order, not due order, so tick walks past entries that are not yet
     * due.
     */
    private static final Queue<ScheduledRemoval> SCHEDULED_REMOVALS = new ArrayDeque<>();
    /**
     * Maps a breakup key to the game tick at which it expires and the same spot may break up
     * again.
     */
    private static final Map<String, Long> ACTIVE_BREAKUPS = new HashMap<>();

    private SubLevelBreakupSystem() {
    }

    /**
     * Expired keys are purged first. Entries that are not yet due, or that belong to another
     * dimension, stay queued, so one call may scan the whole queue.
     */
    public static void tick(ServerLevel level) {
        if (!WaterworksConfig.compartmentFailureEnabled()) {
            SCHEDULED_REMOVALS.clear();
            ACTIVE_BREAKUPS.clear();
            return;
        }

        long gameTime = level.getGameTime();
        ACTIVE_BREAKUPS.entrySet().removeIf(entry -> entry.getValue() <= gameTime);

        int removedThisTick = 0;
        Iterator<ScheduledRemoval> iterator = SCHEDULED_REMOVALS.iterator();
        while (iterator.hasNext() && removedThisTick < MAX_REMOVALS_PER_TICK) {
            ScheduledRemoval scheduled = iterator.next();
            if (scheduled.tick() > gameTime || !scheduled.dimension().equals(level.dimension())) {
                continue;
            }

            // Dequeued before the fracture check, so a block that has become air, fluid or
            // passable is dropped rather than retried.
            iterator.remove();
            if (removeBlock(level, scheduled.pos())) {
                removedThisTick++;
            }
        }
    }

    /**
     * The key is built from the dimension and the floored center. A center at (10.7, 64.2, -3.1)
     * maps to block (10, 64, -4), so any further trigger in that block within 600 ticks is
     * ignored.
     */
    public static void scheduleBreakup(ServerLevel level, AABB bounds, double centerX, double centerY, double centerZ, boolean catastrophic) {
        if (!WaterworksConfig.compartmentFailureEnabled()) {
            return;
        }

        long gameTime = level.getGameTime();
        String key = level.dimension().location() + ":" + BlockPos.asLong(Mth.floor(centerX), Mth.floor(centerY), Mth.floor(centerZ));
        if (ACTIVE_BREAKUPS.putIfAbsent(key, gameTime + ACTIVE_BREAKUP_TICKS) != null) {
            return;
        }

        level.playSound(
                null,
                centerX,
                centerY,
                centerZ,
                WaterworksSounds.IMPLOSION.get(),
                SoundSource.BLOCKS,
                2.0F,
                1.0F
        );

        for (int i = 0; i < 5; i++) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, centerX, centerY, centerZ, 1, 3.0, 3.0, 3.0, 0.3);
        }
        // Smoke is spread over the bounds as passed in, before they are mapped into the ship's
        // plot.
        for (int i = 0; i < 30; i++) {
            double randX = bounds.minX + level.random.nextDouble() * (bounds.maxX - bounds.minX);
            double randY = bounds.minY + level.random.nextDouble() * (bounds.maxY - bounds.minY);
            double randZ = bounds.minZ + level.random.nextDouble() * (bounds.maxZ - bounds.minZ);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, randX, randY, randZ, 1, 0.5, 0.5, 0.5, 0.1);
        }

        // The hull's blocks live in its ship's plot, so the stages cut the bounds taken into the plot.
        ServerSubLevel ship = CompartmentPressureSystem.resolveContainingSubLevel(level, centerX, centerY, centerZ);
        if (ship != null) {
            BoundingBox3d plotBounds = new BoundingBox3d(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ)
                    .transformInverse(ship.logicalPose());
            bounds = new AABB(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(), plotBounds.maxX(), plotBounds.maxY(), plotBounds.maxZ());
        }
        // One block of padding catches hull blocks on the edges. The stages start 5, 35 and 60
        // ticks from now and are jittered per block, so the mid-deck cut always begins first.
        AABB breakupBounds = bounds.inflate(1.0);
        scheduleMidDeckSplit(level, breakupBounds, gameTime + 5L);
        scheduleLongitudinalSplit(level, breakupBounds, gameTime + 35L);
        if (catastrophic) {
            scheduleScatter(level, breakupBounds, gameTime + 60L);
        }
    }

    /**
     * Covers x and z inclusively from floor(min) to ceil(max) at the floored mid height; bounds
     * with minY 60.0 and maxY 71.0 give y = 65. Each block gets 0 to 11 extra ticks of delay.
     */
    private static void scheduleMidDeckSplit(ServerLevel level, AABB bounds, long tick) {
        int minX = Mth.floor(bounds.minX);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.ceil(bounds.maxX);
        int maxZ = Mth.ceil(bounds.maxZ);
        int splitY = Mth.floor((bounds.minY + bounds.maxY) * 0.5);

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                scheduleIfFracturable(level, new BlockPos(x, splitY, z), tick + level.random.nextInt(12));
            }
        }
    }

    private static void scheduleLongitudinalSplit(ServerLevel level, AABB bounds, long tick) {
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.ceil(bounds.maxX);
        int maxY = Mth.ceil(bounds.maxY);
        int maxZ = Mth.ceil(bounds.maxZ);
        // The cut plane lies along the longer horizontal axis and halves the shorter one; ties
        // take the X branch.
        boolean splitAlongX = bounds.getXsize() >= bounds.getZsize();

        if (splitAlongX) {
            int splitZ = Mth.floor((bounds.minZ + bounds.maxZ) * 0.5);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    scheduleIfFracturable(level, new BlockPos(x, y, splitZ), tick + level.random.nextInt(18));
                }
            }
            return;
        }

        int splitX = Mth.floor((bounds.minX + bounds.maxX) * 0.5);
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                scheduleIfFracturable(level, new BlockPos(splitX, y, z), tick + level.random.nextInt(18));
            }
        }
    }

    /**
     * With inclusive extents of 20, 10 and 40 blocks, totalVolume is 8000 and step is ceil(8000 /
     * 4096) = 2. Every second position is considered, and each of those is then kept with a 22
     * percent chance.
     */
    private static void scheduleScatter(ServerLevel level, AABB bounds, long tick) {
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.ceil(bounds.maxX);
        int maxY = Mth.ceil(bounds.maxY);
        int maxZ = Mth.ceil(bounds.maxZ);

        // Sample the volume sparsely so large hulls don't exceed the schedule cap.
        int totalVolume = Math.max(1, (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1));
        int step = Math.max(1, Mth.ceil(totalVolume / (double) MAX_SCHEDULED_BLOCKS));
        int sampled = 0;

        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            sampled++;
            if (sampled % step != 0 || level.random.nextFloat() > 0.22F) {
                continue;
            }

            // betweenClosed yields a reused mutable position, so it is copied before being stored.
            scheduleIfFracturable(level, pos.immutable(), tick + level.random.nextInt(140));
        }
    }

    private static void scheduleIfFracturable(ServerLevel level, BlockPos pos, long tick) {
        // Filters positions when they are queued; the check is repeated at removal because the
        // block may change in between.
        if (SCHEDULED_REMOVALS.size() >= MAX_SCHEDULED_BLOCKS || !isFracturable(level, pos)) {
            return;
        }

        SCHEDULED_REMOVALS.add(new ScheduledRemoval(level.dimension(), pos.immutable(), tick));
    }

    private static boolean removeBlock(ServerLevel level, BlockPos pos) {
        if (!isFracturable(level, pos)) {
            return false;
        }

        // false suppresses drops. The 3 by 3 by 3 scan that follows includes pos itself and
        // schedules water ticks so water starts flowing into the gap on the next tick.
        level.destroyBlock(pos, false);
        for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (level.getFluidState(neighbor).is(FluidTags.WATER)) {
                level.scheduleTick(neighbor, Fluids.WATER, 1);
            }
        }
        return true;
    }

    private static boolean isFracturable(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks an unbreakable block. Waterlogged or fluid states are
        // also skipped, and unloaded positions are rejected before their state is read.
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && state.getDestroySpeed(level, pos) >= 0.0F
                && !CompartmentDetector.isCompartmentPassable(level, pos);
    }

    private record ScheduledRemoval(ResourceKey<Level> dimension, BlockPos pos, long tick) {
    }
}
