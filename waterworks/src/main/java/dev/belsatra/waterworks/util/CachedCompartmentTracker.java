/*
 * Keeps, per level, a cache of the air compartments found inside each sub-level's plot, and
 * mirrors each compartment's visual cells as water occlusion regions in the level's native
 * container. tick drives the work: on a dirty mark or an interval tick it walks the container's
 * sub-levels, reuses or rescans each one's Entry, replaces that sub-level's native regions and
 * drops entries for sub-levels no longer present; on other ticks it only refreshes world bounds. A
 * scan flood-fills permeable plot cells into Components with internal and hull cell sets and a
 * sealed flag, then indexes them by cell. Queries map a world point into plot-local space through
 * the sub-level pose and look that cell up in the indexes. The level map is locked on itself, and
 * each LevelState is locked separately.
 */
package dev.belsatra.waterworks.util;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.water_occlusion.WaterOcclusionContainer;
import dev.ryanhcode.sable.sublevel.water_occlusion.WaterOcclusionRegion;
import dev.ryanhcode.sable.util.BoundedBitVolume3i;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Per-level cache of the air compartments inside each sub-level. Sub-levels are
 * flood-scanned on a configurable tick interval (or when marked dirty), and the
 * resulting cells are registered as native water occlusion regions.
 */
public final class CachedCompartmentTracker {
	/**
	 * Cached once, so each flood step iterates the six directions without cloning a fresh array
	 * from Direction.values().
	 */
	private static final Direction[] DIRECTIONS = Direction.values();
	/**
	 * Keyed by identity, so a level's state stays here until clear removes it. Guarded by locking
	 * on the map itself; each LevelState has its own lock.
	 */
	private static final Map<Level, LevelState> STATES = new IdentityHashMap<>();

	private CachedCompartmentTracker() {
	}

	/**
	 * Creates the level's state on first use. On the client the native container is null, so every
	 * region call below does nothing and only the cache is kept.
	 */
	public static void tick(final Level level) {
		if (level == null || !WaterworksConfig.waterOcclusionEnabled()) {
			return;
		}
		final LevelState state;
		synchronized (STATES) {
			state = STATES.computeIfAbsent(level, ignored -> new LevelState());
		}
		// Fetched before taking the state lock. Every LevelState region method accepts null here.
		final WaterOcclusionContainer<?> nativeContainer = nativeOcclusionContainer(level);
		synchronized (state) {
			final long gameTime = level.getGameTime();
			// Read and reset before the interval check, so a dirty mark forces one full pass and
			// also bypasses every entry's cache check below.
			final boolean forceRescan = state.consumeDirty();
			// Clamped to at least one tick so the modulo never divides by zero. With an interval
			// of 20, game time 40 runs a scan pass and 41 only refreshes bounds.
			final int intervalTicks = Math.max(1, WaterworksConfig.compartmentScanIntervalTicks());
			if (forceRescan || (gameTime % intervalTicks) == 0L) {
				try {
					final SubLevelContainer container = SubLevelContainer.getContainer(level);
					// With no sub-level container nothing can be tracked, so the regions and the
					// cache are dropped together.
					if (container == null) {
						state.removeNativeRegions(nativeContainer);
						state.clear();
						return;
					}
					// Ids met on this pass; afterwards any cached id missing from this set is
					// pruned.
					final Set<UUID> seen = new HashSet<>();
					for (final SubLevel subLevel : container.getAllSubLevels()) {
						if (subLevel == null || subLevel.isRemoved() || subLevel.getPlot() == null) {
							continue;
						}
						final UUID id = subLevel.getUniqueId();
						seen.add(id);
						final Entry previous = state.entriesById.get(id);
						final AABB worldBounds = worldAabb(subLevel);
						final long poseSignature = poseSignature(subLevel.logicalPose());
						// The cached entry is reused only if no dirty mark forces this pass, it
						// was scanned within the last interval, the quantized pose is unchanged
						// and the world bounds are equal. Null stored bounds always force a rescan.
						if (previous != null
								&& !forceRescan
								&& previous.scanTick + intervalTicks > gameTime
								&& previous.poseSignature == poseSignature
								&& previous.worldBounds != null
								&& previous.worldBounds.equals(worldBounds)) {
							// Cache hit: the entry is kept. Regions are registered only if none
							// are stored for this id, for example when an earlier pass created
							// none.
							state.ensureNativeRegion(nativeContainer, id, previous);
							continue;
						}
						// A null result, when the plot or its bounding box is missing, leaves any
						// older entry and its regions in place.
						final Entry scanned = scanSubLevel(subLevel, worldBounds, poseSignature, gameTime);
						if (scanned != null) {
							state.entriesById.put(id, scanned);
							state.replaceNativeRegion(nativeContainer, id, scanned);
						}
					}
					// Prunes entries whose sub-level was not seen, removing their native regions
					// first so no region outlives its entry. Sub-levels skipped above as removed
					// or plotless are never added to seen, so they are pruned here too.
					state.entriesById.keySet().removeIf(id -> {
						final boolean stale = !seen.contains(id);
						if (stale) {
							state.removeNativeRegion(nativeContainer, id);
						}
						return stale;
					});
					// Recomputed after the puts and removals so findContaining's quick rejection
					// matches the current entries.
					state.rebuildGlobalBounds();
				} catch (final Throwable ignored) {
					// Any failure during the pass removes every region and empties the whole cache
					// instead of leaving it half updated; the next pass rebuilds from nothing.
					state.removeNativeRegions(nativeContainer);
					state.clear();
				}
				// A scan pass has just computed fresh bounds, so the bounds refresh below runs
				// only on ticks without a scan.
				return;
			}
			updateMovingBounds(state);
		}
	}

