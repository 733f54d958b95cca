/*
 * Turns the ballast tank into a block that carries a 0..8 fill level state and a block entity
 * ticked on the server, and routes empty-hand clicks to that entity. On the server, a plain click
 * finds the nearest dive controller block entity in a box around the tank and toggles the tank's
 * link to it, while a crouching click cycles the tank's role instead. Both paths report the result
 * in the player's action bar. The block entity writes the fill level property as its water
 * changes, and the ticker drives its sharing of water with neighbors.
 */
package dev.belsatra.waterworks.content;

import com.mojang.serialization.MapCodec;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class BallastTankBlock extends BaseEntityBlock implements EntityBlock {
    public static final MapCodec<BallastTankBlock> CODEC = simpleCodec(BallastTankBlock::new);
    /**
     * Mirrors the tank's water in whole thousands of millibuckets, so 8 means the 8000 mB tank is
     * full; the block entity keeps it updated.
     */
    public static final IntegerProperty FILL_LEVEL = IntegerProperty.create("fill_level", 0, 8);
    /**
     * Half-widths of the scan box: 16 blocks each way on X and Z and 4 on Y, so each link click
     * checks 33 by 9 by 33 positions.
     */
    private static final int LINK_HORIZONTAL_RADIUS = 16;
    private static final int LINK_VERTICAL_RADIUS = 4;

    public BallastTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New tanks start with an empty fill level.
        this.registerDefaultState(this.stateDefinition.any().setValue(FILL_LEVEL, 0));
    }

    @Override
    public MapCodec<BallastTankBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL_LEVEL);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client reports success without touching state; linking and role changes happen only
        // on the server, which then syncs them.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof BallastTankBlockEntity ballastTank) {
            // A plain click toggles the controller link, and a crouching click falls through to
            // role cycling below.
            if (!player.isCrouching()) {
                BlockPos nearestControllerPos = findNearestDiveController(level, pos);
                if (nearestControllerPos == null) {
                    player.displayClientMessage(Component.translatable("message.waterworks.ballast_controller_missing"), true);
                    return InteractionResult.CONSUME;
                }
                // Clicking again while linked to this same nearest controller removes the link; a
                // tank linked elsewhere or not at all is linked to the nearest one, replacing any
                // old link.
                if (ballastTank.isLinkedTo(nearestControllerPos)) {
                    ballastTank.clearLinkedController();
                    player.displayClientMessage(Component.translatable("message.waterworks.ballast_controller_unlinked"), true);
                } else {
                    ballastTank.setLinkedControllerPos(nearestControllerPos);
                    player.displayClientMessage(Component.translatable(
                            "message.waterworks.ballast_controller_linked",
                            nearestControllerPos.getX(),
                            nearestControllerPos.getY(),
                            nearestControllerPos.getZ()
                    ), true);
                }
                return InteractionResult.CONSUME;
            }

            BallastTankBlockEntity.BallastRole role = ballastTank.cycleRole();
            player.displayClientMessage(Component.translatable(
                    "message.waterworks.ballast_role_set",
                    Component.translatable(role.getTranslationKey())
            ), true);
            return InteractionResult.CONSUME;
        }
        // Passes when the position holds no ballast tank block entity, so other handling can
        // proceed.
        return InteractionResult.PASS;
    }

    /**
     * Returns the closest DiveControllerBlockEntity position by squared distance, or null when
     * none lies in the box; the strict less-than keeps the first one found on ties.
     */
    private static BlockPos findNearestDiveController(Level level, BlockPos origin) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BlockPos scanPos : BlockPos.betweenClosed(origin.offset(-LINK_HORIZONTAL_RADIUS, -LINK_VERTICAL_RADIUS, -LINK_HORIZONTAL_RADIUS),
                origin.offset(LINK_HORIZONTAL_RADIUS, LINK_VERTICAL_RADIUS, LINK_HORIZONTAL_RADIUS))) {
            if (!(level.getBlockEntity(scanPos) instanceof DiveControllerBlockEntity)) {
                continue;
            }
            double distance = scanPos.distSqr(origin);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                // betweenClosed reuses one mutable position that it keeps moving, so the kept
                // result must be copied before the loop advances.
                nearest = scanPos.immutable();
            }
        }
        return nearest;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BallastTankBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server, and createTickerHelper gives null unless the requested type is
        // the ballast tank type, so the cast in the lambda only ever sees ballast tank entities.
        return level.isClientSide ? null : createTickerHelper(
                type,
                WaterworksBlockEntities.BALLAST_TANK.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> BallastTankBlockEntity.serverTick(
                        tickLevel,
                        tickPos,
                        tickState,
                        (BallastTankBlockEntity) tickEntity
                )
        );
    }
}
