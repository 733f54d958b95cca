/*
 * Applies water forces to physics sub-levels on each pre-physics tick of the Sable library. For
 * each live sub-level near sea level that actually touches water, it queues buoyancy from a cached
 * displacement profile and passes the resulting hull sample to ShipHydrodynamicsSystem. It then
 * adds forces from floaters, ballast tanks, horizontal drag, rudder-like surfaces, weighted keel
 * blocks and flooded compartments. Every force queued here goes into the sub-level's ballast force
 * group and is expressed in its local frame. Displacement profiles are cached per level and
 * sub-level id and rebuilt when flagged dirty, older than 600 ticks, or when the plot bounds
 * change; entries for vanished sub-levels are pruned after each tick.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.content.WeightedBallastBlock;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "waterworks")
public final class WaterworksSableBallastCompat
{
    /**
     * Maps a tank's fill ratio to a target vertical speed: (0.5 - fill) * 4 gives +2.0 when empty,
     * 0 when half full and -2.0 when full.
     */
    private static final double TARGET_VELOCITY_SCALE = 4.0;
    /**
     * Gain that turns a tank's vertical speed error into force per unit of sub-level mass, before
     * the config sink scale and the cluster-size split.
     */
    private static final double BALLAST_FORCE_SCALE = 0.16;
    /**
     * Upward speed that floaters steer toward while deep, before the near-surface taper.
     */
    private static final double FLOATER_TARGET_VELOCITY = 3.85;
    private static final double FLOATER_FORCE_SCALE = 0.24;
    /**
     * Force cap per unit of sub-level mass, shared by floaters and ballast tanks and divided among
     * the contributing blocks.
     */
    private static final double MAX_BALLAST_FORCE_PER_MASS = 4_000.0;
    /**
     * Sideways drag gain per unit of mass and lateral speed, split evenly over the submerged
     * rudder surfaces.
     */
    private static final double RUDDER_DRAG_COEFFICIENT = 0.18;
    /**
     * Caps the total sideways rudder force at 0.16 times the mass, spread over all surfaces.
     */
    private static final double MAX_RUDDER_FORCE_PER_MASS = 0.16;
    /**
     * Base righting gain per unit of mass; applyWeightedKeelRighting scales it by keel moment and
     * speed.
     */
    private static final double KEEL_RIGHTING_FORCE_PER_MASS = 0.9;
    private static final double MAX_KEEL_RIGHTING_FORCE_PER_MASS = 2.4;
    /**
     * Downward force per flooded block; the sum over all compartments is capped by
     * MAX_FLOOD_FORCE_PER_MASS times the mass.
     */
    private static final double FLOOD_WATER_FORCE_PER_BLOCK = 60.0;
    private static final double MAX_FLOOD_FORCE_PER_MASS = 0.85;
    /**
     * Volume credited to each empty cell that counts as hull envelope, slightly less than a full
     * block.
     */
    private static final double HULL_ENVELOPE_CELL_VOLUME = 0.85;
    /**
     * How many cells above a column's lowest solid cell can count as envelope.
     */
    private static final int HULL_ENVELOPE_EXTRA_DRAFT_CELLS = 2;
    /**
     * Limits how many rudder surfaces a scan keeps, which bounds the point forces queued per tick.
     */
    private static final int MAX_RUDDER_SURFACES = 96;
    /**
     * Profiles older than this many game ticks are rebuilt even if nothing marked them dirty.
     */
    private static final long DISPLACEMENT_PROFILE_MAX_AGE_TICKS = 600L;
    /**
     * Per-level cache of displacement profiles and the dirty flag; weak keys let an unloaded
     * level's entry be collected, and every access synchronizes on the map itself.
     */
    private static final Map<ServerLevel, DisplacementProfileState> DISPLACEMENT_PROFILES = new WeakHashMap<>();

    private WaterworksSableBallastCompat() {}

    /**
     * Sets the level's dirty flag, creating its state if needed; the next pre-physics tick
     * consumes the flag and rebuilds the profile of every sub-level it visits.
     */
    public static void markDisplacementDirty(final ServerLevel level, final BlockPos pos)
    {
        if (level == null) {
            return;
        }
        // Holds the map lock because the physics tick reads and writes the same state.
        synchronized (DISPLACEMENT_PROFILES) {
            DISPLACEMENT_PROFILES.computeIfAbsent(level, ignored -> new DisplacementProfileState()).markDirty(pos);
        }
    }

    /**
     * Runs once per physics step; a null level container or a non-finite or non-positive time step
     * skips the whole tick, including pruning.
     */
    @SubscribeEvent
    public static void onSablePrePhysicsTick(final ForgeSablePrePhysicsTickEvent event)
    {
        if (event == null) {
            return;
        }

        final ServerLevel level = event.getPhysicsSystem().getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        final double timeStep = event.getTimeStep();
        if (timeStep <= 0.0 || Double.isNaN(timeStep) || Double.isInfinite(timeStep)) {
            return;
        }

        // The line manager gets its own pre-physics pass before any water forces are queued for
        // this level.
        WaterworksLineManager.get(level).prePhysicsTick(event.getPhysicsSystem());
        // Consumed once, before the loop, so every sub-level this tick sees the same value and one
        // mark rebuilds all of them exactly once.
        final boolean displacementDirty = consumeDisplacementDirty(level);
        final Set<UUID> activeSubLevels = new HashSet<>();

        for (final SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                continue;
            }

            // Ids are collected before the water checks, so sub-levels that are alive but dry keep
            // their cached profiles and hydrodynamic state.
            if (serverSubLevel.getUniqueId() != null) {
                activeSubLevels.add(serverSubLevel.getUniqueId());
            }

            final BoundingBox3dc bounds = serverSubLevel.boundingBox();
            // A cheap height test on the bounds runs before the mass lookup, the velocity query
            // and the block sampling in vehicleTouchesWater.
            if (bounds == null || !mightTouchWater(level, bounds)) {
                continue;
            }

            final MassData massTracker = serverSubLevel.getMassTracker();
            if (massTracker == null || massTracker.isInvalid()) {
                continue;
            }

            final double subLevelMass = massTracker.getMass();
            // A zero or negative mass would make every mass-scaled force and cap zero or inverted,
            // so such sub-levels are skipped.
            if (subLevelMass <= 0.0) {
                continue;
            }

            final Vector3d currentVelocity = event.getPhysicsSystem().getPipeline().getLinearVelocity(serverSubLevel, new Vector3d());
            if (!vehicleTouchesWater(level, bounds)) {
                continue;
            }

            // Buoyancy comes first because its hull sample, displaced volume plus centre of
            // buoyancy, is an input to the hydrodynamics tick.
            final ShipHydrodynamicsSystem.HullSample hullSample = applyDisplacementForces(level, serverSubLevel, currentVelocity, subLevelMass, displacementDirty);
            ShipHydrodynamicsSystem.tick(level, serverSubLevel, currentVelocity, subLevelMass, hullSample, timeStep);

            final LevelPlot scanPlot = serverSubLevel.getPlot();
            final BoundingBox3ic plotBounds = scanPlot == null ? null : scanPlot.getBoundingBox();
            // One block scan over the plot bounds feeds the ballast, floater, rudder and keel
            // steps; without a plot every list is empty and those steps return at once.
            final WaterworksBlockScan scan = plotBounds == null
                ? new WaterworksBlockScan(List.of(), List.of(), List.of(), List.of())
                : scanWaterworksBlocks(level, serverSubLevel,
                    new BlockPos(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ()),
                    new BlockPos(plotBounds.maxX(), plotBounds.maxY(), plotBounds.maxZ()));

            applyBallastTankForces(level, serverSubLevel, scan, currentVelocity, subLevelMass);
            applyFloaterForces(level, serverSubLevel, scan, currentVelocity, subLevelMass);
            // Passing null makes the drag step fetch the force group itself.
            applyHorizontalDrag(serverSubLevel, null, currentVelocity, subLevelMass);
            applyRudderSurfaceDrag(serverSubLevel, scan, currentVelocity, subLevelMass);
            applyWeightedKeelRighting(serverSubLevel, scan, currentVelocity, subLevelMass);
            applyFloodingForces(level, serverSubLevel, subLevelMass);
        }

        // Runs after the loop so activeSubLevels holds every live sub-level of this tick.
        pruneDisplacementProfiles(level, activeSubLevels);
        ShipHydrodynamicsSystem.prune(level, activeSubLevels);
    }

    /**
     * Returns the hull sample even when the clamped force is too small to queue, so hydrodynamics
     * still sees the displaced volume.
     */
    private static ShipHydrodynamicsSystem.HullSample applyDisplacementForces(
        final ServerLevel level,
        final ServerSubLevel serverSubLevel,
        final Vector3d currentVelocity,
        final double subLevelMass,
        final boolean forceProfileRebuild)
    {
        if (!WaterworksConfig.waterDisplacementEnabled() || subLevelMass <= 0.0) {
            return ShipHydrodynamicsSystem.HullSample.empty();
        }

        final DisplacementProfile profile = displacementProfile(level, serverSubLevel, forceProfileRebuild);
        final DisplacementSample sample = sampleDisplacement(level, serverSubLevel, profile);
        if (sample.displacedVolume() <= 0.00001) {
            return ShipHydrodynamicsSystem.HullSample.empty();
        }

        final ShipHydrodynamicsSystem.HullSample hullSample = new ShipHydrodynamicsSystem.HullSample(
            sample.displacedVolume(),
            new Vector3d(sample.localCenterOfBuoyancy())
        );

        // Buoyancy minus vertical damping. With a per-block value of 100, 50 displaced blocks, vy
        // = -1, mass 1000 and damping 0.5, this is 5000 + 500 = 5500; with a max of 5 per mass the
        // clamp below cuts it to 5000.
        double upwardForce = sample.displacedVolume() * WaterworksConfig.displacementForcePerBlock();
        upwardForce -= currentVelocity.y * subLevelMass * WaterworksConfig.displacementVerticalDamping();

        // A negative config value is floored to zero, which makes the clamp range zero and
        // suppresses the force.
        final double maxForce = Math.max(0.0, WaterworksConfig.displacementMaxForcePerMass()) * subLevelMass;
        // Net downward pull is limited to 35% of the upward cap, so damping can slow a rising hull
        // but cannot drag it down at full strength.
        upwardForce = Mth.clamp(upwardForce, -maxForce * 0.35, maxForce);
        if (Math.abs(upwardForce) <= 0.000_001) {
            return hullSample;
        }

        final QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return hullSample;
        }

        // World up is turned into the local frame because the force group takes local vectors;
        // safeNormalize falls back to plain up if the result is degenerate.
        final Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);

        final Vector3d localForce = localUp.mul(upwardForce);
        // Applied at the centre of buoyancy, so an unevenly submerged hull gets a turning moment
        // as well as lift.
        forceGroup.applyAndRecordPointForce(sample.localCenterOfBuoyancy(), localForce);
        return hullSample;
    }

    /**
     * The cache is checked under the lock but the plot scan runs outside it, and the result is
     * stored under the lock again. A sub-level without an id gets EMPTY and nothing is cached.
     */
    private static DisplacementProfile displacementProfile(
        final ServerLevel level,
        final ServerSubLevel serverSubLevel,
        final boolean forceProfileRebuild)
    {
        final UUID id = serverSubLevel.getUniqueId();
        if (id == null) {
            return DisplacementProfile.EMPTY;
        }

        final long gameTime = level.getGameTime();
        synchronized (DISPLACEMENT_PROFILES) {
            final DisplacementProfileState state = DISPLACEMENT_PROFILES.computeIfAbsent(level, ignored -> new DisplacementProfileState());
            final DisplacementProfile profile = state.profiles.get(id);
            // Rebuild triggers: a level-wide dirty tick, no cached profile, age past the limit, or
            // plot bounds whose signature no longer matches.
            final boolean rebuild = forceProfileRebuild
                || profile == null
                || profile.isExpired(gameTime)
                || profile.isForDifferentPlot(serverSubLevel);
            if (!rebuild) {
                return profile;
            }
        }

        final DisplacementProfile profile = buildDisplacementProfile(serverSubLevel, gameTime);
        synchronized (DISPLACEMENT_PROFILES) {
            final DisplacementProfileState state = DISPLACEMENT_PROFILES.computeIfAbsent(level, ignored -> new DisplacementProfileState());
            state.profiles.put(id, profile);
        }
        return profile;
    }

    /**
     * Scans every block of the plot once and stores a cell for each block with displacement
     * volume, at its centre in plot-local coordinates. Columns keyed by x and z record their
     * lowest solid y and total volume for the envelope pass.
     */
    private static DisplacementProfile buildDisplacementProfile(final ServerSubLevel serverSubLevel, final long gameTime)
    {
        final LevelPlot plot = serverSubLevel.getPlot();
        if (plot == null || plot.getBoundingBox() == null) {
            return DisplacementProfile.EMPTY;
        }

        final BoundingBox3ic bounds = plot.getBoundingBox();
        // One cache per build: the z loop is innermost, so neighbouring positions usually reuse
        // the same chunk lookup.
        final DisplacementChunkCache cache = new DisplacementChunkCache();
        final List<DisplacementCell> cells = new ArrayList<>();
        final Map<Long, ColumnDisplacement> columns = new HashMap<>();
        double totalVolume = 0.0;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    final BlockPos localPos = new BlockPos(x, y, z);
                    final BlockState state = getStateInPlot(plot, localPos, cache);
                    final double localVolume = displacementVolume(state);
                    // Air, water-filled blocks and empty shapes add nothing and create no column
                    // entry.
                    if (localVolume <= 0.00001) {
                        continue;
                    }
                    cells.add(new DisplacementCell(new Vector3d(x + 0.5, y + 0.5, z + 0.5), localVolume));
                    final long columnKey = columnKey(x, z);
                    ColumnDisplacement column = columns.get(columnKey);
                    if (column == null) {
                        column = new ColumnDisplacement(x, z);
                        columns.put(columnKey, column);
                    }
                    column.include(y, localVolume);
                    totalVolume += localVolume;
                }
            }
        }

        // Open cells just above each solid column's bottom count as hull envelope, so hollow hulls still float.
        for (final ColumnDisplacement column : columns.values()) {
            // Columns with less than 0.35 block of solid volume, such as a lone thin plate, get no
            // envelope cells.
            if (column.solidVolume() < 0.35) {
                continue;
            }

            // The envelope checks up to two cells above the lowest solid cell, never past the plot
            // top: a column whose bottom is at y = 5 checks y = 6 and y = 7.
            final int virtualTop = Math.min(bounds.maxY(), column.minY() + HULL_ENVELOPE_EXTRA_DRAFT_CELLS);
            for (int y = column.minY() + 1; y <= virtualTop; y++) {
                final BlockPos localPos = new BlockPos(column.x(), y, column.z());
                final BlockState state = getStateInPlot(plot, localPos, cache);
                // Occupied cells already have their own cell from the first pass, so only empty
                // ones are credited here.
                if (displacementVolume(state) > 0.00001) {
                    continue;
                }
                cells.add(new DisplacementCell(new Vector3d(column.x() + 0.5, y + 0.5, column.z() + 0.5), HULL_ENVELOPE_CELL_VOLUME));
                totalVolume += HULL_ENVELOPE_CELL_VOLUME;
            }
        }

        if (cells.isEmpty() || totalVolume <= 0.00001) {
            // Even an empty result keeps id, build time and plot signature, so it is cached and
            // not rebuilt every tick.
            return new DisplacementProfile(serverSubLevel.getUniqueId(), gameTime, plotSignature(bounds), List.of(), 0.0);
        }

        return new DisplacementProfile(serverSubLevel.getUniqueId(), gameTime, plotSignature(bounds), List.copyOf(cells), totalVolume);
    }

    /**
     * Samples at most about budget cells evenly across the list and scales each sample up to stand
     * for the cells it skips. The buoyancy centre is a volume-weighted average in local
     * coordinates; the world transform is used only to measure depth.
     */
    private static DisplacementSample sampleDisplacement(final ServerLevel level, final ServerSubLevel serverSubLevel, final DisplacementProfile profile)
    {
        if (profile == null || profile.cells().isEmpty()) {
            return DisplacementSample.EMPTY;
        }

        final int cellCount = profile.cells().size();
        // The budget never drops below 128 cells, whatever the config returns.
        final int budget = Math.max(128, WaterworksConfig.displacementSampleBudget());
        // Example: 1000 cells and a budget of 128 give step ceil(7.8125) = 8, sampleCount (1000 +
        // 7) / 8 = 125 and representedCells 8.0, so the total volume is kept.
        final int step = Math.max(1, (int) Math.ceil((double) cellCount / (double) budget));
        final int sampleCount = (cellCount + step - 1) / step;
        final double representedCells = (double) cellCount / (double) sampleCount;

        double displacedVolume = 0.0;
        double weightedX = 0.0;
        double weightedY = 0.0;
        double weightedZ = 0.0;
        // The water surface is taken as sea level plus 0.9; only sea level is used here, not the
        // fluid present in the world.
        final double waterSurfaceY = level.getSeaLevel() + 0.90;

        for (int i = 0; i < cellCount; i += step) {
            final DisplacementCell cell = profile.cells().get(i);
            final Vector3d worldCenter = new Vector3d(cell.localCenter());
            serverSubLevel.logicalPose().transformPosition(worldCenter);

            // Each cell is a unit cube whose bottom is centre.y - 0.5. With sea level 63 the
            // surface is 63.9, so a centre at 63.5 has its bottom at 63.0 and counts as 0.9
            // submerged.
            final double submergedFraction = Mth.clamp(waterSurfaceY - (worldCenter.y - 0.5), 0.0, 1.0);
            if (submergedFraction <= 0.00001) {
                continue;
            }

            final double volume = cell.volume() * submergedFraction * representedCells;
            displacedVolume += volume;
            weightedX += cell.localCenter().x * volume;
            weightedY += cell.localCenter().y * volume;
            weightedZ += cell.localCenter().z * volume;
        }

        // A hull fully above the surface returns EMPTY, which also avoids dividing by zero below.
        if (displacedVolume <= 0.00001) {
            return DisplacementSample.EMPTY;
        }

        return new DisplacementSample(displacedVolume, new Vector3d(weightedX / displacedVolume, weightedY / displacedVolume, weightedZ / displacedVolume));
    }

    /**
     * Read-and-clear under the map lock; a level that was never marked has no state and returns
     * false.
     */
    private static boolean consumeDisplacementDirty(final ServerLevel level)
    {
        synchronized (DISPLACEMENT_PROFILES) {
            final DisplacementProfileState state = DISPLACEMENT_PROFILES.get(level);
            return state != null && state.consumeDirty();
        }
    }

    /**
     * An empty active set returns early, so a tick with no live sub-levels keeps every cached
     * profile.
     */
    private static void pruneDisplacementProfiles(final ServerLevel level, final Set<UUID> activeSubLevels)
    {
        if (activeSubLevels == null || activeSubLevels.isEmpty()) {
            return;
        }
        synchronized (DISPLACEMENT_PROFILES) {
            final DisplacementProfileState state = DISPLACEMENT_PROFILES.get(level);
            if (state != null) {
                state.profiles.keySet().removeIf(id -> !activeSubLevels.contains(id));
            }
        }
    }

    // FNV-style hash of the plot bounds; a changed plot invalidates its cached profile.
    private static long plotSignature(final BoundingBox3ic bounds)
    {
        long signature = 1469598103934665603L;
        signature = (signature ^ bounds.minX()) * 1099511628211L;
        signature = (signature ^ bounds.minY()) * 1099511628211L;
        signature = (signature ^ bounds.minZ()) * 1099511628211L;
        signature = (signature ^ bounds.maxX()) * 1099511628211L;
        signature = (signature ^ bounds.maxY()) * 1099511628211L;
        signature = (signature ^ bounds.maxZ()) * 1099511628211L;
        return signature;
    }

    /**
     * Estimates how much of a block's cube is solid, from 0 to 1. Water-filled blocks count as
     * zero because the water already fills them.
     */
    private static double displacementVolume(final BlockState state)
    {
        if (state == null || state.isAir() || state.getFluidState().is(FluidTags.WATER)) {
            return 0.0;
        }

        // Evaluated against an empty getter at the origin, so the shape depends only on the state,
        // not on neighbours.
        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
        if (shape.isEmpty()) {
            // With neither a collision nor an outline shape, a motion-blocking block still counts
            // as one full block.
            return state.blocksMotion() ? 1.0 : 0.0;
        }

        double volume = 0.0;
        // Sums the shape's boxes; a bottom slab's single 1 x 0.5 x 1 box gives 0.5. Overlapping
        // boxes would be counted twice, and the clamp below keeps the result at most one block.
        for (final AABB box : shape.toAabbs()) {
            volume += Math.max(0.0, box.getXsize()) * Math.max(0.0, box.getYsize()) * Math.max(0.0, box.getZsize());
        }
        return Mth.clamp(volume, 0.0, 1.0);
    }

    /**
     * Keeps a one-entry chunk cache: the chunk is fetched only when the position moves into a
     * different chunk. A missing chunk yields null, which displacementVolume treats as empty.
     */
    private static BlockState getStateInPlot(final LevelPlot plot, final BlockPos pos, final DisplacementChunkCache cache)
    {
        final ChunkPos chunkPos = new ChunkPos(pos);
        if (cache.lastChunkPos == null || !cache.lastChunkPos.equals(chunkPos)) {
            cache.lastChunkPos = chunkPos;
            cache.lastChunk = plot.getChunk(plot.toLocal(chunkPos));
        }
        return cache.lastChunk != null ? cache.lastChunk.getBlockState(pos) : null;
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private static long columnKey(final int x, final int z)
    {
        // Masking z stops its sign extension from overwriting x: x = 1, z = -1 gives high word 1
        // and low word 0xffffffff.
        return (((long) x) << 32) ^ ((long) z & 0xffff_ffffL);
    }

    /**
     * Steers each submerged floater toward an upward target speed, splitting both force and cap
     * evenly over all submerged floaters so the total does not grow with their count.
     */
    private static void applyFloaterForces(
        final ServerLevel level,
        final ServerSubLevel serverSubLevel,
        final WaterworksBlockScan scan,
        final Vector3d currentVelocity,
        final double subLevelMass)
    {
        if (scan.submergedFloaters().isEmpty()) {
            return;
        }

        QueuedForceGroup forceGroup = null;
        final int floaterCount = scan.submergedFloaters().size();
        for (final BlockPos pos : scan.submergedFloaters()) {
            final Vector3d worldPoint = toWorldPoint(serverSubLevel, pos);
            double targetVelocityY = FLOATER_TARGET_VELOCITY;

            // The surface here is the level's sea level. A floater at or above it aims slightly
            // downward at -0.12, and within two blocks below it the target tapers linearly: one
            // block down gives 3.85 * 0.5 = 1.925.
            final double distanceToSurface = level.getSeaLevel() - worldPoint.y;
            if (distanceToSurface <= 0.0) {
                targetVelocityY = -0.12;
            } else if (distanceToSurface < 2.0) {
                targetVelocityY *= distanceToSurface / 2.0;
            }

            final double errorY = targetVelocityY - currentVelocity.y;
            // Example: mass 1000, four floaters, at rest and deep: 3.85 * 1000 * 0.24 / 4 = 231
            // per floater, far below the cap of 1,000,000.
            double verticalForce = errorY * subLevelMass * FLOATER_FORCE_SCALE / floaterCount;
            final double maxForce = MAX_BALLAST_FORCE_PER_MASS * subLevelMass / floaterCount;
            verticalForce = Math.max(-maxForce, Math.min(maxForce, verticalForce));

            if (Math.abs(verticalForce) <= 1.0E-6) {
                continue;
            }

            // The force group is fetched lazily, only once some block actually produces force.
            if (forceGroup == null) {
                forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
            }
            applyVerticalForce(serverSubLevel, forceGroup, pos, verticalForce, maxForce);
        }
    }

    /**
     * Drives each submerged tank toward a vertical speed set by its fill level; force and cap are
     * divided by the tank's cluster size so a connected cluster acts like one tank.
     */
    private static void applyBallastTankForces(
        final ServerLevel level,
        final ServerSubLevel serverSubLevel,
        final WaterworksBlockScan scan,
        final Vector3d currentVelocity,
        final double subLevelMass)
    {
        if (scan.submergedBallastTanks().isEmpty()) {
            return;
        }

        QueuedForceGroup forceGroup = null;
        for (final BallastTankSample sample : scan.submergedBallastTanks()) {
            final BlockPos pos = sample.pos();
            final Vector3d worldPoint = sample.worldPoint();
            final double fillRatio = sample.fillRatio();

            double targetVelocityY = (0.5 - fillRatio) * TARGET_VELOCITY_SCALE;
            // The surface taper applies only to an upward target, so full tanks keep sinking
            // undamped; a rising tank at or above sea level aims at -0.20 instead.
            if (targetVelocityY > 0.0) {
                final double distanceToSurface = level.getSeaLevel() - worldPoint.y;
                if (distanceToSurface <= 0.0) {
                    targetVelocityY = -0.20;
                } else if (distanceToSurface < 2.0) {
                    targetVelocityY *= distanceToSurface / 2.0;
                }
            }

            final double errorY = targetVelocityY - currentVelocity.y;
            final int clusterSize = Math.max(1, sample.clusterSize());
            // Example: mass 1000, empty tank, deep, at rest, sink scale 1, cluster of 2: error 2.0
            // gives 2.0 * 1000 * 0.16 / 2 = 160.
            double verticalForce = errorY * subLevelMass * BALLAST_FORCE_SCALE * WaterworksConfig.ballastSinkScale() / clusterSize;
            final double maxForce = MAX_BALLAST_FORCE_PER_MASS * subLevelMass * WaterworksConfig.ballastSinkScale() / clusterSize;
            verticalForce = Math.max(-maxForce, Math.min(maxForce, verticalForce));

            if (Math.abs(verticalForce) <= 1.0E-6) {
                continue;
            }

            if (forceGroup == null) {
                forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
            }
            applyVerticalForce(serverSubLevel, forceGroup, pos, verticalForce, maxForce);
        }
    }

    /**
     * Walks every position in the given bounds, reading block states from the level at those plot
     * coordinates. Only submerged blocks, judged at their world-space centres, are collected,
     * sorted into floaters, ballast tanks, rudder surfaces and weighted keel blocks.
     */
    private static WaterworksBlockScan scanWaterworksBlocks(
        final ServerLevel level,
        final ServerSubLevel serverSubLevel,
        final BlockPos minPos,
        final BlockPos maxPos)
    {
        final List<BlockPos> submergedFloaters = new ArrayList<>();
        final List<BallastTankSample> submergedBallastTanks = new ArrayList<>();
        final List<BlockPos> submergedRudderSurfaces = new ArrayList<>();
        final List<WeightedKeelSample> weightedKeelBlocks = new ArrayList<>();
        for (final BlockPos cursor : BlockPos.betweenClosed(minPos, maxPos)) {
            // betweenClosed reuses one mutable position, so a copy is needed before storing it in
            // the lists.
            final BlockPos pos = cursor.immutable();
            final BlockState state = level.getBlockState(pos);
            final boolean floater = state.is(WaterworksBlocks.FLOATER.get());
            final boolean ballast = state.is(WaterworksBlocks.BALLAST_TANK.get());
            final boolean rudderSurface = isRudderSurface(state);
            final boolean weightedKeel = state.is(WaterworksBlocks.WEIGHTED_BALLAST.get());
            if (!floater && !ballast && !rudderSurface && !weightedKeel) {
                continue;
            }

            final Vector3d worldPoint = toWorldPoint(serverSubLevel, pos);
            if (!isSubmerged(level, worldPoint)) {
                continue;
            }

            if (floater) {
                submergedFloaters.add(pos);
            }

            if (ballast && level.getBlockEntity(pos) instanceof BallastTankBlockEntity ballastTank) {
                // The scan shares each submerged tank's fluid with its neighbours, so running it
                // has a side effect on tank contents.
                ballastTank.shareFluidWithNeighbors();
                // A tank with zero or negative capacity counts as empty, which avoids dividing by
                // zero and gives the maximum upward target.
                final double fillRatio = ballastTank.getCapacity() <= 0
                    ? 0.0
                    : (double) ballastTank.getFluidAmount() / (double) ballastTank.getCapacity();
                submergedBallastTanks.add(new BallastTankSample(pos, worldPoint, fillRatio, ballastTank.getClusterSize()));
            }

            // Rudder surfaces beyond MAX_RUDDER_SURFACES are dropped in iteration order.
            if (rudderSurface && submergedRudderSurfaces.size() < MAX_RUDDER_SURFACES) {
                submergedRudderSurfaces.add(pos);
            }

            if (weightedKeel) {
                // Keel blocks without a KG property, or with zero weight, contribute nothing.
                final int kg = state.hasProperty(WeightedBallastBlock.KG) ? state.getValue(WeightedBallastBlock.KG) : 0;
                if (kg > 0) {
                    weightedKeelBlocks.add(new WeightedKeelSample(pos, kg));
                }
            }
        }

        return new WaterworksBlockScan(submergedFloaters, submergedBallastTanks, submergedRudderSurfaces, weightedKeelBlocks);
    }

    /**
     * Queues a force along world up, expressed in local coordinates, at the block centre. Because
     * localUp is unit length, clampLength caps the magnitude at |maxForce|.
     */
    private static void applyVerticalForce(
        final ServerSubLevel serverSubLevel,
        final QueuedForceGroup forceGroup,
        final BlockPos pos,
        final double verticalForce,
        final double maxForce)
    {
        if (forceGroup == null || Math.abs(verticalForce) <= 1.0E-6) {
            return;
        }

        final Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);

        final Vector3d verticalImpulse = localUp.mul(verticalForce);
        clampLength(verticalImpulse, Math.abs(maxForce));

        final Vector3d localPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        forceGroup.applyAndRecordPointForce(localPoint, verticalImpulse);
    }

    private static boolean isSubmerged(final ServerLevel level, final Vector3d worldPoint)
    {
        final BlockPos worldPos = BlockPos.containing(worldPoint.x, worldPoint.y, worldPoint.z);
        // Anything at or below sea level counts as submerged even without water at that spot, such
        // as in air pockets.
        return level.getFluidState(worldPos).is(FluidTags.WATER) || worldPoint.y <= level.getSeaLevel();
    }

    private static Vector3d toWorldPoint(final ServerSubLevel serverSubLevel, final BlockPos pos)
    {
        final Vector3d worldPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        serverSubLevel.logicalPose().transformPosition(worldPoint);
        return worldPoint;
    }

    /**
     * Opposes horizontal world velocity only, scaled by ShipHydrodynamicsSystem.resistanceMass and
     * the config drag coefficient. The force acts at the local point matching the pose position,
     * giving no lever arm about that point.
     */
    private static void applyHorizontalDrag(
        final ServerSubLevel serverSubLevel,
        QueuedForceGroup forceGroup,
        final Vector3d currentVelocity,
        final double mass)
    {
        if (forceGroup == null) {
            forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        }

        final double resistanceMass = ShipHydrodynamicsSystem.resistanceMass(mass);
        final Vector3d drag = new Vector3d(
            -currentVelocity.x * resistanceMass * WaterworksConfig.waterDragCoefficient(),
            0.0,
            -currentVelocity.z * resistanceMass * WaterworksConfig.waterDragCoefficient()
        );
        // Drag below 0.01 in magnitude is dropped.
        if (drag.lengthSquared() <= 0.0001) {
            return;
        }

        serverSubLevel.logicalPose().transformNormalInverse(drag);
        final Vector3d localPoint = new Vector3d(serverSubLevel.logicalPose().position());
        serverSubLevel.logicalPose().transformPositionInverse(localPoint);
        forceGroup.applyAndRecordPointForce(localPoint, drag);
    }

    /**
     * Resists sideways motion along the sub-level's own x axis as seen in world space, sharing the
     * force equally over the submerged rudder surfaces.
     */
    private static void applyRudderSurfaceDrag(
        final ServerSubLevel serverSubLevel,
        final WaterworksBlockScan scan,
        final Vector3d currentVelocity,
        final double mass)
    {
        if (scan.submergedRudderSurfaces().isEmpty() || currentVelocity == null) {
            return;
        }

        final Vector3d worldRight = new Vector3d(1.0, 0.0, 0.0);
        serverSubLevel.logicalPose().orientation().transform(worldRight);
        safeNormalize(worldRight, 1.0, 0.0, 0.0);

        // Only the horizontal part of the rotated x axis is used, so roll does not turn it into a
        // vertical force.
        final double lateralVelocity = currentVelocity.x * worldRight.x + currentVelocity.z * worldRight.z;
        if (Math.abs(lateralVelocity) <= 0.01) {
            return;
        }

        final QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return;
        }

        // Example: mass 1000, lateral speed 2, four surfaces: raw force -2 * 1000 * 0.18 / 4 =
        // -90, cap 0.16 * 1000 / 4 = 40, so each surface gets -40.
        double forcePerSurface = -lateralVelocity * mass * RUDDER_DRAG_COEFFICIENT / Math.max(1, scan.submergedRudderSurfaces().size());
        final double maxForce = MAX_RUDDER_FORCE_PER_MASS * mass / Math.max(1, scan.submergedRudderSurfaces().size());
        forcePerSurface = Mth.clamp(forcePerSurface, -maxForce, maxForce);
        if (Math.abs(forcePerSurface) <= 1.0E-6) {
            return;
        }

        final Vector3d localForce = new Vector3d(worldRight).mul(forcePerSurface);
        serverSubLevel.logicalPose().transformNormalInverse(localForce);
        for (final BlockPos pos : scan.submergedRudderSurfaces()) {
            final Vector3d localPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // Each surface gets its own copy because the force group may keep or change the
            // vector.
            forceGroup.applyAndRecordPointForce(localPoint, new Vector3d(localForce));
        }
    }

    /**
     * Pushes a tilted sub-level back level using its submerged weighted keel blocks: the further
     * they sit below the plot centre and the heavier they are, the stronger the couple. Roll and
     * pitch are corrected separately.
     */
    private static void applyWeightedKeelRighting(
        final ServerSubLevel serverSubLevel,
        final WaterworksBlockScan scan,
        final Vector3d currentVelocity,
        final double mass)
    {
        if (scan.weightedKeelBlocks().isEmpty() || mass <= 0.0) {
            return;
        }

        final Vector3d localCenter = forceApplicationCenter(serverSubLevel);
        double totalKg = 0.0;
        double weightedArm = 0.0;
        for (final WeightedKeelSample sample : scan.weightedKeelBlocks()) {
            // The lever arm is at least 0.25, so keel blocks at or above the centre still count a
            // little.
            final double arm = Math.max(0.25, localCenter.y - (sample.pos().getY() + 0.5));
            totalKg += sample.kg();
            weightedArm += sample.kg() * arm;
        }

        if (totalKg <= 0.0 || weightedArm <= 0.0) {
            return;
        }

        final Vector3d localRightWorld = new Vector3d(1.0, 0.0, 0.0);
        final Vector3d localForwardWorld = new Vector3d(0.0, 0.0, 1.0);
        serverSubLevel.logicalPose().orientation().transform(localRightWorld);
        serverSubLevel.logicalPose().orientation().transform(localForwardWorld);
        // When both local axes lie flat in world space there is no tilt to correct.
        if (Math.abs(localRightWorld.y) <= 0.000_001 && Math.abs(localForwardWorld.y) <= 0.000_001) {
            return;
        }

        final double speed = horizontalSpeed(currentVelocity);
        // Righting weakens with horizontal speed: 1.05 at rest, 0.5 from about 3.85 blocks per
        // tick of speed onward.
        final double sailingFreedom = Mth.clamp(1.05 - speed / 7.0, 0.50, 1.05);
        // Example: mass 1000 gives a divisor max(32, 18) = 32; two 10 kg keel blocks with arm 4
        // give 80 / 32 = 2.5, so forceScale = 0.9 * 2.5 * 1.05 = 2.3625 at rest.
        final double keelMoment = Mth.clamp(weightedArm / Math.max(32.0, mass * 0.018), 0.0, 2.75);
        final double forceScale = KEEL_RIGHTING_FORCE_PER_MASS * keelMoment * sailingFreedom;
        final double maxForce = MAX_KEEL_RIGHTING_FORCE_PER_MASS * mass;

        // When the +x side is raised, localRightWorld.y is positive and the force turns negative,
        // so applyVerticalPair pushes +x down and -x up. Continuing the example, a tilt of 0.1
        // gives -236.25, well inside the cap of 2400.
        final double rollForce = Mth.clamp(-localRightWorld.y * forceScale * mass, -maxForce, maxForce);
        final double pitchForce = Mth.clamp(-localForwardWorld.y * forceScale * mass, -maxForce, maxForce);
        if (Math.abs(rollForce) <= 0.000_001 && Math.abs(pitchForce) <= 0.000_001) {
            return;
        }

        final QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return;
        }

        final BoundingBox3dc bounds = serverSubLevel.boundingBox();
        // The lever is 48% of the world bounding width, kept between 2 and 20 blocks; a 10-wide
        // hull gives 4.8.
        final double leverX = bounds == null ? 3.0 : Mth.clamp((bounds.maxX() - bounds.minX()) * 0.48, 2.0, 20.0);
        final double leverZ = bounds == null ? 3.0 : Mth.clamp((bounds.maxZ() - bounds.minZ()) * 0.48, 2.0, 20.0);
        final Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);

        if (Math.abs(rollForce) > 0.000_001) {
            applyVerticalPair(forceGroup, localCenter, localUp, leverX, 0.0, rollForce);
        }
        if (Math.abs(pitchForce) > 0.000_001) {
            applyVerticalPair(forceGroup, localCenter, localUp, 0.0, leverZ, pitchForce);
        }
    }

    /**
     * Pulls flooded compartments down in list order until the total reaches 0.85 times the mass.
     * With mass 1000 and two loads of 10 blocks, the first gets 600, the second only 250, and any
     * further load nothing.
     */
    private static void applyFloodingForces(
        final ServerLevel level,
        final ServerSubLevel serverSubLevel,
        final double mass)
    {
        if (mass <= 0.0 || serverSubLevel.getUniqueId() == null) {
            return;
        }

        final List<CompartmentFloodingSystem.FloodLoad> loads = CompartmentFloodingSystem.floodLoads(level, serverSubLevel.getUniqueId());
        if (loads.isEmpty()) {
            return;
        }

        final QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return;
        }

        // World down in local coordinates, with straight down as the fallback for a degenerate
        // transform.
        final Vector3d localDown = new Vector3d(0.0, -1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localDown);
        safeNormalize(localDown, 0.0, -1.0, 0.0);

        final double maxTotalForce = MAX_FLOOD_FORCE_PER_MASS * mass;
        double appliedTotal = 0.0;
        for (final CompartmentFloodingSystem.FloodLoad load : loads) {
            if (load.filledBlocks() <= 0.0 || appliedTotal >= maxTotalForce) {
                continue;
            }

            final double desiredForce = load.filledBlocks() * FLOOD_WATER_FORCE_PER_BLOCK;
            final double remainingForce = maxTotalForce - appliedTotal;
            final double force = Math.min(desiredForce, remainingForce);
            if (force <= 1.0E-6) {
                continue;
            }

            final Vector3d localForce = new Vector3d(localDown).mul(force);
            forceGroup.applyAndRecordPointForce(new Vector3d(load.localCenter()), localForce);
            appliedTotal += force;
        }
    }

    /**
     * Returns zero for a null or non-finite velocity, so the keel scaling stays finite.
     */
    private static double horizontalSpeed(final Vector3d velocity)
    {
        if (velocity == null || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)) {
            return 0.0;
        }
        return Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    }

    /**
     * Uses the plot box centre, adding 1 because the max corner is inclusive: min 0 and max 9 give
     * 5.0. Without plot bounds it falls back to the pose position mapped into local space.
     */
    private static Vector3d forceApplicationCenter(final ServerSubLevel serverSubLevel)
    {
        if (serverSubLevel.getPlot() != null && serverSubLevel.getPlot().getBoundingBox() != null) {
            final BoundingBox3ic bounds = serverSubLevel.getPlot().getBoundingBox();
            return new Vector3d(
                (bounds.minX() + bounds.maxX() + 1.0) * 0.5,
                (bounds.minY() + bounds.maxY() + 1.0) * 0.5,
                (bounds.minZ() + bounds.maxZ() + 1.0) * 0.5
            );
        }

        final Vector3d localPoint = new Vector3d(serverSubLevel.logicalPose().position());
        serverSubLevel.logicalPose().transformPositionInverse(localPoint);
        return localPoint;
    }

    /**
     * Queues equal and opposite forces at two points mirrored about the centre, giving a pure
     * turning moment with no net lift.
     */
    private static void applyVerticalPair(
        final QueuedForceGroup forceGroup,
        final Vector3d localCenter,
        final Vector3d localUp,
        final double offsetX,
        final double offsetZ,
        final double force)
    {
        final Vector3d positivePoint = new Vector3d(localCenter.x + offsetX, localCenter.y, localCenter.z + offsetZ);
        final Vector3d negativePoint = new Vector3d(localCenter.x - offsetX, localCenter.y, localCenter.z - offsetZ);
        final Vector3d positiveForce = new Vector3d(localUp).mul(force);
        final Vector3d negativeForce = new Vector3d(localUp).mul(-force);
        forceGroup.applyAndRecordPointForce(positivePoint, positiveForce);
        forceGroup.applyAndRecordPointForce(negativePoint, negativeForce);
    }

    /**
     * True for the mod's rudder block and for blocks in two other mod namespaces whose registry
     * path contains both "sail" and "asym".
     */
    private static boolean isRudderSurface(final BlockState state)
    {
        if (state == null || state.isAir()) {
            return false;
        }

        if (state.is(WaterworksBlocks.RUDDER.get())) {
            return true;
        }

        final ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) {
            return false;
        }

        final String namespace = key.getNamespace();
        final String path = key.getPath();
        return ("aeronautics".equals(namespace) || "create_aeronautics".equals(namespace))
            && path.contains("sail")
            && (path.contains("asym") || path.contains("asymmetric"));
    }

    /**
     * Coarse test: the bounds reach no higher than one block above sea level and no lower than 48
     * blocks below it.
     */
    private static boolean mightTouchWater(final ServerLevel level, final BoundingBox3dc bounds)
    {
        return bounds.minY() <= level.getSeaLevel() + 1.0
            && bounds.maxY() >= level.getSeaLevel() - 48.0;
    }

    /**
     * Probes a grid of at most 5 x 6 x 5 points inside the bounds, clipped at one block above sea
     * level, and stops at the first water fluid found.
     */
    private static boolean vehicleTouchesWater(final ServerLevel level, final BoundingBox3dc bounds)
    {
        final int minX = Mth.floor(bounds.minX());
        final int maxX = Mth.floor(bounds.maxX());
        final int minY = Mth.floor(bounds.minY());
        final int maxY = Mth.floor(Math.min(bounds.maxY(), level.getSeaLevel() + 1.0));
        final int minZ = Mth.floor(bounds.minZ());
        final int maxZ = Mth.floor(bounds.maxZ());
        if (minY > maxY) {
            return false;
        }

        final int[] xs = sampleRange(minX, maxX, 5);
        final int[] ys = sampleRange(minY, maxY, 6);
        final int[] zs = sampleRange(minZ, maxZ, 5);
        for (final int x : xs) {
            for (final int z : zs) {
                for (final int y : ys) {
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
     * Spreads up to samples evenly spaced integers from min to max, both ends included. Example:
     * 10 to 20 with 5 samples gives 10, 13, 15, 18, 20; a range of one value returns just min.
     */
    private static int[] sampleRange(final int min, final int max, final int samples)
    {
        if (max <= min || samples <= 1) {
            return new int[] { min };
        }

        final int count = Math.min(samples, (max - min) + 1);
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = min + (int) Math.round(((double) (max - min)) * ((double) i / (double) (count - 1)));
        }
        return values;
    }

    /**
     * Scales the vector down in place only when it is longer than max; its direction is kept.
     */
    private static void clampLength(final Vector3d v, final double max)
    {
        final double len2 = v.lengthSquared();
        final double max2 = max * max;
        if (len2 > max2) {
            final double f = max / Math.sqrt(len2);
            v.mul(f);
        }
    }

    /**
     * Normalizes in place, or sets the fallback when the length is near zero and dividing would
     * blow up.
     */
    private static void safeNormalize(final Vector3d v, final double fallbackX, final double fallbackY, final double fallbackZ)
    {
        final double len = v.length();
        if (len <= 1.0E-6) {
            v.set(fallbackX, fallbackY, fallbackZ);
            return;
        }
        v.div(len);
    }

    /**
     * Scan result: every list holds only blocks judged submerged when the scan ran.
     */
    private record WaterworksBlockScan(List<BlockPos> submergedFloaters, List<BallastTankSample> submergedBallastTanks, List<BlockPos> submergedRudderSurfaces, List<WeightedKeelSample> weightedKeelBlocks) {}

    /**
     * The world point and fill ratio are frozen at scan time and reused by the ballast step.
     */
    private record BallastTankSample(BlockPos pos, Vector3d worldPoint, double fillRatio, int clusterSize) {}

    private record WeightedKeelSample(BlockPos pos, int kg) {}

    /**
     * Per-level state: cached profiles by sub-level id plus one dirty flag for the whole level.
     */
    private static final class DisplacementProfileState
    {
        private final Map<UUID, DisplacementProfile> profiles = new HashMap<>();
        private boolean dirty;

        private void markDirty(final BlockPos pos)
        {
            this.dirty = true;
        }

        /**
         * Returns the flag and clears it, so each mark triggers only one rebuild tick.
         */
        private boolean consumeDirty()
        {
            final boolean wasDirty = this.dirty;
            this.dirty = false;
            return wasDirty;
        }
    }

    /**
     * Mutable holder for getStateInPlot, shared only within one profile build.
     */
    private static final class DisplacementChunkCache
    {
        private ChunkPos lastChunkPos;
        private LevelChunk lastChunk;
    }

    private record DisplacementProfile(UUID subLevelId, long builtGameTime, long plotSignature, List<DisplacementCell> cells, double totalVolume)
    {
        /**
         * No id and build time zero, so isExpired treats it as always stale.
         */
        private static final DisplacementProfile EMPTY = new DisplacementProfile(null, 0L, 0L, List.of(), 0.0);

        private boolean isExpired(final long gameTime)
        {
            // A build time of zero or less always counts as expired; otherwise more than 600 ticks
            // of age does.
            return this.builtGameTime <= 0L || gameTime - this.builtGameTime > DISPLACEMENT_PROFILE_MAX_AGE_TICKS;
        }

        private boolean isForDifferentPlot(final ServerSubLevel serverSubLevel)
        {
            final LevelPlot plot = serverSubLevel.getPlot();
            // A missing plot or bounds counts as a different plot, forcing a rebuild.
            return plot == null || plot.getBoundingBox() == null || this.plotSignature != WaterworksSableBallastCompat.plotSignature(plot.getBoundingBox());
        }
    }

    private static final class ColumnDisplacement
    {
        private final int x;
        private final int z;
        /**
         * Starts at Integer.MAX_VALUE and is replaced by the first include call, which always runs
         * right after construction.
         */
        private int minY = Integer.MAX_VALUE;
        private double solidVolume;

        private ColumnDisplacement(final int x, final int z)
        {
            this.x = x;
            this.z = z;
        }

        private void include(final int y, final double volume)
        {
            this.minY = Math.min(this.minY, y);
            this.solidVolume += volume;
        }

        private int x()
        {
            return this.x;
        }

        private int z()
        {
            return this.z;
        }

        private int minY()
        {
            return this.minY;
        }

        private double solidVolume()
        {
            return this.solidVolume;
        }
    }

    private record DisplacementCell(Vector3d localCenter, double volume) {}

    /**
     * displacedVolume is in block units; localCenterOfBuoyancy is in plot-local coordinates.
     */
    private record DisplacementSample(double displacedVolume, Vector3d localCenterOfBuoyancy)
    {
        private static final DisplacementSample EMPTY = new DisplacementSample(0.0, new Vector3d());
    }
}
