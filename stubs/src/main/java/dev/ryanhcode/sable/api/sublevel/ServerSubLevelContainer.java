// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer: a server level's sub-levels; the
// host and tests create sub-levels here with allocateSubLevel.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevelContainer extends SubLevelContainer {
    ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        List<ServerSubLevel> all = new ArrayList<>();
        for (SubLevel subLevel : super.getAllSubLevels()) {
            all.add((ServerSubLevel) subLevel);
        }
        return all;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return SubLevelPhysicsSystem.get(getLevel());
    }

    /**
     * Reserves a new plot and creates an empty sub-level in it. Its pose puts the plot's centre block at y = 0
     * (plot.getCenterBlock(0)) at the given world position; so with an identity orientation and position
     * (wx, 0, wz) a plot block keeps its y in the world. Place blocks in the plot with level.setBlock, which
     * updates the plot's bounds and the sub-level's box and mass; the pose then turns about the centre of mass.
     */
    public ServerSubLevel allocateSubLevel(Vector3dc position, Quaterniondc orientation) {
        LevelPlot plot = reservePlot();
        BlockPos center = plot.getCenterBlock(0);
        Vector3d rotationPoint = new Vector3d(center.getX(), 0.0, center.getZ());
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), plot, UUID.randomUUID(), new Pose3d(position, orientation, rotationPoint));
        add(subLevel);
        return subLevel;
    }
}
