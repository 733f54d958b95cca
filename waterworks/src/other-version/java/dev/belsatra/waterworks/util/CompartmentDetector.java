/*
 * Answers whether a position sits inside a sealed air pocket of a sublevel plot, and gives that
 * pocket's plot-local box, volume and pose. Public queries map a world point through the
 * containing sublevel's pose into plot-local block coordinates, then flood-fill passable cells
 * from there. Flood results are cached per level, per sublevel and per game tick, so later queries
 * in the same tick reuse them. A separate cache holds a full scan of every plot, rebuilt at most
 * every 20 ticks, and feeds debug boxes and boundary clip contexts. Plot-local positions are read
 * straight from the level for block states, while water checks first transform back to world
 * space.
 */
package dev.belsatra.waterworks.util;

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
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Detects enclosed cavities inside sublevel plots using a conservative seal test.
 * <p>
 * A region is only marked sealed when its flood fill never touches the plot boundary or an
 * already known open component (the top boundary only leaks where water sits above it).
 * Dynamic blockers (doors/trapdoors) are respected through block shape/open state.
 */
public final class CompartmentDetector {
    /**
     * Flood-fill budget; a fill that visits this many cells is reported open even if it never
     * leaked.
     */
    private static final int MAX_VISITED = 16_000;
    /**
     * Minimum gap in game ticks between two full debug scans of a level.
     */
    private static final int DEBUG_RESCAN_TICKS = 20;
    /**
     * Blocks added on each side of a component's cell box to form its envelope, before clamping to
     * the plot bounds.
     */
    private static final int COMPARTMENT_ENVELOPE_EXPANSION = 1;
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Keyed weakly by Level, so each level has its own per-tick cache and debug scan, and an
     * unloaded level can be collected.
     */
    private static final Map<Level, LevelCache> CACHES_BY_LEVEL = new WeakHashMap<>();

    private CompartmentDetector() {
    }

