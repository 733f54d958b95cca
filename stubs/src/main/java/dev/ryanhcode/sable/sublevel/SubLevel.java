// Stand-in for Sable's dev.ryanhcode.sable.sublevel.SubLevel: a ship. Its blocks live in the same Level inside
// its plot; its pose places the plot in the world.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.world.level.Level;

public class SubLevel {
    private final Level level;
    private final LevelPlot plot;
    private final UUID uniqueId;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private final BoundingBox3d boundingBox = new BoundingBox3d();
    private boolean removed;

    public SubLevel(Level level, LevelPlot plot, UUID uniqueId, Pose3dc pose) {
        this.level = level;
        this.plot = plot;
        this.uniqueId = uniqueId;
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
        plot.setSubLevel(this);
        updateBoundingBox();
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The current pose; callers may change it in place and then call {@link #updateBoundingBox()}. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    public void updateLastPose() {
        lastPose.set(logicalPose);
    }

    /** World-space box, as of the last {@link #updateBoundingBox()}. */
    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    /** Takes the plot's block bounds through the pose; an empty plot gives a point box at the pose position. */
    public void updateBoundingBox() {
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds == null) {
            double x = logicalPose.position().x;
            double y = logicalPose.position().y;
            double z = logicalPose.position().z;
            boundingBox.set(x, y, z, x, y, z);
            return;
        }
        boundingBox.set(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0)
                .transform(logicalPose);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + "]";
    }
}
