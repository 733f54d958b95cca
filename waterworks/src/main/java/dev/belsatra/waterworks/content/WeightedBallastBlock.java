/*
 * A block whose state carries a weight in kg from 0 to 64, starting at 0. Using it with an empty
 * hand adds one kg, doing so while crouching removes one, and the result is shown on the action
 * bar.
 */
package dev.belsatra.waterworks.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class WeightedBallastBlock extends Block {
    /**
     * The codec is returned by codec() and rebuilds the block from its Properties alone.
     */
    public static final MapCodec<WeightedBallastBlock> CODEC = simpleCodec(WeightedBallastBlock::new);
    public static final int MAX_KG = 64;
    /**
     * The range 0 to 64 is inclusive, which gives 65 block states.
     */
    public static final IntegerProperty KG = IntegerProperty.create("kg", 0, MAX_KG);

    public WeightedBallastBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(KG, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KG);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client only reports success, and the server's setBlock sends the new state to
        // clients.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        int currentKg = state.getValue(KG);
        // For example, at 64 without crouching, min(64, 65) gives 64, which equals the current
        // value, so the unchanged message is shown and the state is left alone.
        int nextKg = player.isCrouching()
            ? Math.max(0, currentKg - 1)
            : Math.min(MAX_KG, currentKg + 1);
        if (nextKg == currentKg) {
            player.displayClientMessage(Component.translatable("message.waterworks.weighted_ballast_unchanged", currentKg), true);
            return InteractionResult.CONSUME;
        }

        // UPDATE_ALL notifies neighbouring blocks and sends the change to clients.
        level.setBlock(pos, state.setValue(KG, nextKg), Block.UPDATE_ALL);
        player.displayClientMessage(Component.translatable("message.waterworks.weighted_ballast_set", nextKg), true);
        return InteractionResult.CONSUME;
    }
}