    /**
     * Returns the shared OUTSIDE result for null input, for a point outside every plot, for an
     * open region, or when anything throws. A solid queried cell still counts as inside if one of
     * its six neighbours belongs to a sealed compartment.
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
            Component component;
            if (isCompartmentPassable(level, localBlockPos)) {
                component = getOrBuildComponent(level, context, localBlockPos);
            } else {
                // The queried cell is solid; fall back to the largest sealed compartment next to it.
                component = findAdjacentSealedComponent(level, context, localBlockPos);
            }
            // An open component carries all-zero bounds, so it must never reach the envelope code
            // below.
            if (!component.sealed()) {
                return QueryResult.outside();
            }

            // The envelope values are plot-local and the pose is copied, so callers can place the
            // box in the world themselves.
            return new QueryResult(
                true,
                context.localX(),
                context.localY(),
                context.localZ(),
                component.volume(),
                envelopeMinX(component, context.bounds()),
                envelopeMinY(component, context.bounds()),
                envelopeMinZ(component, context.bounds()),
                envelopeMaxX(component, context.bounds()),
                envelopeMaxY(component, context.bounds()),
                envelopeMaxZ(component, context.bounds()),
                new Pose3d(context.pose())
            );
        } catch (Throwable ignored) {
            return QueryResult.outside();
        }
    }

    /**
     * Same test as isSealedPassableCell but for an exact world point, so the cell is the one
     * containing the transformed point, not a block centre. A solid cell gives false here; there
     * is no neighbour fallback as in query.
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
            if (!isCompartmentPassable(level, localBlockPos)) {
                return false;
            }

            Component component = getOrBuildComponent(level, context, localBlockPos);
            return component.sealed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Resolves the world block through its centre, adding 0.5 on each axis, so rotated sublevels
     * map the block to the plot cell containing that centre.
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
            if (!isCompartmentPassable(level, localBlockPos)) {
                return false;
            }

            Component component = getOrBuildComponent(level, context, localBlockPos);
            return component.sealed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the periodic full scan, not the per-tick cache, so boxes may lag block changes by up to
     * 20 ticks.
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
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }

            Pose3dc pose = subLevel.logicalPose();
            BoundingBox3ic bounds = subLevel.getPlot() == null ? null : subLevel.getPlot().getBoundingBox();
            if (bounds == null) {
                continue;
            }

            // Many cell keys point at the same Component, so the values are gathered into a set to
            // emit each compartment once.
            Set<Component> components = new HashSet<>(entry.getValue().values());
            for (Component component : components) {
                if (!component.sealed()) {
                    continue;
                }
                // The box is the clamped, expanded envelope turned into a world-axis-aligned AABB
                // under the sublevel's current pose.
                boxes.add(new DebugBox(toWorldAabb(pose, component, bounds), true));
            }
        }

        return boxes;
    }

    /**
     * Builds the same per-compartment envelopes as collectDebugBoxes but keeps them plot-local,
     * paired with a copy of the pose.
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
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }

            Pose3dc pose = subLevel.logicalPose();
            BoundingBox3ic bounds = subLevel.getPlot() == null ? null : subLevel.getPlot().getBoundingBox();
            if (bounds == null) {
                continue;
            }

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
     * Rebuilds the full-scan cache when the last scan was 20 or more ticks ago. The Long.MIN_VALUE
     * check comes first because subtracting that sentinel from the game time would overflow.
     */
    private static void refreshDebugScan(Level level, LevelCache levelCache) {
        long gameTime = level.getGameTime();
        if (levelCache.debugLastScanTick() != Long.MIN_VALUE && gameTime - levelCache.debugLastScanTick() < DEBUG_RESCAN_TICKS) {
            return;
        }

        // The map is cleared and the tick recorded before scanning, so a failed or empty scan is
        // also not retried for 20 ticks.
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
                // Skips plots whose box has no volume, since the triple loop below would visit
                // nothing useful.
                if (bounds == null || bounds.volume() <= 0) {
                    continue;
                }

                Map<Long, Component> componentsByCell = new HashMap<>();
                Pose3dc pose = subLevel.logicalPose();
                // Walks every cell of the plot box; the cost grows with plot volume, which is why
                // this scan is throttled.
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                            BlockPos pos = new BlockPos(x, y, z);
                            long key = pos.asLong();
                            // Cells already assigned to a component, or solid cells, never start a
                            // new fill, so each region is flooded once per scan.
                            if (componentsByCell.containsKey(key) || !isCompartmentPassable(level, pos)) {
                                continue;
                            }

                            // Passing componentsByCell lets the fill see regions found earlier in
                            // this scan; touching an open one makes this one open too.
                            Component component = floodComponent(level, bounds, pose, pos, componentsByCell);
                            for (long cell : component.cells()) {
                                componentsByCell.put(cell, component);
                            }
                        }
                    }
                }

                levelCache.debugComponentsBySubLevel().put(subLevel, componentsByCell);
            }
        } catch (Throwable ignored) {
            // On any failure leave the scan result empty.
            levelCache.debugComponentsBySubLevel().clear();
        }
    }

    @Nullable
    private static QueryContext resolveContext(Level level, BlockPos worldPos) {
        // Uses the block centre so the inverse pose maps the block to one plot cell even when the
        // sublevel is rotated.
        return resolveContext(level, worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D);
    }

    @Nullable
    private static QueryContext resolveContext(Level level, double worldX, double worldY, double worldZ) {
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
        // Inverse pose turns the world point into plot-local coordinates; BlockPos.containing
        // floors them, so local 3.7, -0.2, 5.0 gives cell 3, -1, 5.
        Vector3d local = pose.transformPositionInverse(new Vector3d(worldX, worldY, worldZ));
        BlockPos localBlock = BlockPos.containing(local.x, local.y, local.z);
        // A world point can lie inside the sublevel's world box yet map outside the plot bounds;
        // that counts as outside.
        if (!localBounds.contains(localBlock.getX(), localBlock.getY(), localBlock.getZ())) {
            return null;
        }

        return new QueryContext(subLevel, localBounds, pose, local.x, local.y, local.z, localBlock);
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
     * Returns the component holding start, flooding it only if no fill this tick has already
     * reached that cell.
     */
    private static Component getOrBuildComponent(Level level, QueryContext context, BlockPos start) {
        LevelCache levelCache = CACHES_BY_LEVEL.computeIfAbsent(level, ignored -> new LevelCache());

        long gameTime = level.getGameTime();
        // The per-tick cache is dropped on the first call of each new game time, so block changes
        // are seen within one tick.
        if (levelCache.gameTime() != gameTime) {
            levelCache.reset(gameTime);
        }

        Map<Long, Component> componentsByCell = levelCache.componentsBySubLevel()
            .computeIfAbsent(context.subLevel(), ignored -> new HashMap<>());

        Component cached = componentsByCell.get(start.asLong());
        if (cached != null) {
            return cached;
        }

        Component component = floodComponent(level, context.bounds(), context.pose(), start, componentsByCell);
        // Each visited cell, open or sealed, is mapped to the result, so queries of any cell in
        // the region hit the cache.
        for (long cell : component.cells()) {
            componentsByCell.put(cell, component);
        }

        return component;
    }

    /**
     * Looks at the six face neighbours inside the plot and returns the sealed component with the
     * largest box volume. If none is sealed, it returns an open single-cell component for start.
     */
    private static Component findAdjacentSealedComponent(Level level, QueryContext context, BlockPos start) {
        Component best = Component.open(Set.of(start.asLong()));
        int bestVolume = 0;

        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = start.relative(direction);
            if (!context.bounds().contains(neighbor.getX(), neighbor.getY(), neighbor.getZ())) {
                continue;
            }
            if (!isCompartmentPassable(level, neighbor)) {
                continue;
            }

            Component component = getOrBuildComponent(level, context, neighbor);
            if (!component.sealed()) {
                continue;
            }

            int volume = component.volume();
            // The first sealed neighbour always replaces the open placeholder; later ones need a
            // strictly larger volume, so ties keep the earlier direction in Direction.values()
            // order.
            if (!best.sealed() || volume > bestVolume) {
                best = component;
                bestVolume = volume;
            }
        }

        return best;
    }

    /**
     * Breadth-first fill over face-connected passable cells, tracking the cell bounds and whether
     * the region leaks. Reaching the plot's side or bottom faces, any open cached region, or water
     * through the top makes it open.
     */
    private static Component floodComponent(
        Level level,
        BoundingBox3ic bounds,
        Pose3dc pose,
        BlockPos start,
        Map<Long, Component> componentsByCell
    ) {
        // A solid start yields an open one-cell component so callers never treat a wall as a
        // compartment.
        if (!isCompartmentPassable(level, start)) {
            return Component.open(Set.of(start.asLong()));
        }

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

        // The loop also stops at MAX_VISITED; cells still queued then are never reached.
        while (!queue.isEmpty() && visited.size() < MAX_VISITED) {
            BlockPos current = queue.poll();
            if (current == null) {
                continue;
            }

            long key = current.asLong();
            // A cell can be queued twice before it is polled, so the visited check here drops the
            // second copy.
            if (!visited.add(key)) {
                continue;
            }

            // Rechecks passability because the start and queued cells are only tested when queued.
            if (!isCompartmentPassable(level, current)) {
                continue;
            }

            minX = Math.min(minX, current.getX());
            minY = Math.min(minY, current.getY());
            minZ = Math.min(minZ, current.getZ());
            maxX = Math.max(maxX, current.getX());
            maxY = Math.max(maxY, current.getY());
            maxZ = Math.max(maxZ, current.getZ());
            // Lying on the boundary layer itself leaks, not only stepping past it; see
            // touchesLeakingBounds.
            if (touchesLeakingBounds(level, pose, current, bounds)) {
                escaped = true;
            }

            for (Direction direction : DIRECTIONS) {
                BlockPos next = current.relative(direction);
                long nextKey = next.asLong();
                if (visited.contains(nextKey)) {
                    continue;
                }

                Component cached = componentsByCell.get(nextKey);
                // A neighbour already owned by another result is not re-flooded. An open one
                // proves this region leaks too, while a sealed one is just skipped.
                if (cached != null) {
                    if (!cached.sealed()) {
                        escaped = true;
                    }
                    continue;
                }

                if (!bounds.contains(next.getX(), next.getY(), next.getZ())) {
                    // Stepping out through any face leaks, except upward, which leaks only if the
                    // world cell above holds water.
                    if (direction != Direction.UP || hasWaterAtLocalCell(level, pose, next)) {
                        escaped = true;
                    }
                    continue;
                }

                if (isCompartmentPassable(level, next)) {
                    queue.add(next.immutable());
                }
            }
        }

        // A region cut short by the budget is treated as open, so huge interiors never count as
        // sealed.
        boolean hitLimit = visited.size() >= MAX_VISITED;
        if (escaped || hitLimit) {
            return Component.open(visited);
        }

        // Only sealed components keep real bounds; Component.open stores zeros.
        return new Component(true, visited, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * True for a cell on the min or max X or Z layer, or the min Y layer, of the plot box. A cell
     * on the top layer counts only when the cell above it holds water. With maxY = 10, a cell at y
     * = 10 is sealed from above while the world above it is dry.
     */
    private static boolean touchesLeakingBounds(Level level, Pose3dc pose, BlockPos pos, BoundingBox3ic bounds) {
        return pos.getX() <= bounds.minX()
            || pos.getX() >= bounds.maxX()
            || pos.getY() <= bounds.minY()
            || pos.getZ() <= bounds.minZ()
            || pos.getZ() >= bounds.maxZ()
            || (pos.getY() >= bounds.maxY() && hasWaterAtLocalCell(level, pose, pos.above()));
    }

    /**
     * Maps the local cell centre through the pose and tests the world fluid there, so water
     * outside a moving sublevel is found in world space.
     */
    private static boolean hasWaterAtLocalCell(Level level, Pose3dc pose, BlockPos localPos) {
        Vector3d world = pose.transformPosition(new Vector3d(
            localPos.getX() + 0.5D,
            localPos.getY() + 0.5D,
            localPos.getZ() + 0.5D
        ));
        BlockPos worldPos = BlockPos.containing(world.x, world.y, world.z);
        return level.getFluidState(worldPos).is(FluidTags.WATER);
    }

    /**
     * Doors and trapdoors count as passable exactly when open, whatever their shape. Other blocks
     * are passable unless their collision shape is a full cube, so slabs, stairs and fences let
     * the fill through.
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

        VoxelShape collisionShape = state.getCollisionShape(level, pos);
        return collisionShape.isEmpty() || !Block.isShapeFullBlock(collisionShape);
    }

    /**
     * The min edges subtract one block and clamp to the plot min. A sealed fill never touches the
     * side or bottom layers, so for x, y and z the result stays at or above the plot min.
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
     * The max edges add one because cell maxX spans up to maxX + 1, then one more block, clamped
     * to the plot max + 1. Example: cells 5..7 on a plot 0..20 give an envelope of 4 to 9.
     */
    private static double envelopeMaxX(Component component, BoundingBox3ic bounds) {
        return Math.min(bounds.maxX() + 1.0D, component.maxX() + 1.0D + COMPARTMENT_ENVELOPE_EXPANSION);
    }

    /**
     * A sealed fill may reach the top layer when no water sits above; with plot maxY 10 and
     * component maxY 10 this gives min(11, 12) = 11.
     */
    private static double envelopeMaxY(Component component, BoundingBox3ic bounds) {
        return Math.min(bounds.maxY() + 1.0D, component.maxY() + 1.0D + COMPARTMENT_ENVELOPE_EXPANSION);
    }

    private static double envelopeMaxZ(Component component, BoundingBox3ic bounds) {
        return Math.min(bounds.maxZ() + 1.0D, component.maxZ() + 1.0D + COMPARTMENT_ENVELOPE_EXPANSION);
    }

    /**
     * Turns the local envelope into a world AABB by transforming all eight corners and taking
     * their min and max. A rotated pose makes the box larger than the envelope.
     */
    private static AABB toWorldAabb(Pose3dc pose, Component component, BoundingBox3ic bounds) {
        double minX = envelopeMinX(component, bounds);
        double minY = envelopeMinY(component, bounds);
        double minZ = envelopeMinZ(component, bounds);
        double maxX = envelopeMaxX(component, bounds);
        double maxY = envelopeMaxY(component, bounds);
        double maxZ = envelopeMaxZ(component, bounds);

        // Seeds the extremes with one corner; the loop visits that corner again, which does not
        // change the result.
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
     * Plot-local coordinates of the query point plus the sealed envelope around it; pose is null
     * only for the outside result.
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
         * One shared instance for every non-sealed answer; all coordinates are zero and sealed is
         * false.
         */
        private static final QueryResult OUTSIDE = new QueryResult(false, 0.0D, 0.0D, 0.0D, 0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, null);

        private static QueryResult outside() {
            return OUTSIDE;
        }

        /**
         * True only for a sealed result whose point lies more than margin inside every envelope
         * face. Example: x 5.5 in envelope 4 to 9 with margin 1 passes, since 5.5 > 5 and 5.5 < 8.
         */
        public boolean isFullyInside(double margin) {
            return this.sealed
                && this.localX > this.localMinX + margin
                && this.localX < this.localMaxX - margin
                && this.localY > this.localMinY + margin
                && this.localY < this.localMaxY - margin
                && this.localZ > this.localMinZ + margin
                && this.localZ < this.localMaxZ - margin;
        }

        /**
         * True for a sealed result within margin of any envelope face, inclusive. For the outside
         * result both this and isFullyInside are false.
         */
        public boolean isNearBoundary(double margin) {
            return this.sealed && (
                this.localX <= this.localMinX + margin
                    || this.localX >= this.localMaxX - margin
                    || this.localY <= this.localMinY + margin
                    || this.localY >= this.localMaxY - margin
                    || this.localZ <= this.localMinZ + margin
                    || this.localZ >= this.localMaxZ - margin
            );
        }

        @Nullable
        public Pose3dc pose() {
            return this.pose;
        }
    }

    public record DebugBox(AABB worldBounds, boolean sealed) {
    }

    /**
     * Result of mapping a world point into one sublevel's plot, passed through so the same pose
     * and bounds are used for the whole query.
     */
    private record QueryContext(
        SubLevel subLevel,
        BoundingBox3ic bounds,
        Pose3dc pose,
        double localX,
        double localY,
        double localZ,
        BlockPos localBlockPos
    ) {
    }

    /**
     * A flood-fill result: the visited cell keys as BlockPos longs, whether the region is sealed,
     * and its inclusive cell bounds. Record equality compares the whole cell set, which lets the
     * collectors dedupe.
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
         * Volume of the cell bounding box, not the cell count. Example: cells from 2,3,4 to 4,3,5
         * give 3 × 1 × 2 = 6. Open components give 1 from their zero bounds.
         */
        private int volume() {
            return Math.max(0, maxX - minX + 1)
                * Math.max(0, maxY - minY + 1)
                * Math.max(0, maxZ - minZ + 1);
        }
    }

    /**
     * Holds the per-tick query cache and the throttled full-scan cache for one level; both key
     * sublevels weakly.
     */
    private static final class LevelCache {
        /**
         * Game tick the query cache belongs to; the sentinel forces a reset on first use.
         */
        private long gameTime = Long.MIN_VALUE;
        private long debugLastScanTick = Long.MIN_VALUE;
        private final Map<SubLevel, Map<Long, Component>> componentsBySubLevel = new WeakHashMap<>();
        /**
         * Filled only by refreshDebugScan and never cleared by reset, so it outlives tick changes.
         */
        private final Map<SubLevel, Map<Long, Component>> debugComponentsBySubLevel = new WeakHashMap<>();

        private long gameTime() {
            return this.gameTime;
        }

        private Map<SubLevel, Map<Long, Component>> componentsBySubLevel() {
            return this.componentsBySubLevel;
        }

        private long debugLastScanTick() {
            return this.debugLastScanTick;
        }

        private void setDebugLastScanTick(long debugLastScanTick) {
            this.debugLastScanTick = debugLastScanTick;
        }

        private Map<SubLevel, Map<Long, Component>> debugComponentsBySubLevel() {
            return this.debugComponentsBySubLevel;
        }

        /**
         * Moves the query cache to a new tick and drops every cached component; the debug scan
         * data is kept.
         */
        private void reset(long gameTime) {
            this.gameTime = gameTime;
            this.componentsBySubLevel.clear();
        }
    }
}
