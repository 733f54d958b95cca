/*
 * Applies water forces and surface effects to a ship sub-level on each physics step. tick derives
 * hull extents from the ship's plot and measures horizontal speed and yaw rate. It then queues
 * drag at the leading end, a sideways push against drift and turning, and wave-driven roll and
 * pitch torques into the ship's ballast force group, and finally emits splash and wake particles.
 * Forces are built in world space, rotated into the ship's frame and recorded at local points.
 * Per-ship state, keyed by level and ship id, holds the previous heading and the last effect tick;
 * prune drops the state of ships that are no longer listed.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import org.joml.Vector3d;

public final class ShipHydrodynamicsSystem {
    /**
     * Mass at which resistanceMass returns the mass unchanged, for any exponent.
     */
    private static final double REFERENCE_MASS = 1000.0;
    /**
     * Below this horizontal speed no particles spawn; it is also the threshold for turn spray.
     */
    private static final double MIN_EFFECT_SPEED = 0.08;
    /**
     * Weak keys let a level's inner map be collected once the level is unreachable. Access is
     * synchronized on this map.
     */
    private static final Map<ServerLevel, Map<UUID, ShipState>> STATES = new WeakHashMap<>();

    private ShipHydrodynamicsSystem() {
    }

    /**
     * Returns early for disabled config, null inputs, non-positive mass or a hull with essentially
     * no displaced volume. yawRate is zero on a ship's first call. Particles still spawn when no
     * force group is returned.
     */
    public static void tick(ServerLevel level, ServerSubLevel subLevel, Vector3d velocity, double mass, HullSample hull, double timeStep) {
        if (!WaterworksConfig.shipHydrodynamicsEnabled() || level == null || subLevel == null || velocity == null || hull == null
                || mass <= 0.0 || hull.displacedVolume() <= 1.0e-5) {
            return;
        }

        HullGeometry geometry = HullGeometry.from(subLevel, hull.localCenterOfBuoyancy());
        double speed = horizontalSpeed(velocity);
        ShipState state = stateFor(level, subLevel);
        double heading = heading(subLevel);
        double yawRate = state == null ? 0.0 : state.update(level.getGameTime(), heading, timeStep);

        QueuedForceGroup forceGroup = subLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
        if (forceGroup != null) {
            applyBowResistance(subLevel, forceGroup, velocity, mass, hull, geometry);
            applyOutwardWaterPush(subLevel, forceGroup, velocity, mass, hull, geometry, yawRate);
            applyWaveRollAndPitch(level, subLevel, forceGroup, mass, geometry);
        }

        spawnSurfaceEffects(level, subLevel, velocity, hull, geometry, speed, yawRate);
    }

    public static void prune(ServerLevel level, Set<UUID> activeSubLevels) {
        if (level == null || activeSubLevels == null) {
            return;
        }

        synchronized (STATES) {
            Map<UUID, ShipState> states = STATES.get(level);
            if (states != null) {
                states.keySet().removeIf(id -> !activeSubLevels.contains(id));
            }
        }
    }

    // Scales mass sub-linearly around the reference mass so heavy hulls don't get overwhelming forces.
    static double resistanceMass(double mass) {
        // With mass 8000 and exponent 0.5, the result is sqrt(8000) * sqrt(1000), about 2828,
        // instead of 8000. Masses below 1 count as 1, and exponent 1.0 returns the mass itself.
        double exponent = Mth.clamp(WaterworksConfig.shipInertiaExponent(), 0.35, 1.0);
        return Math.pow(Math.max(1.0, mass), exponent) * Math.pow(REFERENCE_MASS, 1.0 - exponent);
    }

    /**
     * Quadratic drag opposing horizontal motion. With speed 2, resistance mass 1000, displaced
     * volume 16 and a bow-wave setting of 1, the force is 4 * 1000 * 4 * 0.010 = 160. It is
     * applied at local +Z when moving forward and at local -Z when backing.
     */
    private static void applyBowResistance(
            ServerSubLevel subLevel,
            QueuedForceGroup forceGroup,
            Vector3d velocity,
            double mass,
            HullSample hull,
            HullGeometry geometry
    ) {
        double speed = horizontalSpeed(velocity);
        if (speed <= 0.01) {
            return;
        }

        Vector3d movement = new Vector3d(velocity.x / speed, 0.0, velocity.z / speed);
        double waveScale = Math.sqrt(Math.max(1.0, hull.displacedVolume())) * WaterworksConfig.shipBowWaveForce();
        double forceMagnitude = speed * speed * resistanceMass(mass) * waveScale * 0.010;
        if (forceMagnitude <= 1.0e-6) {
            return;
        }

        Vector3d localForwardWorld = worldDirection(subLevel, 0.0, 0.0, 1.0);
        double bowSign = dotHorizontal(localForwardWorld, movement) >= 0.0 ? 1.0 : -1.0;
        Vector3d localPoint = new Vector3d(
                geometry.center().x,
                geometry.center().y,
                geometry.center().z + geometry.halfLength() * bowSign
        );
        // Scales movement in place; movement is not read afterwards. The force is then rotated
        // into the ship's frame to match the local point.
        Vector3d worldForce = movement.mul(-forceMagnitude);
        subLevel.logicalPose().transformNormalInverse(worldForce);
        forceGroup.applyAndRecordPointForce(localPoint, worldForce);
    }

    /**
     * Lateral velocity is measured along the ship's local +X axis. Turning adds a share of forward
     * speed through turnBias, which is clamped to ±1: yawRate 0.2 and halfLength 10 give 0.32,
     * which adds 0.176 times the speed.
     */
    private static void applyOutwardWaterPush(
            ServerSubLevel subLevel,
            QueuedForceGroup forceGroup,
            Vector3d velocity,
            double mass,
            HullSample hull,
            HullGeometry geometry,
            double yawRate
    ) {
        double speed = horizontalSpeed(velocity);
        Vector3d localRightWorld = worldDirection(subLevel, 1.0, 0.0, 0.0);
        double lateralVelocity = velocity.x * localRightWorld.x + velocity.z * localRightWorld.z;
        double turnBias = Mth.clamp(yawRate * geometry.halfLength() * 0.16, -1.0, 1.0);
        double push = (Math.abs(lateralVelocity) + speed * Math.abs(turnBias) * 0.55)
                * resistanceMass(mass)
                * WaterworksConfig.shipWaterPushForce()
                * Math.sqrt(Math.max(1.0, hull.displacedVolume()))
                * 0.006;

        if (push <= 1.0e-6) {
            return;
        }

        // The push opposes the drift and acts on the side the ship drifts toward. With no drift,
        // the turn direction picks the side.
        double lateralSign = lateralVelocity == 0.0 ? Math.signum(turnBias) : Math.signum(lateralVelocity);
        if (lateralSign == 0.0) {
            lateralSign = 1.0;
        }

        Vector3d worldForce = new Vector3d(localRightWorld).mul(-push * lateralSign);
        subLevel.logicalPose().transformNormalInverse(worldForce);
        Vector3d sidePoint = new Vector3d(
                geometry.center().x + geometry.halfWidth() * lateralSign,
                geometry.center().y,
                geometry.center().z
        );
        forceGroup.applyAndRecordPointForce(sidePoint, worldForce);
    }

    /**
     * Wave heights are sampled at the hull's four edge midpoints in world space. A higher
     * starboard (+X) lifts that side and presses port down, and a higher bow does the same along
     * the length. Each force is clamped to 0.9 times the mass.
     */
    private static void applyWaveRollAndPitch(ServerLevel level, ServerSubLevel subLevel, QueuedForceGroup forceGroup, double mass, HullGeometry geometry) {
        if (!WaterworksConfig.wavesEnabled() || WaterworksConfig.shipWaveRollForce() <= 0.0) {
            return;
        }

        long tick = level.getGameTime();
        Vector3d port = toWorld(subLevel, geometry.center().x - geometry.halfWidth(), geometry.center().y, geometry.center().z);
        Vector3d starboard = toWorld(subLevel, geometry.center().x + geometry.halfWidth(), geometry.center().y, geometry.center().z);
        Vector3d stern = toWorld(subLevel, geometry.center().x, geometry.center().y, geometry.center().z - geometry.halfLength());
        Vector3d bow = toWorld(subLevel, geometry.center().x, geometry.center().y, geometry.center().z + geometry.halfLength());

        double rollHeight = waveHeight(level, starboard, tick) - waveHeight(level, port, tick);
        double pitchHeight = waveHeight(level, bow, tick) - waveHeight(level, stern, tick);
        double forceBase = resistanceMass(mass) * WaterworksConfig.shipWaveRollForce() * 0.055;
        // World up is rotated into the ship's frame, so the pair pushes along true vertical even
        // when the hull is tilted.
        Vector3d localUp = new Vector3d(0.0, 1.0, 0.0);
        subLevel.logicalPose().transformNormalInverse(localUp);
        safeNormalize(localUp, 0.0, 1.0, 0.0);

        double rollForce = Mth.clamp(rollHeight * forceBase, -mass * 0.9, mass * 0.9);
        double pitchForce = Mth.clamp(pitchHeight * forceBase, -mass * 0.9, mass * 0.9);
        if (Math.abs(rollForce) > 1.0e-6) {
            applyVerticalPair(forceGroup, geometry.center(), localUp, geometry.halfWidth(), 0.0, rollForce);
        }
        if (Math.abs(pitchForce) > 1.0e-6) {
            applyVerticalPair(forceGroup, geometry.center(), localUp, 0.0, geometry.halfLength(), pitchForce);
        }
    }

    /**
     * Runs at most once per configured interval per ship. The effect tick is stored before the
     * budget check, so a zero budget still consumes the interval.
     */
    private static void spawnSurfaceEffects(ServerLevel level, ServerSubLevel subLevel, Vector3d velocity, HullSample hull, HullGeometry geometry, double speed, double yawRate) {
        if (speed < MIN_EFFECT_SPEED || WaterworksConfig.shipWakeParticleScale() <= 0.0) {
            return;
        }

        ShipState state = stateFor(level, subLevel);
        long gameTime = level.getGameTime();
        int interval = Math.max(1, WaterworksConfig.shipEffectIntervalTicks());
        if (state == null || (state.lastEffectTick != Long.MIN_VALUE && gameTime - state.lastEffectTick < interval)) {
            return;
        }
        state.lastEffectTick = gameTime;

        int budget = WaterworksConfig.shipMaxParticlesPerTick();
        if (budget <= 0) {
            return;
        }

        // sqrt(volume) / 8, clamped to 0.35 to 3.5; a displaced volume of 64 gives 1.0.
        double displacementScale = Mth.clamp(Math.sqrt(hull.displacedVolume()) / 8.0, 0.35, 3.5);
        double effectScale = WaterworksConfig.shipWakeParticleScale() * displacementScale;
        int emitted = 0;
        // Particle bow and stern lie along the direction of travel from the hull center, not along
        // the hull's own axis; right is horizontal and perpendicular to it.
        Vector3d movement = new Vector3d(velocity.x / speed, 0.0, velocity.z / speed);
        Vector3d right = new Vector3d(movement.z, 0.0, -movement.x);
        Vector3d center = toWorld(subLevel, geometry.center().x, geometry.center().y, geometry.center().z);
        // Keeps particles just above sea level even when the hull center sits lower.
        double surfaceY = Math.max(level.getSeaLevel() + 0.08, center.y);

        Vector3d bow = new Vector3d(center).add(new Vector3d(movement).mul(geometry.halfLength()));
        Vector3d stern = new Vector3d(center).sub(new Vector3d(movement).mul(geometry.halfLength() * 0.85));

        // At least one splash and at most half the budget.
        int bowCount = Mth.clamp((int) Math.round(speed * effectScale * 1.7), 1, Math.max(1, budget / 2));
        level.sendParticles(ParticleTypes.SPLASH, bow.x, surfaceY, bow.z, bowCount, geometry.halfWidth() * 0.10, 0.10, geometry.halfWidth() * 0.10, 0.035 + speed * 0.01);
        emitted += bowCount;

        // Wake trails fan out behind the stern on both sides.
        int wakeSteps = Math.min(4, Math.max(1, budget - emitted));
        for (int i = 1; i <= wakeSteps && emitted < budget; i++) {
            double t = i / (double) wakeSteps;
            double spread = geometry.halfWidth() * (0.30 + t * 0.95);
            double back = geometry.halfLength() * (0.35 + t * 1.8);
            Vector3d base = new Vector3d(stern).sub(new Vector3d(movement).mul(back));
            for (double side : new double[]{-1.0, 1.0}) {
                if (emitted >= budget) {
                    break;
                }
                Vector3d point = new Vector3d(base).add(new Vector3d(right).mul(spread * side));
                level.sendParticles(ParticleTypes.CLOUD, point.x, surfaceY + 0.03, point.z, 1, 0.10 + spread * 0.025, 0.012, 0.10 + spread * 0.025, 0.002);
                emitted++;
            }
        }

        // Mixes yaw rate with a small share of sideways speed. Spray goes on the yaw side, or on
        // +right when there is no yaw.
        double turn = Math.abs(yawRate) + Math.abs(velocity.x * right.x + velocity.z * right.z) * 0.08;
        if (turn > MIN_EFFECT_SPEED && emitted < budget) {
            int sprayCount = Math.min(budget - emitted, Mth.clamp((int) Math.round(turn * effectScale * 7.0), 1, 8));
            double side = Math.signum(yawRate);
            if (side == 0.0) {
                side = 1.0;
            }
            Vector3d spray = new Vector3d(center).add(new Vector3d(right).mul(geometry.halfWidth() * side));
            level.sendParticles(ParticleTypes.SPLASH, spray.x, surfaceY + 0.12, spray.z, sprayCount, geometry.halfWidth() * 0.08, 0.22, geometry.halfWidth() * 0.08, 0.075 + turn * 0.01);
        }
    }

    /**
     * Returns null for a ship without an id, which leaves yaw at zero and skips effects. Otherwise
     * it lazily creates the level map and the ship's state.
     */
    private static ShipState stateFor(ServerLevel level, ServerSubLevel subLevel) {
        UUID id = subLevel.getUniqueId();
        if (id == null) {
            return null;
        }

        synchronized (STATES) {
            return STATES.computeIfAbsent(level, ignored -> new HashMap<>())
                    .computeIfAbsent(id, ignored -> new ShipState());
        }
    }

    /**
     * Angle of local +Z around the vertical: 0 along world +Z, and increasing toward world +X.
     */
    private static double heading(ServerSubLevel subLevel) {
        Vector3d forward = worldDirection(subLevel, 0.0, 0.0, 1.0);
        return Math.atan2(forward.x, forward.z);
    }

    private static double waveHeight(ServerLevel level, Vector3d point, long tick) {
        WaveSample sample = WaterworksPhysics.api().sampleWave(level, point.x, point.z, tick);
        return sample.height();
    }

    /**
     * Rotation only, without translation; a near-zero result falls back to the unrotated input.
     */
    private static Vector3d worldDirection(ServerSubLevel subLevel, double x, double y, double z) {
        Vector3d direction = new Vector3d(x, y, z);
        subLevel.logicalPose().orientation().transform(direction);
        safeNormalize(direction, x, y, z);
        return direction;
    }

    private static Vector3d toWorld(ServerSubLevel subLevel, double x, double y, double z) {
        Vector3d point = new Vector3d(x, y, z);
        subLevel.logicalPose().transformPosition(point);
        return point;
    }

    /**
     * Non-finite components give 0, which disables drag and particles for that step.
     */
    private static double horizontalSpeed(Vector3d velocity) {
        if (velocity == null || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)) {
            return 0.0;
        }

        return Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    }

    private static double dotHorizontal(Vector3d a, Vector3d b) {
        return a.x * b.x + a.z * b.z;
    }

    // Applies opposite vertical forces at mirrored points, producing torque without net lift.
    private static void applyVerticalPair(QueuedForceGroup forceGroup, Vector3d localCenter, Vector3d localUp, double offsetX, double offsetZ, double force) {
        Vector3d positivePoint = new Vector3d(localCenter.x + offsetX, localCenter.y, localCenter.z + offsetZ);
        Vector3d negativePoint = new Vector3d(localCenter.x - offsetX, localCenter.y, localCenter.z - offsetZ);
        forceGroup.applyAndRecordPointForce(positivePoint, new Vector3d(localUp).mul(force));
        forceGroup.applyAndRecordPointForce(negativePoint, new Vector3d(localUp).mul(-force));
    }

    private static void safeNormalize(Vector3d v, double fallbackX, double fallbackY, double fallbackZ) {
        double len = v.length();
        if (len <= 1.0e-6) {
            v.set(fallbackX, fallbackY, fallbackZ);
            return;
        }

        v.div(len);
    }

    /**
     * The center of buoyancy is in the ship's local frame; its y is always used, and its x and z
     * only when the plot has no box.
     */
    public record HullSample(double displacedVolume, Vector3d localCenterOfBuoyancy) {
        public static HullSample empty() {
            return new HullSample(0.0, new Vector3d());
        }
    }

    private record HullGeometry(Vector3d center, double halfWidth, double halfLength) {
        /**
         * Plot bounds are inclusive block coordinates, so each span gets +1: minX 0 and maxX 9
         * give center x 5.0 and halfWidth 5.0. Without a box, half extents of 2 by 3 around the
         * buoyancy center are used.
         */
        private static HullGeometry from(ServerSubLevel subLevel, Vector3d fallbackCenter) {
            if (subLevel.getPlot() != null && subLevel.getPlot().getBoundingBox() != null) {
                BoundingBox3ic bounds = subLevel.getPlot().getBoundingBox();
                Vector3d center = new Vector3d(
                        (bounds.minX() + bounds.maxX() + 1.0) * 0.5,
                        fallbackCenter.y,
                        (bounds.minZ() + bounds.maxZ() + 1.0) * 0.5
                );
                return new HullGeometry(
                        center,
                        Mth.clamp((bounds.maxX() - bounds.minX() + 1.0) * 0.5, 0.75, 48.0),
                        Mth.clamp((bounds.maxZ() - bounds.minZ() + 1.0) * 0.5, 0.75, 64.0)
                );
            }

            return new HullGeometry(new Vector3d(fallbackCenter), 2.0, 3.0);
        }
    }

    /**
     * lastTick only marks whether the first update has happened.
     */
    private static final class ShipState {
        private long lastTick = Long.MIN_VALUE;
        private long lastEffectTick = Long.MIN_VALUE;
        private double lastHeading = 0.0;

        // Returns the yaw rate in radians per unit of time step since the last update.
        private double update(long tick, double heading, double timeStep) {
            // The first update, or a non-positive step, only records the heading and returns zero,
            // which avoids a division by zero.
            if (lastTick == Long.MIN_VALUE || timeStep <= 0.0) {
                lastTick = tick;
                lastHeading = heading;
                return 0.0;
            }

            // Wrapping keeps a crossing of the atan2 seam small: going from 3.1 to -3.1 radians
            // gives a raw -6.2, but the wrapped delta is about +0.083 radians.
            double delta = Mth.wrapDegrees((float) Math.toDegrees(heading - lastHeading));
            lastTick = tick;
            lastHeading = heading;
            return Math.toRadians(delta) / timeStep;
        }
    }
}
