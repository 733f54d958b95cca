/*
 * Applies simplified water reaction forces to a ship sub-level on each physics step and
 * periodically sends surface-effect packets to nearby players. tick first subtracts the water
 * velocity from the ship velocity and derives a box footprint from the plot bounds. It then
 * updates per-ship state to get a yaw rate, and queues bow resistance and a sideways push as
 * local-space point forces in the ballast force group. State is held per level and per ship ID in
 * a synchronized weak map, and prune must be given the live IDs to drop states for ships that are
 * gone.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.network.OceanHullPayload;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Simplified ship-vs-water response: bow resistance, lateral water push and surface effect packets.
 */
public final class ShipHydrodynamicsSystem {
  /**
   * Mass at which resistanceMass returns its input unchanged; other masses are blended toward it.
   */
  private static final double REFERENCE_MASS = 1000.0;
  private static final double MIN_EFFECT_SPEED = 0.08;
  /**
   * Weak keys let an unloaded level's entry be collected, while the inner maps are plain HashMaps,
   * so every access goes through synchronized (STATES).
   */
  private static final Map<ServerLevel, Map<UUID, ShipState>> STATES = new WeakHashMap<>();

  private ShipHydrodynamicsSystem() {
  }

  public static void tick(ServerLevel level, ServerSubLevel subLevel, Vector3d velocity, double mass, HullSample hull, double timeStep) {
    // A displaced volume near zero means the hull is out of the water, so no force or effect is
    // produced.
    if (!WaterworksConfig.shipHydrodynamicsEnabled() || level == null || subLevel == null || velocity == null || hull == null || mass <= 0.0 || hull.displacedVolume() <= 1.0E-5) {
      return;
    }

    var geometry = HullGeometry.from(subLevel, hull.localCenterOfBuoyancy());
    // The caller's vector is copied, not mutated, and the result is the velocity relative to the
    // moving water.
    velocity = new Vector3d(velocity).sub(hull.waterVelocity());
    var speed = horizontalSpeed(velocity);
    var state = stateFor(level, subLevel);
    var heading = heading(subLevel);
    // stateFor returns null when the sub-level has no ID, and the yaw rate is then treated as
    // zero.
    var yawRate = state == null ? 0.0 : state.update(level.getGameTime(), heading, timeStep);
    var forceGroup = subLevel.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
    // Without a force group the forces are skipped, but surface effects are still sent.
    if (forceGroup != null) {
      applyBowResistance(subLevel, forceGroup, velocity, mass, hull, geometry);
      applyOutwardWaterPush(subLevel, forceGroup, velocity, mass, hull, geometry, yawRate);
    }

    spawnSurfaceEffects(level, subLevel, velocity, hull, geometry, speed, yawRate);
  }

  public static void prune(ServerLevel level, Set<UUID> activeSubLevels) {
    if (level == null || activeSubLevels == null) {
      return;
    }

    synchronized (STATES) {
      var states = STATES.get(level);
      if (states != null) {
        states.keySet().removeIf(id -> !activeSubLevels.contains(id));
      }
    }
  }

  public record HullSample(double displacedVolume, Vector3d localCenterOfBuoyancy, Vector3d waterVelocity, double impact, Vector3d impactPoint) {
    public HullSample(double displacedVolume, Vector3d localCenterOfBuoyancy, Vector3d waterVelocity) {
      this(displacedVolume, localCenterOfBuoyancy, waterVelocity, 0.0, new Vector3d());
    }

    public HullSample(double displacedVolume, Vector3d localCenterOfBuoyancy) {
      this(displacedVolume, localCenterOfBuoyancy, new Vector3d());
    }

    public static HullSample empty() {
      return new HullSample(0.0, new Vector3d(), new Vector3d());
    }
  }

  /** Blends the actual mass toward the reference mass according to the configured inertia exponent. */
  static double resistanceMass(double mass) {
    var exponent = Mth.clamp(WaterworksConfig.shipInertiaExponent(), 0.35, 1.0);
    // With exponent 0.5, a mass of 4000 gives sqrt(4000) * sqrt(1000) = 2000, and a mass of 1000
    // stays 1000, so heavy ships feel less extra drag than their mass alone suggests.
    return Math.pow(Math.max(1.0, mass), exponent) * Math.pow(REFERENCE_MASS, 1.0 - exponent);
  }

