/*
 * Decides whether a world position sits inside a sealed air pocket of a sub-level's plot, and
 * reports that pocket's extent in plot-local coordinates. A query finds the sub-level whose world
 * box holds the point, maps the point into plot-local space through the inverse pose, then
 * flood-fills the passable cells around it breadth-first. A fill is sealed only when it stays
 * under the visit limit and never touches world water just outside the plot bounds. Fills are
 * cached per level and sub-level for the current game tick only. A separate debug map rescans
 * every passable cell of every plot at most once per `DEBUG_RESCAN_TICKS`.
 */
package dev.belsatra.waterworks.util;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Core logic for the Compartment Detector: sealed-volume query, BFS flood fill,
 * the per-level cache, and shared debug accessors.
 */
public final class CompartmentDetector {
    /**
     * Read once when the class initialises, so config changes made afterwards do not change the
     * flood limit.
     */
    private static final int MAX_VISITED = WaterworksConfig.maxCompartmentBlocksChecked();
    /**
     * Minimum gap in game ticks between two full debug rescans of a level.
     */
    private static final int DEBUG_RESCAN_TICKS = 20;
    /**
     * Number of blocks the reported envelope grows on each side of a component's cell bounds,
     * before clamping to the plot bounds.
     */
    private static final int COMPARTMENT_ENVELOPE_EXPANSION = 1;
    /**
     * `Direction.values()` returns a new array on each call, so this single copy is reused by
     * every neighbour loop.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Weakly keyed, so a Level's caches can be dropped once that Level is no longer referenced
     * elsewhere.
     */
    private static final Map<Level, LevelCache> CACHES_BY_LEVEL = new WeakHashMap<>();

    /**
     * Bundles what a flood needs: the sub-level, its plot, the plot's local bounds, its pose, the
     * exact local point and the block holding that point. The debug scan builds it with zero local
     * coordinates because flooding reads only the block positions.
     */
    private record QueryContext(
        SubLevel subLevel,
        LevelPlot plot,
        BoundingBox3ic bounds,
        Pose3dc pose,
        double localX,
        double localY,
        double localZ,
        BlockPos localBlockPos
    ) {}

    /**
     * Local coordinates of the queried point plus the sealed envelope, all in plot-local space.
     * `volume` is the product of the component's cell-bounds extents, not its cell count.
     */
    public record QueryResult(
        boolean sealed,
        double localX,
        double localY,
        double localZ,
        int volume,
        double localMinX,
        double localMinY,
        double localMinZ,
        double localMaxX,
        double localMaxY,
        double localMaxZ,
        @Nullable Pose3dc pose
    ) {
        /**
         * Shared result for every not-sealed outcome; all coordinates are zero and the pose is
         * null.
         */
        private static final QueryResult OUTSIDE =
            new QueryResult(false, 0.0D, 0.0D, 0.0D, 0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, null);

        private static QueryResult outside() {
            return OUTSIDE;
        }

        /** True when this point is safely inside the sealed envelope, not near walls/boundaries. */
        public boolean isFullyInside(double margin) {
            // Strict comparisons on every axis. For example, with an envelope of 0 to 4 and a
            // margin of 0.5, x = 0.5 is not inside but x = 0.51 is.
            return sealed
                && localX > localMinX + margin && localX < localMaxX - margin
                && localY > localMinY + margin && localY < localMaxY - margin
                && localZ > localMinZ + margin && localZ < localMaxZ - margin;
        }

        /** True when this point is within {@code margin} of any envelope boundary face. */
        public boolean isNearBoundary(double margin) {
            // For a sealed result this is the exact complement of `isFullyInside` with the same
            // margin; for an unsealed result both return false.
            return sealed
                && (localX <= localMinX + margin || localX >= localMaxX - margin
                    || localY <= localMinY + margin || localY >= localMaxY - margin
                    || localZ <= localMinZ + margin || localZ >= localMaxZ - margin);
        }

        /**
         * Null only on the shared outside result.
         */
        @Nullable
        public Pose3dc pose() {
            return pose;
        }
    }