	/**
	 * Only server-side changes are recorded. The position is stored, but consumeDirty discards it,
	 * so any mark leads to a full rescan of every sub-level in the level.
	 */
	public static void markDirty(final Level level, @Nullable final BlockPos pos) {
		if (level == null || level.isClientSide() || !WaterworksConfig.waterOcclusionEnabled()) {
			return;
		}
		final LevelState state;
		synchronized (STATES) {
			state = STATES.computeIfAbsent(level, ignored -> new LevelState());
		}
		synchronized (state) {
			state.markDirty(pos);
		}
	}

	/**
	 * The state is removed from the map before it is locked, so later calls create a new empty
	 * state instead of reusing this one.
	 */
	public static void clear(final Level level) {
		if (level == null) {
			return;
		}
		final LevelState state;
		synchronized (STATES) {
			state = STATES.remove(level);
		}
		if (state != null) {
			synchronized (state) {
				state.removeNativeRegions(nativeOcclusionContainer(level));
				state.clear();
			}
		}
	}

	@Nullable
	private static WaterOcclusionContainer<?> nativeOcclusionContainer(final Level level) {
		// Client levels get no native container, so occlusion regions are only registered on the
		// server.
		if (level == null || level.isClientSide()) {
			return null;
		}
		return WaterOcclusionContainer.getContainer(level);
	}

	/**
	 * True when the point lies in an internal cell of a sealed component and the plot block at
	 * that point's local cell holds no water. BlockPos.containing floors the local coordinates to
	 * pick the cell.
	 */
	public static boolean isInSealedExact(final Level level, final Vec3 exactPos) {
		final Entry entry = findContaining(level, exactPos, true);
		if (entry == null) {
			return false;
		}
		final Vector3d local = entry.subLevel.logicalPose().transformPositionInverse(new Vector3d(exactPos.x, exactPos.y, exactPos.z));
		return !plotFluidAt(entry, BlockPos.containing(local.x, local.y, local.z));
	}

	/**
	 * A point counts as occluded if its local cell is any visual cell: sealed internal or hull
	 * cells, solid cells assigned to a sealed component, or footprint cells.
	 */
	public static boolean isOccludedExact(final Level level, final Vec3 exactPos) {
		return findContaining(level, exactPos, false) != null;
	}

	/**
	 * Tests the cell's centre, which is mapped through the pose, so under rotation the local cell
	 * that is checked need not line up with the world cell.
	 */
	public static boolean isOccludedCell(final Level level, final BlockPos worldPos) {
		if (worldPos == null) {
			return false;
		}
		return isOccludedExact(level, new Vec3(worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D));
	}

	public static boolean isInSealedCell(final Level level, final BlockPos worldPos) {
		if (worldPos == null) {
			return false;
		}
		return isInSealedExact(level, new Vec3(worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D));
	}

	/**
	 * The result is in plot-local cell coordinates, not world space. For a sealed component
	 * spanning cells 4 to 6 on x, it runs from 3.0 to 8.0: one cell of margin below, and one past
	 * the exclusive end at 7.
	 */
	@Nullable
	public static AABB getLocalEnvelope(final Level level, final BlockPos worldPos) {
		if (worldPos == null) {
			return null;
		}
		final Vec3 center = new Vec3(worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D);
		final Entry entry = findContaining(level, center, true);
		final Component component = entry == null ? null : componentAt(entry, center, true);
		if (component == null) {
			return null;
		}
		return new AABB(component.minX - 1.0D, component.minY - 1.0D, component.minZ - 1.0D,
			component.maxX + 2.0D, component.maxY + 2.0D, component.maxZ + 2.0D);
	}

	/**
	 * Same envelope as getLocalEnvelope, but for any visual component, including footprint ones.
	 * It is returned with the sub-level pose and a read-only copy of the component's internal and
	 * hull cells.
	 */
	@Nullable
	public static SealedVolumeTracker.BoundaryClipContext getBoundaryClipContext(final Level level, final BlockPos worldPos) {
		if (worldPos == null) {
			return null;
		}
		final Vec3 center = new Vec3(worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D);
		final Entry entry = findContaining(level, center, false);
		final Component component = entry == null ? null : componentAt(entry, center, false);
		if (component == null) {
			return null;
		}
		final Set<Long> hiddenCells = new HashSet<>(component.internal.size() + component.hull.size());
		hiddenCells.addAll(component.internal);
		hiddenCells.addAll(component.hull);
		return new SealedVolumeTracker.BoundaryClipContext(
			component.minX - 1.0D, component.minY - 1.0D, component.minZ - 1.0D,
			component.maxX + 2.0D, component.maxY + 2.0D, component.maxZ + 2.0D,
			entry.subLevel.logicalPose(), Collections.unmodifiableSet(hiddenCells)
		);
	}

