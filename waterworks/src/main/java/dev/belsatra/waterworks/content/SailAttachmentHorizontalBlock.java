/*
 * Horizontally facing block whose outline is chosen by the code that constructs it, so one class
 * can serve several shapes. Each placed block gets a SailAttachmentBlockEntity, and the block has
 * no use action.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sail attachment point (boom mount, boom) that faces one horizontal direction.
 */
public class SailAttachmentHorizontalBlock extends ShapedHorizontalBlock implements EntityBlock {
    public SailAttachmentHorizontalBlock(Properties properties, VoxelShape shape) {
        super(properties, shape);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SailAttachmentBlockEntity(pos, state);
    }
}
