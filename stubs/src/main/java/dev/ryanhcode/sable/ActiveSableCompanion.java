// Stand-in for Sable's dev.ryanhcode.sable.ActiveSableCompanion: lookups between world positions and sub-levels.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class ActiveSableCompanion {
    /** The sub-level whose plot holds the (plot) position, or null for a position in the normal world. */
    public SubLevel getContaining(Level level, BlockPos pos) {
        LevelPlot plot = SubLevelContainer.getContainer(level).getPlot(new ChunkPos(pos));
        return plot == null ? null : plot.getSubLevel();
    }

    /** A position inside a plot taken to the world through its sub-level's pose; other positions unchanged. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel subLevel = getContaining(level, BlockPos.containing(pos.x, pos.y, pos.z));
        if (subLevel == null) {
            return pos;
        }
        Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(pos.x, pos.y, pos.z));
        return new Vec3(world.x, world.y, world.z);
    }
}