    /**
     * `cells` holds packed `BlockPos` longs for every visited cell. The min and max bounds are
     * meaningful only when `sealed` is true; open components carry zeros.
     */
    private record Component(
        boolean sealed,
        Set<Long> cells,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) {
        private static Component open(Set<Long> cells) {
            return new Component(false, cells, 0, 0, 0, 0, 0, 0);
        }

        /**
         * Inclusive extents multiplied together. For example, x 2..4, y 0..1 and z 5..5 give 3 * 2
         * * 1 = 6. The zero floor keeps inverted bounds from going negative.
         */
        private int volume() {
            return Math.max(0, maxX - minX + 1)
                * Math.max(0, maxY - minY + 1)
                * Math.max(0, maxZ - minZ + 1);
        }
    }

    /**
     * Per-level state with two independent maps. One is tied to a single game tick and is wiped
     * when the tick changes. The other is owned by the throttled debug scan. Sub-levels are keyed
     * by reference identity.
     */
    private static final class LevelCache {
        /**
         * Sentinel value, so the first `getOrBuildComponent` call on a fresh cache sees a
         * different tick and resets.
         */
        private long gameTime = Long.MIN_VALUE;
        /**
         * Sentinel meaning no debug scan has run yet; `refreshDebugScan` tests for it before
         * applying the tick gap.
         */
        private long debugLastScanTick = Long.MIN_VALUE;
        private final Map<SubLevel, Map<Long, Component>> componentsBySubLevel = new IdentityHashMap<>();
        private final Map<SubLevel, Map<Long, Component>> debugComponentsBySubLevel = new IdentityHashMap<>();

        private long gameTime() {
            return gameTime;
        }

        private Map<SubLevel, Map<Long, Component>> componentsBySubLevel() {
            return componentsBySubLevel;
        }

        private long debugLastScanTick() {
            return debugLastScanTick;
        }

        private void setDebugLastScanTick(long debugLastScanTick) {
            this.debugLastScanTick = debugLastScanTick;
        }

        private Map<SubLevel, Map<Long, Component>> debugComponentsBySubLevel() {
            return debugComponentsBySubLevel;
        }

        /**
         * Clears only the per-tick components; the debug map keeps its own rescan schedule.
         */
        private void reset(long gameTime) {
            this.gameTime = gameTime;
            this.componentsBySubLevel.clear();
        }
    }

    /**
     * Remembers the last chunk fetched so that lookups in the same chunk skip `plot.getChunk`.
     * Each instance lives for one passability check or one `canFloodBetween` call.
     */
    private static final class ChunkCache {
        private ChunkPos lastChunkPos;
        private LevelChunk lastChunk;
    }

    /**
     * Gives the outside result for null arguments, for a point outside any sub-level plot, for an
     * unsealed component and for any thrown error.
     */
    public static QueryResult query(Level level, BlockPos worldPos) {
        if (level == null || worldPos == null) {
            return QueryResult.outside();
        }

        try {
            QueryContext context = resolveContext(level, worldPos);
            if (context == null) {
                return QueryResult.outside();
            }

            BlockPos localBlockPos = context.localBlockPos();
            // A passable cell floods its own component. A solid cell, such as a wall block, takes
            // the largest sealed component among its six neighbours, so points inside the walls of
            // a sealed room still report it.
            Component component = isCompartmentPassable(context, localBlockPos)
                ? getOrBuildComponent(level, context, localBlockPos)
                : findAdjacentSealedComponent(level, context, localBlockPos);
            if (!component.sealed()) {
                return QueryResult.outside();
            }

            // The envelope and the point share plot-local space. The pose returned with them is a
            // new `Pose3d` built from the context's pose, so the caller can map the envelope back
            // to world space.
            return new QueryResult(
                true,
                context.localX(),
                context.localY(),
                context.localZ(),
                component.volume(),
                CompartmentDetector.envelopeMinX(component, context.bounds()),
                CompartmentDetector.envelopeMinY(component, context.bounds()),
                CompartmentDetector.envelopeMinZ(component, context.bounds()),
                CompartmentDetector.envelopeMaxX(component, context.bounds()),
                CompartmentDetector.envelopeMaxY(component, context.bounds()),
                CompartmentDetector.envelopeMaxZ(component, context.bounds()),
                new Pose3d(context.pose())
            );
        } catch (Throwable ignored) {
            // Every `Throwable`, errors included, is treated as being outside a compartment.
            return QueryResult.outside();
        }
    }

