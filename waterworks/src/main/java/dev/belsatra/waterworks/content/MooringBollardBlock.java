/*
 * Bollard block backed by a MooringBollardBlockEntity. Using it on the server calls
 * incrementRopeRetraction on that entity. Replacing or removing the block clears the entity's
 * connections and passes an empty set to WaterworksLineManager for this position. A ticker runs
 * MooringBollardBlockEntity.serverTick on the server only. The codec and render shape are what
 * BaseEntityBlock requires.
 */
package dev.belsatra.waterworks.content;

import com.mojang.serialization.MapCodec;

import dev.belsatra.waterworks.physics.WaterworksLineManager;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The mooring bollard: use reels its lines in by hand, and breaking it lets every line go.
 */
public class MooringBollardBlock extends BaseEntityBlock implements EntityBlock {
    /**
     * simpleCodec builds the codec from the Properties constructor alone, so the block serializes
     * no extra fields.
     */
    public static final MapCodec<MooringBollardBlock> CODEC = simpleCodec(MooringBollardBlock::new);
    /**
     * A 10 by 10 pixel footprint centred in the block and 14 pixels tall. getShape returns it for
     * every state.
     */
    private static final VoxelShape SHAPE = Block.box(3.0D, 0.0D, 3.0D, 13.0D, 14.0D, 13.0D);

    public MooringBollardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<MooringBollardBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
        // model to draw.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Each server-side use makes exactly one incrementRopeRetraction call. PASS is returned
        // when the block entity is missing or of another type.
        if (level.getBlockEntity(pos) instanceof MooringBollardBlockEntity bollard) {
            bollard.incrementRopeRetraction();
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This check is false when only the state of the same block changes, so connections
        // survive property changes and are cleared only when a different block replaces this one.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MooringBollardBlockEntity bollard) {
            bollard.clearConnections();
            // No bollard tick follows removal, so its ropes are let go here.
            if (level instanceof ServerLevel serverLevel) {
                // Retaining against an empty set keeps none of the lines held for this position.
                WaterworksLineManager.get(serverLevel).retainMooringLinesFor(serverLevel, pos, Set.of());
            }
        }
        // The base onRemove removes the block entity, so the cleanup above must run before this
        // call while the entity can still be read.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MooringBollardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // No ticker is returned on the client. createTickerHelper returns one only when the
        // requested type matches MOORING_BOLLARD, and null otherwise.
        return level.isClientSide ? null : createTickerHelper(
                blockEntityType,
                WaterworksBlockEntities.MOORING_BOLLARD.get(),
                MooringBollardBlockEntity::serverTick
        );
    }
}
