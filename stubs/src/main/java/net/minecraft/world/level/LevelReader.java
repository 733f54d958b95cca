// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: read access to a world with height limits.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter {
    int getMinBuildHeight();

    int getMaxBuildHeight();

    int getSeaLevel();

    boolean hasChunk(int chunkX, int chunkZ);

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
