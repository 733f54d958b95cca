/*
 * Block with one waterlogged property, set at placement from whether the clicked position holds
 * water. When the property is set, the block reports a still water source as its fluid. A
 * SeaMineBlockEntity is created for each placement and ticked by SeaMineBlockEntity.serverTick on
 * the server only.
 */
package dev.belsatra.waterworks.content;

import com.mojang.serialization.MapCodec;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * The sea mine. It is waterlogged when placed in water, which is what arms it.
 */
public class SeaMineBlock extends BaseEntityBlock implements EntityBlock {
    public static final MapCodec<SeaMineBlock> CODEC = simpleCodec(SeaMineBlock::new);

    public SeaMineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement overrides this value, and any state built without a placement context starts
        // dry.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public MapCodec<SeaMineBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FluidTags.WATER matches flowing water as well as sources, so placing into a current also
        // sets waterlogged.
        boolean inWater = context.getLevel().getFluidState(context.getClickedPos()).is(FluidTags.WATER);
        return defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, inWater);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // getSource(false) is a non-falling source. Dry states defer to the base class, which
        // reports an empty fluid.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SeaMineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Same pattern as the bollard: null on the client, and a ticker only when the type matches
        // SEA_MINE.
        return level.isClientSide ? null : createTickerHelper(
                blockEntityType,
                WaterworksBlockEntities.SEA_MINE.get(),
                SeaMineBlockEntity::serverTick
        );
    }
}
