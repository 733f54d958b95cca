/*
 * Applies buoyancy and hull forces to every live physics sub-level near water, once per
 * pre-physics tick. The event handler filters sub-levels by distance to water and by mass. It then
 * fetches a per-sub-level displacement profile, which is cached per level under the sub-level's
 * UUID, and samples how far each profile cell is immersed. The resulting hull sample feeds
 * ShipHydrodynamicsSystem and horizontal drag. Component blocks listed in the profile are then
 * scanned for ballast tanks, floaters, rudder surfaces, keel weights and flooding loads, and all
 * of their forces go to the same ballast force group. Profiles are rebuilt when missing, older
 * than 600 ticks, marked dirty, or when the plot bounds change, and are pruned for sub-levels no
 * longer present.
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
public final class WaterworksSableBallastCompat {
    /**
     * A ballast tank aims for a vertical speed of (0.5 - fillRatio) times this value, so an empty
     * tank targets +2.0 and a full tank targets -2.0.
     */
    private static final double TARGET_VELOCITY_SCALE = 4.0;
    /**
     * Gain that turns a tank's vertical-velocity error into force per unit of mass, before the
     * config scale and the division by cluster size.
     */
    private static final double BALLAST_FORCE_SCALE = 0.16;
    /**
     * Upward speed that floaters aim for when they are two or more blocks below the surface;
     * closer to the surface it tapers linearly toward zero.
     */
    private static final double FLOATER_TARGET_VELOCITY = 3.85;
    private static final double FLOATER_FORCE_SCALE = 0.24;
    /**
     * Per-mass force cap shared by floaters and ballast tanks; it only binds for very large
     * velocity errors, since an error of 2 at gain 0.16 asks for just 0.32 per unit of mass.
     */
    private static final double MAX_BALLAST_FORCE_PER_MASS = 4000.0;
    /**
     * Rudder lateral drag per unit of mass per unit of sideways speed, split across all submerged
     * rudder surfaces.
     */
    private static final double RUDDER_DRAG_COEFFICIENT = 0.18;
    private static final double MAX_RUDDER_FORCE_PER_MASS = 0.16;
    /**
     * Base righting force per unit of mass, multiplied by keel moment and sailing freedom in
     * applyWeightedKeelRighting.
     */
    private static final double KEEL_RIGHTING_FORCE_PER_MASS = 0.9;
    private static final double MAX_KEEL_RIGHTING_FORCE_PER_MASS = 2.4;
    /**
     * Each flooded block asks for 60 units of downward force, while MAX_FLOOD_FORCE_PER_MASS caps
     * the total across all compartments.
     */
    private static final double FLOOD_WATER_FORCE_PER_BLOCK = 60.0;
    private static final double MAX_FLOOD_FORCE_PER_MASS = 0.85;
    /**
     * Volume credited to each virtual cell placed above the lowest solid block of a column, so
     * that open-topped hulls still displace water.
     */
    private static final double HULL_ENVELOPE_CELL_VOLUME = 0.85;
    /**
     * Number of cells above a column's lowest solid block that may receive virtual envelope
     * volume.
     */
    private static final int HULL_ENVELOPE_EXTRA_DRAFT_CELLS = 2;
    /**
     * Caps how many rudder surfaces one scan collects, which bounds the point forces queued per
     * tick.
     */
    private static final int MAX_RUDDER_SURFACES = 96;
    /**
     * Profiles older than this many game ticks are rebuilt even if nothing marked them dirty.
     */
    private static final long DISPLACEMENT_PROFILE_MAX_AGE_TICKS = 600L;
    /**
     * Weak level keys let an unreferenced level be collected together with its profiles; every
     * access synchronizes on this map itself.
     */
    private static final Map<ServerLevel, DisplacementProfileState> DISPLACEMENT_PROFILES = new WeakHashMap<>();

    private WaterworksSableBallastCompat() {
    }

    /**
     * Drops cached profiles whose local bounds, inflated by one block, contain pos; a null pos
     * clears every profile for the level, and a null level does nothing. The position is tested
     * against plot-local bounds, so callers must pass a position in the plot's own coordinates.
     */
    public static void markDisplacementDirty(ServerLevel level, BlockPos pos) {
        if (level == null) {
            return;
        }
        synchronized (DISPLACEMENT_PROFILES) {
            DISPLACEMENT_PROFILES.computeIfAbsent(level, ignored -> new DisplacementProfileState()).markDirty(pos);
        }
    }

    /**
     * The steps run in order for each sub-level: buoyancy first, because its hull sample feeds
     * hydrodynamics and drag, then the block-based forces. Pruning runs once after the loop.
     */
    @SubscribeEvent
    public static void onSablePrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
        if (event == null) {
            return;
        }

        ServerLevel level = event.getPhysicsSystem().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        // A non-positive or non-finite step skips the whole tick, including the line manager and
        // profile pruning.
        double timeStep = event.getTimeStep();
        if (timeStep <= 0.0 || Double.isNaN(timeStep) || Double.isInfinite(timeStep)) {
            return;
        }
        WaterworksLineManager.get(level).prePhysicsTick(event.getPhysicsSystem());

        BuoyancyWaterSampler water = new BuoyancyWaterSampler(level);
        // Collects the id of every live sub-level, including ones skipped later for being away
        // from water, so that pruning keeps their cached profiles.
        Set<UUID> activeSubLevels = new HashSet<>();
        for (var subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                continue;
            }
            if (serverSubLevel.getUniqueId() != null) {
                activeSubLevels.add(serverSubLevel.getUniqueId());
            }
            BoundingBox3dc bounds = serverSubLevel.boundingBox();
            // A cheap comparison between the bounds and the ocean surface runs before the mass
            // tracker and fluid sampling.
            if (bounds == null || !mightTouchWater(level, bounds)) {
                continue;
            }

            MassData massTracker = serverSubLevel.getMassTracker();
            if (massTracker == null || massTracker.isInvalid()) {
                continue;
            }
            double subLevelMass = massTracker.getMass();
            if (subLevelMass <= 0.0) {
                continue;
            }
            Vector3d currentVelocity = event.getPhysicsSystem().getPipeline().getLinearVelocity(serverSubLevel, new Vector3d());
            // Continues only if water blocks are found inside the box or the ocean exposure at the
            // box's horizontal center is positive.
            if (!vehicleTouchesWater(level, bounds) && OceanEnvironment.exposure(level, (bounds.minX() + bounds.maxX()) * 0.5, (bounds.minZ() + bounds.maxZ()) * 0.5) <= 0.0) {
                continue;
            }
            // Passing false means the profile is rebuilt only when it is missing, expired or for
            // different plot bounds.
            DisplacementProfile profile = displacementProfile(level, serverSubLevel, false);
            // The hull sample carries displaced volume, buoyancy center, water current and slam
            // impact on to the hydrodynamics tick and the horizontal drag.
            ShipHydrodynamicsSystem.HullSample hullSample = applyDisplacementForces(level, serverSubLevel, currentVelocity, subLevelMass, profile, water, event.getPhysicsSystem().getPipeline().getAngularVelocity(serverSubLevel, new Vector3d()));
            ShipHydrodynamicsSystem.tick(level, serverSubLevel, currentVelocity, subLevelMass, hullSample, timeStep);
            // Scans only the component positions stored in the profile, so a newly placed floater
            // or tank is seen only after the profile is rebuilt.
            WaterworksBlockScan scan = scanWaterworksBlocks(level, serverSubLevel, profile.components());
            applyBallastTankForces(level, serverSubLevel, scan, currentVelocity, subLevelMass);
            applyFloaterForces(level, serverSubLevel, scan, currentVelocity, subLevelMass);
            // A null group makes the drag fetch the ballast group itself; the drag pulls the hull
            // toward the sampled water current rather than toward rest.
            applyHorizontalDrag(serverSubLevel, null, currentVelocity, subLevelMass, hullSample.waterVelocity());
            applyRudderSurfaceDrag(serverSubLevel, scan, currentVelocity, subLevelMass);
            applyWeightedKeelRighting(serverSubLevel, scan, currentVelocity, subLevelMass);
            applyFloodingForces(level, serverSubLevel, subLevelMass);
        }
        // Runs after the loop so that every live id has already been collected.
        pruneDisplacementProfiles(level, activeSubLevels);
        ShipHydrodynamicsSystem.prune(level, activeSubLevels);
    }

    /**
     * Queues buoyancy as at most two point forces along local up and returns the hull sample, with
     * slam impact added, for the later systems.
     */
    private static ShipHydrodynamicsSystem.HullSample applyDisplacementForces(ServerLevel level, ServerSubLevel serverSubLevel, Vector3d currentVelocity, double subLevelMass, DisplacementProfile profile, BuoyancyWaterSampler water, Vector3d angularVelocity) {
        if (!WaterworksConfig.waterDisplacementEnabled() || subLevelMass <= 0.0) return ShipHydrodynamicsSystem.HullSample.empty();

        DisplacementSample sample = sampleDisplacement(level, serverSubLevel, profile, water);
        if (sample.displacedVolume() <= 0.0) return ShipHydrodynamicsSystem.HullSample.empty();

        // Copies the vectors so that the returned hull sample does not share objects with the
        // sample's records.
        ShipHydrodynamicsSystem.HullSample hullSample = new ShipHydrodynamicsSystem.HullSample(sample.displacedVolume(), new Vector3d(sample.localCenterOfBuoyancy()), new Vector3d(sample.waterVelocity()));
        QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        // Without a force group the hull sample is still returned, so hydrodynamics keeps seeing
        // the displaced volume.
        if (forceGroup == null) return hullSample;

        // World up is turned into the sub-level's local frame, because queued forces are given in
        // local coordinates; safeNormalize falls back to +Y for a degenerate result.
        Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);
        // Storm energy scales slam strength from 25% in calm water up to 100% when energy is 1.
        double stormEnergy = OceanSwellState.sample(level).energy();
        double impact = 0.0;
        Vector3d impactPoint = new Vector3d();
        Vector3d centerOfMass = new Vector3d(serverSubLevel.getMassTracker().getCenterOfMass());
        // Forces are summed separately by sign, so that upward and downward pushes each act at
        // their own force-weighted center; a combined sum could cancel to near zero and leave the
        // center undefined.
        double positiveForce = 0.0, negativeForce = 0.0;
        Vector3d positiveMoment = new Vector3d(), negativeMoment = new Vector3d();
        for (DisplacementPoint point : sample.points()) {
            // The share is the point's fraction of the larger of total profile volume and
            // displaced volume, which keeps the shares from summing above 1. For example, total
            // 200 and a point volume of 5 give a share of 0.025.
            double share = point.displacedVolume() / Math.max(profile.totalVolume(), sample.displacedVolume());
            // The lever arm from the center of mass is rotated into world orientation, so it can
            // be combined with the world angular velocity to get the point's vertical speed.
            Vector3d arm = new Vector3d(point.localCenter()).sub(centerOfMass);
            serverSubLevel.logicalPose().orientation().transform(arm);
            double pointVy = OceanBuoyancy.verticalPointSpeed(currentVelocity.y, angularVelocity.x, angularVelocity.z, arm.x, arm.z);
            // Entry is positive when the water rises faster than the hull point, which means the
            // point is being driven into the water.
            double entry = point.verticalWaterVelocity() - pointVy;
            // A slam needs a cell that was just entering, is less than 85% immersed and has an
            // entry speed above 1.2. Its strength ramps from 0 to 1 between 1.2 and 6.2, so an
            // entry of 3.7 gives 0.5.
            double slam = point.entering() && point.immersion() < 0.85 && entry > 1.2 ? Math.min(1.0, (entry - 1.2) / 5.0) : 0.0;
            double force = OceanBuoyancy.force(point.displacedVolume(), share, subLevelMass, entry, WaterworksConfig.displacementForcePerBlock(), WaterworksConfig.displacementVerticalDamping(), WaterworksConfig.displacementMaxForcePerMass());
            if (slam > 0.0) {
                // The extra force grows with entry squared, capped at 9 (entry 3). The total is
                // then capped at the configured per-mass maximum times this point's share of mass.
                double added = subLevelMass * share * WaterworksConfig.oceanSlamStrength() * Math.min(9.0, entry * entry) * (0.25 + 0.75 * stormEnergy);
                force = Math.min(force + added, WaterworksConfig.displacementMaxForcePerMass() * subLevelMass * share);
            }
            // Keeps the strongest slam that pushes upward, converting its location to world
            // coordinates for the hull sample.
            if (force > 0.0 && slam > impact) { impact = slam; impactPoint.set(point.localCenter()); serverSubLevel.logicalPose().transformPosition(impactPoint); }
            // The negated comparison also skips a NaN force.
            if (!(Math.abs(force) > 1.0e-6)) continue;
            if (force > 0.0) { positiveForce += force; positiveMoment.fma(force, point.localCenter()); }
            else { negativeForce += force; negativeMoment.fma(force, point.localCenter()); }
        }
        // Dividing the summed moment by the summed force gives the force-weighted mean local
        // center. For example, 30 at y=2 and 10 at y=6 give y=(60+60)/40=3.
        if (positiveForce > 0.0) forceGroup.applyAndRecordPointForce(positiveMoment.div(positiveForce), new Vector3d(localUp).mul(positiveForce));
        // Both the moment and the sum are negative here, so the division again yields positive
        // weights and a proper mean point.
        if (negativeForce < 0.0) forceGroup.applyAndRecordPointForce(negativeMoment.div(negativeForce), new Vector3d(localUp).mul(negativeForce));
        return new ShipHydrodynamicsSystem.HullSample(hullSample.displacedVolume(), hullSample.localCenterOfBuoyancy(),
                hullSample.waterVelocity(), impact, impactPoint);
    }

    /**
     * Returns the cached profile when it is still valid; otherwise it builds one outside the lock
     * and stores it, replacing whatever entry is present.
     */
    private static DisplacementProfile displacementProfile(ServerLevel level, ServerSubLevel serverSubLevel, boolean forceProfileRebuild) {
        UUID id = serverSubLevel.getUniqueId();
        if (id == null) {
            return DisplacementProfile.EMPTY;
        }
        // The game time is read once, so the expiry test and the new profile's timestamp agree.
        long gameTime = level.getGameTime();
        synchronized (DISPLACEMENT_PROFILES) {
            DisplacementProfileState state = DISPLACEMENT_PROFILES.computeIfAbsent(level, ignored -> new DisplacementProfileState());
            DisplacementProfile profile = state.profiles.get(id);
            boolean rebuild = forceProfileRebuild
                    || profile == null
                    || profile.isExpired(gameTime)
                    || profile.isForDifferentPlot(serverSubLevel);
            if (!rebuild) {
                return profile;
            }
        }
        // The build runs without holding the map lock, so dirty marks and other callers are not
        // blocked during the block scan.
        DisplacementProfile profile = buildDisplacementProfile(serverSubLevel, gameTime);
        synchronized (DISPLACEMENT_PROFILES) {
            DisplacementProfileState state = DISPLACEMENT_PROFILES.computeIfAbsent(level, ignored -> new DisplacementProfileState());
            state.profiles.put(id, profile);
        }
        return profile;
    }

    /**
     * Walks every block of the inclusive plot bounds and records a cell for each block with
     * volume, plus the positions of component blocks. It then adds virtual envelope cells above
     * each column's lowest solid block.
     */
    private static DisplacementProfile buildDisplacementProfile(ServerSubLevel serverSubLevel, long gameTime) {
        LevelPlot plot = serverSubLevel.getPlot();
        if (plot == null || plot.getBoundingBox() == null) {
            return DisplacementProfile.EMPTY;
        }

        BoundingBox3ic bounds = plot.getBoundingBox();
        // The one-chunk cache is shared by both passes; the innermost z loop usually stays inside
        // one chunk.
        DisplacementChunkCache cache = new DisplacementChunkCache();
        List<DisplacementCell> cells = new ArrayList<>();
        List<BlockPos> components = new ArrayList<>();
        // Volumes are memoized per block state; a null state is a valid HashMap key and maps to 0.
        Map<BlockState, Double> volumes = new HashMap<>();
        Map<Long, ColumnDisplacement> columns = new HashMap<>();
        double totalVolume = 0.0;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos localPos = new BlockPos(x, y, z);
                    BlockState state = getStateInPlot(plot, localPos, cache);
                    // Components are recorded before the volume check, so a component block with
                    // no volume is still scanned later.
                    if (state != null && (state.is(WaterworksBlocks.FLOATER.get())
                            || state.is(WaterworksBlocks.BALLAST_TANK.get())
                            || state.is(WaterworksBlocks.WEIGHTED_BALLAST.get())
                            || isRudderSurface(state))) components.add(localPos);
                    double localVolume = volumes.computeIfAbsent(state, WaterworksSableBallastCompat::displacementVolume);
                    // Air, water, waterlogged and shapeless non-blocking states contribute no
                    // cell.
                    if (localVolume <= 1.0e-5) continue;
                    cells.add(new DisplacementCell(new Vector3d(x + 0.5, y + 0.5, z + 0.5), localVolume));
                    // Each x/z column tracks its lowest occupied y and its summed volume for the
                    // envelope pass.
                    long columnKey = columnKey(x, z);
                    ColumnDisplacement column = columns.get(columnKey);
                    if (column == null) columns.put(columnKey, column = new ColumnDisplacement(x, z));
                    column.include(y, localVolume);
                    totalVolume += localVolume;
                }
            }
        }

        // Fill a few empty cells above the lowest solid block of each column with
        // virtual envelope volume, so open-topped hulls still displace water.
        for (ColumnDisplacement column : columns.values()) {
            // A column with less than 0.35 solid volume, for example one holding only a 0.25
            // block, gets no envelope.
            if (column.solidVolume() < 0.35) continue;
            // With a lowest solid y of 10, cells 11 and 12 are candidates, unless the plot top is
            // lower.
            int virtualTop = Math.min(bounds.maxY(), column.minY() + HULL_ENVELOPE_EXTRA_DRAFT_CELLS);
            for (int y = column.minY() + 1; y <= virtualTop; y++) {
                BlockPos localPos = new BlockPos(column.x(), y, column.z());
                BlockState state = getStateInPlot(plot, localPos, cache);
                // Only empty or water cells get virtual volume; solid cells were already counted
                // in the first pass.
                if (volumes.computeIfAbsent(state, WaterworksSableBallastCompat::displacementVolume) > 1.0e-5) continue;
                cells.add(new DisplacementCell(new Vector3d(column.x() + 0.5, y + 0.5, column.z() + 0.5),
                        HULL_ENVELOPE_CELL_VOLUME));
                totalVolume += HULL_ENVELOPE_CELL_VOLUME;
            }
        }
        // An empty profile still keeps its components and bounds, so the block scan and dirty
        // matching keep working.
        if (cells.isEmpty() || totalVolume <= 1.0e-5) {
            // Block bounds are inclusive, so one is added to each max to make the AABB cover the
            // far blocks fully.
            return new DisplacementProfile(serverSubLevel.getUniqueId(), gameTime, plotSignature(bounds), List.of(), 0.0, List.copyOf(components), new AABB(
                    bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0));
        }
        return new DisplacementProfile(serverSubLevel.getUniqueId(), gameTime, plotSignature(bounds), List.copyOf(cells), totalVolume, List.copyOf(components), new AABB(
                bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0));
    }

    /**
     * Samples at most a budgeted number of cells by stride and scales each sample to represent its
     * skipped neighbours. It returns the immersed volume, its local center, the volume-weighted
     * water current and the per-point data.
     */
    private static DisplacementSample sampleDisplacement(ServerLevel level, ServerSubLevel serverSubLevel, DisplacementProfile profile, BuoyancyWaterSampler water) {
        if (profile == null || profile.cells().isEmpty()) {
            return DisplacementSample.EMPTY;
        }

        int cellCount = profile.cells().size();
        // At least 128 samples are taken whatever the config says.
        int budget = Math.max(128, WaterworksConfig.displacementSampleBudget());
        // For example, 1001 cells with budget 256 give step 4, 251 samples, and each sample stands
        // for about 3.99 cells.
        int step = Math.max(1, (int) Math.ceil((double) cellCount / budget));
        int sampleCount = (cellCount + step - 1) / step;
        double representedCells = (double) cellCount / sampleCount;
        double displacedVolume = 0.0;
        double weightedX = 0.0;
        double weightedY = 0.0;
        double weightedZ = 0.0;
        double waterX = 0.0;
        double waterZ = 0.0;
        double waterY = 0.0;
        List<DisplacementPoint> points = new ArrayList<>(sampleCount);
        level.getGameTime();

        for (int i = 0; i < cellCount; i += step) {
            DisplacementCell cell = profile.cells().get(i);
            Vector3d worldCenter = new Vector3d(cell.localCenter());
            // Cells are stored in plot-local coordinates; the pose places them in the world to
            // sample the water there.
            serverSubLevel.logicalPose().transformPosition(worldCenter);

            BuoyancyWaterSampler.Water wave = water.sample(worldCenter.x, worldCenter.z);
            double waterSurface = wave.surface();
            double submergedFraction = OceanBuoyancy.immersion(waterSurface, worldCenter.y);
            // A cell counts as entering only if it has a previous reading below 0.2 and has risen
            // by more than 0.02. The NaN initial value rules out the first tick, and only strided
            // cells update their reading.
            boolean entering = Double.isFinite(cell.lastImmersion) && cell.lastImmersion < 0.2 && submergedFraction > cell.lastImmersion + 0.02;
            cell.lastImmersion = submergedFraction;
            // Cells at or below 1% immersion are dropped, but their immersion reading has already
            // been stored for the next tick.
            if (submergedFraction <= 0.01) {
                continue;
            }

            // Multiplying by the represented cell count makes the sampled sum approximate the
            // whole hull's immersed volume.
            double volume = cell.volume() * submergedFraction * representedCells;
            displacedVolume += volume;
            weightedX += cell.localCenter().x * volume;
            weightedY += cell.localCenter().y * volume;
            weightedZ += cell.localCenter().z * volume;
            waterX += wave.horizontalX() * volume;
            waterZ += wave.horizontalZ() * volume;
            waterY += wave.verticalVelocity() * volume;
            points.add(new DisplacementPoint(cell.localCenter(), volume, submergedFraction, wave.verticalVelocity(), entering));
        }

        if (displacedVolume <= 0.01) {
            return DisplacementSample.EMPTY;
        }

        // All averages are weighted by immersed volume; the horizontal current vector has zero y,
        // and the vertical water speed is kept separately.
        return new DisplacementSample(displacedVolume, new Vector3d(weightedX / displacedVolume, weightedY / displacedVolume, weightedZ / displacedVolume), new Vector3d(waterX / displacedVolume, 0.0, waterZ / displacedVolume), waterY / displacedVolume, List.copyOf(points));
    }

    /**
     * Removes this level's profiles whose sub-level ids were not seen in this tick; a null set
     * leaves everything in place.
     */
    private static void pruneDisplacementProfiles(ServerLevel level, Set<UUID> activeSubLevels) {
        if (activeSubLevels == null) {
            return;
        }

        synchronized (DISPLACEMENT_PROFILES) {
            DisplacementProfileState state = DISPLACEMENT_PROFILES.get(level);
            if (state != null) {
                state.profiles.keySet().removeIf(id -> !activeSubLevels.contains(id));
            }
        }
    }

    /**
     * A 64-bit xor-then-multiply hash of the six bounds, so moving or resizing the plot almost
     * always changes the value and triggers a rebuild.
     */
    private static long plotSignature(BoundingBox3ic bounds) {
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
     * Sums the volumes of the block's shape boxes, clamped to 0..1; a bottom slab of 1×0.5×1 gives
     * 0.5.
     */
    private static double displacementVolume(BlockState state) {
        if (state == null || state.isAir() || state.getFluidState().is(FluidTags.WATER)) {
            return 0.0;
        }

        // The shape is taken with an empty getter at the origin, so shapes that depend on
        // neighbours use their default form. The outline shape is the fallback when there is no
        // collision shape.
        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
        if (shape.isEmpty()) {
            // With no shape at all, only blocks that block motion count as one full block.
            return state.blocksMotion() ? 1.0 : 0.0;
        }

        double volume = 0.0;
        for (AABB box : shape.toAabbs()) {
            volume += Math.max(0.0, box.getXsize()) * Math.max(0.0, box.getYsize()) * Math.max(0.0, box.getZsize());
        }
        return Mth.clamp(volume, 0.0, 1.0);
    }

    /**
     * Holds a single loaded chunk and reloads it only when the position crosses into another
     * chunk. It returns null when the plot has no chunk there, which counts as zero volume.
     */
    private static BlockState getStateInPlot(LevelPlot plot, BlockPos pos, DisplacementChunkCache cache) {
        ChunkPos chunkPos = new ChunkPos(pos);
        if (cache.lastChunkPos == null || !cache.lastChunkPos.equals(chunkPos)) {
            cache.lastChunkPos = chunkPos;
            cache.lastChunk = plot.getChunk(plot.toLocal(chunkPos));
        }

        return cache.lastChunk != null ? cache.lastChunk.getBlockState(pos) : null;
    }

    /**
     * x goes in the high 32 bits and z in the low 32 bits; masking z stops a negative z from
     * sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Each submerged floater pushes toward a target rise speed with its share of the sub-level's
     * mass, so the total does not depend on how many floaters there are. The force group is
     * fetched only once some force is worth applying.
     */
    private static void applyFloaterForces(ServerLevel level, ServerSubLevel serverSubLevel, WaterworksBlockScan scan, Vector3d currentVelocity, double subLevelMass) {
        if (scan.submergedFloaters().isEmpty()) {
            return;
        }

        QueuedForceGroup forceGroup = null;
        int floaterCount = scan.submergedFloaters().size();
        for (BlockPos pos : scan.submergedFloaters()) {
            Vector3d worldPoint = toWorldPoint(serverSubLevel, pos);
            double targetVelocityY = FLOATER_TARGET_VELOCITY;
            double distanceToSurface = OceanEnvironment.surfaceHeight(level, worldPoint.x, worldPoint.z) - worldPoint.y;
            if (distanceToSurface <= 0.0) {
                // At or above the surface a small sink target lets the hull settle instead of
                // popping out; 1 block below the surface targets 1.925.
                targetVelocityY = -0.12;
            } else if (distanceToSurface < 2.0) {
                targetVelocityY *= distanceToSurface / 2.0;
            }
            double errorY = targetVelocityY - currentVelocity.y;
            // For example, an error of 3, mass 1000 and 4 floaters give 3×1000×0.24/4 = 180 per
            // floater.
            double verticalForce = errorY * subLevelMass * FLOATER_FORCE_SCALE / floaterCount;
            double maxForce = MAX_BALLAST_FORCE_PER_MASS * subLevelMass / floaterCount;
            verticalForce = Math.max(-maxForce, Math.min(maxForce, verticalForce));
            if (Math.abs(verticalForce) <= 1.0e-6) {
                continue;
            }
            if (forceGroup == null) {
                forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
            }
            applyVerticalForce(serverSubLevel, forceGroup, pos, verticalForce, maxForce);
        }
    }

    /**
     * Each submerged tank drives the hull toward a vertical speed set by its fill ratio. The force
     * is divided by the tank's cluster size, so a linked cluster acts as one tank.
     */
    private static void applyBallastTankForces(ServerLevel level, ServerSubLevel serverSubLevel, WaterworksBlockScan scan, Vector3d currentVelocity, double subLevelMass) {
        if (scan.submergedBallastTanks().isEmpty()) {
            return;
        }

        QueuedForceGroup forceGroup = null;
        for (BallastTankSample sample : scan.submergedBallastTanks()) {
            BlockPos pos = sample.pos();
            Vector3d worldPoint = sample.worldPoint();
            double fillRatio = sample.fillRatio();
            // A fill of 0.25 targets +1.0 and a fill of 0.75 targets -1.0; only rising targets are
            // tapered near the surface.
            double targetVelocityY = (0.5 - fillRatio) * TARGET_VELOCITY_SCALE;
            if (targetVelocityY > 0.0) {
                double distanceToSurface = OceanEnvironment.surfaceHeight(level, worldPoint.x, worldPoint.z) - worldPoint.y;
                if (distanceToSurface <= 0.0) {
                    targetVelocityY = -0.2;
                } else if (distanceToSurface < 2.0) {
                    targetVelocityY *= distanceToSurface / 2.0;
                }
            }
            double errorY = targetVelocityY - currentVelocity.y;
            // The cluster size is at least 1, which keeps the division defined.
            int clusterSize = Math.max(1, sample.clusterSize());
            double verticalForce = errorY * subLevelMass * BALLAST_FORCE_SCALE * WaterworksConfig.ballastSinkScale() / clusterSize;
            double maxForce = MAX_BALLAST_FORCE_PER_MASS * subLevelMass * WaterworksConfig.ballastSinkScale() / clusterSize;
            verticalForce = Math.max(-maxForce, Math.min(maxForce, verticalForce));
            if (Math.abs(verticalForce) <= 1.0e-6) {
                continue;
            }
            if (forceGroup == null) {
                forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
            }
            applyVerticalForce(serverSubLevel, forceGroup, pos, verticalForce, maxForce);
        }
    }

    /**
     * Reads the current block state at each stored component position, so blocks removed since the
     * profile was built drop out. Only submerged blocks are collected, keel weights included.
     */
    private static WaterworksBlockScan scanWaterworksBlocks(ServerLevel level, ServerSubLevel serverSubLevel, List<BlockPos> components) {
        List<BlockPos> submergedFloaters = new ArrayList<>();
        List<BallastTankSample> submergedBallastTanks = new ArrayList<>();
        List<BlockPos> submergedRudderSurfaces = new ArrayList<>();
        List<WeightedKeelSample> weightedKeelBlocks = new ArrayList<>();
        for (BlockPos pos : components) {
            BlockState state = level.getBlockState(pos);
            boolean floater = state.is(WaterworksBlocks.FLOATER.get());
            boolean ballast = state.is(WaterworksBlocks.BALLAST_TANK.get());
            boolean rudderSurface = isRudderSurface(state);
            boolean weightedKeel = state.is(WaterworksBlocks.WEIGHTED_BALLAST.get());
            if (!floater && !ballast && !rudderSurface && !weightedKeel) {
                continue;
            }
            Vector3d worldPoint = toWorldPoint(serverSubLevel, pos);
            if (!isSubmerged(level, worldPoint)) {
                continue;
            }
            if (floater) {
                submergedFloaters.add(pos);
            }
            if (ballast && level.getBlockEntity(pos) instanceof BallastTankBlockEntity ballastTank) {
                // Called for every submerged tank on every tick, before its fill ratio is read.
                ballastTank.shareFluidWithNeighbors();
                // A tank with no capacity reads as empty, which gives it a rising target.
                double fillRatio = ballastTank.getCapacity() <= 0 ? 0.0 : (double) ballastTank.getFluidAmount() / ballastTank.getCapacity();
                submergedBallastTanks.add(new BallastTankSample(pos, worldPoint, fillRatio, ballastTank.getClusterSize()));
            }
            if (rudderSurface && submergedRudderSurfaces.size() < MAX_RUDDER_SURFACES) {
                submergedRudderSurfaces.add(pos);
            }
            if (weightedKeel) {
                // A keel block without the KG property, or with 0 kg, is ignored.
                int kg = state.hasProperty(WeightedBallastBlock.KG) ? state.getValue(WeightedBallastBlock.KG) : 0;
                if (kg > 0) {
                    weightedKeelBlocks.add(new WeightedKeelSample(pos, kg));
                }
            }
        }
        return new WaterworksBlockScan(submergedFloaters, submergedBallastTanks, submergedRudderSurfaces, weightedKeelBlocks);
    }

    /**
     * Pushes along local up, the world vertical seen from the hull, at the block's center, with
     * length clamped to the given maximum.
     */
    private static void applyVerticalForce(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup, BlockPos pos, double verticalForce, double maxForce) {
        if (forceGroup == null || Math.abs(verticalForce) <= 1.0e-6) {
            return;
        }

        Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);

        Vector3d verticalImpulse = localUp.mul(verticalForce);
        clampLength(verticalImpulse, Math.abs(maxForce));

        Vector3d localPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        forceGroup.applyAndRecordPointForce(localPoint, verticalImpulse);
    }

    /**
     * A point counts as submerged if its block holds water or it lies at or below the ocean
     * surface height.
     */
    private static boolean isSubmerged(ServerLevel level, Vector3d worldPoint) {
        BlockPos worldPos = BlockPos.containing(worldPoint.x, worldPoint.y, worldPoint.z);
        return level.getFluidState(worldPos).is(FluidTags.WATER) || worldPoint.y <= OceanEnvironment.surfaceHeight(level, worldPoint.x, worldPoint.z);
    }

    private static Vector3d toWorldPoint(ServerSubLevel serverSubLevel, BlockPos pos) {
        Vector3d worldPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        serverSubLevel.logicalPose().transformPosition(worldPoint);
        return worldPoint;
    }

    /**
     * Horizontal drag is proportional to the hull's speed relative to the water current and is
     * applied at the pose position in local coordinates. Drag of magnitude 0.01 or less is
     * skipped.
     */
    private static void applyHorizontalDrag(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup, Vector3d currentVelocity, double mass, Vector3d waterVelocity) {
        QueuedForceGroup dragForceGroup = forceGroup != null ? forceGroup : serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        double resistanceMass = ShipHydrodynamicsSystem.resistanceMass(mass);
        double waterX = waterVelocity == null ? 0.0 : waterVelocity.x;
        double waterZ = waterVelocity == null ? 0.0 : waterVelocity.z;
        Vector3d drag = new Vector3d(
                (waterX - currentVelocity.x) * resistanceMass * WaterworksConfig.waterDragCoefficient(),
                0.0,
                (waterZ - currentVelocity.z) * resistanceMass * WaterworksConfig.waterDragCoefficient()
        );
        if (drag.lengthSquared() <= 1.0e-4) {
            return;
        }

        // Converts the world-space drag into the sub-level's local frame before queuing it.
        serverSubLevel.logicalPose().transformNormalInverse(drag);
        Vector3d localPoint = new Vector3d(serverSubLevel.logicalPose().position());
        serverSubLevel.logicalPose().transformPositionInverse(localPoint);
        dragForceGroup.applyAndRecordPointForce(localPoint, drag);
    }

    /**
     * Opposes sideways motion along the hull's local x axis, split evenly across the submerged
     * rudder surfaces.
     */
    private static void applyRudderSurfaceDrag(ServerSubLevel serverSubLevel, WaterworksBlockScan scan, Vector3d currentVelocity, double mass) {
        if (scan.submergedRudderSurfaces().isEmpty() || currentVelocity == null) {
            return;
        }

        Vector3d worldRight = new Vector3d(1.0, 0.0, 0.0);
        serverSubLevel.logicalPose().orientation().transform(worldRight);
        safeNormalize(worldRight, 1.0, 0.0, 0.0);

        // Only the horizontal part of the lateral axis is used, so vertical motion never produces
        // rudder drag.
        double lateralVelocity = currentVelocity.x * worldRight.x + currentVelocity.z * worldRight.z;
        if (Math.abs(lateralVelocity) <= 0.01) {
            return;
        }

        QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return;
        }

        // For example, a lateral speed of 2, mass 1000 and 4 surfaces ask for -90 each, which is
        // clamped to -40 because the cap is 0.16×1000/4.
        double forcePerSurface = -lateralVelocity * mass * RUDDER_DRAG_COEFFICIENT / Math.max(1, scan.submergedRudderSurfaces().size());
        double maxForce = MAX_RUDDER_FORCE_PER_MASS * mass / Math.max(1, scan.submergedRudderSurfaces().size());
        forcePerSurface = Mth.clamp(forcePerSurface, -maxForce, maxForce);
        if (Math.abs(forcePerSurface) <= 1.0e-6) {
            return;
        }

        // The force is converted to local once, and each surface gets its own copy.
        Vector3d localForce = new Vector3d(worldRight).mul(forcePerSurface);
        serverSubLevel.logicalPose().transformNormalInverse(localForce);
        for (BlockPos pos : scan.submergedRudderSurfaces()) {
            Vector3d localPoint = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            forceGroup.applyAndRecordPointForce(localPoint, new Vector3d(localForce));
        }
    }

    /**
     * Pushes the hull back toward level with couples whose strength grows with how far weighted
     * blocks sit below the plot center, weighted by their kg.
     */
    private static void applyWeightedKeelRighting(ServerSubLevel serverSubLevel, WaterworksBlockScan scan, Vector3d currentVelocity, double mass) {
        if (scan.weightedKeelBlocks().isEmpty() || mass <= 0.0) {
            return;
        }

        Vector3d localCenter = forceApplicationCenter(serverSubLevel);
        double totalKg = 0.0;
        double weightedArm = 0.0;
        for (WeightedKeelSample sample : scan.weightedKeelBlocks()) {
            // The arm is the block's depth below the plot center, at least 0.25, so keel blocks
            // above the center still count a little.
            double arm = Math.max(0.25, localCenter.y - (sample.pos().getY() + 0.5));
            totalKg += sample.kg();
            weightedArm += sample.kg() * arm;
        }
        if (totalKg <= 0.0 || weightedArm <= 0.0) {
            return;
        }

        Vector3d localRightWorld = new Vector3d(1.0, 0.0, 0.0);
        Vector3d localForwardWorld = new Vector3d(0.0, 0.0, 1.0);
        serverSubLevel.logicalPose().orientation().transform(localRightWorld);
        serverSubLevel.logicalPose().orientation().transform(localForwardWorld);
        // When neither the local right nor the local forward axis has a vertical component, the
        // hull is level and nothing is applied.
        if (Math.abs(localRightWorld.y) <= 1.0e-6 && Math.abs(localForwardWorld.y) <= 1.0e-6) {
            return;
        }

        double speed = horizontalSpeed(currentVelocity);
        // Freedom is 1.05 at rest and falls linearly to 0.5 at a horizontal speed of 3.85, so a
        // fast hull is righted less.
        double sailingFreedom = Mth.clamp(1.05 - speed / 7.0, 0.5, 1.05);
        // For example, two 500 kg blocks 3 below the center give 3000; with mass 10000 the divisor
        // is 180, and the ratio clamps to 2.75.
        double keelMoment = Mth.clamp(weightedArm / Math.max(32.0, mass * 0.018), 0.0, 2.75);
        double forceScale = KEEL_RIGHTING_FORCE_PER_MASS * keelMoment * sailingFreedom;
        double maxForce = MAX_KEEL_RIGHTING_FORCE_PER_MASS * mass;
        // The roll force opposes the tilt of local right; a right-axis y of 0.1 with scale about
        // 2.6 and mass 10000 gives about -2600, well under the cap.
        double rollForce = Mth.clamp(-localRightWorld.y * forceScale * mass, -maxForce, maxForce);
        double pitchForce = Mth.clamp(-localForwardWorld.y * forceScale * mass, -maxForce, maxForce);
        if (Math.abs(rollForce) <= 1.0e-6 && Math.abs(pitchForce) <= 1.0e-6) {
            return;
        }

        QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return;
        }

        BoundingBox3dc bounds = serverSubLevel.boundingBox();
        // Lever arms are 48% of the world box width, clamped to 2..20 blocks, or 3 when there is
        // no box.
        double leverX = bounds == null ? 3.0 : Mth.clamp((bounds.maxX() - bounds.minX()) * 0.48, 2.0, 20.0);
        double leverZ = bounds == null ? 3.0 : Mth.clamp((bounds.maxZ() - bounds.minZ()) * 0.48, 2.0, 20.0);
        Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);

        if (Math.abs(rollForce) > 1.0e-6) {
            applyVerticalPair(forceGroup, localCenter, localUp, leverX, 0.0, rollForce);
        }
        if (Math.abs(pitchForce) > 1.0e-6) {
            applyVerticalPair(forceGroup, localCenter, localUp, 0.0, leverZ, pitchForce);
        }
    }

    /**
     * Pushes each flooded compartment down at its local center. Loads are applied in list order
     * until a total of 0.85×mass is used up, so with mass 1000, loads of 600 and 480 get 600 and
     * 250.
     */
    private static void applyFloodingForces(ServerLevel level, ServerSubLevel serverSubLevel, double mass) {
        if (mass <= 0.0 || serverSubLevel.getUniqueId() == null) {
            return;
        }

        List<CompartmentFloodingSystem.FloodLoad> loads = CompartmentFloodingSystem.floodLoads(level, serverSubLevel.getUniqueId());
        if (loads.isEmpty()) {
            return;
        }

        QueuedForceGroup forceGroup = serverSubLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup == null) {
            return;
        }

        Vector3d localDown = new Vector3d(0.0, -1.0, 0.0);
        serverSubLevel.logicalPose().transformNormalInverse(localDown);
        safeNormalize(localDown, 0.0, -1.0, 0.0);

        double maxTotalForce = MAX_FLOOD_FORCE_PER_MASS * mass;
        double appliedTotal = 0.0;
        for (CompartmentFloodingSystem.FloodLoad load : loads) {
            if (load.filledBlocks() <= 0.0 || appliedTotal >= maxTotalForce) {
                continue;
            }
            double desiredForce = load.filledBlocks() * FLOOD_WATER_FORCE_PER_BLOCK;
            double remainingForce = maxTotalForce - appliedTotal;
            double force = Math.min(desiredForce, remainingForce);
            if (force <= 1.0e-6) {
                continue;
            }
            Vector3d localForce = new Vector3d(localDown).mul(force);
            forceGroup.applyAndRecordPointForce(new Vector3d(load.localCenter()), localForce);
            appliedTotal += force;
        }
    }

    private static double horizontalSpeed(Vector3d velocity) {
        if (velocity == null || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)) {
            return 0.0;
        }
        return Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    }

    /**
     * Returns the center of the inclusive plot bounds, where bounds 0..15 give 8.0. Without a plot
     * it returns the pose position expressed in local coordinates.
     */
    private static Vector3d forceApplicationCenter(ServerSubLevel serverSubLevel) {
        if (serverSubLevel.getPlot() != null && serverSubLevel.getPlot().getBoundingBox() != null) {
            BoundingBox3ic bounds = serverSubLevel.getPlot().getBoundingBox();
            return new Vector3d(
                    (bounds.minX() + bounds.maxX() + 1.0) * 0.5,
                    (bounds.minY() + bounds.maxY() + 1.0) * 0.5,
                    (bounds.minZ() + bounds.maxZ() + 1.0) * 0.5
            );
        }
        Vector3d localPoint = new Vector3d(serverSubLevel.logicalPose().position());
        serverSubLevel.logicalPose().transformPositionInverse(localPoint);
        return localPoint;
    }

    /**
     * Applies equal and opposite forces at mirrored offsets, so the net force is zero and only a
     * turning moment remains.
     */
    private static void applyVerticalPair(QueuedForceGroup forceGroup, Vector3d localCenter, Vector3d localUp, double offsetX, double offsetZ, double force) {
        Vector3d positivePoint = new Vector3d(localCenter.x + offsetX, localCenter.y, localCenter.z + offsetZ);
        Vector3d negativePoint = new Vector3d(localCenter.x - offsetX, localCenter.y, localCenter.z - offsetZ);
        Vector3d positiveForce = new Vector3d(localUp).mul(force);
        Vector3d negativeForce = new Vector3d(localUp).mul(-force);
        forceGroup.applyAndRecordPointForce(positivePoint, positiveForce);
        forceGroup.applyAndRecordPointForce(negativePoint, negativeForce);
    }

    /**
     * Counts the mod's own rudder, or any block from two external namespaces whose registry path
     * contains both "sail" and "asym".
     */
    private static boolean isRudderSurface(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        if (state.is(WaterworksBlocks.RUDDER.get())) {
            return true;
        }

        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) {
            return false;
        }
        String namespace = key.getNamespace();
        String path = key.getPath();
        return ("aeronautics".equals(namespace) || "create_aeronautics".equals(namespace))
                && path.contains("sail")
                && (path.contains("asym") || path.contains("asymmetric"));
    }

    /**
     * True when the bounds overlap the band from 48 blocks below the surface to one block plus the
     * configured ocean height above it.
     */
    private static boolean mightTouchWater(ServerLevel level, BoundingBox3dc bounds) {
        double surface = OceanEnvironment.surfaceHeight(level, (bounds.minX() + bounds.maxX()) * 0.5, (bounds.minZ() + bounds.maxZ()) * 0.5);
        return bounds.minY() <= surface + 1.0 + WaterworksConfig.oceanMaxHeight() && bounds.maxY() >= surface - 48.0;
    }

    /**
     * Probes a grid of up to 5×6×5 positions, plus the top layer of each column, from the box
     * bottom up to one block above the surface. It stops at the first water found.
     */
    private static boolean vehicleTouchesWater(ServerLevel level, BoundingBox3dc bounds) {
        int minX = Mth.floor(bounds.minX());
        int maxX = Mth.floor(bounds.maxX());
        int minY = Mth.floor(bounds.minY());
        int maxY = Mth.floor(Math.min(bounds.maxY(), OceanEnvironment.surfaceHeight(level, (bounds.minX() + bounds.maxX()) * 0.5, (bounds.minZ() + bounds.maxZ()) * 0.5) + 1.0));
        int minZ = Mth.floor(bounds.minZ());
        int maxZ = Mth.floor(bounds.maxZ());
        if (minY > maxY) return false;
        int[] xs = sampleRange(minX, maxX, 5); int[] ys = sampleRange(minY, maxY, 6); int[] zs = sampleRange(minZ, maxZ, 5);
        for (int x : xs) for (int z : zs) {
            for (int y : ys) if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) return true;
            if (level.getFluidState(new BlockPos(x, maxY, z)).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /**
     * Returns evenly spaced inclusive samples: 0..10 with 5 samples gives 0, 3, 5, 8, 10. A span
     * smaller than the sample count yields every integer, and an empty span yields just min.
     */
    private static int[] sampleRange(int min, int max, int samples) {
        if (max <= min || samples <= 1) return new int[]{min};
        int count = Math.min(samples, max - min + 1);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = min + (int) Math.round((max - min) * (i / (double) (count - 1)));
        return values;
    }

    /**
     * Scales the vector down in place to the given length when it is longer; shorter vectors are
     * left unchanged.
     */
    private static void clampLength(Vector3d v, double max) {
        double len2 = v.lengthSquared();
        double max2 = max * max;
        if (len2 > max2) {
            double f = max / Math.sqrt(len2);
            v.mul(f);
        }
    }

    /**
     * Normalizes in place, or replaces a near-zero vector with the fallback so later directions
     * stay defined.
     */
    private static void safeNormalize(Vector3d v, double fallbackX, double fallbackY, double fallbackZ) {
        double len = v.length();
        if (len <= 1.0e-6) {
            v.set(fallbackX, fallbackY, fallbackZ);
            return;
        }
        v.div(len);
    }

    private record WaterworksBlockScan(
            List<BlockPos> submergedFloaters,
            List<BallastTankSample> submergedBallastTanks,
            List<BlockPos> submergedRudderSurfaces,
            List<WeightedKeelSample> weightedKeelBlocks
    ) {
    }

    private record BallastTankSample(BlockPos pos, Vector3d worldPoint, double fillRatio, int clusterSize) {
    }

    private record WeightedKeelSample(BlockPos pos, int kg) {
    }

    /**
     * The cached per-sub-level data: cells, total volume, component positions and plot-local
     * bounds, plus the build time and plot hash used for invalidation.
     */
    private record DisplacementProfile(UUID subLevelId, long builtGameTime, long plotSignature, List<DisplacementCell> cells, double totalVolume, List<BlockPos> components, AABB localBounds) {
        /**
         * Its build time of 0 makes it expired at once, so a sub-level that gets it is rebuilt on
         * every later call.
         */
        private static final DisplacementProfile EMPTY = new DisplacementProfile(null, 0L, 0L, List.of(), 0.0, List.of(), new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0));

        /**
         * A profile built at tick 1000 expires from tick 1601 onward.
         */
        private boolean isExpired(long gameTime) {
            return builtGameTime <= 0L || gameTime - builtGameTime > DISPLACEMENT_PROFILE_MAX_AGE_TICKS;
        }

        private boolean isForDifferentPlot(ServerSubLevel serverSubLevel) {
            LevelPlot plot = serverSubLevel.getPlot();
            return plot == null || plot.getBoundingBox() == null || plotSignature != WaterworksSableBallastCompat.plotSignature(plot.getBoundingBox());
        }
    }

    /**
     * Keeps its last immersion between ticks, so entry detection depends on the profile surviving;
     * a rebuilt profile starts again from NaN.
     */
    private static final class DisplacementCell {
        private final Vector3d localCenter;
        private final double volume;
        private double lastImmersion = Double.NaN;

        private DisplacementCell(Vector3d localCenter, double volume) {
            this.localCenter = localCenter;
            this.volume = volume;
        }

        private Vector3d localCenter() {
            return localCenter;
        }

        private double volume() {
            return volume;
        }
    }

    /**
     * Collects one x/z column's lowest occupied y and its summed volume during profile building.
     */
    private static final class ColumnDisplacement {
        private final int x;
        private final int z;
        private int minY = Integer.MAX_VALUE;
        private double solidVolume;

        private ColumnDisplacement(int x, int z) {
            this.x = x;
            this.z = z;
        }

        private void include(int y, double volume) {
            minY = Math.min(minY, y);
            solidVolume += volume;
        }

        private int x() {
            return x;
        }

        private int z() {
            return z;
        }

        private int minY() {
            return minY;
        }

        private double solidVolume() {
            return solidVolume;
        }
    }

    private record DisplacementPoint(Vector3d localCenter, double displacedVolume, double immersion, double verticalWaterVelocity, boolean entering) {
    }

    private record DisplacementSample(double displacedVolume, Vector3d localCenterOfBuoyancy, Vector3d waterVelocity, double verticalWaterVelocity, List<DisplacementPoint> points) {
        private static final DisplacementSample EMPTY = new DisplacementSample(0.0, new Vector3d(), new Vector3d(), 0.0, List.of());
    }

    /**
     * Holds one level's profiles by sub-level id; it is only touched while holding the
     * DISPLACEMENT_PROFILES lock.
     */
    private static final class DisplacementProfileState {
        private final Map<UUID, DisplacementProfile> profiles = new HashMap<>();

        private void markDirty(BlockPos pos) {
            if (pos == null) {
                profiles.clear();
                return;
            }
            // Inflating by one block also invalidates profiles for edits just outside the hull's
            // bounds.
            profiles.values().removeIf(profile -> profile.localBounds().inflate(1.0).contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        }
    }

    /**
     * A single-entry chunk cache that lives for one profile build.
     */
    private static final class DisplacementChunkCache {
        private ChunkPos lastChunkPos;
        private LevelChunk lastChunk;
    }

}