    /**
     * Unlike `query`, this has no neighbour fallback: a point inside a solid cell is never sealed
     * here.
     */
    public static boolean isSealedPassablePoint(Level level, double worldX, double worldY, double worldZ) {
        if (level == null) {
            return false;
        }

        try {
            QueryContext context = resolveContext(level, worldX, worldY, worldZ);
            if (context == null) {
                return false;
            }

            BlockPos localBlockPos = context.localBlockPos();
            if (!isCompartmentPassable(context, localBlockPos)) {
                return false;
            }

            Component component = getOrBuildComponent(level, context, localBlockPos);
            return component.sealed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The block is tested at its centre through the `BlockPos` overload of `resolveContext`;
     * otherwise this behaves like `isSealedPassablePoint`.
     */
    public static boolean isSealedPassableCell(Level level, BlockPos worldPos) {
        if (level == null || worldPos == null) {
            return false;
        }

        try {
            QueryContext context = resolveContext(level, worldPos);
            if (context == null) {
                return false;
            }

            BlockPos localBlockPos = context.localBlockPos();
            if (!isCompartmentPassable(context, localBlockPos)) {
                return false;
            }

            Component component = getOrBuildComponent(level, context, localBlockPos);
            return component.sealed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the throttled debug map rather than the per-tick map, so the boxes can lag block
     * changes by up to `DEBUG_RESCAN_TICKS` ticks.
     */
    public static Set<DebugBox> collectDebugBoxes(Level level) {
        if (level == null) {
            return Set.of();
        }

        LevelCache levelCache = CACHES_BY_LEVEL.computeIfAbsent(level, ignored -> new LevelCache());
        refreshDebugScan(level, levelCache);
        Set<DebugBox> boxes = new HashSet<>();
        for (Map.Entry<SubLevel, Map<Long, Component>> entry : levelCache.debugComponentsBySubLevel().entrySet()) {
            SubLevel subLevel = entry.getKey();
            if (subLevel == null || subLevel.isRemoved()) continue;

            Pose3dc pose = subLevel.logicalPose();
            BoundingBox3ic bounds = subLevel.getPlot() != null ? subLevel.getPlot().getBoundingBox() : null;
            if (bounds == null) continue;

            // Many cells map to one component, so copying the values into a set lets each
            // component yield a single box.
            Set<Component> components = new HashSet<>(entry.getValue().values());
            for (Component component : components) {
                if (!component.sealed()) {
                    continue;
                }

                // World-space box enclosing the rotated local envelope.
                boxes.add(new DebugBox(toWorldAabb(pose, component, bounds), true));
            }
        }

        return boxes;
    }

    /**
     * Same walk as `collectDebugBoxes`, but it keeps the envelope in local space and pairs it with
     * a new `Pose3d` of the sub-level's pose.
     */
    public static Set<SealedVolumeTracker.BoundaryClipContext> collectSealedBoundaryContexts(Level level) {
        if (level == null) {
            return Set.of();
        }

        LevelCache levelCache = CACHES_BY_LEVEL.computeIfAbsent(level, ignored -> new LevelCache());
        refreshDebugScan(level, levelCache);
        Set<SealedVolumeTracker.BoundaryClipContext> contexts = new HashSet<>();

        for (Map.Entry<SubLevel, Map<Long, Component>> entry : levelCache.debugComponentsBySubLevel().entrySet()) {
            SubLevel subLevel = entry.getKey();
            if (subLevel == null || subLevel.isRemoved()) continue;

            Pose3dc pose = subLevel.logicalPose();
            BoundingBox3ic bounds = subLevel.getPlot() != null ? subLevel.getPlot().getBoundingBox() : null;
            if (bounds == null) continue;

            Set<Component> components = new HashSet<>(entry.getValue().values());
            for (Component component : components) {
                if (!component.sealed()) {
                    continue;
                }

                contexts.add(new SealedVolumeTracker.BoundaryClipContext(
                    envelopeMinX(component, bounds),
                    envelopeMinY(component, bounds),
                    envelopeMinZ(component, bounds),
                    envelopeMaxX(component, bounds),
                    envelopeMaxY(component, bounds),
                    envelopeMaxZ(component, bounds),
                    new Pose3d(pose)
                ));
            }
        }

        return contexts;
    }

    /**
     * Throttles full rescans. With a last scan at tick 100, calls at ticks 100 through 119 return
     * early, since 19 < 20, and tick 120 rescans.
     */
    private static void refreshDebugScan(Level level, LevelCache levelCache) {
        long gameTime = level.getGameTime();
        if (levelCache.debugLastScanTick() != Long.MIN_VALUE
            && gameTime - levelCache.debugLastScanTick() < DEBUG_RESCAN_TICKS) {
            return;
        }

        // The map is cleared and the tick recorded before scanning, so a scan that throws still
        // waits a full interval before the next try.
        levelCache.debugComponentsBySubLevel().clear();
        levelCache.setDebugLastScanTick(gameTime);

        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return;
            }

            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel == null || subLevel.isRemoved() || subLevel.getPlot() == null) {
                    continue;
                }

                BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
                if (bounds == null || bounds.volume() <= 0) {
                    continue;
                }

                Map<Long, Component> componentsByCell = new HashMap<>();
                Pose3dc pose = subLevel.logicalPose();
                // Visits every cell inside the plot bounds, so the cost grows with the plot's
                // volume even when little of it is air.
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                            BlockPos pos = new BlockPos(x, y, z);
                            long key = pos.asLong();
                            // The cell already belongs to a component flooded from an earlier
                            // start.
                            if (componentsByCell.containsKey(key)) {
                                continue;
                            }

                            if (!isCompartmentPassable(subLevel.getPlot(), pos)) {
                                continue;
                            }

                            // The shared map is passed in, so a later flood that reaches a cell
                            // already assigned to an open component becomes open as well.
                            Component component = floodComponent(
                                level,
                                new QueryContext(subLevel, subLevel.getPlot(), bounds, pose, 0.0D, 0.0D, 0.0D, pos),
                                pos,
                                componentsByCell
                            );
                            // Only visited cells are assigned; cells left in the queue when the
                            // limit stops a flood remain free to start their own flood later.
                            for (long cell : component.cells()) {
                                componentsByCell.put(cell, component);
                            }
                        }
                    }
                }

