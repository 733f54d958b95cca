/*
 * Block that, when used on the server, opens its HelmBlockEntity's menu and sends the position
 * followed by the ship name. On the client it only reports success. Outline and facing come from
 * ShapedHorizontalBlock.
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
 * The helm; using it opens the helm menu with the ship's name.
 */
public class HelmBlock extends ShapedHorizontalBlock implements EntityBlock {
    /**
     * This field is package-visible so NavConsoleBlock can reuse it. It is a 14 by 14 footprint
     * inset one pixel on each side, at full height.
     */
    static final VoxelShape SHAPE = Block.box(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);

    public HelmBlock(Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HelmBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof HelmBlockEntity helm) {
            // HelmMenu's client constructor reads the position, then the name with readUtf(48).
            player.openMenu(helm, buffer -> {
                buffer.writeBlockPos(pos);
                // The writer uses the same limit of 48 that the client reader uses, so both ends
                // agree on the bound.
                buffer.writeUtf(helm.getShipName(), 48);
            });
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
