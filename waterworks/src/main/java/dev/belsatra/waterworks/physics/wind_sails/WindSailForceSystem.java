/*
 * Before each Sable physics tick, finds every live server sublevel, keeps a VesselSailData per
 * sublevel in a static identity map, periodically rescans the sail blocks and rigged sail
 * attachments it carries, samples wind, and queues point forces into the sails force group.
 * Realistic mode derives drive and side force per sail from apparent wind and point of sail, then
 * adds heeling and yaw couples. Arcade mode pushes along the heading toward a wind-scaled target
 * speed. Both modes add righting couples. The public helm methods find the vessel under a helm,
 * rescan around it, change trim, hoist or boom side, and save controls to attachment blocks.
 */
package dev.belsatra.waterworks.physics.wind_sails;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.physics.WaterworksForceGroups;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3d;

/**
 * Applies wind-sail force to Sable sublevels.
 */
@EventBusSubscriber(modid = "waterworks")
public class WindSailForceSystem {

    /**
     * Realistic-mode drive scales with wind speed squared times mass. The per-mass cap limits the
     * summed drive of all sails in one tick, e.g. a vessel of mass 10 gets at most 7.2 force units
     * of sail drive.
     */
    private static final double WIND_FORCE_SCALE = 0.56;
    private static final double MAX_WIND_FORCE_PER_MASS = 0.72;
    /**
     * The arcade scale multiplies the configured acceleration and the speed error, and the arcade
     * cap bounds the single forward push at 3 times the mass.
     */
    private static final double ARCADE_WIND_FORCE_SCALE = 8.0;
    private static final double ARCADE_MAX_WIND_FORCE_PER_MASS = 3.0;
    /**
     * Gains for the heeling, righting and yaw-assist couples, each paired with a cap that applies
     * to the whole couple force per tick, not per sail.
     */
    private static final double SAIL_HEEL_FORCE_PER_MASS = 0.05;
    private static final double MAX_SAIL_HEEL_FORCE_PER_MASS = 0.16;
    private static final double RIGHTING_FORCE_PER_MASS = 0.42;
    private static final double MAX_RIGHTING_FORCE_PER_MASS = 1.20;
    private static final double SAIL_YAW_FORCE_PER_MASS = 0.022;
    private static final double MAX_SAIL_YAW_FORCE_PER_MASS = 0.08;
    /**
     * Wind at or below this speed counts as calm: it forces a fresh wind sample, stops
     * realistic-mode forces and skips auto-trim.
     */
    private static final double MIN_WIND_SPEED = 0.02;
    /**
     * Tick counts for the wind and sail rescans; the way the handler runs its counters gives one
     * refresh per 41 ticks.
     */
    private static final int WIND_UPDATE_FREQUENCY = 40;
    private static final int SAIL_SCAN_FREQUENCY = 40;
    /**
     * Box scanned around a helm: 32 blocks each way horizontally, 16 down and 40 up, so 65 × 57 ×
     * 65 = 240,825 positions per helm scan.
     */
    private static final int HELM_SAIL_SCAN_HORIZONTAL_RADIUS = 32;
    private static final int HELM_SAIL_SCAN_DOWN_RADIUS = 16;
    private static final int HELM_SAIL_SCAN_UP_RADIUS = 40;
    /**
     * Extra multiplier in the realistic per-sail force product; at 1.0 it leaves the product
     * unchanged.
     */
    private static final double SAIL_BLOCK_FORCE_SCALE = 1.0;
    /**
     * Step sizes handed to HelmInputHandler: one for manual boom moves, one for boom flips during
     * a tack or jibe.
     */
    private static final float MANUAL_BOOM_STEP_DEGREES = 3.0F;
    private static final float MANEUVER_BOOM_FALLBACK_DEGREES = 42.0F;

    /**
     * Keyed by object identity. The tick handler drops an entry only once its sublevel reports
     * removed, and the helm commands read and write the same entries as the tick handler.
     */
    private static final Map<SubLevel, VesselSailData> SAIL_DATA = new IdentityHashMap<>();

    /**
     * Handles each sublevel in this order: water check (realistic only), heading, sail rescan,
     * wind refresh, auto-trim, forces, then the tacking maneuver tick. Heading comes before the
     * scan so a newly stored helm position is used at once, and auto-trim runs before the forces
     * so this tick's forces see the trimmed booms.
     */
    @SubscribeEvent
    public static void onSablePrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
        if (event == null) return;

        ServerLevel level = event.getPhysicsSystem().getLevel();
        if (level == null) return;
        // With wind off, nothing below runs, so sail and righting forces stop and every counter
        // stays frozen.
        if (!WaterworksConfig.windEnabled()) return;

        ServerSubLevelContainer container =
                SubLevelContainer.getContainer(level);
        if (container == null) return;

        for (SubLevel subLevelAny : container.getAllSubLevels()) {
            if (!(subLevelAny instanceof ServerSubLevel subLevel)) continue;

            // A removed sublevel loses its sail data here and never reaches the force code.
            if (subLevel.isRemoved()) {
                SAIL_DATA.remove(subLevel);
                continue;
            }

            // Arcade vessels get force anywhere. Realistic vessels are skipped while out of water,
            // which leaves their counters and wind untouched until they float again.
            boolean arcadeMode = WaterworksConfig.sailingMode() == SailingMode.ARCADE;
            if (!arcadeMode && !vehicleTouchesWater(level, subLevel)) {
                continue;
            }

            VesselSailData data = getOrCreateSailData(subLevel);
            data.setVesselHeading(computeVesselHeading(level, subLevel, data));

            // After a scan the counter is set to 40 and goes down by one on each of the next 40
            // ticks. The scan repeats on the tick it reads 0, so a rescan happens every 41st tick.
            if (data.getSailScanTicks() <= 0) {
                refreshSailConfiguration(level, subLevel, data);

                // If the full-plot scan finds no active sails, the scan falls back to the box
                // around the last helm used, which checks each position against this sublevel.
                if (data.getSailConfiguration().getTotalActiveSails() <= 0.0F
                        && data.getLastHelmPos() != null) {
                    refreshSailConfigurationAround(level, subLevel, data.getLastHelmPos(), data);
                }

                data.setSailScanTicks(SAIL_SCAN_FREQUENCY);
            } else {
                data.setSailScanTicks(data.getSailScanTicks() - 1);
            }

            // Without active sails nothing is applied, not even the righting forces.
            if (data.getSailConfiguration().getTotalActiveSails() <= 0.0F) continue;

            Wind currentWind = data.getCurrentWind();
            // The wind is resampled when it is calm, or once the counter reaches 40. A sample sets
            // the counter to 0, the next 40 ticks raise it to 40, and the tick after that samples
            // again. A calm sample is retried every tick.
            boolean shouldRefreshWind = currentWind.speed <= MIN_WIND_SPEED
                    || data.getWindUpdateTicks() >= WIND_UPDATE_FREQUENCY;
            if (shouldRefreshWind) {
                data.setCurrentWind(sampleWind(level, subLevel));
                data.setWindUpdateTicks(0);
                currentWind = data.getCurrentWind();
            } else {
                data.setWindUpdateTicks(data.getWindUpdateTicks() + 1);
            }

            // The physics pipeline writes the linear velocity into a fresh vector, and the
            // apparent wind subtracts its horizontal part.
            Vector3d currentVelocity =
                    event.getPhysicsSystem().getPipeline().getLinearVelocity(subLevel, new Vector3d());
            Wind apparentWind = apparentWind(currentWind, currentVelocity);
            // Auto-trim runs against apparent wind in realistic mode only; arcade force ignores
            // boom angles.
            if (!arcadeMode && apparentWind.speed > MIN_WIND_SPEED && data.isAutoTrim()) {
                HelmInputHandler.autoTrimSails(data.getSailConfiguration(), apparentWind, data.getVesselHeading());
            }
            // Arcade uses the true wind so the vessel's own speed does not lower its target speed.
            // Realistic mode uses apparent wind and stops when that is calm, e.g. when running
            // downwind at wind speed.
            Wind forceWind = arcadeMode ? currentWind : apparentWind;
            if (!arcadeMode && forceWind.speed <= MIN_WIND_SPEED) continue;

            MassData massTracker = subLevel.getMassTracker();
            // An invalid, zero, negative or non-finite mass skips the vessel, because every force
            // below is scaled by mass.
            if (massTracker == null || massTracker.isInvalid()) continue;

            double subLevelMass = massTracker.getMass();
            if (subLevelMass <= 0.0 || !Double.isFinite(subLevelMass)) continue;

            QueuedForceGroup forceGroup =
                    subLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.sails());
            if (forceGroup != null) {
                if (arcadeMode) {
                    applyArcadeSailForces(subLevel, forceGroup, data, forceWind, currentVelocity, massTracker, subLevelMass);
                } else {
                    applySailForces(subLevel, forceGroup, data, forceWind, massTracker, subLevelMass);
                    applySailHeelingForces(subLevel, forceGroup, data, forceWind, subLevelMass);
                    applySailYawAssist(subLevel, forceGroup, data, forceWind, subLevelMass);
                }
                // Righting couples are added in both modes, after the sail forces and into the
                // same force group.
                applyRightingForces(subLevel, forceGroup, subLevelMass);
            }

