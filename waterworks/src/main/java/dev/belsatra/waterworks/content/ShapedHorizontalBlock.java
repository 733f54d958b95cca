/*
 * Adds a FACING property to the fixed-outline block, limited to the four horizontal directions. It
 * is set at placement and stays correct when structures are rotated or mirrored. The inherited
 * outline does not turn with the facing.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A fixed-outline block that faces one of the four horizontal directions, toward the player who
 * placed it.
 */
public class ShapedHorizontalBlock extends ShapedBlock {
    public ShapedHorizontalBlock(Properties properties, VoxelShape shape) {
        super(properties, shape);
        // NORTH is used only when a state is made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation.rotate maps the stored direction; for example, CLOCKWISE_90 turns NORTH into
        // EAST.
        return state.setValue(HorizontalDirectionalBlock.FACING, rotation.rotate(state.getValue(HorizontalDirectionalBlock.FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation the mirror gives for the current facing. For example,
        // LEFT_RIGHT turns NORTH into SOUTH and leaves EAST as it is.
        return state.rotate(mirror.getRotation(state.getValue(HorizontalDirectionalBlock.FACING)));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is where the player looks, so its opposite makes the front face
        // the player. A player looking north places a block facing south.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }
}
