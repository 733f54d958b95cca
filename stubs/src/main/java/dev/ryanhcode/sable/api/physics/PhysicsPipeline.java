// Stand-in for Sable's dev.ryanhcode.sable.api.physics.PhysicsPipeline: the physics engine's view of each
// sub-level's motion. The stand-in simulates nothing: it holds the world-frame linear and angular velocity
// that the host or a test sets (zero until set).
package dev.ryanhcode.sable.api.physics;

import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
    private final Map<ServerSubLevel, Vector3d> linearVelocities = new WeakHashMap<>();
    private final Map<ServerSubLevel, Vector3d> angularVelocities = new WeakHashMap<>();

    /** Writes the sub-level's linear velocity (blocks per second) into dest and returns it. */
    public Vector3d getLinearVelocity(ServerSubLevel subLevel, Vector3d dest) {
        Vector3d velocity = linearVelocities.get(subLevel);
        return velocity == null ? dest.zero() : dest.set(velocity);
    }

    /** Writes the sub-level's angular velocity (radians per second) into dest and returns it. */
    public Vector3d getAngularVelocity(ServerSubLevel subLevel, Vector3d dest) {
        Vector3d velocity = angularVelocities.get(subLevel);
        return velocity == null ? dest.zero() : dest.set(velocity);
    }

    public void setLinearVelocity(ServerSubLevel subLevel, Vector3dc velocity) {
        linearVelocities.put(subLevel, new Vector3d(velocity));
    }

    public void setAngularVelocity(ServerSubLevel subLevel, Vector3dc velocity) {
        angularVelocities.put(subLevel, new Vector3d(velocity));
    }
}
