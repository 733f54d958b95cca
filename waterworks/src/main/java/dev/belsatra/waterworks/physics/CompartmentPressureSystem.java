/*
 * Every 20 game ticks, finds sealed compartments through CompartmentDetector, samples water
 * pressure at each, cracks and breaks outer-shell blocks in stages, and fails a compartment once
 * pressure reaches a threshold set by the hull's material mix. A failure plays sounds, ruptures
 * part of the hull, may split a ship sub-level into fragments, schedules a breakup and then
 * explodes. Snapshots of sealed compartments are kept per level from one scan to the next. A
 * compartment that vanishes between scans, or a door or trapdoor opened beside water, counts as a
 * breach and fails from its stored snapshot. handleCompartmentOpening only finds something after
 * tick has stored snapshots for that level.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.network.WaterworksCrackPayload;
import dev.belsatra.waterworks.registry.WaterworksSounds;
import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class CompartmentPressureSystem {
    /**
     * tick does work only on game times divisible by this value, so at the normal 20 ticks per
     * second it scans once per second.
     */
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * Hard cap on blocks removed by one rupture; ruptureBudget is also clamped to it.
     */
    private static final int MAX_RUPTURE_BLOCKS = 40;
    /**
     * Block limit handed to gatherConnectedBlocks; a gather that does not report SUCCESS is not
     * split off.
     */
    private static final int FRACTURE_GATHER_LIMIT = 2048;
    /**
     * Connected pieces smaller than this are left attached to the parent sub-level.
     */
    private static final int FRACTURE_MIN_BLOCKS = 12;
    /**
     * fractureSubLevel returns after splitting this many fragments from one rupture.
     */
    private static final int FRACTURE_MAX_FRAGMENTS = 5;
    /**
     * Creaks start once pressure reaches 78% of the failure pressure.
     */
    private static final double WARNING_PRESSURE_RATIO = 0.78D;
    /**
     * A vanished compartment fails only if its stored pressure was at least this share of its
     * failure pressure; door breaches subtract it before scaling their bonus.
     */
    private static final double BREACH_FAILURE_RATIO = 0.58D;
    /**
     * A gathered piece holding at least this share of the parent's solid blocks is treated as the
     * parent body and not split.
     */
    private static final double FRACTURE_PARENT_RATIO_LIMIT = 0.82D;
    /**
     * Fracturing needs pressure at or above 92% of the failure pressure.
     */
    private static final double FRACTURE_PRESSURE_RATIO = 0.92D;
    /**
     * With an all-metal shell this adds 0.35 to the strength factor; with an all-wood shell the
     * next value removes 0.30.
     */
    private static final double METAL_FAILURE_BONUS = 0.35D;
    private static final double WOOD_FAILURE_PENALTY = 0.30D;
    /**
     * Upper bound on failure pressure for a wood-dominant hull, whatever the config and strength
     * factor give.
     */
    private static final double WOOD_DEPTH_FAILURE_PRESSURE = 1.35D;
    /**
     * Wood-dominant hulls creak from this pressure, below the general 78% warning point.
     */
    private static final double WOOD_WARNING_PRESSURE = 1.20D;
    /**
     * Wood must make up at least 45% of solid shell samples, and more than metal, for the hull to
     * count as wood.
     */
    private static final double WOOD_HULL_DOMINANCE_RATIO = 0.45D;
    /**
     * Previous bounds grow by 2.5 blocks on every side when matched against this scan's
     * compartments.
     */
    private static final double MATCH_INFLATION = 2.5D;
    /**
     * Door-breach explosion bonus is this base plus the scaled pressure ratio above
     * BREACH_FAILURE_RATIO.
     */
    private static final double IMMEDIATE_BREACH_BASE_BONUS = 1.75D;
    private static final double IMMEDIATE_BREACH_PRESSURE_SCALE = 2.40D;
    /**
     * Target sample count for one staged-damage pass; it sets the stride, not an exact count.
     */
    private static final int STAGED_DAMAGE_SAMPLE_LIMIT = 180;
    /**
     * At most four blocks break per staged-damage pass.
     */
    private static final int STAGED_DAMAGE_BREAK_BUDGET = 4;
    /**
     * A sampled block breaks when its crack count would reach four.
     */
    private static final int CRACK_LEVEL_TO_BREAK = 4;
    /**
     * Shared source for the implosion-chance rolls in applyStagedHullPressure.
     */
    private static final Random PRESSURE_RANDOM = new Random();

    /**
     * Per-level state, weakly keyed by level.
     */
    private static final Map<Level, Map<Long, Long>> NEXT_FAILURE_TICK_BY_LEVEL = new WeakHashMap<>();
    /**
     * Earliest tick at which each compartment key may creak again; like the failure cooldowns,
     * entries that are due are pruned at the start of each scan.
     */
    private static final Map<Level, Map<Long, Long>> NEXT_WARNING_TICK_BY_LEVEL = new WeakHashMap<>();
    /**
     * Sealed-compartment snapshots from the last scan, replaced as a whole each scan and read both
     * by tick's breach pass and by findBreachedCompartment.
     */
    private static final Map<Level, Map<Long, CompartmentSnapshot>> LAST_SEALED_COMPARTMENTS_BY_LEVEL = new WeakHashMap<>();
    /**
     * Crack counts keyed by the world sample position, not the plot position; an entry is removed
     * when its block breaks.
     */
    private static final Map<Level, Map<Long, Integer>> CRACK_LEVELS_BY_LEVEL = new WeakHashMap<>();

    private CompartmentPressureSystem() {
    }

    /**
     * Runs one pressure scan: prunes cooldowns, walks every sealed compartment, applies staged
     * damage, creaks, and fails at most one compartment, then checks last scan's compartments for
     * breaches.
     */
    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide) {
            return;
        }

        if (!WaterworksConfig.compartmentFailureEnabled() || !WaterworksConfig.physicsApiEnabled()) {
            return;
        }

        long gameTime = level.getGameTime();
        // Every non-scan tick returns here, so all the tick-based timings below move in 20-tick
        // steps.
        if (gameTime % SCAN_INTERVAL_TICKS != 0L) {
            return;
        }

        Map<Long, Long> nextFailureTickByCompartment = NEXT_FAILURE_TICK_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        // Pruning past-due entries means a missing key reads as Long.MIN_VALUE, which lets the
        // compartment act.
        nextFailureTickByCompartment.entrySet().removeIf(entry -> entry.getValue() <= gameTime);

        Map<Long, Long> nextWarningTickByCompartment = NEXT_WARNING_TICK_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        nextWarningTickByCompartment.entrySet().removeIf(entry -> entry.getValue() <= gameTime);

        // On the first scan of a level this is an empty map, so the breach pass has nothing to
        // compare.
        Map<Long, CompartmentSnapshot> previousSnapshots = LAST_SEALED_COMPARTMENTS_BY_LEVEL.getOrDefault(level, Map.of());
        Map<Long, CompartmentSnapshot> currentSnapshots = new HashMap<>();

        Set<CompartmentDetector.DebugBox> compartments = CompartmentDetector.collectDebugBoxes(level);
        for (CompartmentDetector.DebugBox compartment : compartments) {
            if (!compartment.sealed()) {
                continue;
            }

            AABB bounds = compartment.worldBounds();
            if (bounds == null) {
                continue;
            }

            // Volume of the world bounds, floored; for example a 4 by 3 by 5 box gives 60.
            int volume = Mth.floor((bounds.maxX - bounds.minX) * (bounds.maxY - bounds.minY) * (bounds.maxZ - bounds.minZ));
            if (volume < WaterworksConfig.compartmentFailureMinVolume()) {
                continue;
            }

            double centerX = (bounds.minX + bounds.maxX) * 0.5D;
            double centerY = (bounds.minY + bounds.maxY) * 0.5D;
            double centerZ = (bounds.minZ + bounds.maxZ) * 0.5D;
            // The key is the block at the floored center, so two scans share a key only when the
            // center floors to the same block.
            long compartmentKey = BlockPos.asLong(Mth.floor(centerX), Mth.floor(centerY), Mth.floor(centerZ));
            long nextAllowedTick = nextFailureTickByCompartment.getOrDefault(compartmentKey, Long.MIN_VALUE);
            // A compartment still on cooldown is skipped entirely: no staged damage, no snapshot
            // and no creak.
            if (gameTime < nextAllowedTick) {
                continue;
            }

            // Pressure is read at the center column, half a block above the bottom of the bounds.
            BlockPos pressureSamplePos = BlockPos.containing(centerX, bounds.minY + 0.5D, centerZ);
            double pressure = WaterworksPhysics.api().samplePressure(level, pressureSamplePos);
            HullProfile hullProfile = sampleHullProfile(level, bounds);

            // Staged cracking runs before the failure check, so a compartment that fails this scan
            // has also just taken staged damage.
            applyStagedHullPressure(level, bounds, pressure);

            // Example: config 2.0 times strength 1.2 gives 2.4; a shell block with limit 2.1
            // lowers it to 2.1; a wood-dominant hull then caps it at 1.35.
            double failurePressure = WaterworksConfig.compartmentFailurePressure() * hullProfile.strengthFactor();
            if (Double.isFinite(hullProfile.deepSeaPressureLimit())) {
                failurePressure = Math.min(failurePressure, hullProfile.deepSeaPressureLimit());
            }

            if (hullProfile.dominantMaterial() == HullMaterial.WOOD) {
                failurePressure = Math.min(failurePressure, WOOD_DEPTH_FAILURE_PRESSURE);
            }

            CompartmentSnapshot snapshot = new CompartmentSnapshot(
                    compartmentKey,
                    bounds,
                    volume,
                    centerX,
                    centerY,
                    centerZ,
                    pressure,
                    failurePressure
            );
            // Stored before the failure check, so a failing compartment is also in this scan's
            // snapshots.
            currentSnapshots.put(compartmentKey, snapshot);

            // Wood creak window: from 1.20 up to but not including the failure pressure.
            if (hullProfile.dominantMaterial() == HullMaterial.WOOD
                    && pressure >= WOOD_WARNING_PRESSURE
                    && pressure < failurePressure) {
                long nextWarningTick = nextWarningTickByCompartment.getOrDefault(compartmentKey, Long.MIN_VALUE);
                if (gameTime >= nextWarningTick) {
                    level.playSound(
                            null,
                            centerX,
                            centerY,
                            centerZ,
                            level.random.nextBoolean() ? WaterworksSounds.CREAK_1.get() : WaterworksSounds.CREAK_2.get(),
                            SoundSource.BLOCKS,
                            1.0F,
                            0.70F + level.random.nextFloat() * 0.20F
                    );
                    // Both creak checks share this map, so a wood creak set here blocks the
                    // general creak below in the same scan.
                    nextWarningTickByCompartment.put(compartmentKey, gameTime + 20L);
                }
            }

            // Example: failure pressure 2.0 gives a creak window from 1.56 up to 2.0.
            if (pressure >= failurePressure * WARNING_PRESSURE_RATIO && pressure < failurePressure) {
                long nextWarningTick = nextWarningTickByCompartment.getOrDefault(compartmentKey, Long.MIN_VALUE);
                if (gameTime >= nextWarningTick) {
                    level.playSound(
                            null,
                            centerX,
                            centerY,
                            centerZ,
                            level.random.nextBoolean() ? WaterworksSounds.CREAK_1.get() : WaterworksSounds.CREAK_2.get(),
                            SoundSource.BLOCKS,
                            0.90F,
                            0.80F + level.random.nextFloat() * 0.30F
                    );
                    // A 40-tick wait with 20-tick scans lets this creak play at most every other
                    // scan.
                    nextWarningTickByCompartment.put(compartmentKey, gameTime + 40L);
                }
            }

            if (pressure < failurePressure) {
                continue;
            }

            // At most one compartment fails per scan.
            triggerCompartmentFailure(level, snapshot, hullProfile, 0.0D);
            // Cooldown starts from this scan, so the same key cannot fail or take staged damage
            // until it expires.
            nextFailureTickByCompartment.put(compartmentKey, gameTime + WaterworksConfig.compartmentFailureCooldownTicks());
            // This map holds only compartments scanned up to this one, and the breach pass is
            // skipped for this scan.
            LAST_SEALED_COMPARTMENTS_BY_LEVEL.put(level, currentSnapshots);
            return;
        }

        // Compartments that were sealed last scan but no longer match any sealed one have been breached.
        for (CompartmentSnapshot previous : previousSnapshots.values()) {
            // A previous compartment with a matching current one is still sealed and is not a
            // breach.
            if (matchesCurrentCompartment(previous, currentSnapshots.values())) {
                continue;
            }

            long nextAllowedTick = nextFailureTickByCompartment.getOrDefault(previous.key(), Long.MIN_VALUE);
            if (gameTime < nextAllowedTick) {
                continue;
            }

            // Example: failure pressure 2.0 needs a stored pressure of at least 1.16. The hull is
            // sampled again at the old bounds, and bonus 0.75 feeds both the explosion and the
            // breakup flag.
            if (!(previous.pressure() < previous.failurePressure() * BREACH_FAILURE_RATIO)) {
                HullProfile hullProfile = sampleHullProfile(level, previous.bounds());
                triggerCompartmentFailure(level, previous, hullProfile, 0.75D);
                nextFailureTickByCompartment.put(previous.key(), gameTime + WaterworksConfig.compartmentFailureCooldownTicks());
                // Only one breached compartment fails per scan; later ones wait for the next scan
                // if they still do not match.
                break;
            }
        }

        // Current snapshots become the baseline for the next scan and for door breaches.
        LAST_SEALED_COMPARTMENTS_BY_LEVEL.put(level, currentSnapshots);
    }

    /**
     * Fails a stored compartment at once when a door or trapdoor at pos goes from closed to open
     * next to water while the compartment is off cooldown.
     */
    public static void handleCompartmentOpening(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || level.isClientSide) {
            return;
        }

        if (!WaterworksConfig.compartmentFailureEnabled() || !WaterworksConfig.physicsApiEnabled()) {
            return;
        }

        if (!waterworks$isOpenTransition(oldState, newState)) {
            return;
        }

        // A ship's door lies in its plot; the compartments and the water around it are in the world.
        pos = BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos)));

        // Null when no snapshots exist, the position is still sealed, or no stored bounds lie near
        // it.
        CompartmentSnapshot breachedCompartment = findBreachedCompartment(level, pos);
        if (breachedCompartment == null) {
            return;
        }

        Map<Long, Long> nextFailureTickByCompartment = NEXT_FAILURE_TICK_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        if (level.getGameTime() < nextFailureTickByCompartment.getOrDefault(breachedCompartment.key(), Long.MIN_VALUE)) {
            return;
        }

        // Low-pressure compartments are not failed by an opened door.
        if (breachedCompartment.pressure() <= 1.05D) {
            return;
        }

        // Water must lie within one block of the projected world position, including the door's
        // own block.
        if (!hasAdjacentWater(level, pos)) {
            return;
        }

        double centerX = breachedCompartment.centerX();
        double centerY = breachedCompartment.centerY();
        double centerZ = breachedCompartment.centerZ();
        // Falls back to a ratio of 1.0 when the failure pressure is not positive.
        double pressureRatio = breachedCompartment.failurePressure() > 0.0D
                ? breachedCompartment.pressure() / breachedCompartment.failurePressure()
                : 1.0D;
        // Example: ratio 1.0 gives 1.75 + 0.42 * 2.40 = 2.758; any ratio at or below 0.58 gives
        // the base 1.75.
        double breachBonus = IMMEDIATE_BREACH_BASE_BONUS + Math.max(0.0D, pressureRatio - BREACH_FAILURE_RATIO) * IMMEDIATE_BREACH_PRESSURE_SCALE;
        // Hull is sampled again from the stored bounds, since blocks may have changed since the
        // scan.
        HullProfile hullProfile = sampleHullProfile(level, breachedCompartment.bounds());

        triggerCompartmentFailure(level, breachedCompartment, hullProfile, breachBonus);

        nextFailureTickByCompartment.put(breachedCompartment.key(), level.getGameTime() + WaterworksConfig.compartmentFailureCooldownTicks());
    }

    /**
     * Runs one failure in fixed order: sounds, hull rupture, fracture seeded by the ruptured
     * blocks, scheduled breakup, then the explosion.
     */
    private static void triggerCompartmentFailure(ServerLevel level, CompartmentSnapshot snapshot, HullProfile hullProfile, double breachBonus) {
        level.playSound(
            null,
            snapshot.centerX(),
            snapshot.centerY(),
            snapshot.centerZ(),
            WaterworksSounds.IMPLOSION.get(),
            SoundSource.BLOCKS,
            1.70F,
            0.85F + level.random.nextFloat() * 0.15F
        );
        level.playSound(
            null,
            snapshot.centerX(),
            snapshot.centerY(),
            snapshot.centerZ(),
            level.random.nextBoolean() ? WaterworksSounds.CREAK_1.get() : WaterworksSounds.CREAK_2.get(),
            SoundSource.BLOCKS,
            1.10F,
            0.70F + level.random.nextFloat() * 0.20F
        );
        // Rupture positions are plot positions for ship hulls, which fractureSubLevel relies on
        // when testing them against the plot bounds.
        Set<BlockPos> rupture = ruptureHull(level, snapshot, hullProfile);
        fractureSubLevel(level, snapshot, rupture);
        // Defaults to 1.0 here, while fractureSubLevel uses 0.0 for the same case.
        double pressureRatio = snapshot.failurePressure() > 0.0D ? snapshot.pressure() / snapshot.failurePressure() : 1.0D;
        // The last argument is true for any door breach (bonus at least 1.75) and any
        // vanished-compartment breach (0.75); a scan failure with bonus 0 needs a ratio of at
        // least 1.10.
        SubLevelBreakupSystem.scheduleBreakup(
                level,
                snapshot.bounds(),
                snapshot.centerX(),
                snapshot.centerY(),
                snapshot.centerZ(),
                pressureRatio >= 1.10D || breachBonus > 0.5D
        );
        // Block-breaking explosion at the compartment center, sized by computeExplosionPower.
        level.explode(
                null,
                snapshot.centerX(),
                snapshot.centerY(),
                snapshot.centerZ(),
                computeExplosionPower(snapshot.pressure(), snapshot.failurePressure(), breachBonus),
                Level.ExplosionInteraction.BLOCK
        );
    }

    /**
     * Cracks shell blocks whose own pressure limit is below the compartment pressure, adding one
     * crack per successful roll and breaking a block at four.
     */
    private static void applyStagedHullPressure(ServerLevel level, AABB bounds, double compartmentPressure) {
        // No staged damage at or below pressure 1.0.
        if (compartmentPressure <= 1.0D) {
            return;
        }

        Map<Long, Integer> crackLevels = CRACK_LEVELS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        // The bounds already hold the hull as their outer layer. For bounds 0 to 4 this covers
        // blocks 0 to 3, with 1 to 2 as the interior that is skipped below.
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.ceil(bounds.maxX) - 1;
        int maxY = Mth.ceil(bounds.maxY) - 1;
        int maxZ = Mth.ceil(bounds.maxZ) - 1;

        // Spread roughly STAGED_DAMAGE_SAMPLE_LIMIT samples over the whole box.
        int volume = Math.max(1, (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1));
        // Example: a 10 by 10 by 10 box gives volume 1000 and step ceil(1000 / 180) = 6, so every
        // sixth position is visited, about 166; only those on the shell go on.
        int step = Math.max(1, Mth.ceil(volume / (double) STAGED_DAMAGE_SAMPLE_LIMIT));
        int sampled = 0;
        int broken = 0;

        for (BlockPos samplePos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            sampled++;
            // The counter rises before the interior test, so the stride runs over the whole box,
            // not just the shell.
            if (sampled % step != 0) {
                continue;
            }

            // Positions strictly inside every axis range are interior air and are skipped.
            if (samplePos.getX() > minX && samplePos.getX() < maxX
                    && samplePos.getY() > minY && samplePos.getY() < maxY
                    && samplePos.getZ() > minZ && samplePos.getZ() < maxZ) {
                continue;
            }

            // For a ship, reads the block its plot holds at this world position.
            BlockPos hullPos = hullBlockAt(level, samplePos);
            BlockState state = level.getBlockState(hullPos);
            if (state.isAir()) {
                continue;
            }

            if (CompartmentDetector.isCompartmentPassable(level, hullPos)) {
                continue;
            }

            // Water is checked around the world sample position, since the surrounding water is in
            // the world.
            if (!hasAdjacentWater(level, samplePos)) {
                continue;
            }

            WaterworksHullStrength.HullProperty strength = WaterworksHullStrength.getFor(level, samplePos, state);
            double pressureLimit = strength.pressureLimit(level, WaterworksConfig.PRESSURE_DEPTH_SCALE.get());
            // Only blocks whose depth-scaled limit is below the compartment pressure can crack.
            if (compartmentPressure <= pressureLimit) {
                continue;
            }

            // nextFloat is in [0, 1), so a chance of 0 or less never cracks and 1 or more always
            // does.
            if (PRESSURE_RANDOM.nextFloat() >= strength.implosionChance()) {
                continue;
            }

            long key = samplePos.asLong();
            // Example: three earlier cracks become four here, which breaks the block; each
            // position is visited at most once per call, so breaking takes at least four scans.
            int crackLevel = crackLevels.getOrDefault(key, 0) + 1;
            if (crackLevel >= CRACK_LEVEL_TO_BREAK) {
                crackLevels.remove(key);
                // Sends -1 in place of a crack level for the broken position.
                sendCrack(level, samplePos, -1);
                playHullBreak(level, samplePos, state);
                // Staged breaks drop items, unlike rupture, which destroys without drops.
                level.destroyBlock(hullPos, true);
                scheduleWaterAround(level, samplePos);
                broken++;
                // Hitting the budget ends the pass, leaving later positions unrolled this scan.
                if (broken >= STAGED_DAMAGE_BREAK_BUDGET) {
                    return;
                }
                continue;
            }

            // Below the break level the count is saved and the stage is shown to nearby players.
            crackLevels.put(key, crackLevel);
            sendCrack(level, samplePos, crackLevel);
            playHullStress(level, samplePos, state, crackLevel);
        }
    }

    /**
     * Sends the crack stage to every player within 64 blocks of the block center, compared as
     * squared distance 4096.
     */
    private static void sendCrack(ServerLevel level, BlockPos pos, int crackLevel) {
        WaterworksCrackPayload payload = new WaterworksCrackPayload(pos.immutable(), crackLevel);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D * 64.0D) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Falls back to stone sounds if the block's sound lookup throws; no entity is passed to it.
     */
    private static void playHullStress(ServerLevel level, BlockPos pos, BlockState state, int crackLevel) {
        SoundType soundType = SoundType.STONE;
        try {
            soundType = state.getBlock().getSoundType(state, level, pos, null);
        } catch (Throwable ignored) {
        }

        // Volume rises with the crack stage: stage 1 gives 0.57, stage 3 gives 0.81.
        level.playSound(
            null,
            pos,
            soundType.getHitSound(),
            SoundSource.BLOCKS,
            0.45F + crackLevel * 0.12F,
            0.55F + level.random.nextFloat() * 0.25F
        );
        // Particle count is 3 plus 2 per stage, so stage 3 gives 9.
        level.sendParticles(
            ParticleTypes.DRIPPING_WATER,
            pos.getX() + 0.5D,
            pos.getY() + 0.5D,
            pos.getZ() + 0.5D,
            3 + crackLevel * 2,
            0.25D,
            0.25D,
            0.25D,
            0.03D
        );
    }

    /**
     * Louder break sound and poof particles for a staged break, with the same stone fallback.
     */
    private static void playHullBreak(ServerLevel level, BlockPos pos, BlockState state) {
        SoundType soundType = SoundType.STONE;
        try {
            soundType = state.getBlock().getSoundType(state, level, pos, null);
        } catch (Throwable ignored) {
        }

        level.playSound(
            null,
            pos,
            soundType.getBreakSound(),
            SoundSource.BLOCKS,
            1.45F,
            0.65F + level.random.nextFloat() * 0.25F
        );
        level.sendParticles(
            ParticleTypes.POOF,
            pos.getX() + 0.5D,
            pos.getY() + 0.5D,
            pos.getZ() + 0.5D,
            12,
            0.35D,
            0.35D,
            0.35D,
            0.05D
        );
    }

    /**
     * Schedules a fluid tick one tick ahead for each water block in the 3 by 3 by 3 cube, so water
     * reacts to the opening at once.
     */
    private static void scheduleWaterAround(ServerLevel level, BlockPos pos) {
        for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (level.getFluidState(neighbor).is(FluidTags.WATER)) {
                level.scheduleTick(neighbor, net.minecraft.world.level.material.Fluids.WATER, 1);
            }
        }
    }

    /**
     * Example: config 4.0, bonus 0.75, pressure 2.4 over failure 2.0 gives 4.0 + 0.75 + 0.9 =
     * 5.65; the result is clamped to 0.5 through 15.
     */
    private static float computeExplosionPower(double pressure, double failurePressure, double breachBonus) {
        double pressureOverThreshold = Math.max(0.0D, pressure - failurePressure);
        return (float) Mth.clamp(
                WaterworksConfig.compartmentFailureExplosionPower() + breachBonus + pressureOverThreshold * 2.25D,
                0.5D,
                15.0D
        );
    }

    /**
     * A previous compartment matches when a current one touches its inflated bounds and their
     * volumes differ by no more than half the larger one.
     */
    private static boolean matchesCurrentCompartment(CompartmentSnapshot previous, Iterable<CompartmentSnapshot> currentSnapshots) {
        AABB expandedBounds = previous.bounds().inflate(MATCH_INFLATION);
        for (CompartmentSnapshot current : currentSnapshots) {
            int largerVolume = Math.max(previous.volume(), current.volume());
            int volumeDelta = Math.abs(previous.volume() - current.volume());
            if (!expandedBounds.intersects(current.bounds())) {
                continue;
            }

            // Integer halving: 60 against 25 gives a difference of 35 over the limit of 30, so no
            // match.
            if (largerVolume > 0 && volumeDelta > (largerVolume / 2)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns a stored compartment whose bounds, grown by 1.25, contain the block center, provided
     * the position no longer reads as sealed; with several hits the map's iteration order decides.
     */
    private static CompartmentSnapshot findBreachedCompartment(ServerLevel level, BlockPos pos) {
        Map<Long, CompartmentSnapshot> previousSnapshots = LAST_SEALED_COMPARTMENTS_BY_LEVEL.get(level);
        if (previousSnapshots == null || previousSnapshots.isEmpty()) {
            return null;
        }

        // The detector is asked about the position's current state; a still-sealed position is not
        // a breach.
        CompartmentDetector.QueryResult currentResult = CompartmentDetector.query(level, pos);
        if (currentResult.sealed()) {
            return null;
        }

        double sampleX = pos.getX() + 0.5D;
        double sampleY = pos.getY() + 0.5D;
        double sampleZ = pos.getZ() + 0.5D;

        for (CompartmentSnapshot snapshot : previousSnapshots.values()) {
            if (!snapshot.bounds().inflate(1.25D).contains(sampleX, sampleY, sampleZ)) {
                continue;
            }

            return snapshot;
        }

        return null;
    }

    /**
     * Checks all 27 positions of the cube around pos, including pos itself.
     */
    private static boolean hasAdjacentWater(ServerLevel level, BlockPos pos) {
        for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (level.getFluidState(neighbor).is(FluidTags.WATER)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a door or trapdoor of the same block going from closed to open; any other
     * change returns false.
     */
    private static boolean waterworks$isOpenTransition(BlockState oldState, BlockState newState) {
        if (oldState == null || newState == null || oldState.getBlock() != newState.getBlock()) {
            return false;
        }

        if (oldState.getBlock() instanceof TrapDoorBlock
                && oldState.hasProperty(TrapDoorBlock.OPEN)
                && newState.hasProperty(TrapDoorBlock.OPEN)) {
            return !oldState.getValue(TrapDoorBlock.OPEN) && newState.getValue(TrapDoorBlock.OPEN);
        }

        if (oldState.getBlock() instanceof DoorBlock
                && oldState.hasProperty(DoorBlock.OPEN)
                && newState.hasProperty(DoorBlock.OPEN)) {
            return !oldState.getValue(DoorBlock.OPEN) && newState.getValue(DoorBlock.OPEN);
        }

        return false;
    }

    /**
     * Tries water-facing shell blocks first and falls back to any shell blocks, so a failure
     * removes some hull when the water check finds none.
     */
    private static Set<BlockPos> ruptureHull(ServerLevel level, CompartmentSnapshot snapshot, HullProfile hullProfile) {
        Set<BlockPos> destroyedBlocks = destroyHullShell(level, snapshot.bounds(), hullProfile, true);
        if (destroyedBlocks.isEmpty()) {
            return destroyHullShell(level, snapshot.bounds(), hullProfile, false);
        }

        return destroyedBlocks;
    }

    /**
     * Destroys shell blocks without drops until the rupture budget or the hard cap is reached,
     * returning plot-side positions in the order they were broken.
     */
    private static Set<BlockPos> destroyHullShell(
            ServerLevel level,
            AABB bounds,
            HullProfile hullProfile,
            boolean requireAdjacentWater
    ) {
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.ceil(bounds.maxX) - 1;
        int maxY = Mth.ceil(bounds.maxY) - 1;
        int maxZ = Mth.ceil(bounds.maxZ) - 1;

        // Budget comes from the largest span of the bounds, with extra for wood.
        int destroyBudget = ruptureBudget(bounds, hullProfile);
        Set<BlockPos> destroyed = new LinkedHashSet<>();

        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (pos.getX() > minX && pos.getX() < maxX
                    && pos.getY() > minY && pos.getY() < maxY
                    && pos.getZ() > minZ && pos.getZ() < maxZ) {
                continue;
            }

            BlockPos hullPos = hullBlockAt(level, pos);
            BlockState state = level.getBlockState(hullPos);
            if (state.isAir() || CompartmentDetector.isCompartmentPassable(level, hullPos)) {
                continue;
            }

            HullMaterial material = classifyHullMaterial(state);
            // A wood-dominant hull only loses its wooden blocks here.
            if (hullProfile.dominantMaterial() == HullMaterial.WOOD && material != HullMaterial.WOOD) {
                continue;
            }

            if (requireAdjacentWater && !hasAdjacentWater(level, pos)) {
                continue;
            }

            level.destroyBlock(hullPos, false);
            destroyed.add(hullPos.immutable());

            // Wakes water around the world position, as scheduleWaterAround does.
            for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                if (level.getFluidState(neighbor).is(FluidTags.WATER)) {
                    level.scheduleTick(neighbor, net.minecraft.world.level.material.Fluids.WATER, 1);
                }
            }

            // Checked after each add, so the set never exceeds the smaller of the two limits.
            if (destroyed.size() >= destroyBudget || destroyed.size() >= MAX_RUPTURE_BLOCKS) {
                break;
            }
        }

        return destroyed;
    }

    /**
     * Splits connected pieces next to the ruptured blocks off the containing sub-level as new
     * sub-levels, each kicked away from the parent.
     */
    private static void fractureSubLevel(ServerLevel level, CompartmentSnapshot snapshot, Set<BlockPos> rupture) {
        if (rupture.isEmpty()) {
            return;
        }

        // A non-positive failure pressure gives ratio 0.0, which stops fracturing.
        double pressureRatio = snapshot.failurePressure() > 0.0D ? snapshot.pressure() / snapshot.failurePressure() : 0.0D;
        if (pressureRatio < FRACTURE_PRESSURE_RATIO) {
            return;
        }

        // Only a compartment whose center lies inside a sub-level can fracture.
        ServerSubLevel sourceSubLevel = resolveContainingSubLevel(level, snapshot.centerX(), snapshot.centerY(), snapshot.centerZ());
        if (sourceSubLevel == null) {
            return;
        }

        // Solid-block count of the parent plot, the base for the 82% main-body test.
        int parentSolidCount = countSolidBlocks(level, sourceSubLevel.getPlot().getBoundingBox());
        // Parents with fewer than 24 solid blocks are not fractured.
        if (parentSolidCount < 24) {
            return;
        }

        Set<BlockPos> visited = new HashSet<>();
        int fragmentsSplit = 0;

        for (BlockPos destroyed : rupture) {
            for (Direction direction : Direction.values()) {
                BlockPos start = destroyed.relative(direction);
                // Each start position is tried once across all ruptured blocks.
                if (!visited.add(start.immutable())) {
                    continue;
                }

                if (!sourceSubLevel.getPlot().getBoundingBox().contains(start.getX(), start.getY(), start.getZ())) {
                    continue;
                }

                if (!isFracturableBlock(level, start)) {
                    continue;
                }

                // Growth follows only links where both ends are solid and not passable.
                SubLevelAssemblyHelper.GatherResult fragment = SubLevelAssemblyHelper.gatherConnectedBlocks(
                        start,
                        level,
                        FRACTURE_GATHER_LIMIT,
                        (fromPos, fromState, toPos, toState, face) -> isFracturableBlock(level, fromPos) && isFracturableBlock(level, toPos)
                );

                if (fragment.assemblyState() != SubLevelAssemblyHelper.GatherResult.State.SUCCESS) {
                    continue;
                }

                if (fragment.blocks().size() < FRACTURE_MIN_BLOCKS) {
                    continue;
                }

                // Gathered blocks are marked visited, even for the main body, so later starts
                // inside the same piece are skipped.
                visited.addAll(fragment.blocks());
                // A piece this large is still the main body, not a fragment.
                if (fragment.blocks().size() >= Mth.floor(parentSolidCount * FRACTURE_PARENT_RATIO_LIMIT)) {
                    continue;
                }

                // A null result skips this piece and does not count toward the fragment limit.
                ServerSubLevel newFragment = SubLevelAssemblyHelper.assembleBlocks(level, start, fragment.blocks(), fragment.boundingBox());
                if (newFragment == null) {
                    continue;
                }

                // The fragment is linked to its parent with a pose built from the parent's current
                // logical pose.
                newFragment.setSplitFrom(sourceSubLevel, new Pose3d(sourceSubLevel.logicalPose()));
                newFragment.setName(sourceSubLevel.getName().isBlank()
                        ? "Pressure Fragment"
                        : sourceSubLevel.getName() + " Fragment");

                SubLevelPhysicsSystem physicsSystem = SubLevelPhysicsSystem.get(level);
                if (physicsSystem != null) {
                    // The kick runs only when the level has a physics system.
                    SubLevelAssemblyHelper.kickFromContainingSubLevel(level, physicsSystem, physicsSystem.getPipeline(), newFragment, sourceSubLevel);
                }

                fragmentsSplit++;
                if (fragmentsSplit >= FRACTURE_MAX_FRAGMENTS) {
                    return;
                }
            }
        }
    }

    /**
     * Among live sub-levels whose bounds contain the point, picks the one whose bounds center is
     * nearest; returns null when none contain it or the level has no container.
     */
    static ServerSubLevel resolveContainingSubLevel(ServerLevel level, double x, double y, double z) {
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        ServerSubLevel best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved() || subLevel.boundingBox() == null) {
                continue;
            }

            if (!subLevel.boundingBox().contains(x, y, z)) {
                continue;
            }

            double centerX = (subLevel.boundingBox().minX() + subLevel.boundingBox().maxX()) * 0.5D;
            double centerY = (subLevel.boundingBox().minY() + subLevel.boundingBox().maxY()) * 0.5D;
            double centerZ = (subLevel.boundingBox().minZ() + subLevel.boundingBox().maxZ()) * 0.5D;
            // Distance is taken between floored block positions, and the strict comparison keeps
            // the first sub-level found on ties.
            double distance = BlockPos.containing(centerX, centerY, centerZ).distSqr(BlockPos.containing(x, y, z));
            if (best == null || distance < bestDistance) {
                best = subLevel;
                bestDistance = distance;
            }
        }

        return best;
    }

    /**
     * A ship's hull blocks live in its plot, so a world position inside a ship's bounds is read and
     * broken at the plot position its pose maps it to. Other positions are returned unchanged.
     */
    private static BlockPos hullBlockAt(ServerLevel level, BlockPos worldPos) {
        // The block center is used so the point sits inside the block for both the bounds test and
        // the flooring after mapping.
        Vector3d center = new Vector3d(worldPos.getX() + 0.5D, worldPos.getY() + 0.5D, worldPos.getZ() + 0.5D);
        ServerSubLevel subLevel = resolveContainingSubLevel(level, center.x, center.y, center.z);
        if (subLevel == null) {
            return worldPos;
        }
        // The inverse pose maps the world point into plot coordinates.
        subLevel.logicalPose().transformPositionInverse(center);
        return BlockPos.containing(center.x, center.y, center.z);
    }

    /**
     * Counts fracturable blocks in the plot box; the upper corners are rounded up without
     * subtracting one, so betweenClosed also visits each max coordinate.
     */
    private static int countSolidBlocks(ServerLevel level, dev.ryanhcode.sable.companion.math.BoundingBox3ic bounds) {
        int minX = Mth.floor(bounds.minX());
        int minY = Mth.floor(bounds.minY());
        int minZ = Mth.floor(bounds.minZ());
        int maxX = Mth.ceil(bounds.maxX());
        int maxY = Mth.ceil(bounds.maxY());
        int maxZ = Mth.ceil(bounds.maxZ());

        int total = 0;
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (isFracturableBlock(level, pos)) {
                total++;
            }
        }

        return total;
    }

    /**
     * Solid means not air and not passable per CompartmentDetector, the same test rupture and
     * sampling use.
     */
    private static boolean isFracturableBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !CompartmentDetector.isCompartmentPassable(level, pos);
    }

    /**
     * Example: span 8 gives 10 + ceil(7.2) = 18, or 24 for wood; span 40 gives 46, cut to 40.
     */
    private static int ruptureBudget(AABB bounds, HullProfile hullProfile) {
        double span = Math.max(bounds.getXsize(), Math.max(bounds.getYsize(), bounds.getZsize()));
        int budget = 10 + Mth.ceil(span * 0.90D);
        if (hullProfile.dominantMaterial() == HullMaterial.WOOD) {
            budget += 6;
        }

        return Math.min(budget, MAX_RUPTURE_BLOCKS);
    }

    /**
     * Scores the one-block shell of the bounds, the hull. More metal raises the strength factor, while
     * wood and high average implosion chance lower it. The lowest pressure limit of any shell
     * block is also kept.
     */
    private static HullProfile sampleHullProfile(ServerLevel level, AABB bounds) {
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.ceil(bounds.maxX) - 1;
        int maxY = Mth.ceil(bounds.maxY) - 1;
        int maxZ = Mth.ceil(bounds.maxZ) - 1;

        // Counts cover only solid, non-passable shell blocks, read at their plot positions for
        // ships.
        int solidSamples = 0;
        int metalSamples = 0;
        int woodSamples = 0;
        // Stays infinite when there are no solid samples, which tick treats as no depth limit.
        double deepSeaPressureLimit = Double.POSITIVE_INFINITY;
        double fragilitySum = 0.0D;

        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (pos.getX() > minX && pos.getX() < maxX
                    && pos.getY() > minY && pos.getY() < maxY
                    && pos.getZ() > minZ && pos.getZ() < maxZ) {
                continue;
            }

            BlockPos hullPos = hullBlockAt(level, pos);
            BlockState state = level.getBlockState(hullPos);
            if (state.isAir() || CompartmentDetector.isCompartmentPassable(level, hullPos)) {
                continue;
            }

            solidSamples++;
            HullMaterial hullMaterial = classifyHullMaterial(state);
            if (hullMaterial == HullMaterial.METAL) {
                metalSamples++;
            } else if (hullMaterial == HullMaterial.WOOD) {
                woodSamples++;
            }

            // Strength is looked up at the world position with the plot block's state.
            WaterworksHullStrength.HullProperty strength = WaterworksHullStrength.getFor(level, pos, state);
            deepSeaPressureLimit = Math.min(
                    deepSeaPressureLimit,
                    strength.pressureLimit(level, WaterworksConfig.PRESSURE_DEPTH_SCALE.get())
            );
            fragilitySum += strength.implosionChance();
        }

        // A shell with no solid blocks gets a neutral profile: factor 1.0, no dominant material
        // and no limit.
        if (solidSamples == 0) {
            return new HullProfile(1.0D, HullMaterial.OTHER, Double.POSITIVE_INFINITY);
        }

        double metalRatio = metalSamples / (double) solidSamples;
        double woodRatio = woodSamples / (double) solidSamples;
        double averageFragility = fragilitySum / solidSamples;
        // Example: 60% metal and 10% wood give 1 + 0.21 - 0.03 = 1.18; an average implosion chance
        // of 0.5 then lowers it by 0.09 to 1.09.
        double strengthFactor = Mth.clamp(1.0D + metalRatio * METAL_FAILURE_BONUS - woodRatio * WOOD_FAILURE_PENALTY, 0.75D, 1.50D);
        strengthFactor = Mth.clamp(strengthFactor - averageFragility * 0.18D, 0.60D, 1.50D);

        HullMaterial dominantMaterial = HullMaterial.OTHER;
        // Wood wins at 45% or more when above metal; otherwise metal needs over 25% and at least
        // as much as wood.
        if (woodRatio >= WOOD_HULL_DOMINANCE_RATIO && woodRatio > metalRatio) {
            dominantMaterial = HullMaterial.WOOD;
        } else if (metalRatio > 0.25D && metalRatio >= woodRatio) {
            dominantMaterial = HullMaterial.METAL;
        }

        return new HullProfile(strengthFactor, dominantMaterial, deepSeaPressureLimit);
    }

    /**
     * Material comes only from the block's sound type; every other sound counts as OTHER.
     */
    private static HullMaterial classifyHullMaterial(BlockState state) {
        SoundType soundType = state.getSoundType();
        if (soundType == SoundType.METAL
                || soundType == SoundType.COPPER
                || soundType == SoundType.CHAIN
                || soundType == SoundType.ANVIL
                || soundType == SoundType.LANTERN
                || soundType == SoundType.NETHERITE_BLOCK) {
            return HullMaterial.METAL;
        }

        if (soundType == SoundType.WOOD || soundType == SoundType.NETHER_WOOD) {
            return HullMaterial.WOOD;
        }

        return HullMaterial.OTHER;
    }

    /**
     * Material classes used for the strength factor, dominance and wood-only rupture.
     */
    private enum HullMaterial {
        METAL,
        WOOD,
        OTHER
    }

    /**
     * strengthFactor scales the configured failure pressure; deepSeaPressureLimit is the lowest
     * shell block limit, infinite when there is none.
     */
    private record HullProfile(double strengthFactor, HullMaterial dominantMaterial, double deepSeaPressureLimit) {
    }

    /**
     * One sealed compartment as seen in a scan, in world space, with the pressure and failure
     * pressure computed at that time; breaches reuse these stored values.
     */
    private record CompartmentSnapshot(
            long key,
            AABB bounds,
            int volume,
            double centerX,
            double centerY,
            double centerZ,
            double pressure,
            double failurePressure
    ) {
    }
}
