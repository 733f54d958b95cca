// Stand-in for Sable's dev.ryanhcode.sable.sublevel.plot.LevelPlot: a square of chunks reserved in the Level, far
// from the normal world, that holds one sub-level's blocks. Plot coordinates are ordinary Level coordinates.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelPlot {
    /** Plots start at block x = z = 20,000,000 and follow each other along +x. */
    public static final int FIRST_PLOT_CHUNK = 20_000_000 >> 4;
    /** Each plot is a square of this many chunks a side (512 blocks). */
    public static final int SIZE_CHUNKS = 32;

    private final Level level;
    private final int index;
    private final ChunkPos origin;
    private SubLevel subLevel;
    private BoundingBox3i boundingBox;

    public LevelPlot(Level level, int index) {
        this.level = level;
        this.index = index;
        this.origin = new ChunkPos(FIRST_PLOT_CHUNK + index * SIZE_CHUNKS, FIRST_PLOT_CHUNK);
    }

    /** The plot index whose chunks hold the given Level chunk, or -1 when the chunk lies in no plot. */
    public static int indexOf(ChunkPos chunkPos) {
        if (chunkPos.x < FIRST_PLOT_CHUNK || chunkPos.z < FIRST_PLOT_CHUNK || chunkPos.z >= FIRST_PLOT_CHUNK + SIZE_CHUNKS) {
            return -1;
        }
        return (chunkPos.x - FIRST_PLOT_CHUNK) / SIZE_CHUNKS;
    }

    public int getIndex() {
        return index;
    }

    /** The Level block at the plot's horizontal centre, at the given height. */
    public BlockPos getCenterBlock(int y) {
        return new BlockPos(origin.getMinBlockX() + SIZE_CHUNKS * 8, y, origin.getMinBlockZ() + SIZE_CHUNKS * 8);
    }

    public boolean contains(BlockPos pos) {
        return indexOf(new ChunkPos(pos)) == index;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Bounds of the plot's non-air blocks in Level coordinates, or null while the plot holds none. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    /** A Level chunk position as a position relative to the plot's origin chunk. */
    public ChunkPos toLocal(ChunkPos chunkPos) {
        return new ChunkPos(chunkPos.x - origin.x, chunkPos.z - origin.z);
    }

    /** The Level chunk at a plot-relative chunk position, or null outside the plot. */
    public LevelChunk getChunk(ChunkPos localPos) {
        if (localPos.x < 0 || localPos.z < 0 || localPos.x >= SIZE_CHUNKS || localPos.z >= SIZE_CHUNKS) {
            return null;
        }
        return level.getChunk(origin.x + localPos.x, origin.z + localPos.z);
    }

    /**
     * Tells the plot a block in it changed: a non-air block grows the bounds; air on the bounds' edge makes
     * the plot scan its old bounds again; the owning sub-level's world box and mass follow. Positions outside
     * the plot are ignored. The stand-in Level calls this from setBlock, as Sable does for plot chunks.
     */
    public void onBlockChange(BlockPos pos, BlockState state) {
        if (!contains(pos)) {
            return;
        }
        if (!state.isAir()) {
            if (boundingBox == null) {
                boundingBox = new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
            } else {
                boundingBox.include(pos.getX(), pos.getY(), pos.getZ());
            }
        } else if (boundingBox != null && onEdge(pos)) {
            recomputeBounds();
        }
        if (subLevel != null) {
            subLevel.updateBoundingBox();
            if (subLevel instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel serverSubLevel) {
                serverSubLevel.updateMassData();
            }
        }
    }

    private boolean onEdge(BlockPos pos) {
        return pos.getX() == boundingBox.minX() || pos.getX() == boundingBox.maxX()
                || pos.getY() == boundingBox.minY() || pos.getY() == boundingBox.maxY()
                || pos.getZ() == boundingBox.minZ() || pos.getZ() == boundingBox.maxZ();
    }

    private void recomputeBounds() {
        BoundingBox3i old = boundingBox;
        boundingBox = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = old.minX(); x <= old.maxX(); x++) {
            for (int y = old.minY(); y <= old.maxY(); y++) {
                for (int z = old.minZ(); z <= old.maxZ(); z++) {
                    pos.set(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        if (boundingBox == null) {
                            boundingBox = new BoundingBox3i(x, y, z, x, y, z);
                        } else {
                            boundingBox.include(x, y, z);
                        }
                    }
                }
            }
        }
    }
}