            // The maneuver advances only when the vessel got this far: active sails and a valid
            // mass, plus, in realistic mode, water and non-calm apparent wind.
            if (data.getTackingManeuver().isActive()) {
                data.getTackingManeuver().tick();
            }
        }
    }

    /**
     * Subtracts the vessel's horizontal velocity from the true wind's X and Z components and
     * rebuilds a Wind from the result. If a velocity component is not finite, the true wind's
     * components are used unchanged. Example: true wind (3, 0) with velocity (1, 0, 2) gives (2,
     * −2).
     */
    private static Wind apparentWind(Wind trueWind, Vector3d vesselVelocity) {
        if (trueWind == null) return Wind.ZERO;

        float x = trueWind.getX();
        float z = trueWind.getZ();
        if (vesselVelocity != null && Double.isFinite(vesselVelocity.x) && Double.isFinite(vesselVelocity.z)) {
            x -= (float) vesselVelocity.x;
            z -= (float) vesselVelocity.z;
        }
        return Wind.fromComponents(x, z);
    }

    /**
     * Returns false when no sublevel contains the helm. Enabling trims at once against the stored
     * true wind and heading; later realistic-mode ticks re-trim against apparent wind. The lookup
     * also rescans around the helm.
     */
    public static boolean setAutoTrim(ServerLevel level, BlockPos helmPos, boolean enabled) {
        VesselSailData data = getSailDataAt(level, helmPos);
        if (data == null) return false;

        data.setAutoTrim(enabled);
        if (enabled) {
            HelmInputHandler.autoTrimSails(data.getSailConfiguration(), data.getCurrentWind(), data.getVesselHeading());
        }
        return true;
    }

    /**
     * Reads the current flag through one helm lookup and writes its inverse through setAutoTrim.
     */
    public static boolean toggleAutoTrim(ServerLevel level, BlockPos helmPos) {
        VesselSailData data = getSailDataAt(level, helmPos);
        if (data == null) return false;
        return setAutoTrim(level, helmPos, !data.isAutoTrim());
    }

    /**
     * An unknown vessel counts as auto-trim off. The call still runs a helm-area rescan as a side
     * effect.
     */
    public static boolean isAutoTrim(ServerLevel level, BlockPos helmPos) {
        VesselSailData data = getSailDataAt(level, helmPos);
        return data != null && data.isAutoTrim();
    }

    /**
     * Builds a one-line status after a forced helm-area rescan, without the full-plot fallback
     * that getSailDataAt uses. Each sail's power is max(0.35, forceScale) × areaScale × hoist.
     * Unlike the arcade force code, it counts hoists at or below 0.02 and does not clamp the sum
     * to 1. Example: an active sail with forceScale 0.2, area 2.0 and hoist 0.5 reports 0.35 × 2 ×
     * 0.5 = 0.35.
     */
    public static String debugSailsAt(ServerLevel level, BlockPos helmPos) {
        ServerSubLevel vessel = findContainingSubLevel(level, helmPos);
        if (vessel == null) {
            return "WW Sails: no Sable sublevel found at " + helmPos.toShortString();
        }

        VesselSailData data = getOrCreateSailData(vessel);
        data.setLastHelmPos(helmPos);
        refreshSailConfigurationAround(level, vessel, helmPos, data);
        data.setVesselHeading(computeVesselHeading(level, vessel, data));

        double power = 0.0;
        StringBuilder sails = new StringBuilder();
        for (Sail sail : data.getSailConfiguration().getSails()) {
            float hoist = Mth.clamp(sail.getMainsheetLength(), 0.0F, 1.0F);
            double arcadePower = Math.max(0.35, sail.getType().forceScale);
            double sailPower = sail.isActive() ? arcadePower * sail.getAreaScale() * hoist : 0.0;
            power += sailPower;
            if (!sails.isEmpty()) sails.append("; ");
            sails.append(sail.getType().id)
                    .append(" active=").append(sail.isActive())
                    .append(" hoist=").append(String.format(Locale.ROOT, "%.2f", hoist))
                    .append(" area=").append(String.format(Locale.ROOT, "%.2f", sail.getAreaScale()))
                    .append(" power=").append(String.format(Locale.ROOT, "%.2f", sailPower));
        }

        return String.format(Locale.ROOT,
                "WW Sails: mode=%s windBase=%.1f accel=%.2f heading=%.1f sails=%d active=%.0f arcadePower=%.2f | %s",
                WaterworksConfig.sailingMode(),
                WaterworksConfig.windBaseSpeed(),
                WaterworksConfig.arcadeSailAcceleration(),
                data.getVesselHeading(),
                data.getSailConfiguration().getSails().size(),
                data.getSailConfiguration().getTotalActiveSails(),
                power,
                sails);
    }

    /**
     * Refused in arcade mode or when there are no active sails. Turns auto-trim off so the tick
     * handler does not overwrite the manual angle, leaves square sails alone, and saves the new
     * angles to attachment blocks.
     */
    public static boolean adjustBoom(ServerLevel level, BlockPos helmPos, float input) {
        VesselSailData data = getSailDataAt(level, helmPos);
        if (data == null || data.getSailConfiguration().getTotalActiveSails() <= 0.0F) return false;
        if (WaterworksConfig.sailingMode() == SailingMode.ARCADE) return false;

        data.setAutoTrim(false);
        for (Sail sail : data.getSailConfiguration().getSails()) {
            if (!sail.isActive()) continue;
            if (sail.getType() == SailType.SQUARE) continue;
            HelmInputHandler.adjustBoomRotation(sail, input, MANUAL_BOOM_STEP_DEGREES);
        }
        persistSailControls(level, data);
        return true;
    }

    /**
     * Works in either mode. Each active sail's mainsheet moves by the input with a step of 0.12,
     * and auto-trim is switched off as it is for the boom.
     */
    public static boolean adjustMainsheet(ServerLevel level, BlockPos helmPos, float input) {
        VesselSailData data = getSailDataAt(level, helmPos);
        if (data == null || data.getSailConfiguration().getTotalActiveSails() <= 0.0F) return false;

        data.setAutoTrim(false);
        for (Sail sail : data.getSailConfiguration().getSails()) {
            if (!sail.isActive()) continue;
            HelmInputHandler.adjustMainsheet(sail, input, 0.12F);
        }
        persistSailControls(level, data);
        return true;
    }

    /**
     * Cancels any running tacking maneuver, swings each active non-square boom to the other side,
     * centers square sails, and raises hoist to at least 0.75 without lowering higher values: 0.5
     * becomes 0.75, 0.9 stays 0.9.
     */
    public static boolean startTack(ServerLevel level, BlockPos helmPos) {
        VesselSailData data = getSailDataAt(level, helmPos);
        if (data == null || data.getSailConfiguration().getTotalActiveSails() <= 0.0F) return false;

        data.setAutoTrim(false);
        data.getTackingManeuver().cancel();
        for (Sail sail : data.getSailConfiguration().getSails()) {
            if (!sail.isActive()) continue;
            if (sail.getType() != SailType.SQUARE) {
                HelmInputHandler.flipBoomSide(sail, MANEUVER_BOOM_FALLBACK_DEGREES);
            } else {
                sail.setBoomRotation(0.0F);
            }
            sail.setMainsheetLength(Math.max(sail.getMainsheetLength(), 0.75F));
        }
        persistSailControls(level, data);
        return true;
    }

    /**
     * Performs the same steps as startTack: cancel the maneuver, flip non-square booms, center
     * square sails, hoist to at least 0.75, then save.
     */
    public static boolean startJibe(ServerLevel level, BlockPos helmPos) {
        VesselSailData data = getSailDataAt(level, helmPos);
        if (data == null || data.getSailConfiguration().getTotalActiveSails() <= 0.0F) return false;

        data.setAutoTrim(false);
        data.getTackingManeuver().cancel();
        for (Sail sail : data.getSailConfiguration().getSails()) {
            if (!sail.isActive()) continue;
            if (sail.getType() != SailType.SQUARE) {
                HelmInputHandler.flipBoomSide(sail, MANEUVER_BOOM_FALLBACK_DEGREES);
            } else {
                sail.setBoomRotation(0.0F);
            }
            sail.setMainsheetLength(Math.max(sail.getMainsheetLength(), 0.75F));
        }
        persistSailControls(level, data);
        return true;
    }

    /**
     * Finds the vessel under the helm and stores the helm position for heading and fallback scans.
     * If the helm-area scan finds no active sails, the prior configuration is put back before the
     * full-plot scan. That lets the full scan match old sails by position and keep their state,
     * instead of treating every sail as new and active. The scan counter is reset because a scan
     * just ran.
     */
    private static VesselSailData getSailDataAt(ServerLevel level, BlockPos helmPos) {
        ServerSubLevel vessel = findContainingSubLevel(level, helmPos);
        if (vessel == null) return null;

        VesselSailData data = getOrCreateSailData(vessel);
        data.setLastHelmPos(helmPos);
        SailConfiguration priorConfiguration = data.getSailConfiguration();
        refreshSailConfigurationAround(level, vessel, helmPos, data);
        if (data.getSailConfiguration().getTotalActiveSails() <= 0.0F) {
            data.setSailConfiguration(priorConfiguration);
            refreshSailConfiguration(level, vessel, data);
        }
        data.setSailScanTicks(SAIL_SCAN_FREQUENCY);
        data.setVesselHeading(computeVesselHeading(level, vessel, data));
        return data;
    }

    /**
     * Asks Sable for the containing sublevel first. A throwable, a null, a non-server result or a
     * removed sublevel falls through to testing the block center against each live sublevel's
     * bounding box, which returns the first match in container order.
     */
    private static ServerSubLevel findContainingSubLevel(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;

        ServerSubLevelContainer container =
                SubLevelContainer.getContainer(level);
        if (container == null) return null;

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;

        try {
            SubLevel direct = Sable.HELPER.getContaining(level, pos);
            if (direct instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
                return serverSubLevel;
            }
        } catch (Throwable ignored) {
            // Fall through to bounding-box search.
        }

        for (SubLevel subLevelAny : container.getAllSubLevels()) {
            if (!(subLevelAny instanceof ServerSubLevel subLevel)) continue;
            if (subLevel.isRemoved()) continue;

            BoundingBox3dc bounds = subLevel.boundingBox();
            if (bounds == null) continue;
            if (bounds.contains(x, y, z)) return subLevel;
        }
        return null;
    }

    /**
     * Creates the entry on first use. Every caller goes through here, so the tick handler and the
     * helm commands share one instance per sublevel.
     */
    private static VesselSailData getOrCreateSailData(ServerSubLevel subLevel) {
        VesselSailData data = SAIL_DATA.get(subLevel);
        if (data == null) {
            data = new VesselSailData();
            SAIL_DATA.put(subLevel, data);
        }
        return data;
    }

    /**
     * Tests for water by sampling. A hull is rejected if its bottom is more than one block above
     * sea level or its top is more than 48 below it. Otherwise up to 5 × 5 × 6 points below sea
     * level + 1 are checked, plus the clipped top y in each column.
     */
    private static boolean vehicleTouchesWater(ServerLevel level, ServerSubLevel subLevel) {
        BoundingBox3dc bounds = subLevel.boundingBox();
        if (level == null || bounds == null) return false;

        int seaLevel = level.getSeaLevel();
        // At sea level 63, a hull with minY 64.5 is out of the water and one with maxY 14 is too
        // deep.
        if (bounds.minY() > seaLevel + 1.0 || bounds.maxY() < seaLevel - 48.0) return false;

        int minX = Mth.floor(bounds.minX());
        int maxX = Mth.floor(bounds.maxX());
        int minY = Mth.floor(bounds.minY());
        // Only water at or below sea level + 1 can be found, because the first test already
        // rejects hulls whose bottom sits higher. Example: bounds y 60.2 to 70 at sea level 63
        // sample y 60 through 64.
        int maxY = Mth.floor(Math.min(bounds.maxY(), seaLevel + 1.0));
        int minZ = Mth.floor(bounds.minZ());
        int maxZ = Mth.floor(bounds.maxZ());
        if (minY > maxY) return false;

        int[] sampleX = sampleRange(minX, maxX, 5);
        int[] sampleY = sampleRange(minY, maxY, 6);
        int[] sampleZ = sampleRange(minZ, maxZ, 5);

        for (int x : sampleX) {
            for (int z : sampleZ) {
                for (int y : sampleY) {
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
     * Picks up to `samples` evenly spaced integers from min to max, both ends included. (0, 10, 5)
     * gives 0, 3, 5, 8, 10 because Math.round rounds 2.5 up; (3, 4, 5) gives 3, 4 since only two
     * values exist. If max ≤ min, the result is just min.
     */
    private static int[] sampleRange(int min, int max, int samples) {
        if (max <= min || samples <= 1) return new int[]{min};

        int count = Math.min(samples, max - min + 1);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = min + (int) Math.round((max - min) * (i / (double) (count - 1)));
        }
        return values;
    }

    /**
     * Scans every block in the plot bounds with no ownership check. Unlike the helm-area scan, square
     * sails keep their old boom rotation here.
     */
    private static void refreshSailConfiguration(ServerLevel level, ServerSubLevel subLevel, VesselSailData data) {
        // The plot bounds are inclusive block coordinates and are iterated in full; with no plot
        // bounds the vessel has no sails.
        BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
        if (bounds == null) {
            data.setSailConfiguration(new SailConfiguration());
            return;
        }

        // Old sails are keyed by position. Where several rigged sails share one attachment, the
        // map keeps the last one put, and every new sail at that position copies that one's state.
        Map<BlockPos, Sail> previous = new HashMap<>();
        for (Sail oldSail : data.getSailConfiguration().getSails()) {
            if (oldSail.getBlockPos() != null) {
                previous.put(oldSail.getBlockPos(), oldSail);
            }
        }

        SailConfiguration config = new SailConfiguration();
        BlockPos min = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        BlockPos max = new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ());

        for (BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            // The iterator reuses one mutable position; sails keep their own copy.
            BlockPos pos = cursor.immutable();
            BlockState state = level.getBlockState(pos);
            // A block that is not a sail block may hold an attachment. Each rigged sail with at
            // least three points becomes a sail: its heading comes from the first two points and
            // its area from the point polygon.
            if (!state.is(WaterworksBlocks.SAIL.get())) {
                if (level.getBlockEntity(pos) instanceof SailAttachmentBlockEntity attachment) {
                    for (SailAttachmentBlockEntity.RiggedSail sail : attachment.getSails()) {
                        if (sail.points().size() < 3) continue;
                        config.addSail(sail.type(), pos, headingFromPoints(sail.points()), riggedSailAreaScale(sail.points()));
                        Sail added = config.getSails().get(config.getSails().size() - 1);
                        Sail oldSail = previous.get(pos);
                        if (oldSail != null) {
                            added.setActive(oldSail.isActive());
                            added.setBoomRotation(oldSail.getBoomRotation());
                            added.setMainsheetLength(oldSail.getMainsheetLength());
                        } else {
                            added.setBoomRotation(sail.boomRotation());
                            added.setMainsheetLength(sail.hoist());
                        }
                    }
                }
                continue;
            }
            // A sail block without a horizontal facing is treated as facing east, i.e. yaw 90.
            Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                    ? state.getValue(HorizontalDirectionalBlock.FACING)
                    : Direction.EAST;

            config.addSail(SailType.MAINSAIL, pos, yawFromDirection(facing));

            Sail added = config.getSails().get(config.getSails().size() - 1);
            Sail oldSail = previous.get(pos);
            if (oldSail != null) {
                added.setActive(oldSail.isActive());
                added.setBoomRotation(oldSail.getBoomRotation());
                added.setMainsheetLength(oldSail.getMainsheetLength());
            }
        }

        // A sail at a position not seen before starts active. A carried-over sail keeps its old
        // active flag, so an inactive sail stays inactive across rescans.
        for (Sail sail : config.getSails()) {
            if (!previous.containsKey(sail.getBlockPos())) {
                sail.setActive(true);
            }
        }

        data.setSailConfiguration(config);
    }

    /**
     * Same rebuild as the full-plot scan, but over the fixed box around the helm and only for
     * positions that belong to this vessel. Carried-over square sails get their boom reset to 0.
     */
    private static void refreshSailConfigurationAround(ServerLevel level, ServerSubLevel vessel, BlockPos helmPos, VesselSailData data) {
        if (level == null || vessel == null || helmPos == null) {
            data.setSailConfiguration(new SailConfiguration());
            return;
        }

        Map<BlockPos, Sail> previous = previousSailsByPos(data);
        SailConfiguration config = new SailConfiguration();
        // The box is fixed relative to the helm and may reach past the vessel; addSailsAt drops
        // positions that isOnSubLevel does not place on it.
        BlockPos min = helmPos.offset(-HELM_SAIL_SCAN_HORIZONTAL_RADIUS, -HELM_SAIL_SCAN_DOWN_RADIUS, -HELM_SAIL_SCAN_HORIZONTAL_RADIUS);
        BlockPos max = helmPos.offset(HELM_SAIL_SCAN_HORIZONTAL_RADIUS, HELM_SAIL_SCAN_UP_RADIUS, HELM_SAIL_SCAN_HORIZONTAL_RADIUS);

        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            addSailsAt(level, vessel, config, previous, pos.immutable());
        }

        activateNewSails(config, previous);
        data.setSailConfiguration(config);
    }

    private static Map<BlockPos, Sail> previousSailsByPos(VesselSailData data) {
        Map<BlockPos, Sail> previous = new HashMap<>();
        for (Sail oldSail : data.getSailConfiguration().getSails()) {
            if (oldSail.getBlockPos() != null) {
                previous.put(oldSail.getBlockPos(), oldSail);
            }
        }
        return previous;
    }

    /**
     * Handles one position of the helm scan. It follows the full-plot loop body but copies old
     * state through copySailState.
     */
    private static void addSailsAt(ServerLevel level, ServerSubLevel vessel, SailConfiguration config,
                                   Map<BlockPos, Sail> previous, BlockPos pos) {
        if (!isOnSubLevel(level, vessel, pos)) return;

        BlockState state = level.getBlockState(pos);
        if (!state.is(WaterworksBlocks.SAIL.get())) {
            if (level.getBlockEntity(pos) instanceof SailAttachmentBlockEntity attachment) {
                for (SailAttachmentBlockEntity.RiggedSail sail : attachment.getSails()) {
                    if (sail.points().size() < 3) continue;
                    config.addSail(sail.type(), pos, headingFromPoints(sail.points()), riggedSailAreaScale(sail.points()));
                    Sail added = config.getSails().get(config.getSails().size() - 1);
                    Sail oldSail = previous.get(pos);
                    if (oldSail != null) {
                        copySailState(oldSail, added);
                    } else {
                        added.setBoomRotation(sail.boomRotation());
                        added.setMainsheetLength(sail.hoist());
                    }
                }
            }
            return;
        }

        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.EAST;

        config.addSail(SailType.MAINSAIL, pos, yawFromDirection(facing));
        Sail added = config.getSails().get(config.getSails().size() - 1);
        Sail oldSail = previous.get(pos);
        if (oldSail != null) {
            copySailState(oldSail, added);
        }
    }

    /**
     * If Sable names a containing sublevel, the answer is whether it is this vessel, by identity
     * or by unique id. A null or throwing lookup falls back to testing the block center against
     * the bounding box.
     */
    private static boolean isOnSubLevel(ServerLevel level, ServerSubLevel expectedSubLevel, BlockPos pos) {
        if (level == null || expectedSubLevel == null || pos == null) return false;

        try {
            SubLevel result = Sable.HELPER.getContaining(level, pos);
            if (result != null) {
                return result == expectedSubLevel || Objects.equals(result.getUniqueId(), expectedSubLevel.getUniqueId());
            }
        } catch (Throwable ignored) {
            // Bounding-box fallback below.
        }

        BoundingBox3dc bounds = expectedSubLevel.boundingBox();
        return bounds != null && bounds.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Active flag and hoist are carried over; the old boom angle is carried over for all types
     * except square, whose boom comes back as 0.
     */
    private static void copySailState(Sail oldSail, Sail newSail) {
        newSail.setActive(oldSail.isActive());
        newSail.setBoomRotation(newSail.getType() == SailType.SQUARE ? 0.0F : oldSail.getBoomRotation());
        newSail.setMainsheetLength(oldSail.getMainsheetLength());
    }

    /**
     * Marks every sail whose position had no old entry as active.
     */
    private static void activateNewSails(SailConfiguration config, Map<BlockPos, Sail> previous) {
        for (Sail sail : config.getSails()) {
            if (!previous.containsKey(sail.getBlockPos())) {
                sail.setActive(true);
            }
        }
    }

    /**
     * Only attachment block entities store controls. Plain sail blocks are skipped, so their trim
     * lives only in the sail data map.
     */
    private static void persistSailControls(ServerLevel level, VesselSailData data) {
        if (level == null || data == null) return;

        for (Sail sail : data.getSailConfiguration().getSails()) {
            BlockPos pos = sail.getBlockPos();
            if (pos == null) continue;
            if (!(level.getBlockEntity(pos) instanceof SailAttachmentBlockEntity attachment)) continue;
            attachment.setSailControls(sail.getType(), sail.getBoomRotation(), sail.getMainsheetLength());
        }
    }

    /**
     * Yaw with north 0, east 90, south 180, west 270; north and any vertical direction fall to the
     * default 0.
     */
    private static float yawFromDirection(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case EAST -> 90.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Bearing of the edge from the first rig point to the second, on the yawFromDirection scale:
     * atan2(dx, −dz) gives 0 for a step toward −Z and 90 for a step toward +X. If the first two
     * points coincide, the bearing is 0.
     */
    private static float headingFromPoints(List<BlockPos> points) {
        if (points.size() < 2) return 0.0F;
        BlockPos first = points.get(0);
        BlockPos second = points.get(1);
        int dx = second.getX() - first.getX();
        int dz = second.getZ() - first.getZ();
        if (dx == 0 && dz == 0) return 0.0F;
        return normalizeDegrees((float) Math.toDegrees(Math.atan2(dx, -dz)));
    }

    /**
     * Takes one wind sample per vessel, at the block containing its bounding-box center, and
     * builds a new model object for each sample.
     */
    private static Wind sampleWind(ServerLevel level, ServerSubLevel subLevel) {
        BoundingBox3dc bounds = subLevel.boundingBox();
        if (bounds == null) return Wind.ZERO;

        double centerX = (bounds.minX() + bounds.maxX()) * 0.5;
        double centerY = (bounds.minY() + bounds.maxY()) * 0.5;
        double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
        BlockPos samplePos = BlockPos.containing(centerX, centerY, centerZ);
        OverworldWindModel model = new OverworldWindModel(level);
        return model.getWind(samplePos);
    }

    /**
     * Uses the helm's facing as the local forward axis, rotates it by the sublevel orientation
     * into world space, and turns its horizontal part into a bearing from 0 to 360. Example: a
     * helm facing east on an unrotated vessel gives (1, 0, 0) and bearing 90.
     */
    private static float computeVesselHeading(ServerLevel level, ServerSubLevel subLevel, VesselSailData data) {
        Vector3d forward = forwardFromHelm(level, data);
        subLevel.logicalPose().orientation().transform(forward);
        return normalizeDegrees((float) Math.toDegrees(Math.atan2(forward.x, -forward.z)));
    }

    /**
     * Falls back to local +X when no helm was used yet, or when the stored block is no longer a
     * helm with a facing.
     */
    private static Vector3d forwardFromHelm(ServerLevel level, VesselSailData data) {
        if (level == null || data == null || data.getLastHelmPos() == null) {
            return new Vector3d(1.0, 0.0, 0.0);
        }

        BlockState state = level.getBlockState(data.getLastHelmPos());
        if (!state.is(WaterworksBlocks.HELM.get()) || !state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return new Vector3d(1.0, 0.0, 0.0);
        }

        return vectorFromDirection(state.getValue(HorizontalDirectionalBlock.FACING));
    }

    /**
     * Unit vectors matching yawFromDirection; north and vertical directions map to −Z.
     */
    private static Vector3d vectorFromDirection(Direction direction) {
        return switch (direction) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            default -> new Vector3d(0.0, 0.0, -1.0);
        };
    }

    /**
     * For each active, hoisted sail, force = speed² × efficiency × forceScale × hoist × 0.56 ×
     * mass along the aero direction, applied at the sail's block center. A shared budget of 0.72 ×
     * mass is spent in list order. At speed 1 with efficiency, forceScale and hoist all 1, the
     * first sail takes 0.56 × mass, the second only the remaining 0.16 × mass, and later sails get
     * nothing.
     */
    private static void applySailForces(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup,
                                        VesselSailData data, Wind currentWind, MassData massData, double subLevelMass) {
        SailConfiguration config = data.getSailConfiguration();
        double maxForce = MAX_WIND_FORCE_PER_MASS * subLevelMass;
        double appliedMagnitude = 0.0;

        for (Sail sail : config.getSails()) {
            if (!sail.isActive()) continue;

            float relativeVesselWind = SailingHelper.getRelativeWindAngle(
                    currentWind.angle, data.getVesselHeading());
            float hoist = Mth.clamp(sail.getMainsheetLength(), 0.0F, 1.0F);
            // A hoist at or below 0.02 counts as furled.
            if (hoist <= 0.02F) continue;

            AeroResult aero = evaluateSailAerodynamics(sail, data.getVesselHeading(), currentWind, relativeVesselWind);
            if (aero.efficiency() <= 0.01) continue;

            double forceMagnitude = currentWind.speed * currentWind.speed
                    * aero.efficiency()
                    * sail.getType().forceScale
                    * hoist
                    * SAIL_BLOCK_FORCE_SCALE
                    * WIND_FORCE_SCALE
                    * subLevelMass;
            if (forceMagnitude <= 1.0e-6) continue;
            if (appliedMagnitude >= maxForce) break;

            double remainingForce = maxForce - appliedMagnitude;
            forceMagnitude = Math.min(forceMagnitude, remainingForce);

            Vector3d worldForce = new Vector3d(aero.worldForceDirection()).mul(forceMagnitude);
            // The direction is worked out in world space and turned into the sublevel's local
            // frame to match the local application point.
            serverSubLevel.logicalPose().transformNormalInverse(worldForce);

            Vector3d localPoint = localSailPoint(serverSubLevel, sail, massData);
            // A non-finite point skips the sail without spending any of the budget.
            if (!validLocalForcePoint(localPoint)) continue;

            forceGroup.applyAndRecordPointForce(localPoint, worldForce);
            appliedMagnitude += forceMagnitude;
        }
    }

    /**
     * Arcade drive ignores wind direction and boom angles. Summed sail power, clamped to 1, sets a
     * target speed of wind speed × power, and a push proportional to the shortfall is applied
     * along the heading at the center of mass. Example: wind 5, power 1, forward speed 2 and
     * configured acceleration 0.1 give 3 × 0.1 × 8 = 2.4 × mass, under the 3 × mass cap.
     */
    private static void applyArcadeSailForces(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup,
                                              VesselSailData data, Wind currentWind, Vector3d currentVelocity,
                                              MassData massData, double subLevelMass) {
        SailConfiguration config = data.getSailConfiguration();
        double sailPower = 0.0;
        for (Sail sail : config.getSails()) {
            if (!sail.isActive()) continue;
            float hoist = Mth.clamp(sail.getMainsheetLength(), 0.0F, 1.0F);
            if (hoist <= 0.02F) continue;
            double arcadePower = Math.max(0.35, sail.getType().forceScale);
            sailPower += arcadePower * sail.getAreaScale() * hoist;
        }
        if (sailPower <= 0.0) return;

        Vector3d forward = vectorFromBearing(data.getVesselHeading());
        double effectiveSail = Mth.clamp((float) sailPower, 0.0F, 1.0F);
        double targetSpeed = Math.max(0.0, currentWind.speed) * effectiveSail;
        double currentForwardSpeed = currentVelocity == null ? 0.0 : currentVelocity.dot(forward);
        double speedError = targetSpeed - currentForwardSpeed;
        // This never brakes: at or above the target speed, or within 0.01 below it, no force is
        // applied.
        if (speedError <= 0.01) return;

        double forceMagnitude = speedError
                * WaterworksConfig.arcadeSailAcceleration()
                * ARCADE_WIND_FORCE_SCALE
                * subLevelMass;
        if (forceMagnitude <= 1.0e-6) return;

        Vector3d worldForce = new Vector3d(forward).mul(forceMagnitude);
        clampLength(worldForce, ARCADE_MAX_WIND_FORCE_PER_MASS * subLevelMass);
        serverSubLevel.logicalPose().transformNormalInverse(worldForce);

        Vector3d localCenter = centerOfMassOrFallback(serverSubLevel, massData);
        if (validLocalForcePoint(localCenter)) {
            forceGroup.applyAndRecordPointForce(localCenter, worldForce);
        }
    }

    /**
     * Sums a signed heel term per sail, signed by the side the wind comes from relative to the
     * heading. The total is scaled and capped at ±0.16 × mass, then applied as equal and opposite
     * sideways forces above and below the center. This couple rolls the hull without pushing it.
     * The lever is 0.32 of the world bounding-box height, kept within 1 to 10 blocks.
     */
    private static void applySailHeelingForces(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup,
                                               VesselSailData data, Wind currentWind, double subLevelMass) {
        if (data == null || currentWind == null || currentWind.speed <= MIN_WIND_SPEED || subLevelMass <= 0.0) {
            return;
        }

        BoundingBox3dc bounds = serverSubLevel.boundingBox();
        if (bounds == null) return;

        double totalHeel = 0.0;
        for (Sail sail : data.getSailConfiguration().getSails()) {
            if (!sail.isActive()) continue;
            float hoist = Mth.clamp(sail.getMainsheetLength(), 0.0F, 1.0F);
            if (hoist <= 0.02F) continue;

            // The side sign is the same for every sail. A wind exactly on the bow or stern gives
            // 0, so the sail adds nothing.
            float sideSign = Math.signum(Mth.wrapDegrees(currentWind.angle - data.getVesselHeading()));
            AeroResult aero = evaluateSailAerodynamics(
                    sail, data.getVesselHeading(), currentWind,
                    SailingHelper.getRelativeWindAngle(currentWind.angle, data.getVesselHeading()));

            totalHeel += sideSign
                    * currentWind.speed
                    * currentWind.speed
                    * aero.efficiency()
                    * hoist
                    * sail.getType().forceScale;
        }

        if (Math.abs(totalHeel) <= 1.0e-6) return;

        double maxForce = MAX_SAIL_HEEL_FORCE_PER_MASS * subLevelMass;
        double heelForce = clamp(totalHeel * SAIL_HEEL_FORCE_PER_MASS * subLevelMass, -maxForce, maxForce);
        if (Math.abs(heelForce) <= 1.0e-6) return;

        Vector3d localCenter = forceApplicationCenter(serverSubLevel);
        if (!validLocalForcePoint(localCenter)) return;

        double sailHeight = Mth.clamp((bounds.maxY() - bounds.minY()) * 0.32, 1.0, 10.0);
        Vector3d heelForward = vectorFromBearing(data.getVesselHeading());
        // Horizontal perpendicular (−forward.z, 0, forward.x): for a north heading (0, 0, −1) this
        // is (1, 0, 0), east.
        Vector3d localRight = new Vector3d(-heelForward.z, 0.0, heelForward.x);
        serverSubLevel.logicalPose().transformNormalInverse(localRight);
        Vector3d upperPoint = new Vector3d(localCenter.x, localCenter.y + sailHeight, localCenter.z);
        Vector3d lowerPoint = new Vector3d(localCenter.x, localCenter.y - sailHeight, localCenter.z);
        Vector3d upperForce = new Vector3d(localRight).mul(heelForce);
        Vector3d lowerForce = new Vector3d(localRight).mul(-heelForce);

        if (validLocalForcePoint(upperPoint) && validLocalForcePoint(lowerPoint)) {
            forceGroup.applyAndRecordPointForce(upperPoint, upperForce);
            forceGroup.applyAndRecordPointForce(lowerPoint, lowerForce);
        }
    }

    /**
     * Returns a copy of the mass tracker's center of mass, or the plot-center fallback when there
     * is none.
     */
    private static Vector3d centerOfMassOrFallback(ServerSubLevel serverSubLevel, MassData massData) {
        if (massData != null && massData.getCenterOfMass() != null) {
            return new Vector3d(massData.getCenterOfMass());
        }
        return forceApplicationCenter(serverSubLevel);
    }

    /**
     * Returns the center of the sail's block in plot coordinates; a sail without a position uses
     * the center of mass instead.
     */
    private static Vector3d localSailPoint(ServerSubLevel serverSubLevel, Sail sail, MassData massData) {
        if (sail == null || sail.getBlockPos() == null) {
            return centerOfMassOrFallback(serverSubLevel, massData);
        }

        return new Vector3d(sail.getBlockPos().getX() + 0.5,
                sail.getBlockPos().getY() + 0.5,
                sail.getBlockPos().getZ() + 0.5);
    }

    /**
     * Computes the area of the rig polygon as a fan of triangles from the first point, divided by
     * 8 and clamped to 0.35 through 8. Example: points (0,0,0), (4,0,0), (4,4,0) form one triangle
     * with cross-product length 16, area 8, scale 1.0.
     */
    private static float riggedSailAreaScale(List<BlockPos> points) {
        if (points == null || points.size() < 3) return 1.0F;
        Vector3d origin = new Vector3d(points.get(0).getX() + 0.5,
                points.get(0).getY() + 0.5,
                points.get(0).getZ() + 0.5);
        double area = 0.0;
        for (int i = 1; i < points.size() - 1; i++) {
            Vector3d a = new Vector3d(points.get(i).getX() + 0.5,
                    points.get(i).getY() + 0.5,
                    points.get(i).getZ() + 0.5).sub(origin);
            Vector3d b = new Vector3d(points.get(i + 1).getX() + 0.5,
                    points.get(i + 1).getY() + 0.5,
                    points.get(i + 1).getZ() + 0.5).sub(origin);
            area += a.cross(b).length() * 0.5;
        }
        return Mth.clamp((float) (area / 8.0), 0.35F, 8.0F);
    }

    /**
     * Callers stop on ZERO's efficiency of 0 before using its direction, so the shared ZERO vector
     * is never scaled.
     */
    private record AeroResult(Vector3d worldForceDirection, double efficiency) {
        private static final AeroResult ZERO = new AeroResult(new Vector3d(), 0.0);
    }

    /**
     * Models one sail. The sail's bearing is heading + mount yaw + boom, and the angle of attack
     * is the wind relative to that bearing; the point of sail is the wind relative to the heading.
     * Inside the no-go angle nothing is produced. Drive along the heading and lateral force across
     * it are combined and normalized into a direction. Efficiency is drive plus 0.18 of |lateral|,
     * capped at 1.65.
     */
    private static AeroResult evaluateSailAerodynamics(Sail sail, float vesselHeading, Wind apparentWind,
                                                       float relativeVesselWind) {
        float sailHeading = Mth.wrapDegrees(vesselHeading + sail.getMountYaw() + sail.getBoomRotation());
        float angleOfAttack = SailingHelper.getRelativeWindAngle(apparentWind.angle, sailHeading);
        double absAoa = Math.abs(Mth.wrapDegrees(angleOfAttack));
        double absPointOfSail = Math.abs(Mth.wrapDegrees(relativeVesselWind));

        if (absPointOfSail < sail.getType().noGoAngle) {
            return AeroResult.ZERO;
        }

        // Full effect up to the stall angle, then 1/70 less per extra degree with a floor of 0.12.
        // Example: stall angle 20 and angle of attack 55 give 1 − 35/70 = 0.5.
        double stall = absAoa <= sail.getType().stallAngle
                ? 1.0
                : Mth.clamp(1.0 - (absAoa - sail.getType().stallAngle) / 70.0, 0.12, 1.0);
        // sin(2 × angle of attack) peaks at 45° and is 0 at 0° and 90°.
        double liftCurve = Math.sin(Math.toRadians(Mth.clamp((float) absAoa, 0.0F, 90.0F) * 2.0F));
        // upwindBlend is 1 up to 30° off the wind and 0 from 110°. downwindBlend is 0 up to 90°
        // and reaches 1 dead downwind at 180°. At 90° they are 0.25 and 0.
        double upwindBlend = Mth.clamp((float) ((110.0 - absPointOfSail) / 80.0), 0.0F, 1.0F);
        double downwindBlend = Mth.clamp((float) ((absPointOfSail - 90.0) / 90.0), 0.0F, 1.0F);
        Vector3d forward = vectorFromBearing(vesselHeading);
        Vector3d right = new Vector3d(forward.z, 0.0, -forward.x);

        double beamReach = Math.sin(Math.toRadians(Mth.clamp((float) absPointOfSail, 0.0F, 180.0F)));
        // Drive fades in over the 18° past the no-go angle.
        double noGoRamp = Mth.clamp((float) ((absPointOfSail - sail.getType().noGoAngle) / 18.0), 0.0F, 1.0F);
        double drive;
        // Square sails give no drive closer than 70° and reach the full ramp at 155°. Other types
        // blend reach drive (sin of the point of sail, weighted toward upwind efficiency when
        // close-hauled) into running drive as the wind moves aft. Mth.lerp(t, a, b) gives a at t =
        // 0 and b at t = 1.
        if (sail.getType() == SailType.SQUARE) {
            drive = Mth.clamp((float) ((absPointOfSail - 70.0) / 85.0), 0.0F, 1.0F)
                    * (0.55 + 0.45 * downwindBlend)
                    * sail.getType().downwindEfficiency;
        } else {
            double reachDrive = beamReach * Mth.lerp(upwindBlend, sail.getType().downwindEfficiency,
                    sail.getType().upwindEfficiency);
            double runningDrive = (0.30 + downwindBlend * 0.70) * sail.getType().downwindEfficiency;
            drive = Mth.lerp(downwindBlend, reachDrive, runningDrive);
        }
        drive *= stall * noGoRamp;

        // A point of sail of exactly 0 or 180 gives sign 0, which is treated as 1 so the lateral
        // term keeps a side.
        double sideSign = Math.signum(Mth.wrapDegrees(relativeVesselWind));
        if (Math.abs(sideSign) <= 1.0e-6) sideSign = 1.0;

        double lateral = sideSign * liftCurve * sail.getType().liftCoefficient * stall
                * (sail.getType() == SailType.SQUARE ? 0.18 : 0.42)
                * (1.0 - downwindBlend * 0.55);

        Vector3d forceDirection = new Vector3d(forward).mul(drive);
        forceDirection.add(new Vector3d(right).mul(lateral));
        // If drive and lateral cancel or are both zero, the direction falls back to straight
        // ahead.
        safeNormalize(forceDirection, forward.x, 0.0, forward.z);

        double efficiency = Mth.clamp(drive + Math.abs(lateral) * 0.18, 0.0, 1.65);
        return new AeroResult(forceDirection, efficiency);
    }

    /**
     * Returns the middle of the plot's inclusive block bounds; the +1 moves max to the far face,
     * so blocks 0 to 9 give 5.0. Without a plot or bounds, the sublevel's world position is mapped
     * back into local space.
     */
    private static Vector3d forceApplicationCenter(ServerSubLevel serverSubLevel) {
        if (serverSubLevel.getPlot() != null) {
            BoundingBox3ic bounds = serverSubLevel.getPlot().getBoundingBox();
            if (bounds != null) {
                return new Vector3d(
                        (bounds.minX() + bounds.maxX() + 1.0) * 0.5,
                        (bounds.minY() + bounds.maxY() + 1.0) * 0.5,
                        (bounds.minZ() + bounds.maxZ() + 1.0) * 0.5
                );
            }
        }

        Vector3d localPoint = new Vector3d(serverSubLevel.logicalPose().position());
        serverSubLevel.logicalPose().transformPositionInverse(localPoint);
        return localPoint;
    }

    /**
     * Levels the hull with two vertical couples. The world-space y of the local X and Z axes
     * measures roll and pitch, and each becomes a force of −y × 0.42 × mass, capped at 1.2 × mass,
     * pushed up on one side and down on the other. Example: local +X raised to y 0.1 gives −0.042
     * × mass, pushing that side down and the opposite side up. Levers are 0.22 of the world box
     * width or depth, kept within 1 to 8 blocks.
     */
    private static void applyRightingForces(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup, double subLevelMass) {
        BoundingBox3dc bounds = serverSubLevel.boundingBox();
        if (bounds == null) return;

        double leverX = Mth.clamp((bounds.maxX() - bounds.minX()) * 0.22, 1.0, 8.0);
        double leverZ = Mth.clamp((bounds.maxZ() - bounds.minZ()) * 0.22, 1.0, 8.0);
        Vector3d localCenter = forceApplicationCenter(serverSubLevel);
        if (!validLocalForcePoint(localCenter)) return;

        Vector3d localRightWorld = new Vector3d(1.0, 0.0, 0.0);
        Vector3d localForwardWorld = new Vector3d(0.0, 0.0, 1.0);
        serverSubLevel.logicalPose().orientation().transform(localRightWorld);
        serverSubLevel.logicalPose().orientation().transform(localForwardWorld);

        Vector3d localUpForce = new Vector3d(0.0, 1.0, 0.0);
        // World up expressed in local axes, so the pairs push vertically in world terms whatever
        // the tilt.
        serverSubLevel.logicalPose().transformNormalInverse(localUpForce);
        safeNormalize(localUpForce, 0.0, 1.0, 0.0);

        double maxForce = MAX_RIGHTING_FORCE_PER_MASS * subLevelMass;
        double rollForce = clamp(-localRightWorld.y * RIGHTING_FORCE_PER_MASS * subLevelMass,
                -maxForce, maxForce);
        double pitchForce = clamp(-localForwardWorld.y * RIGHTING_FORCE_PER_MASS * subLevelMass,
                -maxForce, maxForce);

        if (Math.abs(rollForce) > 1.0e-6) {
            applyVerticalPair(forceGroup, localCenter, localUpForce, leverX, 0.0, rollForce);
        }
        if (Math.abs(pitchForce) > 1.0e-6) {
            applyVerticalPair(forceGroup, localCenter, localUpForce, 0.0, leverZ, pitchForce);
        }
    }

    /**
     * Turns average boom trim into a yaw couple: opposite local-X forces at points ahead of and
     * behind the center along local Z. Force = trim × clamp(speed / 4, 0.15, 1) × 0.022 × mass,
     * capped at 0.08 × mass; trim 0.5 at speed 2 gives 0.5 × 0.5 × 0.022 = 0.0055 × mass. Trim
     * under 0.03 in magnitude is ignored.
     */
    private static void applySailYawAssist(ServerSubLevel serverSubLevel, QueuedForceGroup forceGroup,
                                           VesselSailData data, Wind apparentWind, double subLevelMass) {
        if (data == null || apparentWind == null || apparentWind.speed <= MIN_WIND_SPEED) return;

        double trim = averageBoomTrim(data.getSailConfiguration());
        if (Math.abs(trim) <= 0.03) return;

        BoundingBox3dc bounds = serverSubLevel.boundingBox();
        if (bounds == null) return;

        Vector3d localCenter = forceApplicationCenter(serverSubLevel);
        if (!validLocalForcePoint(localCenter)) return;

        // The lever is 0.26 of the world box depth, kept within 1.2 to 12 blocks.
        double lever = Mth.clamp((bounds.maxZ() - bounds.minZ()) * 0.26, 1.2, 12.0);
        double windFactor = Mth.clamp(apparentWind.speed / 4.0F, 0.15F, 1.0F);
        double force = trim * windFactor * SAIL_YAW_FORCE_PER_MASS * subLevelMass;
        double maxForce = MAX_SAIL_YAW_FORCE_PER_MASS * subLevelMass;
        force = clamp(force, -maxForce, maxForce);
        if (Math.abs(force) <= 1.0e-6) return;

        Vector3d localRight = new Vector3d(1.0, 0.0, 0.0);
        Vector3d bowPoint = new Vector3d(localCenter.x, localCenter.y, localCenter.z + lever);
        Vector3d sternPoint = new Vector3d(localCenter.x, localCenter.y, localCenter.z - lever);
        Vector3d bowForce = new Vector3d(localRight).mul(force);
        Vector3d sternForce = new Vector3d(localRight).mul(-force);

        if (validLocalForcePoint(bowPoint) && validLocalForcePoint(sternPoint)) {
            forceGroup.applyAndRecordPointForce(bowPoint, bowForce);
            forceGroup.applyAndRecordPointForce(sternPoint, sternForce);
        }
    }

    /**
     * Weighted mean of each boom angle over its type's maximum, with weight max(0.1, forceScale) ×
     * mainsheet. Sails without a positive maximum angle, or with mainsheet ≤ 0.02, are left out.
     * Example: one boom at half its maximum and another at minus full, with equal weights, give
     * −0.25.
     */
    private static double averageBoomTrim(SailConfiguration config) {
        if (config == null || config.getSails().isEmpty()) return 0.0;

        double weightedTrim = 0.0;
        double weight = 0.0;
        for (Sail sail : config.getSails()) {
            if (!sail.isActive() || sail.getType().maxBoomAngle <= 0.0F || sail.getMainsheetLength() <= 0.02F) {
                continue;
            }
            double sailWeight = Math.max(0.1, sail.getType().forceScale) * sail.getMainsheetLength();
            weightedTrim += (sail.getBoomRotation() / sail.getType().maxBoomAngle) * sailWeight;
            weight += sailWeight;
        }
        return weight <= 0.0 ? 0.0 : Mth.clamp((float) (weightedTrim / weight), -1.0F, 1.0F);
    }

    /**
     * Maps any angle into 0 up to but not including 360: wrapDegrees gives −180 to 180, then +360
     * mod 360, so −90 becomes 270.
     */
    private static float normalizeDegrees(float degrees) {
        return (Mth.wrapDegrees(degrees) + 360.0F) % 360.0F;
    }

    /**
     * Inverse of the bearing formula used elsewhere: 0 gives (0, 0, −1) and 90 gives (1, 0, 0).
     */
    private static Vector3d vectorFromBearing(float bearing) {
        double radians = Math.toRadians(bearing);
        return new Vector3d(Math.sin(radians), 0.0, -Math.cos(radians));
    }

    /**
     * Applies equal and opposite forces along localUp at center ± offset, so the net force is zero
     * and only torque remains. If either point is non-finite, neither force is applied, so one
     * half is never applied alone.
     */
    private static void applyVerticalPair(QueuedForceGroup forceGroup, Vector3d localCenter, Vector3d localUp,
                                          double offsetX, double offsetZ, double force) {
        Vector3d positivePoint = new Vector3d(localCenter.x + offsetX, localCenter.y, localCenter.z + offsetZ);
        Vector3d negativePoint = new Vector3d(localCenter.x - offsetX, localCenter.y, localCenter.z - offsetZ);
        Vector3d positiveForce = new Vector3d(localUp).mul(force);
        Vector3d negativeForce = new Vector3d(localUp).mul(-force);

        if (validLocalForcePoint(positivePoint) && validLocalForcePoint(negativePoint)) {
            forceGroup.applyAndRecordPointForce(positivePoint, positiveForce);
            forceGroup.applyAndRecordPointForce(negativePoint, negativeForce);
        }
    }

    /**
     * Scales the vector down to maxLength when it is longer; shorter vectors and the direction are
     * left as they are.
     */
    private static void clampLength(Vector3d vector, double maxLength) {
        double lengthSquared = vector.lengthSquared();
        double maxLengthSquared = maxLength * maxLength;
        if (lengthSquared > maxLengthSquared) {
            double scale = maxLength / Math.sqrt(lengthSquared);
            vector.mul(scale);
        }
    }

    /**
     * Divides by the length in place. A near-zero or non-finite length is replaced by the fallback
     * vector instead.
     */
    private static void safeNormalize(Vector3d vector, double fallbackX, double fallbackY, double fallbackZ) {
        double length = vector.length();
        if (length <= 1.0e-6 || !Double.isFinite(length)) {
            vector.set(fallbackX, fallbackY, fallbackZ);
            return;
        }
        vector.div(length);
    }

    /**
     * If min exceeds max, the result is min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rejects null and any point with a NaN or infinite coordinate before it is passed to the
     * force group.
     */
    private static boolean validLocalForcePoint(Vector3d point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
