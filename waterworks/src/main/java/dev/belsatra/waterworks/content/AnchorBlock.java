/*
 * Defines a directional anchor block that owns an AnchorBlockEntity and passes player clicks and
 * server ticks to it. Placement sets the horizontal FACING property, and rotate and mirror keep it
 * consistent. The collision and outline shape is a fixed box passed in at construction and is used
 * for every facing. A right-click on the server calls the entity's toggleDeployment with this
 * block's kind, and the server-only ticker drives AnchorBlockEntity.serverTick. The nested
 * AnchorKind enum holds per-type numbers, such as slack, cable height and scope factor, that the
 * entity reads when it sizes and attaches the cable.
 */
package dev.belsatra.waterworks.content;

import com.mojang.serialization.MapCodec;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class AnchorBlock extends BaseEntityBlock implements EntityBlock {
    /**
     * Decoding from the codec restores only the properties. Any block rebuilt this way gets the
     * fixed 10×12×10-pixel box (3 to 13 on X and Z, 0 to 12 on Y) and the BRUCE kind, whatever
     * shape and kind it was registered with.
     */
    public static final MapCodec<AnchorBlock> CODEC = simpleCodec(properties -> new AnchorBlock(properties, Block.box(3.0D, 0.0D, 3.0D, 13.0D, 12.0D, 13.0D), AnchorKind.BRUCE));

    /**
     * getShape returns this unchanged for every state, so the box does not turn with FACING.
     */
    private final VoxelShape shape;
    private final AnchorKind kind;

    public AnchorBlock(BlockBehaviour.Properties properties, VoxelShape shape, AnchorKind kind) {
        super(properties);
        this.shape = shape;
        this.kind = kind;
        // The Block constructor has already run createBlockStateDefinition, so FACING exists here.
        // NORTH is only the default until getStateForPlacement chooses a direction.
        registerDefaultState(stateDefinition.any().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<AnchorBlock> codec() {
        return CODEC;
    }

    public AnchorKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(HorizontalDirectionalBlock.FACING, rotation.rotate(state.getValue(HorizontalDirectionalBlock.FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it implies for the current facing, so the FACING
        // change goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(HorizontalDirectionalBlock.FACING)));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the placer's horizontal look direction, so a player looking north
        // places a block facing south, toward them.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client reports SUCCESS without touching the entity. Deployment state changes only on
        // the server and reaches clients through the entity's block updates.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof AnchorBlockEntity anchorBlockEntity) {
            // This kind is only a fallback. The entity first reads the kind from its current block
            // state and uses this value only if that block is not an AnchorBlock.
            return anchorBlockEntity.toggleDeployment(player, kind);
        }

        return InteractionResult.PASS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnchorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // There is no ticker on the client. createTickerHelper yields null unless the requested
        // type is the registered ANCHOR type, so the lambda only ever runs for anchor entities.
        return level.isClientSide ? null : createTickerHelper(
                blockEntityType,
                WaterworksBlockEntities.ANCHOR.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> AnchorBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity)
        );
    }

    /**
     * slackDistance is added to the cable length at deployment. cableOffset is the height of the
     * cable attachment above the block's lower face. scopeFactor turns water depth into extra
     * cable.
     */
    public enum AnchorKind {
        BRUCE("Bruce anchor", 4.75D, 0.045D, 0.03D, 0.95D, 0.70D),
        HALL("Hall anchor", 3.40D, 0.075D, 0.042D, 1.15D, 0.45D);

        private final String displayName;
        private final double slackDistance;
        private final double pullScale;
        private final double maxPullStep;
        private final double cableOffset;
        private final double scopeFactor;

        AnchorKind(String displayName, double slackDistance, double pullScale, double maxPullStep, double cableOffset, double scopeFactor) {
            this.displayName = displayName;
            this.slackDistance = slackDistance;
            this.pullScale = pullScale;
            this.maxPullStep = maxPullStep;
            this.cableOffset = cableOffset;
            this.scopeFactor = scopeFactor;
        }

        public String displayName() {
            return displayName;
        }

        public double slackDistance() {
            return slackDistance;
        }

        public double pullScale() {
            return pullScale;
        }

        public double maxPullStep() {
            return maxPullStep;
        }

        public double cableOffset() {
            return cableOffset;
        }

        public double scopeFactor() {
            return scopeFactor;
        }
    }
}
