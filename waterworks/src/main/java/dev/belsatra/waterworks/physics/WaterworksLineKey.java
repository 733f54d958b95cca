/*
 * Identifies a line by its owner block, target block and kind.
 */
package dev.belsatra.waterworks.physics;

import net.minecraft.core.BlockPos;

public record WaterworksLineKey(BlockPos owner, BlockPos target, WaterworksLineKind kind) {
    /**
     * Immutable copies keep a caller's later change to a mutable BlockPos from altering the key's
     * equality or hash.
     */
    public WaterworksLineKey {
        owner = owner.immutable();
        target = target.immutable();
    }
}
