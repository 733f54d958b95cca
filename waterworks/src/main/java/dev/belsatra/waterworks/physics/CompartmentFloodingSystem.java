/*
 * Simulates water flooding into compartments on sub-levels and moves real water blocks to match,
 * running a pass every 10 game ticks or sooner after markDirty. Each pass turns the tracker's
 * compartments into snapshots, then runs in order: it starts floods for compartments with wet
 * openings, spreads them into dry neighbours, moves water between flooded compartments, advances
 * each flood's volume with leaks, drains and pumps, and then places or removes blocks. All mutable
 * data sits in one per-level state object, so previousSealed must be stored after the detection
 * steps for the next pass to notice compartments that vanished. The public query, load and debug
 * methods only read that state, and sendVisualUpdates pushes a summary payload to nearby players.
 */
package dev.belsatra.waterworks.physics;

import com.mojang.logging.LogUtils;

import dev.belsatra.waterworks.network.FloodVisualPayload;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Holds static state only; callers drive it through tick, markDirty and clear, and read results
 * through debugInfo, floodLoads and query.
 */
public final class CompartmentFloodingSystem {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Simulation passes run when the game time is a multiple of this value, so every per-update
     * rate below is an amount per pass, not per tick. A dirty mark adds extra passes in between.
     */
    private static final int UPDATE_INTERVAL_TICKS = 10;
    private static final int DEBUG_LOG_INTERVAL_TICKS = 100;
    /**
     * findLeakPoints stops collecting at this count, and summarizeLeaks caps its leak count at the
     * same value.
     */
    private static final int MAX_LEAK_POINTS_PER_COMPARTMENT = 24;
    private static final int MAX_TRANSFER_POINTS_PER_COMPARTMENT = 16;
    /**
     * Starting budget of surface quads per compartment; setVisualQuadBudget keeps later values
     * within 16 to 1024.
     */
    private static final int DEFAULT_VISUAL_QUADS_PER_COMPARTMENT = 512;
    /**
     * Caps newly placed water blocks per pass in reconcileCompartmentWater; cells that already
     * held water are adopted without counting toward it.
     */
    private static final int MAX_WATER_BLOCKS_PER_UPDATE = 32;
    /**
     * Base and per-area fill rates feed calculateFillBlocks, where they are scaled by breach kind,
     * pressure, remaining air and compartment size.
     */
    private static final double BASE_FILL_BLOCKS_PER_UPDATE = 0.04;
    private static final double FILL_BLOCKS_PER_LEAK_PER_UPDATE = 0.22;
    private static final double FLOW_BLOCKS_PER_OPENING_PER_UPDATE = 0.28;
    /**
     * Multiplies the water-height difference times the smaller volume in
     * transferBetweenCompartments.
     */
    private static final double PRESSURE_EQUALIZE_SCALE = 0.16;
    private static final double OPENING_HEAD_FLOW_SCALE = 0.24;
    /**
     * Each drain opening removes this much volume per pass while no leak is active.
     */
    private static final double DRAIN_BLOCKS_PER_OPENING_PER_UPDATE = 0.45;
    /**
     * Each bilge pump block inside the compartment removes this much volume per pass, whether or
     * not the hull is leaking.
     */
    private static final double BILGE_PUMP_BLOCKS_PER_UPDATE = 0.85;
    private static final double MAX_SLOSH_BLOCK_OFFSET = 2.75;
    /**
     * Sea surface height used for leak depth, waterline volume and point strength is the level's
     * sea level plus this offset, so a block whose centre sits at sea level is 0.35 deep.
     */
    private static final double SEA_SURFACE_OFFSET = 0.85;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Keyed by object identity, so each Level instance gets its own state until clear removes it.
     */
    private static final Map<Level, LevelFloodState> STATES = new IdentityHashMap<>();
    /**
     * Settings are volatile so a change made on another thread is seen by the next pass.
     */
    private static volatile boolean debugLogging;
    private static volatile boolean visualSyncEnabled = true;
    private static volatile int visualQuadBudget = DEFAULT_VISUAL_QUADS_PER_COMPARTMENT;
    private static volatile double visualSyncRange = 96.0;

    private CompartmentFloodingSystem() {
    }

    /**
     * Runs one pass when due; the steps must run in this order because each one reads the floods
     * and fill values left by the one before.
     */
    public static void tick(ServerLevel level) {
        // Flooding is server-only; a client level never gets state here.
        if (level == null || level.isClientSide()) {
            return;
        }

        long gameTime = level.getGameTime();
        LevelFloodState state = STATES.computeIfAbsent(level, ignored -> new LevelFloodState());
        // The dirty flag is consumed even when the interval would have triggered the pass anyway,
        // so one mark causes at most one extra pass.
        boolean dirty = state.consumeDirty();
        // Example: with no dirty mark, game time 1234 returns here while 1240 runs a pass.
        if (!dirty && gameTime % UPDATE_INTERVAL_TICKS != 0L) {
            return;
        }

        List<CachedCompartmentTracker.CachedCompartment> cached = CachedCompartmentTracker.sealedCompartments(level);
        Map<CompartmentKey, CompartmentSnapshot> current = new HashMap<>();
        for (CachedCompartmentTracker.CachedCompartment compartment : cached) {
            // Compartments without a sub-level id, sub-level or internal cells give null and are
            // left out; two compartments with the same key keep only the later one.
            CompartmentSnapshot snapshot = CompartmentSnapshot.from(compartment);
            if (snapshot != null) {
                current.put(snapshot.key(), snapshot);
            }
        }

        // New breaches compare the previous pass's snapshots with the current ones, so this must
        // run before previousSealed is replaced.
        detectNewBreaches(level, state, current, gameTime);
        detectActiveBreaches(level, state, current, gameTime);
        detectConnectedFlooding(level, state, current, gameTime);
        // Transfers run before updateFlooding so that placed blocks and visuals reflect the moved
        // water in the same pass.
        transferBetweenCompartments(level, state);
        updateFlooding(level, state, gameTime);
        sendVisualUpdates(level, state);
        // Becomes the baseline detectNewBreaches compares against on the next pass.
        state.previousSealed = current;

        // A full flood is dropped 1200 ticks after its last growth; lastUpdatedTick only advances
        // while a flood is still filling, so an entry last grown at tick 5000 goes on the first
        // pass after 6200 if it is still complete.
        state.activeFloods.entrySet().removeIf(entry -> entry.getValue().isComplete()
                && entry.getValue().lastUpdatedTick + 1_200L < gameTime);
    }

    /**
     * Drops every flood and snapshot for the level; water blocks already placed stay in the world.
     */
    public static void clear(Level level) {
        if (level != null) {
            STATES.remove(level);
        }
    }

    /**
     * Forces the next tick call for this level to run a full pass regardless of the interval.
     */
    public static void markDirty(ServerLevel level, @Nullable BlockPos pos) {
        if (level == null) {
            return;
        }
        LevelFloodState state = STATES.computeIfAbsent(level, ignored -> new LevelFloodState());
        state.markDirty(pos);
    }

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public static boolean isVisualSyncEnabled() {
        return visualSyncEnabled;
    }

    public static void setVisualSyncEnabled(boolean enabled) {
        visualSyncEnabled = enabled;
    }

    public static int visualQuadBudget() {
        return visualQuadBudget;
    }

    public static void setVisualQuadBudget(int budget) {
        // Example: a budget of 2000 becomes 1024 and 4 becomes 16.
        visualQuadBudget = Mth.clamp(budget, 16, 1024);
    }

    public static double visualSyncRange() {
        return visualSyncRange;
    }

    public static void setVisualSyncRange(double range) {
        // Example: a range of 500 becomes 256.0 and 8 becomes 16.0.
        visualSyncRange = Mth.clamp(range, 16.0, 256.0);
    }

    /**
     * Returns one entry per active flood in the map's iteration order, or an empty list when the
     * level has no state.
     */
    public static List<FloodDebugInfo> debugInfo(Level level) {
        LevelFloodState state = STATES.get(level);
        if (state == null || state.activeFloods.isEmpty()) {
            return List.of();
        }

        List<FloodDebugInfo> out = new ArrayList<>();
        for (FloodCompartment flood : state.activeFloods.values()) {
            out.add(flood.debugInfo());
        }
        return out;
    }

