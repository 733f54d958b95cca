package dev.belsatra.waterworks.content;

import net.minecraft.world.level.block.Block;

/**
 * Hull casing whose neighbouring blocks join visually; it is a full hull block.
 */
public class MaritimeConnectedBlock extends Block {
    public MaritimeConnectedBlock(Properties properties) {
        super(properties);
    }
}