  private static void applyBowResistance(ServerSubLevel subLevel, QueuedForceGroup forceGroup, Vector3d velocity, double mass, HullSample hull, HullGeometry geometry) {
    var speed = horizontalSpeed(velocity);
    if (speed <= 0.01) {
      return;
    }

    var movement = new Vector3d(velocity.x / speed, 0.0, velocity.z / speed);
    var waveScale = Math.sqrt(Math.max(1.0, hull.displacedVolume())) * WaterworksConfig.shipBowWaveForce();
    // Drag grows with the square of speed: speed 2, resistance mass 1000, displaced volume 16 and
    // a config factor of 1 give 4 * 1000 * 4 * 0.01 = 160.
    var forceMagnitude = speed * speed * resistanceMass(mass) * waveScale * 0.01;
    if (forceMagnitude <= 1.0E-6) {
      return;
    }

    var localForwardWorld = worldDirection(subLevel, 0.0, 0.0, 1.0);
    // Chooses the local +Z end when moving along the ship's forward axis and the -Z end when
    // reversing, so drag always acts at the leading end.
    var bowSign = dotHorizontal(localForwardWorld, movement) >= 0.0 ? 1.0 : -1.0;
    var localPoint = new Vector3d(geometry.center().x, geometry.center().y, geometry.center().z + geometry.halfLength() * bowSign);

    // Mutates movement in place into a force opposing the horizontal motion.
    var worldForce = movement.mul(-forceMagnitude);
    // Rotates the world-space force into the sub-level's local frame to match the local
    // application point.
    subLevel.logicalPose().transformNormalInverse(worldForce);
    forceGroup.applyAndRecordPointForce(localPoint, worldForce);
  }

  private static void applyOutwardWaterPush(ServerSubLevel subLevel, QueuedForceGroup forceGroup, Vector3d velocity, double mass, HullSample hull, HullGeometry geometry, double yawRate) {
    var speed = horizontalSpeed(velocity);
    var localRightWorld = worldDirection(subLevel, 1.0, 0.0, 0.0);
    // Projects the relative velocity onto the ship's horizontal right axis, giving the sideways
    // drift.
    var lateralVelocity = velocity.x * localRightWorld.x + velocity.z * localRightWorld.z;
    // Approximates the tangential speed at the bow while turning: yaw rate 0.5 and half-length 10
    // give 0.8, and the result is capped to [-1, 1].
    var turnBias = Mth.clamp(yawRate * geometry.halfLength() * 0.16, -1.0, 1.0);
    var push = (Math.abs(lateralVelocity) + speed * Math.abs(turnBias) * 0.55)
      * resistanceMass(mass)
      * WaterworksConfig.shipWaterPushForce()
      * Math.sqrt(Math.max(1.0, hull.displacedVolume()))
      * 0.006;
    if (push <= 1.0E-6) {
      return;
    }

    // Pushes against the drift direction, or against the turn direction when there is no drift,
    // and defaults to +1 when both are zero.
    var lateralSign = lateralVelocity == 0.0 ? Math.signum(turnBias) : Math.signum(lateralVelocity);
    if (lateralSign == 0.0) {
      lateralSign = 1.0;
    }

    var worldForce = new Vector3d(localRightWorld).mul(-push * lateralSign);
    subLevel.logicalPose().transformNormalInverse(worldForce);
    // The force acts on the hull side facing the drift, offset by half the width along local X.
    var sidePoint = new Vector3d(geometry.center().x + geometry.halfWidth() * lateralSign, geometry.center().y, geometry.center().z);
    forceGroup.applyAndRecordPointForce(sidePoint, worldForce);
  }

