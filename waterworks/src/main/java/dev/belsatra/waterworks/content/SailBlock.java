/*
 * Thin, horizontally facing block that creates a SailBlockEntity for each placement and has no use
 * action.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A single sail block placed by the sail canvas item.
 */
public class SailBlock extends ShapedHorizontalBlock implements EntityBlock {
    /**
     * A slab 14 pixels wide on x and 6 deep on z (5 to 11), at full height. The outline stays the
     * same whatever the facing.
     */
    private static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 5.0D, 15.0D, 16.0D, 11.0D);

    public SailBlock(Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SailBlockEntity(pos, state);
    }
}
