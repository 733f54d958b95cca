// Stand-in for Sable's dev.ryanhcode.sable.util.BoundedBitVolume3i: a set of blocks stored as one bit per block
// of their bounding box.
package dev.ryanhcode.sable.util;

import java.util.BitSet;
import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;

public class BoundedBitVolume3i {
    private final BoundingBox3i bounds;
    private final BitSet bits = new BitSet();

    public BoundedBitVolume3i(BoundingBox3ic bounds) {
        this.bounds = new BoundingBox3i(bounds);
    }

    /** The volume of the given blocks, or null for an empty list. */
    public static BoundedBitVolume3i fromBlocks(List<BlockPos> blocks) {
        if (blocks.isEmpty()) {
            return null;
        }
        BlockPos first = blocks.getFirst();
        BoundingBox3i box = new BoundingBox3i(first.getX(), first.getY(), first.getZ(), first.getX(), first.getY(), first.getZ());
        for (BlockPos pos : blocks) {
            box.include(pos.getX(), pos.getY(), pos.getZ());
        }
        BoundedBitVolume3i volume = new BoundedBitVolume3i(box);
        for (BlockPos pos : blocks) {
            volume.set(pos.getX(), pos.getY(), pos.getZ(), true);
        }
        return volume;
    }

    public boolean get(int x, int y, int z) {
        return bounds.contains(x, y, z) && bits.get(index(x, y, z));
    }

    /** Sets a block's bit; the block must lie in the bounds. */
    public void set(int x, int y, int z, boolean value) {
        if (!bounds.contains(x, y, z)) {
            throw new IndexOutOfBoundsException(x + ", " + y + ", " + z + " outside " + bounds);
        }
        bits.set(index(x, y, z), value);
    }

    /** Number of blocks set. */
    public int count() {
        return bits.cardinality();
    }

    private int index(int x, int y, int z) {
        int sizeY = bounds.maxY() - bounds.minY() + 1;
        int sizeZ = bounds.maxZ() - bounds.minZ() + 1;
        return ((x - bounds.minX()) * sizeY + (y - bounds.minY())) * sizeZ + (z - bounds.minZ());
    }
}