    /**
     * Lists floods on the given sub-level that hold at least one placed block; the load centre is
     * in sub-level local coordinates and shifted by the slosh offsets.
     */
    public static List<FloodLoad> floodLoads(Level level, UUID subLevelId) {
        LevelFloodState state = STATES.get(level);
        if (state == null || state.activeFloods.isEmpty() || subLevelId == null) {
            return List.of();
        }

        List<FloodLoad> out = new ArrayList<>();
        for (FloodCompartment flood : state.activeFloods.values()) {
            if (subLevelId.equals(flood.snapshot.key().subLevelId()) && flood.placedWaterBlocks > 0) {
                // The load's filledBlocks value carries the count of placed water blocks, not the
                // fractional volume.
                out.add(new FloodLoad(subLevelId, flood.loadCenter(), flood.placedWaterBlocks, flood.fillPercent()));
            }
        }
        return out;
    }

    public static FloodQuery query(Level level, BlockPos worldPos) {
        if (level == null || worldPos == null) {
            return FloodQuery.NONE;
        }

        LevelFloodState state = STATES.get(level);
        if (state == null || state.activeFloods.isEmpty()) {
            return FloodQuery.NONE;
        }

        Vec3 center = Vec3.atCenterOf(worldPos);
        // Returns the first flood, in map order, whose world box holds the block's centre; the
        // test uses the box, not the cells, so spots in the box but outside the compartment also
        // match.
        for (FloodCompartment flood : state.activeFloods.values()) {
            if (!flood.snapshot.worldBounds().contains(center)) {
                continue;
            }
            return new FloodQuery(
                    true,
                    flood.placedWaterBlocks > 0,
                    flood.fillPercent(),
                    flood.placedWaterBlocks,
                    (int) flood.maxVolume);
        }

        return FloodQuery.NONE;
    }

    /**
     * Starts a flood for each compartment present last pass but missing from the current list,
     * judging leaks from its previous geometry since no current snapshot exists.
     */
    private static void detectNewBreaches(
            ServerLevel level,
            LevelFloodState state,
            Map<CompartmentKey, CompartmentSnapshot> current,
            long gameTime
    ) {
        for (CompartmentSnapshot previous : state.previousSealed.values()) {
            // Skips compartments still reported, or already flooding, so a key never gets a second
            // flood object.
            if (current.containsKey(previous.key()) || state.activeFloods.containsKey(previous.key())) {
                continue;
            }

            List<BlockPos> leaks = findLeakPoints(level, previous);
            // A compartment that vanished with no wet opening just stops being tracked and no
            // flood is made.
            if (leaks.isEmpty()) {
                continue;
            }

            FloodCompartment flood = new FloodCompartment(previous, leaks, gameTime);
            state.activeFloods.put(previous.key(), flood);
            LOGGER.info(
                    "Waterworks flooding: compartment {} breached with {} leak point(s), volume={} bounds={}",
                    previous.key().shortName(),
                    leaks.size(),
                    previous.maxVolume(),
                    formatBounds(previous.worldBounds()));
        }
    }

    /**
     * Starts a flood for each currently reported compartment that already has an opening touching
     * outside water.
     */
    private static void detectActiveBreaches(
            ServerLevel level,
            LevelFloodState state,
            Map<CompartmentKey, CompartmentSnapshot> current,
            long gameTime
    ) {
        for (CompartmentSnapshot snapshot : current.values()) {
            if (state.activeFloods.containsKey(snapshot.key())) {
                continue;
            }

            List<BlockPos> leaks = findLeakPoints(level, snapshot);
            if (leaks.isEmpty()) {
                continue;
            }

            FloodCompartment flood = new FloodCompartment(snapshot, leaks, gameTime);
            state.activeFloods.put(snapshot.key(), flood);
            LOGGER.info(
                    "Waterworks flooding: compartment {} actively breached with {} leak point(s), volume={} bounds={}",
                    snapshot.key().shortName(),
                    leaks.size(),
                    snapshot.maxVolume(),
                    formatBounds(snapshot.worldBounds()));
        }
    }

    /**
     * Advances every flood by one pass: leaks are found again each time, then fill, drain and pump
     * volumes are applied before blocks are reconciled and slosh is updated.
     */
    private static void updateFlooding(ServerLevel level, LevelFloodState state, long gameTime) {
        for (FloodCompartment flood : state.activeFloods.values()) {
            List<BlockPos> activeLeaks = findLeakPoints(level, flood.snapshot);
            // With no wet opening the flood stops growing and its leak data is cleared, which lets
            // the drain step below run.
            if (activeLeaks.isEmpty()) {
                flood.flooding = false;
                flood.leakPoints = List.of();
                flood.leakKind = BreachKind.NONE;
                flood.leakStrength = 0.0;
            } else if (!flood.isComplete()) {
                flood.flooding = true;
                flood.leakPoints = activeLeaks;
                LeakSummary leakSummary = summarizeLeaks(level, activeLeaks);
                flood.leakKind = leakSummary.kind();
                flood.leakStrength = leakSummary.visualStrength();
                double fillBlocks = calculateFillBlocks(flood, leakSummary);
                // Water cannot rise past what the outside sea level supports, so the outside
                // waterline volume caps the fill.
                double equalizedVolume = flood.externalWaterlineVolume(level);
                // The result is also capped when filledBlocks is already higher, so water moved in
                // by a transfer above the waterline is cut back. Example: maxVolume 100, waterline
                // volume 40, filled 39.8, step 0.5 gives 40.
                flood.filledBlocks = Math.min(Math.min(flood.maxVolume, equalizedVolume), flood.filledBlocks + fillBlocks);
                spawnServerLeakParticles(level, activeLeaks, flood.leakStrength);
                flood.lastUpdatedTick = gameTime;
            }

            // Drains are only searched when the hull is dry on the outside and there is water to
            // let out.
            List<BlockPos> drainPoints = activeLeaks.isEmpty() && flood.filledBlocks > 0.0
                    ? findDrainPoints(level, flood)
                    : List.of();
            if (!drainPoints.isEmpty()) {
                // Example: three drain openings remove 1.35 blocks per pass, never going below
                // zero.
                flood.filledBlocks = Math.max(0.0, flood.filledBlocks - drainPoints.size() * DRAIN_BLOCKS_PER_OPENING_PER_UPDATE);
            }
            // Stored even when empty, so stale drain points from an earlier pass do not linger.
            flood.drainPoints = drainPoints;

            int pumps = countBilgePumps(flood);
            if (pumps > 0 && flood.filledBlocks > 0.0) {
                // Example: two pumps remove 1.7 blocks per pass.
                flood.filledBlocks = Math.max(0.0, flood.filledBlocks - pumps * BILGE_PUMP_BLOCKS_PER_UPDATE);
            }
            flood.pumpCount = pumps;

            // Runs after every volume change so the placed blocks match the final filledBlocks of
            // this pass.
            reconcileCompartmentWater(flood);
            updateSlosh(level, flood);
            // Per-flood logging is throttled to once per 100 ticks.
            if (debugLogging && gameTime - flood.lastDebugLogTick >= DEBUG_LOG_INTERVAL_TICKS) {
                flood.lastDebugLogTick = gameTime;
                LOGGER.info(
                        "Waterworks flooding: compartment {} fill={}%, waterBlocks={}, leaks={} leakKind={} leakStrength={} drains={} transfers={} pumps={} slosh=({}, {}) active={}",
                        flood.snapshot.key().shortName(),
                        Math.round(flood.fillPercent() * 100.0),
                        flood.placedWaterBlocks,
                        activeLeaks.size(),
                        flood.leakKind.id(),
                        String.format(Locale.ROOT, "%.2f", flood.leakStrength),
                        drainPoints.size(),
                        flood.transferPoints.size(),
                        flood.pumpCount,
                        String.format(Locale.ROOT, "%.2f", flood.sloshX),
                        String.format(Locale.ROOT, "%.2f", flood.sloshZ),
                        flood.flooding);
            }
        }
    }