  private static void spawnSurfaceEffects(ServerLevel level, ServerSubLevel subLevel, Vector3d velocity, HullSample hull, HullGeometry geometry, double speed, double yawRate) {
    var state = stateFor(level, subLevel);
    var tick = level.getGameTime();
    var impact = state == null ? 0.0 : state.peakImpact;
    // Keeps the strongest impact seen since the last packet so hits between sends are not lost.
    if (state != null && hull.impact() > impact) {
      state.peakImpact = hull.impact();
      state.impactPoint.set(hull.impactPoint());
    }
    // Effects are sent at most every 5 ticks per ship
    if (state == null || (state.lastEffectTick != Long.MIN_VALUE && tick - state.lastEffectTick < 5L)) {
      return;
    }
    state.lastEffectTick = tick;

    var center = toWorld(subLevel, geometry.center().x, geometry.center().y, geometry.center().z);
    var wave = WaterworksPhysics.api().sampleWave(level, center.x, center.z, tick).height();
    // The surface height plus the current wave height at the hull center gives the water level
    // sent to clients.
    var seaLevel = OceanEnvironment.surfaceHeight(level, center.x, center.z) + wave;
    var payload = new OceanHullPayload(
      level.dimension().location(),
      subLevel.getUniqueId(),
      tick,
      center.x,
      seaLevel,
      center.z,
      (float) Mth.clamp(velocity.x, -100.0, 100.0),
      (float) Mth.clamp(velocity.z, -100.0, 100.0),
      (float) geometry.halfWidth(),
      (float) geometry.halfLength(),
      (float) state.peakImpact,
      state.impactPoint.x, state.impactPoint.y, state.impactPoint.z);
    // Resets the peak after it is packed, so the next packet reports only newer impacts.
    state.peakImpact = 0.0;
    PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 128.0, payload);
  }

  private static ShipState stateFor(ServerLevel level, ServerSubLevel subLevel) {
    var id = subLevel.getUniqueId();
    if (id == null) {
      return null;
    }
    synchronized (STATES) {
      // Creates both the level map and the ship state on first use.
      return STATES.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(id, ignored -> new ShipState());
    }
  }

  private static double heading(ServerSubLevel subLevel) {
    var forward = worldDirection(subLevel, 0.0, 0.0, 1.0);
    // A heading of 0 means facing world +Z and pi/2 means facing +X.
    return Math.atan2(forward.x, forward.z);
  }

  private static Vector3d worldDirection(ServerSubLevel subLevel, double x, double y, double z) {
    var direction = new Vector3d(x, y, z);
    subLevel.logicalPose().orientation().transform(direction);
    // If rotation gives a near-zero vector, the unrotated axis is used instead.
    safeNormalize(direction, x, y, z);
    return direction;
  }

  private static Vector3d toWorld(ServerSubLevel subLevel, double x, double y, double z) {
    var point = new Vector3d(x, y, z);
    subLevel.logicalPose().transformPosition(point);
    return point;
  }


  private static double horizontalSpeed(Vector3d velocity) {
    // Non-finite components give zero speed, which makes bow resistance return early.
    if (velocity == null || !Double.isFinite(velocity.x) || !Double.isFinite(velocity.z)) {
      return 0.0;
    }
    return Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
  }

  private static double dotHorizontal(Vector3d a, Vector3d b) {
    return a.x * b.x + a.z * b.z;
  }

  private static void safeNormalize(Vector3d v, double fallbackX, double fallbackY, double fallbackZ) {
    var len = v.length();
    if (len <= 1.0E-6) {
      v.set(fallbackX, fallbackY, fallbackZ);
      return;
    }
    v.div(len);
  }

  private record HullGeometry(Vector3d center, double halfWidth, double halfLength) {
    private static HullGeometry from(ServerSubLevel subLevel, Vector3d fallbackCenter) {
      if (subLevel.getPlot() != null && subLevel.getPlot().getBoundingBox() != null) {
        var bounds = subLevel.getPlot().getBoundingBox();
        // The bounds are treated as inclusive block coordinates, so min 0 and max 9 give center 5
        // and half extent 5; Y comes from the center of buoyancy.
        var center = new Vector3d(
          (bounds.minX() + bounds.maxX() + 1.0) * 0.5,
          fallbackCenter.y,
          (bounds.minZ() + bounds.maxZ() + 1.0) * 0.5);
        // Half extents are clamped to 0.75 to 48 across and 0.75 to 64 along, which bounds the
        // lever arms of the applied forces.
        var halfWidth = Mth.clamp((bounds.maxX() - bounds.minX() + 1.0) * 0.5, 0.75, 48.0);
        var halfLength = Mth.clamp((bounds.maxZ() - bounds.minZ() + 1.0) * 0.5, 0.75, 64.0);
        return new HullGeometry(center, halfWidth, halfLength);
      }
      // With no plot bounds, a 4 by 6 footprint is assumed around the center of buoyancy.
      return new HullGeometry(new Vector3d(fallbackCenter), 2.0, 3.0);
    }
  }

  /**
   * Mutable per-ship data read and written by tick and spawnSurfaceEffects: the heading history
   * for the yaw rate, the effect throttle, and the pending impact peak.
   */
  private static final class ShipState {
    private long lastTick = Long.MIN_VALUE;
    private long lastEffectTick = Long.MIN_VALUE;
    private double lastHeading;
    private double peakImpact;
    private final Vector3d impactPoint = new Vector3d();

    /** Records the heading and returns the yaw rate in radians per unit of time step. */
    private double update(long tick, double heading, double timeStep) {
      // On the first call, or with a non-positive step, only the baseline is recorded, which
      // avoids a spurious rate or division by zero.
      if (lastTick == Long.MIN_VALUE || timeStep <= 0.0) {
        lastTick = tick;
        lastHeading = heading;
        return 0.0;
      }

      // Wrapping keeps the delta within a half turn: going from 179 to -179 degrees gives 2
      // degrees, not -358.
      var delta = Mth.wrapDegrees((float) Math.toDegrees(heading - lastHeading));
      lastTick = tick;
      lastHeading = heading;
      return Math.toRadians(delta) / timeStep;
    }

  }
}
