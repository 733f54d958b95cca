// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.QueuedForceGroup: the forces of one group queued on
// one sub-level for the next physics step. The stand-in applies nothing; it records each point force (plot-frame
// point and plot-frame force, as the mod passes them) and keeps their sum and their torque about the centre of mass.
package dev.ryanhcode.sable.api.physics.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class QueuedForceGroup {
    private final ForceGroup forceGroup;
    private final ServerSubLevel subLevel;
    private final List<PointForce> pointForces = new ArrayList<>();
    private final Vector3d totalForce = new Vector3d();
    private final Vector3d totalTorque = new Vector3d();

    public QueuedForceGroup(ForceGroup forceGroup, ServerSubLevel subLevel) {
        this.forceGroup = forceGroup;
        this.subLevel = subLevel;
    }

    /**
     * Queues a force at a point; both are in the sub-level's plot frame. The vectors are copied. The torque
     * is taken about the sub-level's centre of mass as it is at the call.
     */
    public void applyAndRecordPointForce(Vector3dc point, Vector3dc force) {
        pointForces.add(new PointForce(new Vector3d(point), new Vector3d(force)));
        totalForce.add(force);
        Vector3d arm = new Vector3d(point).sub(subLevel.getMassTracker().getCenterOfMass());
        totalTorque.add(arm.cross(force));
    }

    public List<PointForce> getRecordedPointForces() {
        return Collections.unmodifiableList(pointForces);
    }

    public Vector3dc getTotalForce() {
        return totalForce;
    }

    public Vector3dc getTotalTorque() {
        return totalTorque;
    }

    /** Forgets everything queued; the host calls it at the start of each physics step. */
    public void clear() {
        pointForces.clear();
        totalForce.zero();
        totalTorque.zero();
    }

    public record PointForce(Vector3d point, Vector3d force) {
    }
}