    /**
     * Builds one payload with every flood that has something to show and sends it to players near
     * the combined box of those floods.
     */
    private static void sendVisualUpdates(ServerLevel level, LevelFloodState state) {
        if (!visualSyncEnabled || state.activeFloods.isEmpty()) {
            return;
        }

        List<FloodVisualPayload.Entry> entries = new ArrayList<>();
        AABB combined = null;
        for (FloodCompartment flood : state.activeFloods.values()) {
            if (!flood.hasVisualState()) {
                continue;
            }

            FloodVisualPayload.Entry entry = flood.visualEntry(level);
            entries.add(entry);
            AABB bounds = flood.snapshot.worldBounds();
            // minmax grows the running box to include each flood's world bounds.
            combined = combined == null ? bounds : combined.minmax(bounds);
        }

        if (entries.isEmpty() || combined == null) {
            return;
        }

        FloodVisualPayload payload = new FloodVisualPayload(List.copyOf(entries));
        Vec3 center = combined.getCenter();
        // The radius is the configured range or the box's larger horizontal size plus 32,
        // whichever is more. Example: range 96 and a box 200 wide give 232.
        double radius = Math.max(visualSyncRange, Math.max(combined.getXsize(), combined.getZsize()) + 32.0);
        double radiusSqr = radius * radius;
        for (ServerPlayer player : level.players()) {
            // Distance is measured in 3D from the box centre, so players far above or below are
            // also excluded.
            if (player.distanceToSqr(center.x, center.y, center.z) <= radiusSqr) {
                PacketDistributor.sendToPlayer(player, payload, new CustomPacketPayload[0]);
            }
        }
    }

    /**
     * Creates an empty flood for a dry compartment that shares an opening with a flooded one on
     * the same sub-level; moving water into it is left to transferBetweenCompartments.
     */
    private static void detectConnectedFlooding(
            ServerLevel level,
            LevelFloodState state,
            Map<CompartmentKey, CompartmentSnapshot> current,
            long gameTime
    ) {
        if (state.activeFloods.isEmpty()) {
            return;
        }

        for (CompartmentSnapshot target : current.values()) {
            if (state.activeFloods.containsKey(target.key())) {
                continue;
            }

            for (FloodCompartment source : state.activeFloods.values()) {
                if (!source.snapshot.key().subLevelId().equals(target.key().subLevelId())) {
                    continue;
                }
                // Sources at 2% fill or less cannot spread, so a barely wet compartment does not
                // start floods next door.
                if (source.fillPercent() <= 0.02) {
                    continue;
                }

                List<TransferOpening> openings = findTransferOpenings(source.snapshot, target);
                // Only openings lying below the source's water height give positive flow, so
                // openings all above the water do not connect.
                if (openings.isEmpty() || transferCapacityIntoDry(source, openings) <= 0.0001) {
                    continue;
                }

                // The new flood has no leaks and zero fill; it fills only through transfers.
                FloodCompartment flood = new FloodCompartment(target, List.of(), gameTime);
                flood.transferPoints = transferOpeningWorldPositions(openings);
                state.activeFloods.put(target.key(), flood);
                LOGGER.info(
                        "Waterworks flooding: compartment {} connected to flooded compartment {} via {} opening(s), volume={} bounds={}",
                        target.key().shortName(),
                        source.snapshot.key().shortName(),
                        openings.size(),
                        target.maxVolume(),
                        formatBounds(target.worldBounds()));
                // One source is enough, and leaving here also ends the iteration over activeFloods
                // just after put, which would otherwise fail on the modified map.
                break;
            }
        }
    }

    /**
     * Moves water between each pair of floods on the same sub-level that share openings, from the
     * higher fill percent to the lower. Pairs are handled in list order, and each transfer changes
     * the fill seen by later pairs.
     */
    private static void transferBetweenCompartments(ServerLevel level, LevelFloodState state) {
        List<FloodCompartment> floods = new ArrayList<>(state.activeFloods.values());
        for (FloodCompartment flood : floods) {
            // Transfer points are rebuilt from scratch every pass, so pairs that no longer touch
            // lose their markers.
            flood.transferPoints = List.of();
        }

        for (int i = 0; i < floods.size(); i++) {
            for (int j = i + 1; j < floods.size(); j++) {
                FloodCompartment a = floods.get(i);
                FloodCompartment b = floods.get(j);
                if (!a.snapshot.key().subLevelId().equals(b.snapshot.key().subLevelId())) {
                    continue;
                }

                List<TransferOpening> openings = findTransferOpenings(a.snapshot, b.snapshot);
                if (openings.isEmpty()) {
                    continue;
                }

                List<BlockPos> openingPositions = transferOpeningWorldPositions(openings);
                // Both floods get this pair's opening list; a flood in several pairs keeps the
                // list of the last pair processed.
                a.transferPoints = openingPositions;
                b.transferPoints = openingPositions;

                double difference = a.fillPercent() - b.fillPercent();
                // Pairs within 2.5 percentage points are left alone.
                if (Math.abs(difference) <= 0.025) {
                    continue;
                }

                FloodCompartment source = difference > 0.0 ? a : b;
                FloodCompartment target = difference > 0.0 ? b : a;
                double openingFlow = transferCapacity(source, target, openings);
                // Opening flow is zero when no opening lies below the source water, so the height
                // difference alone cannot move water.
                if (openingFlow <= 0.0001) {
                    continue;
                }
                double sourceWaterY = source.snapshot.localWaterY(source.fillPercent());
                double targetWaterY = target.snapshot.localWaterY(target.fillPercent());
                double pressureDifference = Math.max(0.0, sourceWaterY - targetWaterY);
                // Worked example: source water at Y 5.0, target at Y 3.0 and a smaller volume of
                // 40 give 2.0 * 40 * 0.16 = 12.8 blocks, on top of the opening flow. The sum is
                // then capped by what the source holds and what the target has room for.
                double equalizeFlow = pressureDifference * Math.min(source.maxVolume, target.maxVolume) * PRESSURE_EQUALIZE_SCALE;
                // The move is limited by the source's water and by the target's free space.
                double transfer = Math.min(
                        Math.min(source.filledBlocks, target.maxVolume - target.filledBlocks),
                        openingFlow + equalizeFlow);
                if (transfer <= 0.0001) {
                    continue;
                }

                source.filledBlocks = Math.max(0.0, source.filledBlocks - transfer);
                // Clamping keeps the target at or below its volume even after float rounding.
                target.filledBlocks = Math.min(target.maxVolume, target.filledBlocks + transfer);
                if (debugLogging) {
                    LOGGER.debug(
                            "Waterworks flooding: pressure flow {} -> {} transferred {} block(s) openings={}",
                            source.snapshot.key().shortName(),
                            target.snapshot.key().shortName(),
                            String.format(Locale.ROOT, "%.2f", transfer),
                            openings.size());
                }
            }
        }
    }

    /**
     * Sums leak depths below the sea surface into a breach kind and strength. Example: sea level
     * 63 and one leak at Y 63 give depth 0.35, area 0.35, kind WATERLINE and strength about 0.27;
     * a leak at Y 60 gives depth 3.35, kind MAJOR and strength clamped to 1.0.
     */
    private static LeakSummary summarizeLeaks(ServerLevel level, List<BlockPos> activeLeaks) {
        int leakCount = Math.min(MAX_LEAK_POINTS_PER_COMPARTMENT, activeLeaks.size());
        // An empty leak list gives NONE.
        if (leakCount <= 0) {
            return LeakSummary.NONE;
        }

        double seaSurfaceY = level.getSeaLevel() + SEA_SURFACE_OFFSET;
        double deepestPressure = 0.0;
        double averageDepth = 0.0;
        double area = 0.0;
        for (BlockPos leak : activeLeaks) {
            double depth = Math.max(0.0, seaSurfaceY - (leak.getY() + 0.5));
            deepestPressure = Math.max(deepestPressure, depth);
            averageDepth += depth;
            area += breachAreaForDepth(depth);
        }
        // findLeakPoints returns at most 24 points, so the capped count equals the list size here.
        averageDepth /= leakCount;

        // The kind depends on the deepest leak and the total area, not the average depth.
        BreachKind kind = BreachKind.from(deepestPressure, area);
        double strength = kind == BreachKind.NONE
                ? 0.0
                : Mth.clamp(
                        averageDepth * 0.28
                                + deepestPressure * 0.42
                                + area * 0.08,
                        0.08,
                        1.0);
        return new LeakSummary(leakCount, area, averageDepth, deepestPressure, kind, strength);
    }

    /**
     * Leaks at or just below the surface count as smaller openings; above-surface leaks have depth
     * 0 and still add 0.18 area.
     */
    private static double breachAreaForDepth(double depth) {
        if (depth <= 0.05) {
            return 0.18;
        }
        if (depth <= 0.75) {
            return 0.35;
        }
        return 1.0;
    }

