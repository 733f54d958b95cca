/*
 * Answers whether a block or point lies inside a sealed compartment of a moving sub-level, and if
 * so whether it sits deep inside or near the compartment's walls. Each query first checks the
 * config switch and resolves a Level, either directly or through a client resolver. It then asks
 * CachedCompartmentTracker and falls back to CompartmentDetector when the cache gives no positive
 * answer. Separately, getSubLevelSnapshots rebuilds a shared volatile snapshot of every
 * sub-level's world box, pose-local box and rotation signature, indexed by 16-block section.
 * resolveContainingBounds reads that snapshot when it was built for the same level.
 */
package dev.belsatra.waterworks.util;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class SealedVolumeTracker {
    /**
     * Local-space distance in blocks that a point must keep from every face of a sub-level's box
     * to count as fully inside in Bounds.isFullyInside.
     */
    private static final double INTERIOR_MARGIN = 1.25;
    /**
     * Local-space distance in blocks within which a point counts as near a face. queryOcclusion
     * tests the cell centre against it, so a cell whose centre lies within 1.5 of any face is
     * reported as a boundary rather than fully inside.
     */
    private static final double BOUNDARY_MARGIN = 1.5;
    /**
     * Last snapshot published by getSubLevelSnapshots. It is volatile so a reader sees one whole
     * snapshot, swapped in by a single reference write. It starts as an empty snapshot built for a
     * null level.
     */
    private static volatile ClientBoundsSnapshot clientBoundsSnapshot = ClientBoundsSnapshot.empty(null);

    private SealedVolumeTracker() {}

    /**
     * True only when queryOcclusion returns the shared fully-inside result, that is, a sealed cell
     * that is not reported as near a face.
     */
    public static boolean isFullyInside(BlockAndTintGetter level, BlockPos pos) {
        return queryOcclusion(level, pos).fullyInside();
    }

    /**
     * The cache is asked first: a cached sealed cell answers true at once, and any other cell is
     * decided by CompartmentDetector.isSealedPassableCell. Disabled occlusion, an unresolvable
     * level or a null pos all give false.
     */
    public static boolean isSealedInteriorCell(BlockAndTintGetter level, BlockPos pos) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return false;
        }

        Level world = resolveLevel(level);
        if (world == null || pos == null) {
            return false;
        }

        if (CachedCompartmentTracker.isInSealedCell(world, pos)) {
            return true;
        }

        return CompartmentDetector.isSealedPassableCell(world, pos);
    }

    /**
     * Same order as isSealedInteriorCell; it differs only in asking the cache isOccludedCell
     * instead of isInSealedCell, while the detector fallback is the same call.
     */
    public static boolean isWaterVisuallyOccludedCell(BlockAndTintGetter level, BlockPos pos) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return false;
        }

        Level world = resolveLevel(level);
        if (world == null || pos == null) {
            return false;
        }

        if (CachedCompartmentTracker.isOccludedCell(world, pos)) {
            return true;
        }

        return CompartmentDetector.isSealedPassableCell(world, pos);
    }

    /**
     * Point form of the visual check: the exact position goes to the cache as a Vec3, and the
     * detector fallback takes the raw coordinates. There is no pos here, so after the config check
     * only a missing level gives false.
     */
    public static boolean isWaterVisuallyOccludedPoint(
            BlockAndTintGetter level,
            double worldX,
            double worldY,
            double worldZ
    ) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return false;
        }

        Level world = resolveLevel(level);
        if (world == null) {
            return false;
        }

        if (CachedCompartmentTracker.isOccludedExact(world, new Vec3(worldX, worldY, worldZ))) {
            return true;
        }

        return CompartmentDetector.isSealedPassablePoint(world, worldX, worldY, worldZ);
    }

    /**
     * Point form of isSealedInteriorCell, asking the cache isInSealedExact before the same
     * detector point fallback that the visual check uses.
     */
    public static boolean isSealedInteriorPoint(
            BlockAndTintGetter level,
            double worldX,
            double worldY,
            double worldZ
    ) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return false;
        }

        Level world = resolveLevel(level);
        if (world == null) {
            return false;
        }

        if (CachedCompartmentTracker.isInSealedExact(world, new Vec3(worldX, worldY, worldZ))) {
            return true;
        }

        return CompartmentDetector.isSealedPassablePoint(world, worldX, worldY, worldZ);
    }

    /**
     * Null both when the cell is outside and when it is fully inside; only a boundary result
     * carries a context.
     */
    public static @Nullable BoundaryClipContext getBoundaryBounds(BlockAndTintGetter level, BlockPos pos) {
        return queryOcclusion(level, pos).boundaryContext();
    }

    /**
     * Same as getBoundaryBounds, but the answer comes through queryVisualOcclusion.
     */
    public static @Nullable BoundaryClipContext getVisualBoundaryBounds(
            BlockAndTintGetter level,
            BlockPos pos
    ) {
        return queryVisualOcclusion(level, pos).boundaryContext();
    }

    /**
     * When the cache marks the cell occluded, the presence of a cached boundary context alone
     * decides between a boundary and a fully-inside result, with no margin test. Otherwise the
     * full sealed-volume query runs, so a cell the cache does not mark occluded can still come
     * back inside or boundary.
     */
    public static OcclusionQueryResult queryVisualOcclusion(BlockAndTintGetter level, BlockPos pos) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return OcclusionQueryResult.outside();
        }

        Level world = resolveLevel(level);
        if (world == null || pos == null) {
            return OcclusionQueryResult.outside();
        }

        if (CachedCompartmentTracker.isOccludedCell(world, pos)) {
            BoundaryClipContext boundary = CachedCompartmentTracker.getBoundaryClipContext(world, pos);
            return boundary != null
                    ? OcclusionQueryResult.boundary(boundary)
                    : OcclusionQueryResult.insideResult();
        }

        return queryOcclusion(level, pos);
    }

    /**
     * Returns one of three outcomes: outside, boundary (dry but not fully inside, carrying the
     * clip context) or fully inside. CompartmentDetector.query runs only when the cache does not
     * report the cell as sealed.
     */
    public static OcclusionQueryResult queryOcclusion(BlockAndTintGetter level, BlockPos pos) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return OcclusionQueryResult.outside();
        }

        Level world = resolveLevel(level);
        if (world == null || pos == null) {
            return OcclusionQueryResult.outside();
        }

        if (CachedCompartmentTracker.isInSealedCell(world, pos)) {
            BoundaryClipContext boundary = CachedCompartmentTracker.getBoundaryClipContext(world, pos);
            if (boundary != null) {
                // Tests the cell centre, not its corner: for pos (4, 10, 4) the point is (4.5,
                // 10.5, 4.5).
                double x = pos.getX() + 0.5;
                double y = pos.getY() + 0.5;
                double z = pos.getZ() + 0.5;
                // Moving the point into the sub-level's local frame makes the box faces
                // axis-aligned whatever the rotation. With local bounds 0 to 10 on x, a centre at
                // local x 1.5 satisfies 1.5 <= 0 + 1.5 and is near the boundary, while 2.5 is not
                // near on that axis.
                Vector3d local = boundary.toLocal(x, y, z);
                boolean nearBoundary = local.x <= boundary.localMinX() + BOUNDARY_MARGIN
                        || local.x >= boundary.localMaxX() - BOUNDARY_MARGIN
                        || local.y <= boundary.localMinY() + BOUNDARY_MARGIN
                        || local.y >= boundary.localMaxY() - BOUNDARY_MARGIN
                        || local.z <= boundary.localMinZ() + BOUNDARY_MARGIN
                        || local.z >= boundary.localMaxZ() - BOUNDARY_MARGIN;
                return nearBoundary
                        ? OcclusionQueryResult.boundary(boundary)
                        : OcclusionQueryResult.insideResult();
            }
            // Sealed in the cache but with no clip context, so it is treated as fully inside;
            // there are no faces to measure against.
            return OcclusionQueryResult.insideResult();
        }

        CompartmentDetector.QueryResult compartment = CompartmentDetector.query(world, pos);
        if (!compartment.sealed()) {
            return OcclusionQueryResult.outside();
        }

        Pose3dc pose = compartment.pose();
        // A detector result without a pose cannot build a clip context, so it falls through to
        // fully inside even when it is near a wall.
        if (pose != null && compartment.isNearBoundary(BOUNDARY_MARGIN)) {
            return OcclusionQueryResult.boundary(new BoundaryClipContext(
                    compartment.localMinX(),
                    compartment.localMinY(),
                    compartment.localMinZ(),
                    compartment.localMaxX(),
                    compartment.localMaxY(),
                    compartment.localMaxZ(),
                    pose
            ));
        }

        return OcclusionQueryResult.insideResult();
    }

    /**
     * Reduces the snapshots to their world boxes, keyed by identity with the same sub-level
     * objects. Calling this also republishes the shared snapshot through getSubLevelSnapshots.
     */
    public static Map<Object, AABB> getSubLevelBounds(Level level) {
        Map<Object, SubLevelSnapshot> snapshots = getSubLevelSnapshots(level);
        if (snapshots.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Object, AABB> out = new IdentityHashMap<>();
        for (Map.Entry<Object, SubLevelSnapshot> entry : snapshots.entrySet()) {
            out.put(entry.getKey(), entry.getValue().worldBounds());
        }
        return out;
    }

    /**
     * Rebuilds the snapshot from the live sub-levels and publishes it to clientBoundsSnapshot
     * before returning its per-sub-level map. With occlusion disabled, nothing is published and
     * the old snapshot stays. With no container, or when anything is thrown, an empty snapshot
     * tagged with this level replaces it, so later lookups for this level find nothing.
     */
    public static Map<Object, SubLevelSnapshot> getSubLevelSnapshots(Level level) {
        if (!WaterworksConfig.waterOcclusionEnabled()) {
            return Collections.emptyMap();
        }

        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                clientBoundsSnapshot = ClientBoundsSnapshot.empty(level);
                return Collections.emptyMap();
            }

            ClientBoundsSnapshot snapshot = buildSnapshot(level, container);
            clientBoundsSnapshot = snapshot;
            return snapshot.snapshotsBySubLevel();
        } catch (Throwable ignored) {
            clientBoundsSnapshot = ClientBoundsSnapshot.empty(level);
            return Collections.emptyMap();
        }
    }

    /**
     * A getter that is itself a Level is used directly; any other getter falls back to the
     * client's current level.
     */
    private static @Nullable Level resolveLevel(BlockAndTintGetter getter) {
        if (getter instanceof Level world) {
            return world;
        }
        return resolveClientLevel();
    }

    /**
     * Looks the client resolver up by name at run time, so this class has no compile-time link to
     * it. If the class or method is absent, the invoked method throws, or the result is not a
     * Level, the answer is null. The null receiver works because currentLevel is invoked as a
     * static method.
     */
    private static @Nullable Level resolveClientLevel() {
        try {
            Class<?> resolver = Class.forName("dev.belsatra.waterworks.client.ClientLevelResolver");
            Object level = resolver.getMethod("currentLevel").invoke(null);
            return level instanceof Level world ? world : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * When the published snapshot was built for this same Level (compared by identity), it alone
     * answers, and a miss returns null without a live scan. Otherwise the live sub-levels are
     * scanned.
     */
    private static @Nullable Bounds resolveContainingBounds(Level level, BlockPos pos, double x, double y, double z) {
        ClientBoundsSnapshot snapshot = clientBoundsSnapshot;
        if (snapshot.matches(level)) {
            Bounds cached = snapshot.findContaining(pos, x, y, z);
            if (cached != null) {
                return cached;
            }

            return null;
        }

        return resolveContainingBoundsUncached(level, x, y, z);
    }

    /**
     * Among the sub-levels whose world box contains the point, picks the one whose box centre is
     * nearest by squared distance. On a tie the first one found is kept, because the comparison is
     * strict. Any exception gives null.
     */
    private static @Nullable Bounds resolveContainingBoundsUncached(Level level, double x, double y, double z) {
        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return null;
            }

            SubLevel best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel == null) {
                    continue;
                }

                BoundingBox3dc worldBox = subLevel.boundingBox();
                if (worldBox == null || !worldBox.contains(x, y, z)) {
                    continue;
                }

                Vector3d center = worldBox.center(new Vector3d());
                double dist = center.distanceSquared(x, y, z);
                if (best == null || dist < bestDist) {
                    best = subLevel;
                    bestDist = dist;
                }
            }

            if (best == null) {
                return null;
            }

            BoundingBox3dc box = best.boundingBox();
            if (box == null) {
                return null;
            }

            return Bounds.from(best, box);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * One pass over the sub-levels fills both the identity map and the section index. Sub-levels
     * that are null or have no bounding box are left out of both.
     */
    private static ClientBoundsSnapshot buildSnapshot(Level level, SubLevelContainer container) {
        Map<Object, SubLevelSnapshot> snapshotsBySubLevel = new IdentityHashMap<>();
        Map<Long, List<Bounds>> sectionIndex = new HashMap<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null) {
                continue;
            }

            BoundingBox3dc box = subLevel.boundingBox();
            if (box == null) {
                continue;
            }

            Bounds bounds = Bounds.from(subLevel, box);
            snapshotsBySubLevel.put(subLevel, new SubLevelSnapshot(bounds.aabb(), bounds.rotationSignature()));
            indexBounds(sectionIndex, bounds);
        }

        // Each list is packed into an array once, so lookups in the published snapshot iterate a
        // fixed array.
        Map<Long, Bounds[]> packedIndex = new HashMap<>(sectionIndex.size());
        for (Map.Entry<Long, List<Bounds>> entry : sectionIndex.entrySet()) {
            packedIndex.put(entry.getKey(), entry.getValue().toArray(Bounds[]::new));
        }

        return new ClientBoundsSnapshot(level, snapshotsBySubLevel, packedIndex);
    }

    // Registers the bounds under every 16-block section it overlaps.
    private static void indexBounds(Map<Long, List<Bounds>> sectionIndex, Bounds bounds) {
        // Mth.floor followed by an arithmetic shift gives the section coordinate, rounding toward
        // negative infinity: block 40 becomes section 2, and block -1 becomes section -1, not 0.
        // The max edge is inclusive, so a box ending exactly at 16 is also listed in section 1,
        // matching the inclusive contains test.
        int minSX = Mth.floor(bounds.minX()) >> 4;
        int minSY = Mth.floor(bounds.minY()) >> 4;
        int minSZ = Mth.floor(bounds.minZ()) >> 4;
        int maxSX = Mth.floor(bounds.maxX()) >> 4;
        int maxSY = Mth.floor(bounds.maxY()) >> 4;
        int maxSZ = Mth.floor(bounds.maxZ()) >> 4;

        for (int sx = minSX; sx <= maxSX; sx++) {
            for (int sy = minSY; sy <= maxSY; sy++) {
                for (int sz = minSZ; sz <= maxSZ; sz++) {
                    // Section coordinates are packed with BlockPos.asLong as if they were block
                    // coordinates. findContaining builds its key the same way, so the two must
                    // stay in step.
                    sectionIndex.computeIfAbsent(BlockPos.asLong(sx, sy, sz), ignored -> new ArrayList<>()).add(bounds);
                }
            }
        }
    }

    /**
     * fullyInside implies dryInterior. A boundary result is dry but not fully inside, and it is
     * the only kind that carries a clip context.
     */
    public record OcclusionQueryResult(
            boolean fullyInside,
            boolean dryInterior,
            @Nullable BoundaryClipContext boundaryContext
    ) {
        private static final OcclusionQueryResult OUTSIDE =
                new OcclusionQueryResult(false, false, null);

        private static final OcclusionQueryResult FULLY_INSIDE =
                new OcclusionQueryResult(true, true, null);

        private static OcclusionQueryResult outside() {
            return OUTSIDE;
        }

        private static OcclusionQueryResult insideResult() {
            return FULLY_INSIDE;
        }

        private static OcclusionQueryResult boundary(BoundaryClipContext context) {
            return new OcclusionQueryResult(false, true, context);
        }
    }

    /**
     * Entry for one sub-level: a world box widened to whole blocks, its centre, a pose-local clip
     * context and a rotation signature.
     */
    private record Bounds(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            AABB aabb,
            double centerX,
            double centerY,
            double centerZ,
            BoundaryClipContext boundaryContext,
            long rotationSignature
    ) {
        /**
         * Mins are floored and maxes ceiled so the box covers every block the sub-level touches: a
         * box from 3.2 to 7.6 on x becomes 3 to 8, with centre 5.5. The clip context, by contrast,
         * is built from the unrounded box.
         */
        private static Bounds from(SubLevel subLevel, BoundingBox3dc box) {
            double minX = Mth.floor(box.minX());
            double minY = Mth.floor(box.minY());
            double minZ = Mth.floor(box.minZ());
            double maxX = Mth.ceil(box.maxX());
            double maxY = Mth.ceil(box.maxY());
            double maxZ = Mth.ceil(box.maxZ());
            BoundaryClipContext clipContext = buildClipContext(subLevel, box, minX, minY, minZ, maxX, maxY, maxZ);
            return new Bounds(
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    new AABB(minX, minY, minZ, maxX, maxY, maxZ),
                    (minX + maxX) * 0.5,
                    (minY + maxY) * 0.5,
                    (minZ + maxZ) * 0.5,
                    clipContext,
                    computeRotationSignature(clipContext.pose())
            );
        }

        /**
         * Builds a new Pose3d from the sub-level's logical pose. It then inverse-transforms a new
         * box made from the world bounds by that pose, giving the box in the sub-level's own
         * frame. The pose is kept in the context for later toLocal calls.
         */
        private static BoundaryClipContext buildClipContext(
                SubLevel subLevel,
                BoundingBox3dc worldBounds,
                double fallbackMinX,
                double fallbackMinY,
                double fallbackMinZ,
                double fallbackMaxX,
                double fallbackMaxY,
                double fallbackMaxZ
        ) {
            Pose3dc pose = new Pose3d(subLevel.logicalPose());
            if (worldBounds != null) {
                BoundingBox3d localFromWorld = new BoundingBox3d(worldBounds).transformInverse(pose);
                return new BoundaryClipContext(
                        localFromWorld.minX(),
                        localFromWorld.minY(),
                        localFromWorld.minZ(),
                        localFromWorld.maxX(),
                        localFromWorld.maxY(),
                        localFromWorld.maxZ(),
                        pose
                );
            }
            return new BoundaryClipContext(
                    fallbackMinX,
                    fallbackMinY,
                    fallbackMinZ,
                    fallbackMaxX,
                    fallbackMaxY,
                    fallbackMaxZ,
                    pose
            );
        }

        /**
         * Inclusive on every face, and it tests the block-rounded world box, not the local one.
         */
        private boolean contains(double x, double y, double z) {
            return x >= minX
                    && x <= maxX
                    && y >= minY
                    && y <= maxY
                    && z >= minZ
                    && z <= maxZ;
        }

        private boolean isFullyInside(double x, double y, double z) {
            Vector3d local = boundaryContext.toLocal(x, y, z);
            return local.x > boundaryContext.localMinX() + INTERIOR_MARGIN
                    && local.x < boundaryContext.localMaxX() - INTERIOR_MARGIN
                    && local.y > boundaryContext.localMinY() + INTERIOR_MARGIN
                    && local.y < boundaryContext.localMaxY() - INTERIOR_MARGIN
                    && local.z > boundaryContext.localMinZ() + INTERIOR_MARGIN
                    && local.z < boundaryContext.localMaxZ() - INTERIOR_MARGIN;
        }

        private boolean isNearBoundary(double x, double y, double z) {
            Vector3d local = boundaryContext.toLocal(x, y, z);
            return local.x <= boundaryContext.localMinX() + BOUNDARY_MARGIN
                    || local.x >= boundaryContext.localMaxX() - BOUNDARY_MARGIN
                    || local.y <= boundaryContext.localMinY() + BOUNDARY_MARGIN
                    || local.y >= boundaryContext.localMaxY() - BOUNDARY_MARGIN
                    || local.z <= boundaryContext.localMinZ() + BOUNDARY_MARGIN
                    || local.z >= boundaryContext.localMaxZ() - BOUNDARY_MARGIN;
        }

        /**
         * Squared distance avoids a square root; findContaining only compares it against other
         * candidates.
         */
        private double distanceSquaredToCenter(double x, double y, double z) {
            double dx = centerX - x;
            double dy = centerY - y;
            double dz = centerZ - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * A sub-level's box in its local frame, plus the pose that maps between local and world. When
     * hiddenCells is set, membership in that set of local cell keys replaces the box test.
     */
    public record BoundaryClipContext(
            double localMinX,
            double localMinY,
            double localMinZ,
            double localMaxX,
            double localMaxY,
            double localMaxZ,
            Pose3dc pose,
            @Nullable Set<Long> hiddenCells
    ) {
        /**
         * Box-only form with no cell mask, so maskBacked reports false.
         */
        public BoundaryClipContext(
                double localMinX,
                double localMinY,
                double localMinZ,
                double localMaxX,
                double localMaxY,
                double localMaxZ,
                Pose3dc pose
        ) {
            this(localMinX, localMinY, localMinZ, localMaxX, localMaxY, localMaxZ, pose, null);
        }

        /**
         * With a mask, the local point is floored to its cell and looked up in the set, and the
         * box bounds are ignored; for example, local (2.7, -0.2, 5.0) becomes the key for cell (2,
         * -1, 5). Without a mask, the box test is inclusive on all faces.
         */
        public boolean isInsideLocal(double worldX, double worldY, double worldZ) {
            Vector3d local = toLocal(worldX, worldY, worldZ);
            if (hiddenCells != null) {
                return hiddenCells.contains(BlockPos.asLong(
                        Mth.floor(local.x),
                        Mth.floor(local.y),
                        Mth.floor(local.z)
                ));
            }
            return local.x >= localMinX
                    && local.x <= localMaxX
                    && local.y >= localMinY
                    && local.y <= localMaxY
                    && local.z >= localMinZ
                    && local.z <= localMaxZ;
        }

        public boolean maskBacked() {
            return hiddenCells != null;
        }

        /**
         * Passes a new vector holding the world point to the pose's inverse position transform,
         * giving coordinates in the sub-level frame.
         */
        public Vector3d toLocal(double worldX, double worldY, double worldZ) {
            return pose.transformPositionInverse(new Vector3d(worldX, worldY, worldZ));
        }
    }

    /**
     * Folds the orientation into one long: each quaternion component is scaled by 1000 and rounded
     * (w = 1.0 gives 1000), then the four values are XORed after rotating them 0, 16, 32 and 48
     * bits. Equal quantized components give equal signatures, so jitter smaller than the rounding
     * step often leaves the signature unchanged.
     */
    private static long computeRotationSignature(Pose3dc pose) {
        Quaterniondc orientation = pose.orientation();
        return quantize((float) orientation.x(), 1000.0F)
                ^ Long.rotateLeft(quantize((float) orientation.y(), 1000.0F), 16)
                ^ Long.rotateLeft(quantize((float) orientation.z(), 1000.0F), 32)
                ^ Long.rotateLeft(quantize((float) orientation.w(), 1000.0F), 48);
    }

    private static long quantize(float value, float scale) {
        return Math.round(value * scale);
    }

    /**
     * Public view of one sub-level's entry: its block-rounded world box and its rotation
     * signature.
     */
    public record SubLevelSnapshot(AABB worldBounds, long rotationSignature) {
    }

    /**
     * Holds the level it was built for, the per-sub-level map, and the section index from packed
     * section keys to the bounds overlapping that section.
     */
    private record ClientBoundsSnapshot(
            @Nullable Level level,
            Map<Object, SubLevelSnapshot> snapshotsBySubLevel,
            Map<Long, Bounds[]> sectionIndex
    ) {
        private static ClientBoundsSnapshot empty(@Nullable Level level) {
            return new ClientBoundsSnapshot(level, Collections.emptyMap(), Collections.emptyMap());
        }

        /**
         * Compared by identity; the initial snapshot built for null matches no non-null level.
         */
        private boolean matches(Level other) {
            return this.level == other;
        }

        /**
         * Only bounds indexed under the section holding pos are tested. Among those, the one
         * containing (x, y, z) whose centre is nearest wins, and null is returned when none
         * contains the point.
         */
        private @Nullable Bounds findContaining(BlockPos pos, double x, double y, double z) {
            Bounds[] candidates = sectionIndex.get(BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
            if (candidates == null || candidates.length == 0) {
                return null;
            }

            Bounds best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (Bounds candidate : candidates) {
                if (!candidate.contains(x, y, z)) {
                    continue;
                }

                double dist = candidate.distanceSquaredToCenter(x, y, z);
                if (best == null || dist < bestDist) {
                    best = candidate;
                    bestDist = dist;
                }
            }

            return best;
        }
    }
}
