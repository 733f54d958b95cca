/*
 * Block entity for the sail block with no state or behaviour of its own; it only ties the
 * registered SAIL type to a position and block state.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SailBlockEntity extends BlockEntity {
    public SailBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.SAIL.get(), pos, blockState);
    }
}
