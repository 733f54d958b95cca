/*
 * Console block that borrows the helm's outline and the dive controller's shared openMenu. Using
 * it opens its NavConsoleBlockEntity's menu and sends the block position to the client.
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
 * The navigation console; using it opens the chart plotter menu.
 */
public class NavConsoleBlock extends ShapedHorizontalBlock implements EntityBlock {
    public NavConsoleBlock(Properties properties) {
        super(properties, HelmBlock.SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NavConsoleBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // openMenu casts the block entity, so NavConsoleBlockEntity must implement MenuProvider.
        return DiveControllerBlock.openMenu(level, pos, player, NavConsoleBlockEntity.class);
    }
}
