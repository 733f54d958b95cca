// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where a used block item would place
// its block: the clicked block itself if it can be replaced, else the block in front of the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockState clicked = context.getLevel().getBlockState(context.getClickedPos());
        boolean replaceable = clicked.isAir() || !clicked.getFluidState().isEmpty();
        this.relativePos = replaceable ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }
}