	/**
	 * Pose of the sub-level whose sealed compartment holds the cell centre, or null when none
	 * does.
	 */
	@Nullable
	public static Pose3dc getPose(final Level level, final BlockPos worldPos) {
		if (worldPos == null) {
			return null;
		}
		final Entry entry = findContaining(level, new Vec3(worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D), true);
		return entry != null ? entry.subLevel.logicalPose() : null;
	}

	/**
	 * One record per sealed component of every entry. The internal and hull sets are passed
	 * through as they are, not copied, and worldBounds is computed from the pose at call time.
	 */
	public static List<CachedCompartment> sealedCompartments(final Level level) {
		final LevelState state;
		synchronized (STATES) {
			state = STATES.get(level);
		}
		if (state == null || state.entriesById.isEmpty()) {
			return List.of();
		}
		synchronized (state) {
			final List<CachedCompartment> out = new ArrayList<>();
			for (final Entry entry : state.entriesById.values()) {
				for (final Component component : entry.components) {
					if (!component.sealed) {
						continue;
					}
					out.add(new CachedCompartment(
						entry.subLevel, entry.subLevel.getUniqueId(), component.internal, component.hull, component.anchor,
						component.minX, component.minY, component.minZ, component.maxX, component.maxY, component.maxZ,
						component.toWorldAabb(entry.subLevel.logicalPose())
					));
				}
			}
			return out;
		}
	}

	/**
	 * Builds a boundary-clip context for every visual component: its internal
	 * and hull cells, with the component bounds widened by one cell on each side.
	 */
	public static Set<SealedVolumeTracker.BoundaryClipContext> collectBoundaryClipContexts(final Level level) {
		final LevelState state;
		synchronized (STATES) {
			state = STATES.get(level);
		}
		if (state == null || state.entriesById.isEmpty()) {
			return Set.of();
		}
		synchronized (state) {
			final Set<SealedVolumeTracker.BoundaryClipContext> contexts = new HashSet<>();
			for (final Entry entry : state.entriesById.values()) {
				for (final Component component : entry.visualComponents) {
					final Set<Long> hiddenCells = new HashSet<>(component.internal.size() + component.hull.size());
					hiddenCells.addAll(component.internal);
					hiddenCells.addAll(component.hull);
					contexts.add(new SealedVolumeTracker.BoundaryClipContext(
						component.minX - 1.0D, component.minY - 1.0D, component.minZ - 1.0D,
						component.maxX + 2.0D, component.maxY + 2.0D, component.maxZ + 2.0D,
						entry.subLevel.logicalPose(), Collections.unmodifiableSet(hiddenCells)
					));
				}
			}
			return contexts;
		}
	}

	/**
	 * The union of all entry bounds is checked before taking the state lock as a cheap rejection,
	 * then checked again under the lock because a tick may have changed it. The first entry in map
	 * order whose bounds hold the point and whose index has its cell wins, so overlapping
	 * sub-levels resolve by HashMap order.
	 */
	@Nullable
	private static Entry findContaining(final Level level, final Vec3 exactPos, final boolean sealedOnly) {
		if (level == null || exactPos == null || !WaterworksConfig.waterOcclusionEnabled()) {
			return null;
		}
		final LevelState state;
		synchronized (STATES) {
			state = STATES.get(level);
		}
		if (state == null || state.globalBounds == null || !state.globalBounds.contains(exactPos)) {
			return null;
		}
		synchronized (state) {
			if (state.globalBounds == null || !state.globalBounds.contains(exactPos)) {
				return null;
			}
			for (final Entry entry : state.entriesById.values()) {
				if (entry.worldBounds == null || !entry.worldBounds.contains(exactPos)) {
					continue;
				}
				if (componentAt(entry, exactPos, sealedOnly) != null) {
					return entry;
				}
			}
			return null;
		}
	}

	/**
	 * The entry's component at a world point, read from its maps, which a scan never changes once
	 * built. The point is mapped into plot-local space and floored to a cell key: a local point of
	 * (3.7, -0.2, 5.0) gives cell (3, -1, 5).
	 */
	@Nullable
	private static Component componentAt(final Entry entry, final Vec3 exactPos, final boolean sealedOnly) {
		final Vector3d local = entry.subLevel.logicalPose().transformPositionInverse(new Vector3d(exactPos.x, exactPos.y, exactPos.z));
		final long key = BlockPos.asLong(Mth.floor(local.x), Mth.floor(local.y), Mth.floor(local.z));
		return sealedOnly ? entry.sealedByCell.get(key) : entry.visualByCell.get(key);
	}

