// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];
    private int nonAirCount;

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** Local coordinates 0-15. */
    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * Takes no lock, unlike Minecraft, which fails when two threads write at once.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = index(x, y, z);
        BlockState old = getBlockState(x, y, z);
        states[index] = state;
        if (!old.isAir()) {
            nonAirCount--;
        }
        if (!state.isAir()) {
            nonAirCount++;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }
}
