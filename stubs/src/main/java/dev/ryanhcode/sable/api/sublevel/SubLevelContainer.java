// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.SubLevelContainer: the sub-levels of one Level and their
// plots. There is one container per Level; a ServerLevel's is a ServerSubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final Map<Integer, LevelPlot> plots = new HashMap<>();
    private int nextPlotIndex;

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The level's container, created on first use. */
    public static SubLevelContainer getContainer(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return getContainer(serverLevel);
        }
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
        }
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        synchronized (CONTAINERS) {
            return (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer(level));
        }
    }

    public Level getLevel() {
        return level;
    }

    /** A snapshot of the sub-levels not removed, in the order they were added. */
    public List<? extends SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The plot holding the given Level chunk, or null when the chunk lies in no live plot. */
    public LevelPlot getPlot(ChunkPos chunkPos) {
        int index = LevelPlot.indexOf(chunkPos);
        return index < 0 ? null : plots.get(index);
    }

    /** Reserves the next free plot of this level. */
    protected LevelPlot reservePlot() {
        LevelPlot plot = new LevelPlot(level, nextPlotIndex++);
        plots.put(plot.getIndex(), plot);
        return plot;
    }

    protected void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    /**
     * Client side: follows the server's sub-levels (what Sable's sync packets carry): new ones get the same plot
     * and id, poses follow, removed ones go.
     */
    public void syncFrom(SubLevelContainer server) {
        for (SubLevel source : server.getAllSubLevels()) {
            SubLevel mirror = subLevels.get(source.getUniqueId());
            if (mirror == null) {
                LevelPlot plot = new LevelPlot(level, source.getPlot().getIndex());
                plots.put(plot.getIndex(), plot);
                mirror = new SubLevel(level, plot, source.getUniqueId(), source.logicalPose());
                add(mirror);
            }
            mirror.logicalPose().set(source.logicalPose());
            mirror.updateBoundingBox();
        }
        for (SubLevel mirror : getAllSubLevels()) {
            if (server.getSubLevel(mirror.getUniqueId()) == null) {
                removeSubLevel(mirror);
            }
        }
    }

    /** Marks the sub-level removed and forgets it and its plot; the plot's blocks stay in the level. */
    public void removeSubLevel(SubLevel subLevel) {
        if (subLevels.remove(subLevel.getUniqueId()) != null) {
            plots.remove(subLevel.getPlot().getIndex());
            subLevel.markRemoved();
        }
    }
}
