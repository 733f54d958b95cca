/*
 * While water occlusion is enabled, each client tick compares every sub-level's current snapshot
 * with the one stored on the previous tick. A change in section span or a large rotation change
 * marks the render sections around the old and new bounds dirty. Any movement, a rotation, a first
 * appearance, or a 10-tick timer invalidates the wave cache over those bounds. Both maps are keyed
 * by sub-level identity and pruned each tick to the sub-levels still reported, so a sub-level that
 * disappears and returns is treated as new.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Triggers section re-tessellation and wave cache invalidation when sub-level bounds or rotation change.
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterOcclusionRetesselationHandler {
    /**
     * Number of extra sections marked on each side of the bounds' section range.
     */
    private static final int EXTRA_SECTION_PADDING = 1;
    /**
     * Minimum number of differing bits between two rotation signatures that counts as a rotation.
     */
    private static final int ROTATION_SIGNATURE_BIT_DELTA = 8;
    /**
     * Largest per-face movement, in blocks, that is still treated as no movement.
     */
    private static final double WAVE_BOUNDS_EPSILON = 0.01;
    /**
     * The wave cache is refreshed at least this many game ticks apart, even when nothing has
     * changed.
     */
    private static final int PERIODIC_WAVE_REFRESH_TICKS = 10;
    /**
     * IdentityHashMap compares keys by reference, so two distinct sub-level objects are tracked
     * separately even if they are equal().
     */
    private static final Map<Object, SealedVolumeTracker.SubLevelSnapshot> lastSnapshotsBySubLevel = new IdentityHashMap<>();
    private static final Map<Object, Long> lastWaveRefreshTickBySubLevel = new IdentityHashMap<>();

    private WaterOcclusionRetesselationHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!isWaterOcclusionEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.levelRenderer == null) {
            return;
        }

        // Keep the client-side compartment cache up to date.
        CachedCompartmentTracker.tick(mc.level);

        Map<Object, SealedVolumeTracker.SubLevelSnapshot> currentSnapshots = SealedVolumeTracker.getSubLevelSnapshots(mc.level);

        long gameTime = mc.level.getGameTime();

        for (Map.Entry<Object, SealedVolumeTracker.SubLevelSnapshot> entry : currentSnapshots.entrySet()) {
            Object subLevel = entry.getKey();
            SealedVolumeTracker.SubLevelSnapshot newSnapshot = entry.getValue();
            SealedVolumeTracker.SubLevelSnapshot oldSnapshot = lastSnapshotsBySubLevel.get(subLevel);
            AABB newBounds = newSnapshot.worldBounds();
            AABB oldBounds = oldSnapshot != null ? oldSnapshot.worldBounds() : null;
            // Nothing counts as moved or rotated on a sub-level's first tick; that case is handled
            // by the oldSnapshot == null checks below.
            boolean rotated = oldSnapshot != null && rotationChanged(oldSnapshot, newSnapshot);

            boolean moved = oldBounds != null && boundsChanged(oldBounds, newBounds);
            // Small moves within the same sections only refresh waves; re-tessellation needs the
            // section span to change or a rotation.
            boolean sectionChanged = oldBounds != null && !sameSection(oldBounds, newBounds);
            if (oldBounds != null && (sectionChanged || rotated)) {
                // The old area is rebuilt as well, so sections the volume has just left lose its
                // occlusion.
                markBoundsDirty(mc, oldBounds);
            }
            if (oldSnapshot == null || sectionChanged || rotated) {
                markBoundsDirty(mc, newBounds);
            }

            boolean shouldWaveInvalidate = oldSnapshot == null || moved || rotated || sectionChanged;
            // A sub-level with no recorded refresh also has no old snapshot, so it is already
            // covered by shouldWaveInvalidate.
            long lastRefresh = lastWaveRefreshTickBySubLevel.getOrDefault(subLevel, Long.MIN_VALUE);
            // With the 10-tick interval, a refresh at tick 100 lets the next periodic one fire at
            // tick 110, even if the sub-level has not moved.
            boolean periodicWaveRefresh = (gameTime - lastRefresh) >= PERIODIC_WAVE_REFRESH_TICKS;
            if (shouldWaveInvalidate || periodicWaveRefresh) {
                // Wave cache invalidation (old + new bounds for moved assemblies).
                if (oldBounds != null) {
                    WaterWaveSurfaceRenderer.invalidateByBounds(mc.level, oldBounds);
                }
                WaterWaveSurfaceRenderer.invalidateByBounds(mc.level, newBounds);
                lastWaveRefreshTickBySubLevel.put(subLevel, gameTime);
            }

            // Stored after the comparisons so the next tick compares against this tick's snapshot.
            lastSnapshotsBySubLevel.put(subLevel, newSnapshot);
        }

        // Drops sub-levels that are no longer reported, so a returning one is handled as new.
        lastSnapshotsBySubLevel.keySet().retainAll(currentSnapshots.keySet());
        lastWaveRefreshTickBySubLevel.keySet().retainAll(currentSnapshots.keySet());
    }

    private static boolean sameSection(AABB previousBounds, AABB currentBounds) {
        // Flooring and then shifting right by 4 gives the 16-block section index and rounds
        // negatives down: 15.9 gives 0, 16.2 gives 1, and -0.5 gives -1.
        int prevMinSX = (int) Math.floor(previousBounds.minX) >> 4;
        int prevMinSY = (int) Math.floor(previousBounds.minY) >> 4;
        int prevMinSZ = (int) Math.floor(previousBounds.minZ) >> 4;
        int prevMaxSX = (int) Math.floor(previousBounds.maxX) >> 4;
        int prevMaxSY = (int) Math.floor(previousBounds.maxY) >> 4;
        int prevMaxSZ = (int) Math.floor(previousBounds.maxZ) >> 4;

        int currMinSX = (int) Math.floor(currentBounds.minX) >> 4;
        int currMinSY = (int) Math.floor(currentBounds.minY) >> 4;
        int currMinSZ = (int) Math.floor(currentBounds.minZ) >> 4;
        int currMaxSX = (int) Math.floor(currentBounds.maxX) >> 4;
        int currMaxSY = (int) Math.floor(currentBounds.maxY) >> 4;
        int currMaxSZ = (int) Math.floor(currentBounds.maxZ) >> 4;

        return prevMinSX == currMinSX
            && prevMinSY == currMinSY
            && prevMinSZ == currMinSZ
            && prevMaxSX == currMaxSX
            && prevMaxSY == currMaxSY
            && prevMaxSZ == currMaxSZ;
    }

    private static boolean rotationChanged(
        SealedVolumeTracker.SubLevelSnapshot previous,
        SealedVolumeTracker.SubLevelSnapshot current
    ) {
        // XOR leaves one set bit for each bit that differs: signatures differing in 3 bits are not
        // a rotation, while 8 or more are.
        return Long.bitCount(previous.rotationSignature() ^ current.rotationSignature()) >= ROTATION_SIGNATURE_BIT_DELTA;
    }

    private static boolean boundsChanged(AABB previousBounds, AABB currentBounds) {
        // True if any of the six faces moved by more than 0.01 blocks.
        return Math.abs(previousBounds.minX - currentBounds.minX) > WAVE_BOUNDS_EPSILON
            || Math.abs(previousBounds.minY - currentBounds.minY) > WAVE_BOUNDS_EPSILON
            || Math.abs(previousBounds.minZ - currentBounds.minZ) > WAVE_BOUNDS_EPSILON
            || Math.abs(previousBounds.maxX - currentBounds.maxX) > WAVE_BOUNDS_EPSILON
            || Math.abs(previousBounds.maxY - currentBounds.maxY) > WAVE_BOUNDS_EPSILON
            || Math.abs(previousBounds.maxZ - currentBounds.maxZ) > WAVE_BOUNDS_EPSILON;
    }

    private static void markBoundsDirty(Minecraft mc, AABB bounds) {
        // For example, x from 10 to 20 covers sections 0 to 1, padded to -1 to 2, so four sections
        // along X are marked; the loops mark every section in the padded box, inclusive.
        int minSX = ((int) Math.floor(bounds.minX) >> 4) - EXTRA_SECTION_PADDING;
        int minSY = ((int) Math.floor(bounds.minY) >> 4) - EXTRA_SECTION_PADDING;
        int minSZ = ((int) Math.floor(bounds.minZ) >> 4) - EXTRA_SECTION_PADDING;
        int maxSX = ((int) Math.floor(bounds.maxX) >> 4) + EXTRA_SECTION_PADDING;
        int maxSY = ((int) Math.floor(bounds.maxY) >> 4) + EXTRA_SECTION_PADDING;
        int maxSZ = ((int) Math.floor(bounds.maxZ) >> 4) + EXTRA_SECTION_PADDING;

        for (int sx = minSX; sx <= maxSX; sx++) {
            for (int sy = minSY; sy <= maxSY; sy++) {
                for (int sz = minSZ; sz <= maxSZ; sz++) {
                    mc.levelRenderer.setSectionDirty(sx, sy, sz);
                }
            }
        }
    }

    private static boolean isWaterOcclusionEnabled() {
        return WaterworksConfig.waterOcclusionEnabled();
    }
}