    /**
     * Fill per pass is the base plus area rate, times breach kind, pressure, remaining air and
     * volume factors. Example: one WATERLINE leak at depth 0.35 in a 100-cell empty compartment
     * gives 0.117 x 0.3 x 1.026 x 1.0 x 0.32, about 0.0115 blocks.
     */
    private static double calculateFillBlocks(FloodCompartment flood, LeakSummary leakSummary) {
        if (leakSummary.leakCount() <= 0 || leakSummary.kind() == BreachKind.NONE) {
            return 0.0;
        }

        double waterlineFactor = leakSummary.kind().waterlineFactor(
                leakSummary.averageDepth(),
                leakSummary.deepestDepth());
        // Deeper leaks push the factor from 1.0 up to at most 5.0.
        double pressureFactor = 1.0 + Mth.clamp(
                (leakSummary.averageDepth() + leakSummary.deepestDepth() * 0.35) / 18.0,
                0.0,
                4.0);
        // The fill rate slows as air runs out but never drops below 12% of the rate with an empty
        // compartment.
        double remainingAirFactor = Mth.clamp(1.0 - flood.fillPercent(), 0.12, 1.0);
        // Compartments of 32 cells or fewer get factor 1.0; the factor falls with size and stays
        // at 0.25 from 128 cells up.
        double volumeFactor = Mth.clamp(32.0 / Math.max(32.0, flood.maxVolume), 0.25, 1.0);
        return (BASE_FILL_BLOCKS_PER_UPDATE + leakSummary.area() * FILL_BLOCKS_PER_LEAK_PER_UPDATE)
                * waterlineFactor
                * pressureFactor
                * remainingAirFactor
                * volumeFactor;
    }

    /**
     * Sends splash and bubble particles at each leak's block centre, using more of them for
     * stronger leaks.
     */
    private static void spawnServerLeakParticles(ServerLevel level, List<BlockPos> activeLeaks, double strength) {
        if (activeLeaks.isEmpty()) {
            return;
        }

        double clampedStrength = Mth.clamp(strength, 0.12, 1.0);
        int splashCount = clampedStrength >= 0.55 ? 3 : 1;
        int bubbleCount = clampedStrength >= 0.35 ? 2 : 1;
        for (BlockPos leak : activeLeaks) {
            double x = leak.getX() + 0.5;
            double y = leak.getY() + 0.5;
            double z = leak.getZ() + 0.5;
            level.sendParticles(ParticleTypes.SPLASH, x, y, z, splashCount, 0.18, 0.12, 0.18, 0.025 + clampedStrength * 0.035);
            level.sendParticles(ParticleTypes.BUBBLE, x, y - 0.1, z, bubbleCount, 0.16, 0.1, 0.16, 0.012 + clampedStrength * 0.018);
        }
    }

    /**
     * Makes the placed water blocks match floor(filledBlocks): excess is removed from the top, and
     * new water is placed from the bottom up to 32 new blocks per pass.
     */
    private static void reconcileCompartmentWater(FloodCompartment flood) {
        // Example: filledBlocks 12.7 in a 40-cell compartment gives 12 target blocks.
        int targetBlocks = Math.min((int) Math.floor(flood.filledBlocks), flood.snapshot.fillCells().size());
        if (targetBlocks < flood.placedWaterBlocks) {
            removeCompartmentWater(flood, targetBlocks);
        }
        // When nothing needs adding, only the centre is refreshed.
        if (targetBlocks <= flood.placedWaterBlocks) {
            flood.recomputeWaterCenter();
            return;
        }

        LevelPlot plot = flood.snapshot.subLevel().getPlot();
        // Without a plot no blocks are placed and the water centre keeps its old value.
        if (plot == null) {
            return;
        }

        ChunkCache cache = new ChunkCache();
        int placedThisUpdate = 0;
        // Fill cells are sorted bottom-up, so water is placed from the lowest layer first.
        for (BlockPos localPos : flood.snapshot.fillCells()) {
            // waterCells holds cells already counted, so each cell adds to placedWaterBlocks at
            // most once.
            if (flood.waterCells.contains(localPos.asLong())) {
                continue;
            }

            BlockState current = getStateInPlot(plot, localPos, cache);
            // Null means the cell's chunk is not available in the plot; the cell is tried again
            // next pass.
            if (current == null) {
                continue;
            }

            // Water already present in a cell is adopted as placed water without writing a block.
            if (current.getFluidState().is(FluidTags.WATER)) {
                flood.waterCells.add(localPos.asLong());
                flood.placedWaterBlocks++;
            } else if (isFillableByWater(current)) {
                if (!setStateInPlot(plot, localPos, Blocks.WATER.defaultBlockState(), cache)) {
                    continue;
                }
                flood.waterCells.add(localPos.asLong());
                flood.placedWaterBlocks++;
                placedThisUpdate++;
            } else {
                // Solid cells never hold water, so placedWaterBlocks can stay below the target for
                // the whole pass.
                continue;
            }

            if (flood.placedWaterBlocks >= targetBlocks || placedThisUpdate >= MAX_WATER_BLOCKS_PER_UPDATE) {
                break;
            }
        }

        flood.recomputeWaterCenter();
    }

    /**
     * Walks fill cells from the top layer down, untracking water cells until the placed count
     * reaches the target.
     */
    private static void removeCompartmentWater(FloodCompartment flood, int targetBlocks) {
        LevelPlot plot = flood.snapshot.subLevel().getPlot();
        if (plot == null) {
            return;
        }

        ChunkCache cache = new ChunkCache();
        for (int i = flood.snapshot.fillCells().size() - 1; i >= 0 && flood.placedWaterBlocks > targetBlocks; i--) {
            BlockPos localPos = flood.snapshot.fillCells().get(i);
            long key = localPos.asLong();
            if (!flood.waterCells.contains(key)) {
                continue;
            }

            BlockState current = getStateInPlot(plot, localPos, cache);
            if (current != null && current.getFluidState().is(FluidTags.WATER)) {
                // Air is set only if the cell still holds water, so a block put there since is not
                // erased; the cell is untracked either way.
                setStateInPlot(plot, localPos, Blocks.AIR.defaultBlockState(), cache);
            }
            flood.waterCells.remove(key);
            flood.placedWaterBlocks = Math.max(0, flood.placedWaterBlocks - 1);
        }
    }

    /**
     * Counts bilge pump blocks among the compartment's internal cells, scanning the plot each
     * pass.
     */
    private static int countBilgePumps(FloodCompartment flood) {
        LevelPlot plot = flood.snapshot.subLevel().getPlot();
        if (plot == null) {
            return 0;
        }

        int pumps = 0;
        ChunkCache cache = new ChunkCache();
        for (long cell : flood.snapshot.internalCells()) {
            BlockState state = getStateInPlot(plot, BlockPos.of(cell), cache);
            if (state != null && state.is(WaterworksBlocks.BILGE_PUMP.get())) {
                pumps++;
            }
        }
        return pumps;
    }

    /**
     * Sets slosh from how far the sub-level's local +X and +Z axes tilt out of level. Example:
     * width 10, half full, right axis tilted to Y 0.2 gives sloshX -0.36, toward the lower side.
     */
    private static void updateSlosh(ServerLevel level, FloodCompartment flood) {
        Vector3d localRightWorld = new Vector3d(1.0, 0.0, 0.0);
        Vector3d localForwardWorld = new Vector3d(0.0, 0.0, 1.0);
        flood.snapshot.subLevel().logicalPose().orientation().transform(localRightWorld);
        flood.snapshot.subLevel().logicalPose().orientation().transform(localForwardWorld);

        double width = Math.max(1.0, flood.snapshot.boundsWidth());
        double depth = Math.max(1.0, flood.snapshot.boundsDepth());
        // Slosh is strongest at half fill and falls to 0.3 of that when empty or full, never below
        // 0.15.
        double fillResponse = Mth.clamp(1.0 - Math.abs(flood.fillPercent() - 0.5) * 1.4, 0.15, 1.0);
        flood.sloshX = Mth.clamp(-localRightWorld.y * width * 0.18 * fillResponse, -MAX_SLOSH_BLOCK_OFFSET, MAX_SLOSH_BLOCK_OFFSET);
        flood.sloshZ = Mth.clamp(-localForwardWorld.y * depth * 0.18 * fillResponse, -MAX_SLOSH_BLOCK_OFFSET, MAX_SLOSH_BLOCK_OFFSET);
    }

