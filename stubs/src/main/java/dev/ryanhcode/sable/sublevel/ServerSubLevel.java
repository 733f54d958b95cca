// Stand-in for Sable's dev.ryanhcode.sable.sublevel.ServerSubLevel: the server's sub-level, with mass data, a
// name, the split-from record and the force groups queued for the next physics step.
package dev.ryanhcode.sable.sublevel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final MassData massData = new MassData();
    private final Map<ForceGroup, QueuedForceGroup> queuedForceGroups = new LinkedHashMap<>();
    private String name = "";
    private UUID splitFrom;
    private Pose3d splitFromPose;

    public ServerSubLevel(ServerLevel level, LevelPlot plot, UUID uniqueId, Pose3dc pose) {
        super(level, plot, uniqueId, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    public MassData getMassTracker() {
        return massData;
    }

    /**
     * Recomputes the mass data from the blocks now in the plot. As Sable turns a ship about its centre of mass,
     * the pose's rotation point moves there, and its position with it, so the blocks stay where they are.
     */
    public void updateMassData() {
        massData.recompute(getLevel(), getPlot().getBoundingBox());
        if (!massData.isInvalid()) {
            Vector3d world = logicalPose().transformPosition(new Vector3d(massData.getCenterOfMass()));
            logicalPose().position().set(world);
            logicalPose().rotationPoint().set(massData.getCenterOfMass());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Records that this sub-level was split off the given one, whose pose at the split is kept. */
    public void setSplitFrom(ServerSubLevel source, Pose3d sourcePose) {
        this.splitFrom = source.getUniqueId();
        this.splitFromPose = new Pose3d(sourcePose);
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup(g, this));
    }

    /** Every force group queued so far, for the host to read and clear each physics step. */
    public Map<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return Collections.unmodifiableMap(queuedForceGroups);
    }
}
