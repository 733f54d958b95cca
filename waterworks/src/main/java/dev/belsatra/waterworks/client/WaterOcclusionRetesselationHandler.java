/*
 * Each client tick, compares the sealed-volume tracker's per-sub-level snapshots with those from
 * the previous tick to decide what to redraw. Section meshes around a sub-level are marked dirty
 * when it first appears, crosses a 16-block section boundary or rotates noticeably. The wave
 * surface cache over its old and new bounds is invalidated on any movement, and also at least
 * every few ticks. The two static maps carry state between ticks and are pruned to the sub-levels
 * currently reported.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.util.SealedVolumeTracker;
import dev.belsatra.waterworks.util.SealedVolumeTracker.SubLevelSnapshot;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "waterworks")
public final class WaterOcclusionRetesselationHandler {
    /**
     * One extra section on every side is marked dirty beyond the sections the bounds touch.
     */
    private static final int EXTRA_SECTION_PADDING = 1;
    /**
     * Number of differing bits between two rotation signatures that counts as a rotation.
     */
    private static final int ROTATION_SIGNATURE_BIT_DELTA = 8;
    private static final double WAVE_BOUNDS_EPSILON = 0.01;
    /**
     * Wave invalidation also runs once at least this many ticks have passed since the last one,
     * even if the sub-level has not moved.
     */
    private static final int PERIODIC_WAVE_REFRESH_TICKS = 5;
    /**
     * Keyed by identity, so a sub-level is matched across ticks only if it is the same object.
     */
    private static final Map<Object, SubLevelSnapshot> lastSnapshotsBySubLevel = new IdentityHashMap<>();
    private static final Map<Object, Long> lastWaveRefreshTickBySubLevel = new IdentityHashMap<>();

    private WaterOcclusionRetesselationHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!isWaterOcclusionEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Map<Object, SubLevelSnapshot> currentSnapshots = SealedVolumeTracker.getSubLevelSnapshots(mc.level);
        long gameTime = mc.level.getGameTime();
        for (Map.Entry<Object, SubLevelSnapshot> entry : currentSnapshots.entrySet()) {
            Object subLevel = entry.getKey();
            SubLevelSnapshot newSnapshot = entry.getValue();
            SubLevelSnapshot oldSnapshot = lastSnapshotsBySubLevel.get(subLevel);
            AABB newBounds = newSnapshot.worldBounds();
            AABB oldBounds = oldSnapshot != null ? oldSnapshot.worldBounds() : null;
            boolean rotated = oldSnapshot != null && rotationChanged(oldSnapshot, newSnapshot);
            boolean moved = oldBounds != null && boundsChanged(oldBounds, newBounds);
            boolean sectionChanged = oldBounds != null && !sameSection(oldBounds, newBounds);

            // Small moves inside the same sections skip remeshing; the vacated sections are
            // redrawn only when the bounds change section or the body rotates.
            if (oldBounds != null && (sectionChanged || rotated)) {
                markBoundsDirty(mc, oldBounds);
            }
            if (oldSnapshot == null || sectionChanged || rotated) {
                markBoundsDirty(mc, newBounds);
            }

            boolean shouldWaveInvalidate = moved || rotated || sectionChanged;
            // The explicit sentinel check below is needed because gameTime minus Long.MIN_VALUE
            // overflows to a negative number and would never reach the threshold.
            long lastRefresh = lastWaveRefreshTickBySubLevel.getOrDefault(subLevel, Long.MIN_VALUE);
            // A sub-level that has never been refreshed is due immediately
            boolean periodicWaveRefresh = lastRefresh == Long.MIN_VALUE
                    || (gameTime - lastRefresh) >= PERIODIC_WAVE_REFRESH_TICKS;
            if (shouldWaveInvalidate || periodicWaveRefresh) {
                if (oldBounds != null) {
                    WaterWaveSurfaceRenderer.invalidateByBounds(mc.level, oldBounds);
                }
                WaterWaveSurfaceRenderer.invalidateByBounds(mc.level, newBounds);
                lastWaveRefreshTickBySubLevel.put(subLevel, gameTime);
            }

            lastSnapshotsBySubLevel.put(subLevel, newSnapshot);
        }
        // Dropping sub-levels that are no longer reported keeps the maps from growing, and a
        // sub-level that reappears is treated as new and marked dirty again.
        lastSnapshotsBySubLevel.keySet().retainAll(currentSnapshots.keySet());
        lastWaveRefreshTickBySubLevel.keySet().retainAll(currentSnapshots.keySet());
    }

    private static boolean sameSection(AABB a, AABB b) {
        // Compares section indices, not coordinates: minX 15.9 and 16.1 fall in sections 0 and 1
        // and so differ, while 1.0 and 14.0 do not.
        return (int) Math.floor(a.minX) >> 4 == (int) Math.floor(b.minX) >> 4
                && (int) Math.floor(a.minY) >> 4 == (int) Math.floor(b.minY) >> 4
                && (int) Math.floor(a.minZ) >> 4 == (int) Math.floor(b.minZ) >> 4
                && (int) Math.floor(a.maxX) >> 4 == (int) Math.floor(b.maxX) >> 4
                && (int) Math.floor(a.maxY) >> 4 == (int) Math.floor(b.maxY) >> 4
                && (int) Math.floor(a.maxZ) >> 4 == (int) Math.floor(b.maxZ) >> 4;
    }

    private static boolean rotationChanged(SubLevelSnapshot previous, SubLevelSnapshot current) {
        // XOR leaves a set bit for every bit that differs, so 8 or more of the 64 bits must
        // change.
        return Long.bitCount(previous.rotationSignature() ^ current.rotationSignature()) >= ROTATION_SIGNATURE_BIT_DELTA;
    }

    private static boolean boundsChanged(AABB previous, AABB current) {
        return Math.abs(previous.minX - current.minX) > WAVE_BOUNDS_EPSILON
                || Math.abs(previous.minY - current.minY) > WAVE_BOUNDS_EPSILON
                || Math.abs(previous.minZ - current.minZ) > WAVE_BOUNDS_EPSILON
                || Math.abs(previous.maxX - current.maxX) > WAVE_BOUNDS_EPSILON
                || Math.abs(previous.maxY - current.maxY) > WAVE_BOUNDS_EPSILON
                || Math.abs(previous.maxZ - current.maxZ) > WAVE_BOUNDS_EPSILON;
    }

    private static void markBoundsDirty(Minecraft mc, AABB bounds) {
        // Floors before shifting so negative coordinates map downward: minX -0.5 gives section -1,
        // then -2 with padding, and maxX 20.2 gives section 1, then 2, so that axis covers four
        // sections.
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
