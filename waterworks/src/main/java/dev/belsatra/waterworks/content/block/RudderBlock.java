package dev.belsatra.waterworks.content.block;

import net.minecraft.world.level.block.Block;

/**
 * The rudder; the hull physics reads it as a lateral drag surface.
 */
public class RudderBlock extends Block {
    public RudderBlock(Properties properties) {
        super(properties);
    }
}