                levelCache.debugComponentsBySubLevel().put(subLevel, componentsByCell);
            }
        } catch (Throwable ignored) {
            // A failed scan leaves no debug data for this level until the next scheduled rescan.
            levelCache.debugComponentsBySubLevel().clear();
        }
    }

    @Nullable
    private static QueryContext resolveContext(Level level, BlockPos worldPos) {
        // Uses the block centre so the inverse pose transform lands inside the matching local
        // cell.
        return resolveContext(level, worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D);
    }

    @Nullable
    private static QueryContext resolveContext(Level level, double worldX, double worldY, double worldZ) {
        // A point that lies in no sub-level's world box has no context.
        SubLevel subLevel = resolveContainingSubLevel(level, worldX, worldY, worldZ);
        if (subLevel == null || subLevel.getPlot() == null) {
            return null;
        }

        LevelPlot plot = subLevel.getPlot();
        BoundingBox3ic localBounds = plot.getBoundingBox();
        if (localBounds == null) {
            return null;
        }

        Pose3dc pose = subLevel.logicalPose();
        // The inverse pose gives plot-local coordinates, and `BlockPos.containing` floors them to
        // the cell that holds the point.
        Vector3d local = pose.transformPositionInverse(new Vector3d(worldX, worldY, worldZ));
        BlockPos localBlock = BlockPos.containing(local.x, local.y, local.z);
        // The world box is axis-aligned around a possibly rotated plot, so a point inside it can
        // still map to a local cell outside the plot bounds.
        if (!localBounds.contains(localBlock.getX(), localBlock.getY(), localBlock.getZ())) {
            return null;
        }

        return new QueryContext(subLevel, plot, localBounds, pose, local.x, local.y, local.z, localBlock);
    }

    @Nullable
    private static SubLevel resolveContainingSubLevel(Level level, double x, double y, double z) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        SubLevel best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) {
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

        return best;
    }

    /**
     * The first call in a new game tick empties every sub-level's component map. Later calls in
     * that tick for any cell of an already flooded component return the cached instance without a
     * new fill.
     */
    private static Component getOrBuildComponent(Level level, QueryContext context, BlockPos start) {
        LevelCache levelCache = CACHES_BY_LEVEL.computeIfAbsent(level, ignored -> new LevelCache());
        long gameTime = level.getGameTime();
        if (levelCache.gameTime() != gameTime) {
            levelCache.reset(gameTime);
        }

        Map<Long, Component> componentsByCell = levelCache.componentsBySubLevel().computeIfAbsent(
            context.subLevel(),
            ignored -> new HashMap<>()
        );

        Component cached = componentsByCell.get(start.asLong());
        if (cached != null) {
            return cached;
        }

        // The new fill sees the cells already mapped this tick, so it stops at them rather than
        // flooding them again.
        Component component = floodComponent(level, context, start, componentsByCell);
        for (long cell : component.cells()) {
            componentsByCell.put(cell, component);
        }

        return component;
    }

    /**
     * Starts from an open single-cell placeholder, which is returned when no neighbour inside the
     * bounds is passable and sealed.
     */
    private static Component findAdjacentSealedComponent(Level level, QueryContext context, BlockPos start) {
        Component best = Component.open(Set.of(start.asLong()));
        int bestVolume = 0;

        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = start.relative(direction);
            if (!context.bounds().contains(neighbor.getX(), neighbor.getY(), neighbor.getZ())) {
                continue;
            }

            if (!isCompartmentPassable(context, neighbor)) {
                continue;
            }

            Component component = getOrBuildComponent(level, context, neighbor);
            if (!component.sealed()) {
                continue;
            }

            int volume = component.volume();
            // The first sealed neighbour always replaces the placeholder; after that, only a
            // strictly larger bounding volume wins, so ties keep the earlier direction in
            // `Direction` order.
            if (!best.sealed() || volume > bestVolume) {
                best = component;
                bestVolume = volume;
            }
        }

        return best;
    }

    /**
     * Breadth-first fill over passable cells linked by open faces, tracking the cell bounds and
     * whether the fill leaked to outside water.
     */
    private static Component floodComponent(Level level, QueryContext context, BlockPos start, Map<Long, Component> componentsByCell) {
        if (!isCompartmentPassable(context, start)) {
            return Component.open(Set.of(start.asLong()));
        }

        BoundingBox3ic bounds = context.bounds();
        Pose3dc pose = context.pose();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(start.immutable());

        boolean escaped = false;
        int minX = start.getX();
        int minY = start.getY();
        int minZ = start.getZ();
        int maxX = start.getX();
        int maxY = start.getY();
        int maxZ = start.getZ();

        // Stops once the visited set reaches `MAX_VISITED`, even with cells still queued.
        while (!queue.isEmpty() && visited.size() < MAX_VISITED) {
            BlockPos current = queue.poll();
            if (current == null) {
                continue;
            }

            long key = current.asLong();
            // Each cell is marked visited before its passability is checked, so duplicate queue
            // entries are dropped here.
            if (!visited.add(key)) continue;

            if (!isCompartmentPassable(context, current)) continue;

            minX = Math.min(minX, current.getX());
            minY = Math.min(minY, current.getY());
            minZ = Math.min(minZ, current.getZ());
            maxX = Math.max(maxX, current.getX());
            maxY = Math.max(maxY, current.getY());
            maxZ = Math.max(maxZ, current.getZ());

            // A cell on a plot boundary face with world water just past that face marks the fill
            // as leaking. The fill keeps going so that every reachable cell is still collected.
            if (touchesLeakingBounds(level, pose, current, bounds)) {
                escaped = true;
            }

            for (Direction direction : DIRECTIONS) {
                BlockPos next = current.relative(direction);
                long nextKey = next.asLong();
                if (visited.contains(nextKey)) continue;

                // A neighbour outside the plot is never queued. It only counts as a leak when the
                // world holds water at its position.
                if (!bounds.contains(next.getX(), next.getY(), next.getZ())) {
                    if (hasWaterAtLocalCell(level, pose, next)) {
                        escaped = true;
                    }
                    continue;
                }

                // Both the shared face of `current` and the opposite face of `next` must be open,
                // and `next` itself must be passable.
                if (!canFloodBetween(context, current, next, direction)) continue;

                Component cached = componentsByCell.get(nextKey);
                // A neighbour already owned by a cached component is not flooded again. If that
                // component is open, this fill counts as open too.
                if (cached != null) {
                    if (!cached.sealed()) escaped = true;
                    continue;
                }

                queue.add(next.immutable());
            }
        }

        // With a limit of 4096, a fill that visits 4096 cells is reported open even if it never
        // touched water.
        boolean hitLimit = visited.size() >= MAX_VISITED;
        if (escaped || hitLimit) {
            return Component.open(visited);
        }

        // Sealed only when no leak was found and the limit was not reached.
        return new Component(true, visited, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Only cells on the outer layer check the world cell past the matching face. A corner cell can
     * check up to three faces.
     */
    private static boolean touchesLeakingBounds(Level level, Pose3dc pose, BlockPos pos, BoundingBox3ic bounds) {
        return (pos.getX() <= bounds.minX() && hasWaterAtLocalCell(level, pose, pos.west()))
            || (pos.getX() >= bounds.maxX() && hasWaterAtLocalCell(level, pose, pos.east()))
            || (pos.getY() <= bounds.minY() && hasWaterAtLocalCell(level, pose, pos.below()))
            || (pos.getY() >= bounds.maxY() && hasWaterAtLocalCell(level, pose, pos.above()))
            || (pos.getZ() <= bounds.minZ() && hasWaterAtLocalCell(level, pose, pos.north()))
            || (pos.getZ() >= bounds.maxZ() && hasWaterAtLocalCell(level, pose, pos.south()));
    }

    /**
     * Maps the local cell centre to world space and floors it. Only fluids in the water tag count,
     * so air or other fluids past the plot edge do not make a fill leak.
     */
    private static boolean hasWaterAtLocalCell(Level level, Pose3dc pose, BlockPos localPos) {
        Vector3d world = pose.transformPosition(new Vector3d(localPos.getX() + 0.5D, localPos.getY() + 0.5D, localPos.getZ() + 0.5D));
        BlockPos worldPos = BlockPos.containing(world.x, world.y, world.z);
        return level.getFluidState(worldPos).is(FluidTags.WATER);
    }

    /**
     * World-level variant that reads block shapes with the real level and position. Doors and
     * trapdoors are passable only while open; slabs, stairs and copycat blocks are passable unless
     * their fluid is water. Any other block is passable when its shape is empty or is not a full
     * cube.
     */
    public static boolean isCompartmentPassable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof DoorBlock) {
            return state.getValue(DoorBlock.OPEN);
        }
        if (block instanceof TrapDoorBlock) {
            return state.getValue(TrapDoorBlock.OPEN);
        }
        if (isPartialAirPocketBlock(state)) {
            return true;
        }
        VoxelShape shape = compartmentShape(state, level, pos);
        return shape.isEmpty() || !Block.isShapeFullBlock(shape);
    }

    private static boolean isCompartmentPassable(QueryContext context, BlockPos pos) {
        return isCompartmentPassable(context.plot(), pos);
    }

    /**
     * A missing chunk yields a null state, so cells there act as walls.
     */
    private static boolean isCompartmentPassable(LevelPlot plot, BlockPos pos) {
        BlockState state = getStateInPlot(plot, pos, new ChunkCache());
        return state != null && isCompartmentPassable(state);
    }

    /**
     * Same rules as the world variant, but shapes are read against an empty block getter at the
     * origin, so shapes that depend on neighbours are judged without them.
     */
    private static boolean isCompartmentPassable(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock) {
            return state.getValue(DoorBlock.OPEN);
        }
        if (block instanceof TrapDoorBlock) {
            return state.getValue(TrapDoorBlock.OPEN);
        }
        if (isPartialAirPocketBlock(state)) {
            return true;
        }
        VoxelShape shape = compartmentShape(state);
        return shape.isEmpty() || !Block.isShapeFullBlock(shape);
    }

    /**
     * Flooding from a bottom slab upward passes, because the slab's top face slice is empty.
     * Flooding downward from the same slab is blocked by its full bottom face.
     */
    private static boolean canFloodBetween(QueryContext context, BlockPos from, BlockPos to, Direction direction) {
        if (!isCompartmentPassable(context, to)) {
            return false;
        }

        // One cache serves both lookups, so two cells in the same chunk fetch that chunk once.
        ChunkCache cache = new ChunkCache();
        BlockState fromState = getStateInPlot(context.plot(), from, cache);
        BlockState toState = getStateInPlot(context.plot(), to, cache);
        if (fromState == null || toState == null) {
            return false;
        }

        VoxelShape fromShape = compartmentShape(fromState);
        VoxelShape toShape = compartmentShape(toState);
        return isOpenFace(fromShape, direction) && isOpenFace(toShape, direction.getOpposite());
    }

    /**
     * Only a face slice that is a full block closes the face; an empty or partial slice is open.
     */
    private static boolean isOpenFace(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) {
            return true;
        }

        VoxelShape faceShape = shape.getFaceShape(face);
        return faceShape.isEmpty() || !Block.isShapeFullBlock(faceShape);
    }

    /**
     * Prefers the collision shape and falls back to the outline shape only when the collision
     * shape is empty.
     */
    private static VoxelShape compartmentShape(BlockState state, Level level, BlockPos pos) {
        VoxelShape collisionShape = state.getCollisionShape(level, pos);
        if (!collisionShape.isEmpty()) {
            return collisionShape;
        }
        return state.getShape(level, pos);
    }

    private static VoxelShape compartmentShape(BlockState state) {
        VoxelShape collisionShape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (!collisionShape.isEmpty()) {
            return collisionShape;
        }
        return state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * Converts the chunk position through `plot.toLocal` before fetching. A null chunk is
     * remembered too, so repeated lookups in that same chunk return null without asking again.
     */
    @Nullable
    private static BlockState getStateInPlot(LevelPlot plot, BlockPos pos, ChunkCache cache) {
        if (plot == null || pos == null) {
            return null;
        }

        ChunkPos chunkPos = new ChunkPos(pos);
        if (cache.lastChunkPos == null || !cache.lastChunkPos.equals(chunkPos)) {
            cache.lastChunkPos = chunkPos;
            cache.lastChunk = plot.getChunk(plot.toLocal(chunkPos));
        }

        return cache.lastChunk != null ? cache.lastChunk.getBlockState(pos) : null;
    }

    /**
     * Case-insensitive substring match on the block's runtime class name.
     */
    private static boolean isCopycatBlock(Block block) {
        String name = block.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("copycat");
    }

    private static boolean isPartialAirPocketBlock(BlockState state) {
        if (state == null || state.getFluidState().is(FluidTags.WATER)) {
            return false;
        }

        Block block = state.getBlock();
        return block instanceof SlabBlock || block instanceof StairBlock || isCopycatBlock(block);
    }

    /**
     * Grows the lower bound by the envelope expansion without going below the plot minimum. With a
     * component minX of 3 and a bounds minX of 0 the result is 2; with a component minX of 0 it
     * stays 0.
     */
    private static double envelopeMinX(Component component, BoundingBox3ic bounds) {
        return Math.max(bounds.minX(), component.minX() - COMPARTMENT_ENVELOPE_EXPANSION);
    }

    private static double envelopeMinY(Component component, BoundingBox3ic bounds) {
        return Math.max(bounds.minY(), component.minY() - COMPARTMENT_ENVELOPE_EXPANSION);
    }

    private static double envelopeMinZ(Component component, BoundingBox3ic bounds) {
        return Math.max(bounds.minZ(), component.minZ() - COMPARTMENT_ENVELOPE_EXPANSION);
    }

    /**
     * Adds 1 because a cell at x spans x to x + 1. With a component maxX of 5 and a bounds maxX of
     * 5, the result is min(6, 7) = 6.
     */
    private static double envelopeMaxX(Component component, BoundingBox3ic bounds) {
        return Math.min(bounds.maxX() + 1.0D, component.maxX() + 1.0D + COMPARTMENT_ENVELOPE_EXPANSION);
    }

    private static double envelopeMaxY(Component component, BoundingBox3ic bounds) {
        return Math.min(bounds.maxY() + 1.0D, component.maxY() + 1.0D + COMPARTMENT_ENVELOPE_EXPANSION);
    }

    private static double envelopeMaxZ(Component component, BoundingBox3ic bounds) {
        return Math.min(bounds.maxZ() + 1.0D, component.maxZ() + 1.0D + COMPARTMENT_ENVELOPE_EXPANSION);
    }

    /**
     * Transforms all eight local corners and keeps their per-axis extremes, so the world box
     * encloses the envelope under any rotation.
     */
    private static AABB toWorldAabb(Pose3dc pose, Component component, BoundingBox3ic bounds) {
        double minX = envelopeMinX(component, bounds);
        double minY = envelopeMinY(component, bounds);
        double minZ = envelopeMinZ(component, bounds);
        double maxX = envelopeMaxX(component, bounds);
        double maxY = envelopeMaxY(component, bounds);
        double maxZ = envelopeMaxZ(component, bounds);

        // The first corner only seeds the extremes; the loop transforms it again along with the
        // other seven.
        Vector3d first = pose.transformPosition(new Vector3d(minX, minY, minZ));
        double worldMinX = first.x;
        double worldMinY = first.y;
        double worldMinZ = first.z;
        double worldMaxX = first.x;
        double worldMaxY = first.y;
        double worldMaxZ = first.z;

        for (int x = 0; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    Vector3d world = pose.transformPosition(new Vector3d(
                        x == 0 ? minX : maxX,
                        y == 0 ? minY : maxY,
                        z == 0 ? minZ : maxZ
                    ));
                    worldMinX = Math.min(worldMinX, world.x);
                    worldMinY = Math.min(worldMinY, world.y);
                    worldMinZ = Math.min(worldMinZ, world.z);
                    worldMaxX = Math.max(worldMaxX, world.x);
                    worldMaxY = Math.max(worldMaxY, world.y);
                    worldMaxZ = Math.max(worldMaxZ, world.z);
                }
            }
        }

        return new AABB(worldMinX, worldMinY, worldMinZ, worldMaxX, worldMaxY, worldMaxZ);
    }

    /**
     * Every instance built by this class has `sealed` set to true.
     */
    public record DebugBox(AABB worldBounds, boolean sealed) {}
}