    /**
     * Returns world positions of passable openings that touch the interior and have outside water
     * at or next to them, stopping at 24.
     */
    private static List<BlockPos> findLeakPoints(ServerLevel level, CompartmentSnapshot snapshot) {
        SubLevel subLevel = snapshot.subLevel();
        LevelPlot plot = subLevel.getPlot();
        if (plot == null) {
            return List.of();
        }

        List<BlockPos> leaks = new ArrayList<>();
        ChunkCache cache = new ChunkCache();
        Set<Long> checked = new HashSet<>();

        // The first scan covers hull cells.
        for (long hullCell : snapshot.hullCells()) {
            addLeakPointIfWetOpening(level, snapshot, subLevel, plot, cache, checked, BlockPos.of(hullCell), leaks);
            if (leaks.size() >= MAX_LEAK_POINTS_PER_COMPARTMENT) {
                return List.copyOf(leaks);
            }
        }

        // The second scan covers neighbours of internal cells that are not internal, which catches
        // openings missing from the hull set.
        for (long internalCell : snapshot.internalCells()) {
            BlockPos internal = BlockPos.of(internalCell);
            for (Direction direction : DIRECTIONS) {
                BlockPos candidate = internal.relative(direction);
                if (snapshot.internalCells().contains(candidate.asLong())) {
                    continue;
                }

                addLeakPointIfWetOpening(level, snapshot, subLevel, plot, cache, checked, candidate, leaks);
                if (leaks.size() >= MAX_LEAK_POINTS_PER_COMPARTMENT) {
                    return List.copyOf(leaks);
                }
            }
        }

        return List.copyOf(leaks);
    }

    private static void addLeakPointIfWetOpening(
            ServerLevel level,
            CompartmentSnapshot snapshot,
            SubLevel subLevel,
            LevelPlot plot,
            ChunkCache cache,
            Set<Long> checked,
            BlockPos localOpening,
            List<BlockPos> leaks
    ) {
        // Cells reached by both scans or from several internal neighbours are checked only once.
        if (!checked.add(localOpening.asLong())) {
            return;
        }
        BlockState state = getStateInPlot(plot, localOpening, cache);
        // The opening must let water through and sit against at least one internal cell.
        if (state == null || !isPassable(state) || !touchesInternal(snapshot, localOpening)) {
            return;
        }
        // The local cell is mapped to world space so outside water is read from the main level.
        BlockPos worldPos = toWorldBlock(subLevel, localOpening);
        if (hasExternalWater(level, worldPos)) {
            leaks.add(worldPos.immutable());
        }
    }

    /**
     * Finds up to 16 dry hull openings at or below the current waterline that touch the interior
     * and have open air outside, giving world positions.
     */
    private static List<BlockPos> findDrainPoints(ServerLevel level, FloodCompartment flood) {
        SubLevel subLevel = flood.snapshot.subLevel();
        LevelPlot plot = subLevel.getPlot();
        if (plot == null) {
            return List.of();
        }

        List<BlockPos> drains = new ArrayList<>();
        ChunkCache cache = new ChunkCache();
        // Example: minY 10, maxY 13 and 60% fill give waterline layer 12, so hull cells above Y 12
        // are skipped.
        int waterlineY = flood.snapshot.localWaterlineY(flood.fillPercent());
        for (long hullCell : flood.snapshot.hullCells()) {
            BlockPos localHull = BlockPos.of(hullCell);
            if (localHull.getY() > waterlineY) {
                continue;
            }

            BlockState state = getStateInPlot(plot, localHull, cache);
            if (state == null || !isPassable(state) || !touchesInternal(flood.snapshot, localHull)) {
                continue;
            }

            BlockPos worldPos = toWorldBlock(subLevel, localHull);
            // An opening with outside water would let water in rather than out, and one without
            // open space outside cannot drain.
            if (hasExternalWater(level, worldPos) || !hasOutsideAir(level, worldPos)) {
                continue;
            }

            drains.add(worldPos.immutable());
            if (drains.size() >= 16) {
                break;
            }
        }

        return drains;
    }

    /**
     * True when the cell itself or one of its six neighbours is open space without water.
     */
    private static boolean hasOutsideAir(ServerLevel level, BlockPos worldPos) {
        if (isDrainableOutside(level, worldPos)) {
            return true;
        }
        for (Direction direction : DIRECTIONS) {
            if (isDrainableOutside(level, worldPos.relative(direction))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Open means air, or a block that holds no water and does not block motion.
     */
    private static boolean isDrainableOutside(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || (!state.getFluidState().is(FluidTags.WATER) && !state.blocksMotion());
    }

    /**
     * True when any of the six neighbours is an internal cell of the snapshot.
     */
    private static boolean touchesInternal(CompartmentSnapshot snapshot, BlockPos localHull) {
        for (Direction direction : DIRECTIONS) {
            if (snapshot.internalCells().contains(localHull.relative(direction).asLong())) {
                return true;
            }
        }
        return false;
    }

    // Flow through each opening grows with the source's water head above it, reduced by the target's back pressure.
    private static double transferCapacity(FloodCompartment source, FloodCompartment target, List<TransferOpening> openings) {
        double sourceWaterY = source.snapshot.localWaterY(source.fillPercent());
        double targetWaterY = target.snapshot.localWaterY(target.fillPercent());
        double total = 0.0;
        for (TransferOpening opening : openings) {
            double openingY = opening.localPos().getY() + 0.5;
            double sourceHead = sourceWaterY - openingY;
            if (sourceHead <= 0.0) {
                continue;
            }

            double targetBackPressure = Math.max(0.0, targetWaterY - openingY) * 0.65;
            double effectiveHead = Math.max(0.0, sourceHead - targetBackPressure);
            if (effectiveHead <= 0.0) {
                continue;
            }

            // Heads above 2.5 blocks add no more flow.
            double headFactor = Mth.clamp(effectiveHead, 0.0, 2.5);
            total += opening.area()
                    * (FLOW_BLOCKS_PER_OPENING_PER_UPDATE + headFactor * OPENING_HEAD_FLOW_SCALE);
        }
        return total;
    }

    /**
     * Same as transferCapacity but with no back pressure, since the target holds no water yet.
     */
    private static double transferCapacityIntoDry(FloodCompartment source, List<TransferOpening> openings) {
        double sourceWaterY = source.snapshot.localWaterY(source.fillPercent());
        double total = 0.0;
        for (TransferOpening opening : openings) {
            double openingY = opening.localPos().getY() + 0.5;
            double sourceHead = sourceWaterY - openingY;
            if (sourceHead <= 0.0) {
                continue;
            }

            total += opening.area()
                    * (FLOW_BLOCKS_PER_OPENING_PER_UPDATE + Mth.clamp(sourceHead, 0.0, 2.5) * OPENING_HEAD_FLOW_SCALE);
        }
        return total;
    }

    /**
     * Collects opening world positions into a fixed list for display and debug output.
     */
    private static List<BlockPos> transferOpeningWorldPositions(List<TransferOpening> openings) {
        if (openings.isEmpty()) {
            return List.of();
        }

        List<BlockPos> positions = new ArrayList<>(openings.size());
        for (TransferOpening opening : openings) {
            positions.add(opening.worldPos());
        }
        return List.copyOf(positions);
    }

    /**
     * Finds openings between two compartments of one sub-level, capped at 16: passable hull cells
     * that touch both interiors, then pairs of face-adjacent internal cells whose shapes leave the
     * shared face open.
     */
    private static List<TransferOpening> findTransferOpenings(CompartmentSnapshot a, CompartmentSnapshot b) {
        if (!a.key().subLevelId().equals(b.key().subLevelId())) {
            return List.of();
        }

        // Both snapshots share a sub-level, so a's plot serves cells of either.
        LevelPlot plot = a.subLevel().getPlot();
        if (plot == null) {
            return List.of();
        }

        List<TransferOpening> openings = new ArrayList<>();
        ChunkCache cache = new ChunkCache();
        // Scanning the smaller hull set is enough, since a shared cell must touch both interiors
        // anyway.
        Set<Long> candidateCells = a.hullCells().size() <= b.hullCells().size()
                ? a.hullCells()
                : b.hullCells();
        for (long cell : candidateCells) {
            BlockPos pos = BlockPos.of(cell);
            BlockState state = getStateInPlot(plot, pos, cache);
            if (state == null || !isPassable(state)) {
                continue;
            }
            if (!touchesInternal(a, pos) || !touchesInternal(b, pos)) {
                continue;
            }
            // Area comes from the block filling the opening.
            openings.add(new TransferOpening(toWorldBlock(a.subLevel(), pos).immutable(), pos.immutable(), openingArea(state)));
            if (openings.size() >= MAX_TRANSFER_POINTS_PER_COMPARTMENT) {
                return openings;
            }
        }

        for (long aCell : a.internalCells()) {
            BlockPos aPos = BlockPos.of(aCell);
            for (Direction direction : DIRECTIONS) {
                BlockPos bPos = aPos.relative(direction);
                if (!b.internalCells().contains(bPos.asLong())) {
                    continue;
                }
                if (!canPassBetween(plot, aPos, bPos, direction, cache)) {
                    continue;
                }
                BlockState fromState = getStateInPlot(plot, aPos, cache);
                BlockState toState = getStateInPlot(plot, bPos, cache);
                // Area for a face between cells is the smaller of the two blocks' areas.
                openings.add(new TransferOpening(
                        toWorldBlock(a.subLevel(), aPos).immutable(),
                        aPos.immutable(),
                        Math.min(openingArea(fromState), openingArea(toState))));
                if (openings.size() >= MAX_TRANSFER_POINTS_PER_COMPARTMENT) {
                    return openings;
                }
            }
        }

        return openings;
    }

    /**
     * Rates how much water a block lets through: doors and trapdoors 0.85, dry slabs and stairs
     * 0.45, air or fluid 1.0, empty shapes 1.0, full cubes 0.0 and other partial shapes 0.35.
     */
    private static double openingArea(@Nullable BlockState state) {
        if (state == null) {
            return 0.0;
        }
        Block block = state.getBlock();
        // Open state is not checked here; callers filter closed doors with isPassable first.
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock) {
            return 0.85;
        }
        // A waterlogged slab fails the dry test and falls through to the fluid check, getting 1.0.
        if (isDryPartialBlock(state) && (block instanceof SlabBlock || block instanceof StairBlock)) {
            return 0.45;
        }
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return 1.0;
        }

        VoxelShape shape = compartmentShape(state);
        if (shape.isEmpty()) {
            return 1.0;
        }
        return Block.isShapeFullBlock(shape) ? 0.0 : 0.35;
    }

    /**
     * Water passes between two adjacent cells only when both are passable and neither shape covers
     * the shared face completely.
     */
    private static boolean canPassBetween(LevelPlot plot, BlockPos from, BlockPos to, Direction direction, ChunkCache cache) {
        BlockState fromState = getStateInPlot(plot, from, cache);
        BlockState toState = getStateInPlot(plot, to, cache);
        if (fromState == null || toState == null || !isPassable(fromState) || !isPassable(toState)) {
            return false;
        }
        return isOpenFace(compartmentShape(fromState), direction)
                && isOpenFace(compartmentShape(toState), direction.getOpposite());
    }

    /**
     * A face is open unless the shape's face projection is a full square.
     */
    private static boolean isOpenFace(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) {
            return true;
        }
        VoxelShape faceShape = shape.getFaceShape(face);
        return faceShape.isEmpty() || !Block.isShapeFullBlock(faceShape);
    }

