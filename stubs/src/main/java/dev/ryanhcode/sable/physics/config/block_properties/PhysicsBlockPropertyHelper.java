// Stand-in for Sable's dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper: physical
// properties of blocks. getVolume is the target of the mod's ZeroVolumeMixin (HEAD, cancellable).
package dev.ryanhcode.sable.physics.config.block_properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class PhysicsBlockPropertyHelper {
    private PhysicsBlockPropertyHelper() {
    }

    /** The block's volume in cubic blocks: its shape's boxes summed (at most 1); 0 for air and liquids. */
    public static double getVolume(BlockState state) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
            return 0.0;
        }
        double volume = 0.0;
        for (AABB box : state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()) {
            volume += box.getXsize() * box.getYsize() * box.getZsize();
        }
        return Math.min(volume, 1.0);
    }
}
