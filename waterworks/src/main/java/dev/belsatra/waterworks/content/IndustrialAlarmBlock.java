/*
 * Horizontally facing block with an outline supplied by the caller and no block entity or use
 * action.
 */
package dev.belsatra.waterworks.content;

import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The wall alarm panel.
 */
public class IndustrialAlarmBlock extends ShapedHorizontalBlock {
    public IndustrialAlarmBlock(Properties properties, VoxelShape shape) {
        super(properties, shape);
    }
}
