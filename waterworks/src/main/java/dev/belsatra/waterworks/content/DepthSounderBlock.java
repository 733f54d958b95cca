/*
 * Places a horizontal block that takes the helm's shape and creates a DepthSounderBlockEntity at
 * its position. An empty-hand use goes through the dive controller's static openMenu helper, with
 * this block's entity class passed in.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The button console; using it opens the depth sounder menu.
 */
public class DepthSounderBlock extends ShapedHorizontalBlock implements EntityBlock {
    public DepthSounderBlock(Properties properties) {
        // Passes HelmBlock.SHAPE to ShapedHorizontalBlock, so this block shares the helm's shape.
        super(properties, HelmBlock.SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DepthSounderBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Passes this block's entity class, not the controller's, to the shared helper.
        return DiveControllerBlock.openMenu(level, pos, player, DepthSounderBlockEntity.class);
    }
}
