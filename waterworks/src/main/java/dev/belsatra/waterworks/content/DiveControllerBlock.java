/*
 * Block whose use on the server opens the menu of the block entity at its position and sends that
 * position to the client. It takes its outline and horizontal facing from ShapedHorizontalBlock
 * and creates a DiveControllerBlockEntity for each placed block. The static openMenu holds the
 * sided open logic, so other console blocks can call it with their own block entity type.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The dive wheel; using it opens the dive controller menu.
 */
public class DiveControllerBlock extends ShapedHorizontalBlock implements EntityBlock {
    /**
     * In pixels this box is 14 wide on x (1 to 15), full height, and 10 deep on z (3 to 13).
     * getShape returns it for every state, so it does not turn with facing.
     */
    private static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 3.0D, 15.0D, 16.0D, 13.0D);

    public DiveControllerBlock(Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiveControllerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return openMenu(level, pos, player, DiveControllerBlockEntity.class);
    }

    /**
     * Opens the menu of the block entity at the position, writing the position its client
     * constructor reads.
     */
    static InteractionResult openMenu(Level level, BlockPos pos, Player player, Class<? extends BlockEntity> type) {
        // On the client, SUCCESS is returned without any check so the hand swings. The server does
        // the real open.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // The type must be a block entity class that also implements MenuProvider, because the
        // next line casts to it. With no block entity of that type at the position, the result is
        // PASS.
        if (type.isInstance(level.getBlockEntity(pos))) {
            player.openMenu((net.minecraft.world.MenuProvider) level.getBlockEntity(pos), buffer -> buffer.writeBlockPos(pos));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
