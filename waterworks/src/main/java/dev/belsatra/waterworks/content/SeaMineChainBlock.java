package dev.belsatra.waterworks.content;

import net.minecraft.world.level.block.Block;

/**
 * The chain a sea mine hangs from.
 */
public class SeaMineChainBlock extends Block {
    public SeaMineChainBlock(Properties properties) {
        super(properties);
    }
}