	/**
	 * Between scans only the world bounds follow a moving sub-level; the cell maps are plot-local
	 * and stay valid. A null bounds value keeps the old one.
	 */
	private static void updateMovingBounds(final LevelState state) {
		if (state == null || state.entriesById.isEmpty()) {
			return;
		}
		boolean changed = false;
		for (final Entry entry : state.entriesById.values()) {
			final AABB bounds = worldAabb(entry.subLevel);
			if (bounds != null && !bounds.equals(entry.worldBounds)) {
				entry.worldBounds = bounds;
				changed = true;
			}
		}
		if (changed) {
			state.rebuildGlobalBounds();
		}
	}

	/**
	 * Walks the plot bounding box in x, y, z order. Each unvisited permeable cell seeds a flood,
	 * and floods mark their cells visited so they never seed again. total adds visited cells and
	 * flood sizes and stops every loop at the budget, which is at least 1024 cells; past it, the
	 * rest of the plot is not walked.
	 */
	@Nullable
	private static Entry scanSubLevel(final SubLevel subLevel, @Nullable final AABB worldBounds, final long poseSignature, final long gameTime) {
		final LevelPlot plot = subLevel.getPlot();
		if (plot == null || plot.getBoundingBox() == null) {
			return null;
		}
		final BoundingBox3ic bounds = plot.getBoundingBox();
		final ChunkCache chunkCache = new ChunkCache();
		final Set<Long> visited = new HashSet<>();
		final Set<Long> solid = new HashSet<>();
		final List<Component> components = new ArrayList<>();
		final int maxScanBlocks = Math.max(1024, WaterworksConfig.compartmentScanMaxBlocks());
		int total = 0;
		for (int x = bounds.minX(); x <= bounds.maxX() && total < maxScanBlocks; x++) {
			for (int y = bounds.minY(); y <= bounds.maxY() && total < maxScanBlocks; y++) {
				for (int z = bounds.minZ(); z <= bounds.maxZ() && total < maxScanBlocks; z++) {
					final BlockPos start = new BlockPos(x, y, z);
					final long key = start.asLong();
					if (!visited.add(key)) {
						continue;
					}
					total++;
					final BlockState state = getStateInPlot(plot, start, chunkCache);
					// Cells in a missing plot chunk are skipped and never seed a flood.
					if (state == null) {
						continue;
					}
					// Opaque cells are recorded as solid for the footprint pass and for the visual
					// index.
					if (!isPermeable(state)) {
						solid.add(key);
						continue;
					}
					final Component component = flood(subLevel, plot, bounds, start, visited, solid, chunkCache, total, maxScanBlocks);
					total += component.internal.size() + component.hull.size();
					components.add(component);
				}
			}
		}
		// Only sealed components are indexed. Internal cells go to both maps and hull cells only
		// to the visual map; when a cell belongs to several components, the later one wins.
		final Map<Long, Component> sealedByCell = new HashMap<>();
		final Map<Long, Component> visualByCell = new HashMap<>();
		final List<Component> visualComponents = new ArrayList<>();
		for (final Component component : components) {
			if (!component.sealed) {
				continue;
			}
			visualComponents.add(component);
			for (final long cell : component.internal) {
				sealedByCell.put(cell, component);
				visualByCell.put(cell, component);
			}
			for (final long cell : component.hull) {
				visualByCell.put(cell, component);
			}
		}
		// When something is sealed, each solid cell not yet indexed is mapped to the first sealed
		// component in scan order, so solid cells also count as visual cells.
		if (!sealedByCell.isEmpty()) {
			for (final long cell : solid) {
				visualByCell.putIfAbsent(cell, components.stream().filter(Component::sealed).findFirst().orElse(null));
			}
		}
		visualByCell.values().removeIf(Objects::isNull);
		// Cells enclosed horizontally by solid blocks, slice by slice, are added
		// as an extra visual component.
		final Component footprint = buildFootprintComponent(solid, bounds);
		// Footprint cells never replace an existing visual mapping and never enter sealedByCell,
		// so sealed-only queries ignore them.
		if (footprint != null) {
			visualComponents.add(footprint);
			for (final long cell : footprint.internal) {
				visualByCell.putIfAbsent(cell, footprint);
			}
		}
		// components also keeps unsealed floods, but only sealed ones and the footprint reach the
		// indexes and the native regions.
		return new Entry(
			subLevel, worldBounds, poseSignature, gameTime,
			Collections.unmodifiableList(components),
			Collections.unmodifiableList(visualComponents), sealedByCell, visualByCell
		);
	}