    /**
     * Uses the collision shape, falling back to the outline shape, both read with an empty getter
     * at the origin so neighbours do not affect them.
     */
    private static VoxelShape compartmentShape(BlockState state) {
        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
        return shape;
    }

    /**
     * Transforms the local block centre through the sub-level pose and takes the world block that
     * contains the result.
     */
    private static BlockPos toWorldBlock(SubLevel subLevel, BlockPos localPos) {
        Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(
                localPos.getX() + 0.5,
                localPos.getY() + 0.5,
                localPos.getZ() + 0.5));
        return BlockPos.containing(world.x, world.y, world.z);
    }

    /**
     * True when water is in the world block or one of its six neighbours.
     */
    private static boolean hasExternalWater(ServerLevel level, BlockPos worldPos) {
        if (level.getFluidState(worldPos).is(FluidTags.WATER)) {
            return true;
        }
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbor = worldPos.relative(direction);
            if (level.getFluidState(neighbor).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a block through the plot using a one-chunk cache; returns null when the plot has no
     * chunk there.
     */
    @Nullable
    private static BlockState getStateInPlot(LevelPlot plot, BlockPos pos, ChunkCache cache) {
        ChunkPos chunkPos = new ChunkPos(pos);
        if (cache.lastChunkPos == null || !cache.lastChunkPos.equals(chunkPos)) {
            cache.lastChunkPos = chunkPos;
            cache.lastChunk = plot.getChunk(plot.toLocal(chunkPos));
        }

        return cache.lastChunk != null ? cache.lastChunk.getBlockState(pos) : null;
    }

    /**
     * Writes straight into the plot's chunk rather than through the level, then notifies the plot;
     * returns false when the chunk is missing.
     */
    private static boolean setStateInPlot(LevelPlot plot, BlockPos pos, BlockState state, ChunkCache cache) {
        ChunkPos chunkPos = new ChunkPos(pos);
        if (cache.lastChunkPos == null || !cache.lastChunkPos.equals(chunkPos)) {
            cache.lastChunkPos = chunkPos;
            cache.lastChunk = plot.getChunk(plot.toLocal(chunkPos));
        }

        if (cache.lastChunk == null) {
            return false;
        }
        cache.lastChunk.setBlockState(pos, state, false);
        plot.onBlockChange(pos, state);
        return true;
    }

    /**
     * Air, non-water fluids and passable blocks that do not block motion may be replaced by water;
     * water itself returns false.
     */
    private static boolean isFillableByWater(BlockState state) {
        if (state.isAir()) {
            return true;
        }
        if (!state.getFluidState().isEmpty()) {
            return !state.getFluidState().is(FluidTags.WATER);
        }
        return !state.blocksMotion() && isPassable(state);
    }

    /**
     * Doors and trapdoors pass only when open; slabs, stairs, copycat blocks, air and fluids
     * always pass; anything else passes unless its shape is a full cube.
     */
    private static boolean isPassable(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock) {
            return state.getValue(DoorBlock.OPEN);
        }
        if (block instanceof TrapDoorBlock) {
            return state.getValue(TrapDoorBlock.OPEN);
        }
        if (isDryPartialBlock(state)) {
            return true;
        }
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return true;
        }

        VoxelShape shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
        return shape.isEmpty() || !Block.isShapeFullBlock(shape);
    }

    // Slabs, stairs and copycat blocks (matched by class name) count as partial openings.
    private static boolean isDryPartialBlock(BlockState state) {
        // Waterlogged blocks are not counted as dry partial blocks.
        if (state == null || state.getFluidState().is(FluidTags.WATER)) {
            return false;
        }
        Block block = state.getBlock();
        return block instanceof SlabBlock
                || block instanceof StairBlock
                || block.getClass().getName().toLowerCase(Locale.ROOT).contains("copycat");
    }

    /**
     * Formats a box to one decimal for log lines.
     */
    private static String formatBounds(AABB bounds) {
        return String.format(
                Locale.ROOT,
                "[%.1f %.1f %.1f -> %.1f %.1f %.1f]",
                bounds.minX,
                bounds.minY,
                bounds.minZ,
                bounds.maxX,
                bounds.maxY,
                bounds.maxZ);
    }

    /**
     * Per-level state: the snapshots seen last pass, the floods keyed by compartment, and a flag
     * that forces an early pass.
     */
    private static final class LevelFloodState {

        /**
         * Replaced with a new map at the end of every pass.
         */
        private Map<CompartmentKey, CompartmentSnapshot> previousSealed = new HashMap<>();
        private final Map<CompartmentKey, FloodCompartment> activeFloods = new HashMap<>();
        private boolean dirty;
        @Nullable
        private BlockPos lastDirtyPos;

        private void markDirty(@Nullable BlockPos pos) {
            this.dirty = true;
            this.lastDirtyPos = pos == null ? null : pos.immutable();
        }

        /**
         * Returns the flag and clears it, so each mark triggers one pass.
         */
        private boolean consumeDirty() {
            boolean wasDirty = this.dirty;
            this.dirty = false;
            this.lastDirtyPos = null;
            return wasDirty;
        }
    }

    /**
     * One flooding compartment: filledBlocks is the simulated volume, placedWaterBlocks and
     * waterCells track blocks in the world, and the other fields feed debug and visual output.
     */
    private static final class FloodCompartment {

        private final CompartmentSnapshot snapshot;
        /**
         * At least 1, so fillPercent never divides by zero.
         */
        private final double maxVolume;
        /**
         * Fractional volume; blocks are placed for its floor, so 0.9 shows no water yet.
         */
        private double filledBlocks;
        private int placedWaterBlocks;
        /**
         * Local cell positions packed as longs, matching the keys of the snapshot's cell sets.
         */
        private final Set<Long> waterCells = new HashSet<>();
        /**
         * Mean of placed water cell centres in sub-level local space, or the floor centre when
         * empty.
         */
        private final Vector3d localWaterCenter = new Vector3d();
        private double sloshX;
        private double sloshZ;
        private int pumpCount;
        /**
         * Starts true; the first updateFlooding call sets it from the leak check.
         */
        private boolean flooding = true;
        private List<BlockPos> leakPoints;
        private List<BlockPos> transferPoints = List.of();
        private List<BlockPos> drainPoints = List.of();
        private BreachKind leakKind = BreachKind.NONE;
        private double leakStrength;
        private long lastUpdatedTick;
        private long lastDebugLogTick;

        private FloodCompartment(CompartmentSnapshot snapshot, List<BlockPos> leakPoints, long gameTime) {
            this.snapshot = snapshot;
            this.maxVolume = Math.max(1, snapshot.maxVolume());
            this.leakPoints = List.copyOf(leakPoints);
            this.lastUpdatedTick = gameTime;
            this.lastDebugLogTick = gameTime;
        }

        private boolean isComplete() {
            return filledBlocks >= maxVolume;
        }

        private double fillPercent() {
            return Math.min(1.0, filledBlocks / maxVolume);
        }

        /**
         * False only when the flood is dry, placed no blocks, is not flooding and has no leak,
         * drain, transfer or pump markers.
         */
        private boolean hasVisualState() {
            return fillPercent() > 0.001
                    || placedWaterBlocks > 0
                    || flooding
                    || !leakPoints.isEmpty()
                    || !drainPoints.isEmpty()
                    || !transferPoints.isEmpty()
                    || pumpCount > 0;
        }

        /**
         * Counts fill cells whose world centre is at or below the sea surface, bounding how much
         * water the outside can push in. Example: 30 of 50 cells below the surface gives 30; none
         * below still gives 1.
         */
        private double externalWaterlineVolume(ServerLevel level) {
            double seaSurfaceY = level.getSeaLevel() + SEA_SURFACE_OFFSET;
            int floodedCells = 0;
            for (BlockPos cell : snapshot.fillCells()) {
                Vector3d world = snapshot.subLevel().logicalPose().transformPosition(new Vector3d(
                        cell.getX() + 0.5,
                        cell.getY() + 0.5,
                        cell.getZ() + 0.5));
                if (world.y <= seaSurfaceY) {
                    floodedCells++;
                }
            }
            return Mth.clamp(floodedCells, 1, (int) maxVolume);
        }

        /**
         * Averages the centres of tracked water cells, or uses the centre of the bounds' floor
         * when none are placed.
         */
        private void recomputeWaterCenter() {
            if (placedWaterBlocks <= 0) {
                BlockPos anchor = snapshot.anchorCenter();
                localWaterCenter.set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
                return;
            }

            double x = 0.0;
            double y = 0.0;
            double z = 0.0;
            for (long cell : waterCells) {
                BlockPos pos = BlockPos.of(cell);
                x += pos.getX() + 0.5;
                y += pos.getY() + 0.5;
                z += pos.getZ() + 0.5;
            }
            localWaterCenter.set(x / placedWaterBlocks, y / placedWaterBlocks, z / placedWaterBlocks);
        }

        /**
         * Adds slosh to X and Z only; the height stays the mean height of the water.
         */
        private Vector3d loadCenter() {
            return new Vector3d(localWaterCenter.x + sloshX, localWaterCenter.y, localWaterCenter.z + sloshZ);
        }

        private FloodDebugInfo debugInfo() {
            return new FloodDebugInfo(
                    snapshot.key().shortName(),
                    fillPercent(),
                    (int) maxVolume,
                    airVolume(),
                    placedWaterBlocks,
                    flooding,
                    leakPoints,
                    transferPoints,
                    drainPoints,
                    pumpCount,
                    sloshX,
                    sloshZ,
                    snapshot.worldBounds(),
                    leakKind.id(),
                    leakStrength);
        }

        /**
         * Packs bounds, fill, slosh, marker counts, up to 24 points per marker type and surface
         * quads into one payload entry.
         */
        private FloodVisualPayload.Entry visualEntry(ServerLevel level) {
            AABB bounds = snapshot.worldBounds();
            return new FloodVisualPayload.Entry(
                    snapshot.key().shortName(),
                    bounds.minX,
                    bounds.minY,
                    bounds.minZ,
                    bounds.maxX,
                    bounds.maxY,
                    bounds.maxZ,
                    (float) fillPercent(),
                    (float) sloshX,
                    (float) sloshZ,
                    flooding,
                    leakPoints.size(),
                    drainPoints.size(),
                    transferPoints.size(),
                    pumpCount,
                    buildVisualPoints(level, leakPoints, true),
                    buildVisualPoints(level, drainPoints, false),
                    buildVisualPoints(level, transferPoints, false),
                    buildSurfaceQuads());
        }

        /**
         * Builds up to 24 points at block centres; leak points get strength from depth below the
         * sea surface divided by 4, the others a fixed 0.35. Example: a leak centre 2 blocks below
         * gives 0.5.
         */
        private List<FloodVisualPayload.Point> buildVisualPoints(ServerLevel level, List<BlockPos> positions, boolean pressureScaled) {
            if (positions.isEmpty()) {
                return List.of();
            }

            List<FloodVisualPayload.Point> points = new ArrayList<>(Math.min(positions.size(), 24));
            double seaSurfaceY = level.getSeaLevel() + SEA_SURFACE_OFFSET;
            for (BlockPos pos : positions) {
                double strength = pressureScaled
                        ? Mth.clamp((seaSurfaceY - (pos.getY() + 0.5)) / 4.0, 0.12, 1.0)
                        : 0.35;
                points.add(new FloodVisualPayload.Point(
                        (float) (pos.getX() + 0.5),
                        (float) (pos.getY() + 0.5),
                        (float) (pos.getZ() + 0.5),
                        (float) strength));
                if (points.size() >= 24) {
                    break;
                }
            }
            return List.copyOf(points);
        }

        /**
         * Builds quads over the highest fill layer at or below the water height, sampling every
         * step-th cell to fit the budget. Example: 1000 cells and budget 512 give step 2 and 500
         * quads.
         */
        private List<FloodVisualPayload.Quad> buildSurfaceQuads() {
            if (fillPercent() <= 0.00001) {
                return List.of();
            }

            double fill = fillPercent();
            double waterY = snapshot.localWaterY(fill);
            int waterCellY = Mth.floor(waterY);
            List<BlockPos> cells = snapshot.surfaceCellsAtOrBelow(waterCellY);
            if (cells.isEmpty()) {
                return List.of();
            }
            int budget = visualQuadBudget;
            int step = Math.max(1, (int) Math.ceil(cells.size() / (double) budget));
            List<FloodVisualPayload.Quad> quads = new ArrayList<>(Math.min(budget, cells.size()));
            double centerX = (snapshot.minX() + snapshot.maxX() + 1.0) * 0.5;
            double centerZ = (snapshot.minZ() + snapshot.maxZ() + 1.0) * 0.5;
            double width = Math.max(1.0, snapshot.boundsWidth());
            double depth = Math.max(1.0, snapshot.boundsDepth());

            for (int i = 0; i < cells.size() && quads.size() < budget; i += step) {
                BlockPos cell = cells.get(i);
                // Quads are inset by 0.04 on each side, leaving thin gaps between neighbouring
                // cells.
                double minX = cell.getX() + 0.04;
                double maxX = cell.getX() + 0.96;
                double minZ = cell.getZ() + 0.04;
                double maxZ = cell.getZ() + 0.96;
                Vector3d p0 = surfacePoint(minX, minZ, centerX, centerZ, width, depth, waterY);
                Vector3d p1 = surfacePoint(maxX, minZ, centerX, centerZ, width, depth, waterY);
                Vector3d p2 = surfacePoint(maxX, maxZ, centerX, centerZ, width, depth, waterY);
                Vector3d p3 = surfacePoint(minX, maxZ, centerX, centerZ, width, depth, waterY);
                quads.add(new FloodVisualPayload.Quad(
                        (float) p0.x, (float) p0.y, (float) p0.z,
                        (float) p1.x, (float) p1.y, (float) p1.z,
                        (float) p2.x, (float) p2.y, (float) p2.z,
                        (float) p3.x, (float) p3.y, (float) p3.z));
            }
            return List.copyOf(quads);
        }

        /**
         * Tilts the surface by the point's normalised offset from the centre times slosh, then
         * moves it to world space. Example: nx 0.5 and sloshX 2.0 raise the point 0.22.
         */
        private Vector3d surfacePoint(double localX, double localZ, double centerX, double centerZ, double width, double depth, double baseY) {
            double nx = (localX - centerX) / width;
            double nz = (localZ - centerZ) / depth;
            double localY = baseY + nx * sloshX * 0.22 + nz * sloshZ * 0.22;
            Vector3d point = new Vector3d(localX, localY, localZ);
            snapshot.subLevel().logicalPose().transformPosition(point);
            return point;
        }

        /**
         * Unfilled volume rounded to whole blocks, never negative.
         */
        private int airVolume() {
            return Math.max(0, (int) Math.round(maxVolume - filledBlocks));
        }
    }

    /**
     * Immutable copy of one compartment at the time of a pass; cells and bounds are in sub-level
     * local coordinates, worldBounds in world space.
     */
    private record CompartmentSnapshot(
            CompartmentKey key,
            SubLevel subLevel,
            Set<Long> internalCells,
            Set<Long> hullCells,
            List<BlockPos> fillCells,
            int maxVolume,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            AABB worldBounds
    ) {

        @Nullable
        private static CompartmentSnapshot from(CachedCompartmentTracker.CachedCompartment compartment) {
            UUID subLevelId = compartment.subLevelId();
            if (subLevelId == null || compartment.subLevel() == null || compartment.internal().isEmpty()) {
                return null;
            }

            // The key pairs the sub-level id with the tracker's anchor, so the same anchor on
            // later passes maps to the same flood.
            CompartmentKey key = new CompartmentKey(subLevelId, compartment.anchor());
            return new CompartmentSnapshot(
                    key,
                    compartment.subLevel(),
                    Set.copyOf(compartment.internal()),
                    Set.copyOf(compartment.hull()),
                    sortedFillCells(compartment.internal()),
                    compartment.internal().size(),
                    compartment.minX(),
                    compartment.minY(),
                    compartment.minZ(),
                    compartment.maxX(),
                    compartment.maxY(),
                    compartment.maxZ(),
                    compartment.worldBounds());
        }

        private int boundsWidth() {
            return Math.max(1, this.maxX() - this.minX() + 1);
        }

        private int boundsDepth() {
            return Math.max(1, this.maxZ() - this.minZ() + 1);
        }

        /**
         * Middle of the bounds on the bottom layer, using integer division.
         */
        private BlockPos anchorCenter() {
            return new BlockPos((this.minX() + this.maxX()) / 2, this.minY(), (this.minZ() + this.maxZ()) / 2);
        }

        /**
         * Whole layer reached by the fill. Example: minY 10, height 4 and fill 1.0 give 10 + 3 =
         * 13, since the clamp keeps the top layer.
         */
        private int localWaterlineY(double fillPercent) {
            int height = Math.max(1, this.maxY() - this.minY() + 1);
            return this.minY() + Mth.clamp((int) Math.floor(fillPercent * height), 0, height - 1);
        }

        /**
         * Continuous water height. Example: minY 10, maxY 13 and fill 0.5 give 12.0; fill 0 gives
         * 10.08 and fill 1 gives 13.92.
         */
        private double localWaterY(double fillPercent) {
            double height = Math.max(1.0, this.maxY() - this.minY() + 1.0);
            return Mth.clamp(this.minY() + fillPercent * height, this.minY() + 0.08, this.maxY() + 0.92);
        }

        /**
         * Returns every fill cell on the highest layer at or below y, or an empty list when none
         * are that low.
         */
        private List<BlockPos> surfaceCellsAtOrBelow(int y) {
            List<BlockPos> exact = new ArrayList<>();
            int bestY = Integer.MIN_VALUE;
            for (BlockPos cell : fillCells()) {
                if (cell.getY() > y) {
                    continue;
                }
                // Fill cells come sorted by Y ascending, so the list is cleared once for each new
                // higher layer.
                if (cell.getY() > bestY) {
                    exact.clear();
                    bestY = cell.getY();
                }
                if (cell.getY() == bestY) {
                    exact.add(cell);
                }
            }
            return exact;
        }
    }

    /**
     * Sorts cells by Y, then X, then Z, so index order is bottom-up and reverse order is top-down.
     */
    private static List<BlockPos> sortedFillCells(Set<Long> cells) {
        List<BlockPos> out = new ArrayList<>(cells.size());
        for (long cell : cells) {
            out.add(BlockPos.of(cell));
        }
        out.sort((a, b) -> {
            int byY = Integer.compare(a.getY(), b.getY());
            if (byY != 0) {
                return byY;
            }
            int byX = Integer.compare(a.getX(), b.getX());
            if (byX != 0) {
                return byX;
            }
            return Integer.compare(a.getZ(), b.getZ());
        });
        return List.copyOf(out);
    }

    private record CompartmentKey(UUID subLevelId, BlockPos anchor) {

        /**
         * Example: a sub-level id starting 1a2b3c4d with anchor 5,64,-2 gives 1a2b3c4d@5,64,-2.
         */
        private String shortName() {
            String uuid = this.subLevelId.toString();
            return uuid.substring(0, Math.min(8, uuid.length())) + "@" + this.anchor.getX() + "," + this.anchor.getY() + "," + this.anchor.getZ();
        }
    }

    /**
     * Combined result of one leak scan, used for both fill rate and visual strength.
     */
    private record LeakSummary(
            int leakCount,
            double area,
            double averageDepth,
            double deepestDepth,
            BreachKind kind,
            double visualStrength
    ) {

        private static final LeakSummary NONE = new LeakSummary(0, 0.0, 0.0, 0.0, BreachKind.NONE, 0.0);
    }

    /**
     * Breach severity chosen by the deepest leak and the total area.
     */
    private enum BreachKind {
        NONE("none"),
        SEEP("seep"),
        WATERLINE("waterline"),
        SUBMERGED("submerged"),
        MAJOR("major");

        private final String id;

        BreachKind(String id) {
            this.id = id;
        }

        private String id() {
            return id;
        }

        /**
         * Scales fill rate by kind. Example: WATERLINE with average 0.35 and deepest 0.35 gives
         * 0.525 / 1.75 = 0.3.
         */
        private double waterlineFactor(double averageDepth, double deepestDepth) {
            return switch (this) {
                case NONE -> 0.0;
                case SEEP -> 0.08;
                case WATERLINE -> Mth.clamp((averageDepth + deepestDepth * 0.5) / 1.75, 0.12, 0.42);
                case SUBMERGED -> Mth.clamp((averageDepth + deepestDepth * 0.5) / 1.35, 0.38, 1.0);
                case MAJOR -> Mth.clamp((averageDepth + deepestDepth * 0.65) / 1.1, 0.75, 1.45);
            };
        }

        /**
         * Example: deepest 0.1 gives SEEP, 0.5 WATERLINE, 1.5 with area 2.0 SUBMERGED, and 1.5
         * with area 3.0 MAJOR.
         */
        private static BreachKind from(double deepestDepth, double area) {
            if (area <= 0.0 || deepestDepth <= 0.02) {
                return NONE;
            }
            if (deepestDepth < 0.2) {
                return SEEP;
            }
            if (deepestDepth < 0.85) {
                return WATERLINE;
            }
            if (area >= 3.0 || deepestDepth >= 3.0) {
                return MAJOR;
            }
            return SUBMERGED;
        }
    }

    /**
     * An opening between two compartments, with its world block for display, its local block for
     * height tests and its flow area.
     */
    private record TransferOpening(BlockPos worldPos, BlockPos localPos, double area) {
    }

    public record FloodDebugInfo(
            String id,
            double fillPercent,
            int maxVolume,
            int airVolume,
            int waterBlocks,
            boolean flooding,
            List<BlockPos> leakPoints,
            List<BlockPos> transferPoints,
            List<BlockPos> drainPoints,
            int pumpCount,
            double sloshX,
            double sloshZ,
            AABB bounds,
            String leakKind,
            double leakStrength
    ) {
    }

    /**
     * Water load of a flood for its sub-level; the centre is in local coordinates.
     */
    public record FloodLoad(UUID subLevelId, Vector3d localCenter, double filledBlocks, double fillPercent) {
    }

    public record FloodQuery(
            boolean insideCompartment,
            boolean flooded,
            double fillPercent,
            int waterBlocks,
            int maxVolume
    ) {

        /**
         * Returned when the level has no floods or the position is outside every flood's bounds.
         */
        private static final FloodQuery NONE = new FloodQuery(false, false, 0.0, 0, 0);
    }

    /**
     * Single-entry chunk cache, new for each scan, so neighbouring lookups skip repeated chunk
     * fetches.
     */
    private static final class ChunkCache {
        private ChunkPos lastChunkPos;
        private LevelChunk lastChunk;
    }
}