	/**
	 * Per Y slice, collects the non-solid cells that a horizontal flood from the
	 * slice's outer border cannot reach, and returns them as one unsealed
	 * component with no hull cells, or null if there are none.
	 */
	@Nullable
	private static Component buildFootprintComponent(final Set<Long> solid, final BoundingBox3ic bounds) {
		if (solid.isEmpty()) {
			return null;
		}
		final Set<Long> enclosed = new HashSet<>();
		// Each slice scans the whole solid set, so the cost grows with the slice count times the
		// number of solid cells.
		for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
			int minX = Integer.MAX_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxZ = Integer.MIN_VALUE;
			boolean hasSliceSolid = false;
			for (final long cell : solid) {
				final BlockPos pos = BlockPos.of(cell);
				if (pos.getY() != y) {
					continue;
				}
				hasSliceSolid = true;
				minX = Math.min(minX, pos.getX());
				minZ = Math.min(minZ, pos.getZ());
				maxX = Math.max(maxX, pos.getX());
				maxZ = Math.max(maxZ, pos.getZ());
			}
			// Needs room for at least one interior cell on both axes.
			if (!hasSliceSolid || maxX - minX < 2 || maxZ - minZ < 2) {
				continue;
			}
			// Pads the slice's solid extent by one cell, clamped to the plot bounds, giving the
			// flood a border ring around the solids. Solids spanning x 2 to 6 inside bounds 0 to
			// 15 give a frame of 1 to 7.
			minX = Math.max(bounds.minX(), minX - 1);
			minZ = Math.max(bounds.minZ(), minZ - 1);
			maxX = Math.min(bounds.maxX(), maxX + 1);
			maxZ = Math.min(bounds.maxZ(), maxZ + 1);
			final Set<Long> outside = new HashSet<>();
			final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
			// Seeds the flood from every non-solid cell on the frame edge. The x loop already
			// covers the corners, so the z loop skips them.
			for (int x = minX; x <= maxX; x++) {
				enqueueFootprintCell(queue, outside, solid, x, y, minZ);
				enqueueFootprintCell(queue, outside, solid, x, y, maxZ);
			}
			for (int z = minZ + 1; z < maxZ; z++) {
				enqueueFootprintCell(queue, outside, solid, minX, y, z);
				enqueueFootprintCell(queue, outside, solid, maxX, y, z);
			}
			while (!queue.isEmpty()) {
				final BlockPos current = queue.poll();
				if (current == null) {
					continue;
				}
				for (final Direction direction : Direction.Plane.HORIZONTAL) {
					final int nx = current.getX() + direction.getStepX();
					final int nz = current.getZ() + direction.getStepZ();
					// The flood stays inside the frame and moves only through non-solid cells,
					// because enqueueFootprintCell refuses solid ones.
					if (nx < minX || nx > maxX || nz < minZ || nz > maxZ) {
						continue;
					}
					enqueueFootprintCell(queue, outside, solid, nx, y, nz);
				}
			}
			// Only inner frame cells can be enclosed: those neither solid nor reached from the
			// border. A 3 by 3 ring of solids around an empty centre leaves that centre enclosed.
			for (int x = minX + 1; x < maxX; x++) {
				for (int z = minZ + 1; z < maxZ; z++) {
					final long key = BlockPos.asLong(x, y, z);
					if (!solid.contains(key) && !outside.contains(key)) {
						enclosed.add(key);
					}
				}
			}
		}
		if (enclosed.isEmpty()) {
			return null;
		}
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		BlockPos anchor = null;
		// The anchor ends up as the enclosed cell that is smallest by x, then y, then z.
		for (final long cell : enclosed) {
			final BlockPos pos = BlockPos.of(cell);
			minX = Math.min(minX, pos.getX());
			minY = Math.min(minY, pos.getY());
			minZ = Math.min(minZ, pos.getZ());
			maxX = Math.max(maxX, pos.getX());
			maxY = Math.max(maxY, pos.getY());
			maxZ = Math.max(maxZ, pos.getZ());
			if (anchor == null || compareLex(pos, anchor) < 0) {
				anchor = pos.immutable();
			}
		}
		// Unsealed and with no hull, so its visual cells are just the enclosed ones. A non-empty
		// enclosed set always yields an anchor, so BlockPos.ZERO is never used here.
		return new Component(Collections.unmodifiableSet(enclosed), Set.of(), false,
			anchor != null ? anchor : BlockPos.ZERO, minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Adds a non-solid cell to the outside set and the queue at most once.
	 */
	private static void enqueueFootprintCell(final ArrayDeque<BlockPos> queue, final Set<Long> outside,
			final Set<Long> solid, final int x, final int y, final int z) {
		final long key = BlockPos.asLong(x, y, z);
		if (!solid.contains(key) && outside.add(key)) {
			queue.add(new BlockPos(x, y, z));
		}
	}

	/**
	 * Breadth-first fill of permeable cells reachable through open faces. Internal holds the fill.
	 * Hull holds neighbours it did not enter: opaque cells, cells behind a closed face, and
	 * permeable cells already visited earlier in the scan. The component stays sealed only if no
	 * neighbour lies in a missing chunk, no neighbour beyond the plot bounds has world water, and
	 * the budget did not stop the fill.
	 */
	private static Component flood(final SubLevel subLevel, final LevelPlot plot, final BoundingBox3ic bounds, final BlockPos start, final Set<Long> visited, final Set<Long> solid, final ChunkCache chunkCache, final int totalBefore, final int maxScanBlocks) {
		final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		final Set<Long> internal = new HashSet<>();
		final Set<Long> hull = new HashSet<>();
		queue.add(start.immutable());
		internal.add(start.asLong());
		boolean sealed = true;
		BlockPos anchor = start.immutable();
		int minX = start.getX();
		int minY = start.getY();
		int minZ = start.getZ();
		int maxX = start.getX();
		int maxY = start.getY();
		int maxZ = start.getZ();
		// The budget is shared with earlier floods through totalBefore; if it runs out with cells
		// still queued, the check after the loop marks the component unsealed.
		while (!queue.isEmpty() && totalBefore + internal.size() + hull.size() < maxScanBlocks) {
			final BlockPos current = queue.poll();
			if (current == null) {
				continue;
			}
			// Bounds grow only as cells are dequeued, so they never include hull cells.
			minX = Math.min(minX, current.getX());
			minY = Math.min(minY, current.getY());
			minZ = Math.min(minZ, current.getZ());
			maxX = Math.max(maxX, current.getX());
			maxY = Math.max(maxY, current.getY());
			maxZ = Math.max(maxZ, current.getZ());
			for (final Direction direction : DIRECTIONS) {
				final BlockPos next = current.relative(direction);
				// A neighbour beyond the plot bounds is never entered. The fill counts as open
				// only where the world, sampled at that cell mapped through the pose, holds water.
				if (!bounds.contains(next.getX(), next.getY(), next.getZ())) {
					if (hasWaterAtLocalCell(subLevel, next)) {
						sealed = false;
					}
					continue;
				}
				final long nextKey = next.asLong();
				final BlockState nextState = getStateInPlot(plot, next, chunkCache);
				// A missing chunk counts as an opening.
				if (nextState == null) {
					sealed = false;
					continue;
				}
				// Opaque neighbours become hull and are marked solid and visited, so the outer
				// scan does not seed from them.
				if (!isPermeable(nextState)) {
					hull.add(nextKey);
					solid.add(nextKey);
					visited.add(nextKey);
					continue;
				}
				// A permeable neighbour behind a full face on either side becomes hull but is not
				// marked visited, so it can still seed or join another fill.
				if (!canFloodBetween(plot, current, next, direction, chunkCache)) {
					hull.add(nextKey);
					continue;
				}
				if (internal.contains(nextKey)) {
					continue;
				}
				if (visited.add(nextKey) && internal.add(nextKey)) {
					queue.add(next.immutable());
					// Keeps the anchor at the smallest internal cell by x, then y, then z.
					if (compareLex(next, anchor) < 0) {
						anchor = next.immutable();
					}
				} else {
					hull.add(nextKey);
				}
			}
		}
		if (!queue.isEmpty()) {
			sealed = false;
		}
		return new Component(internal, hull, sealed, anchor, minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Samples the world block at the cell centre mapped through the pose. If this throws, the
	 * result is true, which unseals the component.
	 */
	private static boolean hasWaterAtLocalCell(final SubLevel subLevel, final BlockPos localPos) {
		try {
			final Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(localPos.getX() + 0.5D, localPos.getY() + 0.5D, localPos.getZ() + 0.5D));
			return subLevel.getLevel().getFluidState(BlockPos.containing(world.x, world.y, world.z)).is(FluidTags.WATER);
		} catch (final Throwable ignored) {
			return true;
		}
	}

	/**
	 * Reuses the last chunk while consecutive lookups stay in the same chunk column, converting
	 * the chunk position with plot.toLocal. A null chunk gives a null state.
	 */
	@Nullable
	private static BlockState getStateInPlot(final LevelPlot plot, final BlockPos pos, final ChunkCache cache) {
		final ChunkPos chunkPos = new ChunkPos(pos);
		if (cache.lastChunkPos == null || !cache.lastChunkPos.equals(chunkPos)) {
			cache.lastChunkPos = chunkPos;
			cache.lastChunk = plot.getChunk(plot.toLocal(chunkPos));
		}
		return cache.lastChunk != null ? cache.lastChunk.getBlockState(pos) : null;
	}

	/**
	 * A fresh ChunkCache is used for each call, since this runs from queries rather than from a
	 * scan.
	 */
	private static boolean plotFluidAt(final Entry entry, final BlockPos localPos) {
		final BlockState state = getStateInPlot(entry.subLevel.getPlot(), localPos, new ChunkCache());
		return state != null && state.getFluidState().is(FluidTags.WATER);
	}

	/**
	 * Both touching faces must be open: the source face in the direction of travel and the target
	 * face in the opposite direction.
	 */
	private static boolean canFloodBetween(final LevelPlot plot, final BlockPos from, final BlockPos to, final Direction direction, final ChunkCache cache) {
		final BlockState fromState = getStateInPlot(plot, from, cache);
		final BlockState toState = getStateInPlot(plot, to, cache);
		if (fromState == null || toState == null || !isPermeable(toState)) {
			return false;
		}
		return isOpenFace(compartmentShape(fromState), direction)
			&& isOpenFace(compartmentShape(toState), direction.getOpposite());
	}

	/**
	 * A face is open unless its face shape is a full square; an empty shape has every face open.
	 */
	private static boolean isOpenFace(final VoxelShape shape, final Direction face) {
		if (shape.isEmpty()) {
			return true;
		}
		final VoxelShape faceShape = shape.getFaceShape(face);
		return faceShape.isEmpty() || !Block.isShapeFullBlock(faceShape);
	}

	/**
	 * Order matters: doors and trapdoors go by their open property before any other test, so a
	 * closed one is opaque. Air, any fluid and any shape that is not a full cube are permeable.
	 */
	private static boolean isPermeable(final BlockState state) {
		if (state == null) {
			return false;
		}
		final Block block = state.getBlock();
		if (block instanceof DoorBlock) {
			return state.getValue(DoorBlock.OPEN);
		}
		if (block instanceof TrapDoorBlock) {
			return state.getValue(TrapDoorBlock.OPEN);
		}
		if (isPartialAirPocketBlock(state)) {
			return true;
		}
		if (state.isAir() || !state.getFluidState().isEmpty()) {
			return true;
		}
		final VoxelShape shape = compartmentShape(state);
		return shape.isEmpty() || !Block.isShapeFullBlock(shape);
	}

	/**
	 * Slabs, stairs and blocks whose class name contains the given substring count as air pockets,
	 * unless their fluid state is water.
	 */
	private static boolean isPartialAirPocketBlock(final BlockState state) {
		if (state == null || state.getFluidState().is(FluidTags.WATER)) {
			return false;
		}
		final Block block = state.getBlock();
		return block instanceof SlabBlock
			|| block instanceof StairBlock
			|| block.getClass().getName().toLowerCase(Locale.ROOT).contains("copycat");
	}

	/**
	 * Uses the collision shape, read with an empty block getter at the origin, and falls back to
	 * the outline shape when there is no collision.
	 */
	private static VoxelShape compartmentShape(final BlockState state) {
		VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		if (shape.isEmpty()) {
			shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		}
		return shape;
	}

	/**
	 * Copies the sub-level's world box. It is null if there is none or reading it throws; a null
	 * value forces a rescan and leaves the entry out of the global bounds.
	 */
	@Nullable
	private static AABB worldAabb(final SubLevel subLevel) {
		try {
			final BoundingBox3dc box = subLevel.boundingBox();
			if (box == null) {
				return null;
			}
			return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
		} catch (final Throwable ignored) {
			return null;
		}
	}

	/**
	 * Quantizes position to 1/32 of a block and each quaternion component to 1/4096, rotating each
	 * to its own bit offset before the XOR. Moving x from 10.00 to 10.01 gives 320 both times, so
	 * the signature is unchanged.
	 */
	private static long poseSignature(final Pose3dc pose) {
		final Vector3dc p = pose.position();
		final Quaterniondc q = pose.orientation();
		long sig = quantize(p.x(), 32.0D);
		sig ^= Long.rotateLeft(quantize(p.y(), 32.0D), 9);
		sig ^= Long.rotateLeft(quantize(p.z(), 32.0D), 18);
		sig ^= Long.rotateLeft(quantize(q.x(), 4096.0D), 27);
		sig ^= Long.rotateLeft(quantize(q.y(), 4096.0D), 36);
		sig ^= Long.rotateLeft(quantize(q.z(), 4096.0D), 45);
		sig ^= Long.rotateLeft(quantize(q.w(), 4096.0D), 54);
		return sig;
	}

	private static long quantize(final double value, final double scale) {
		return Math.round(value * scale);
	}

	/**
	 * Orders by x, then y, then z, giving a deterministic anchor.
	 */
	private static int compareLex(final BlockPos a, final BlockPos b) {
		final int dx = Integer.compare(a.getX(), b.getX());
		if (dx != 0) {
			return dx;
		}
		final int dy = Integer.compare(a.getY(), b.getY());
		if (dy != 0) {
			return dy;
		}
		return Integer.compare(a.getZ(), b.getZ());
	}

	/**
	 * One sealed component for outside use. The cell sets hold plot-local BlockPos.asLong keys,
	 * and worldBounds is fixed when the record is built.
	 */
	public record CachedCompartment(SubLevel subLevel, @Nullable UUID subLevelId, Set<Long> internal, Set<Long> hull, BlockPos anchor,
		int minX, int minY, int minZ, int maxX, int maxY, int maxZ, AABB worldBounds) {
		@Nullable
		public UUID subLevelId() {
			return this.subLevelId;
		}
	}

	/**
	 * Changed only while its own lock is held. nativeRegionsById keeps the regions this tracker
	 * added, so they can be removed per sub-level.
	 */
	private static final class LevelState {
		private final Map<UUID, Entry> entriesById = new HashMap<>();
		private final Map<UUID, List<WaterOcclusionRegion>> nativeRegionsById = new HashMap<>();
		private AABB globalBounds;
		private boolean dirty;
		@Nullable
		private BlockPos lastDirtyPos;

		/**
		 * Forgets the stored regions without removing them from the container; every caller runs
		 * removeNativeRegions first.
		 */
		private void clear() {
			this.entriesById.clear();
			this.nativeRegionsById.clear();
			this.globalBounds = null;
			this.dirty = false;
			this.lastDirtyPos = null;
		}

		private void markDirty(@Nullable final BlockPos pos) {
			this.dirty = true;
			this.lastDirtyPos = pos == null ? null : pos.immutable();
		}

		private boolean consumeDirty() {
			final boolean wasDirty = this.dirty;
			this.dirty = false;
			this.lastDirtyPos = null;
			return wasDirty;
		}

		private void ensureNativeRegion(@Nullable final WaterOcclusionContainer<?> container, final UUID id, final Entry entry) {
			if (container == null || this.nativeRegionsById.containsKey(id)) {
				return;
			}
			this.replaceNativeRegion(container, id, entry);
		}

		/**
		 * Always drops the old regions first, even when there is no container or nothing to add.
		 * Builds one region per visual component from its internal and hull cells and skips null
		 * volumes. If no region is created, nothing is stored, so ensureNativeRegion tries again
		 * on the next cached pass.
		 */
		private void replaceNativeRegion(@Nullable final WaterOcclusionContainer<?> container, final UUID id, final Entry entry) {
			this.removeNativeRegion(container, id);
			if (container == null || entry.visualByCell.isEmpty()) {
				return;
			}
			final List<WaterOcclusionRegion> regions = new ArrayList<>();
			for (final Component component : entry.visualComponents) {
				final BoundedBitVolume3i volume = BoundedBitVolume3i.fromBlocks(toBlockPositions(component.visualCells()));
				if (volume == null) {
					continue;
				}
				final WaterOcclusionRegion region = container.addRegion(volume);
				if (region != null) {
					regions.add(region);
				}
			}
			if (!regions.isEmpty()) {
				this.nativeRegionsById.put(id, regions);
			}
		}

		/**
		 * The id's mapping is removed even when the container is null.
		 */
		private void removeNativeRegion(@Nullable final WaterOcclusionContainer<?> container, final UUID id) {
			final List<WaterOcclusionRegion> regions = this.nativeRegionsById.remove(id);
			if (container == null || regions == null) {
				return;
			}
			for (final WaterOcclusionRegion region : regions) {
				container.removeRegion(region);
			}
		}

		private void removeNativeRegions(@Nullable final WaterOcclusionContainer<?> container) {
			if (container != null) {
				for (final List<WaterOcclusionRegion> regions : this.nativeRegionsById.values()) {
					for (final WaterOcclusionRegion region : regions) {
						container.removeRegion(region);
					}
				}
			}
			this.nativeRegionsById.clear();
		}

		private static List<BlockPos> toBlockPositions(final Iterable<Long> cells) {
			final List<BlockPos> positions = new ArrayList<>();
			for (final Long cell : cells) {
				if (cell != null) {
					positions.add(BlockPos.of(cell.longValue()));
				}
			}
			return positions;
		}

		/**
		 * Union of all non-null entry bounds. It is null when there are none, which makes
		 * findContaining reject every point.
		 */
		private void rebuildGlobalBounds() {
			AABB combined = null;
			for (final Entry entry : this.entriesById.values()) {
				if (entry.worldBounds == null) {
					continue;
				}
				combined = combined == null ? entry.worldBounds : combined.minmax(entry.worldBounds);
			}
			this.globalBounds = combined;
		}
	}

	/**
	 * worldBounds is the only field that changes after construction; the cell maps key plot-local
	 * BlockPos.asLong values to their component.
	 */
	private static final class Entry {
		private final SubLevel subLevel;
		private AABB worldBounds;
		private final long poseSignature;
		private final long scanTick;
		private final List<Component> components;
		private final List<Component> visualComponents;
		private final Map<Long, Component> sealedByCell;
		private final Map<Long, Component> visualByCell;

		private Entry(final SubLevel subLevel, @Nullable final AABB worldBounds, final long poseSignature, final long scanTick,
			final List<Component> components, final List<Component> visualComponents,
			final Map<Long, Component> sealedByCell, final Map<Long, Component> visualByCell) {
			this.subLevel = subLevel;
			this.worldBounds = worldBounds;
			this.poseSignature = poseSignature;
			this.scanTick = scanTick;
			this.components = components;
			this.visualComponents = visualComponents;
			this.sealedByCell = sealedByCell;
			this.visualByCell = visualByCell;
		}
	}

	/**
	 * internal and hull hold plot-local BlockPos.asLong keys, and the min and max fields are
	 * inclusive cell coordinates.
	 */
	private record Component(Set<Long> internal, Set<Long> hull, boolean sealed, BlockPos anchor,
		int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		private Set<Long> visualCells() {
			final Set<Long> cells = new HashSet<>(this.internal.size() + this.hull.size());
			cells.addAll(this.internal);
			cells.addAll(this.hull);
			return cells;
		}

		/**
		 * Transforms the min corner and the max corner plus one through the pose and takes
		 * per-axis extremes; cells 2 to 4 on x span local 2.0 to 5.0 before the transform.
		 */
		private AABB toWorldAabb(final Pose3dc pose) {
			final Vector3d min = pose.transformPosition(new Vector3d(this.minX, this.minY, this.minZ));
			final Vector3d max = pose.transformPosition(new Vector3d(this.maxX + 1.0D, this.maxY + 1.0D, this.maxZ + 1.0D));
			return new AABB(
				Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z),
				Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z)
			);
		}
	}

	/**
	 * One-entry memo of the last chunk lookup, created for each scan or query.
	 */
	private static final class ChunkCache {
		private ChunkPos lastChunkPos;
		private LevelChunk lastChunk;
	}
}
