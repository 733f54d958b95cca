/*
 * Hides Sodium's top face of a fluid block wherever the Waterworks wave renderer claims that
 * surface, by answering Sodium's own occlusion query with "occluded" before Sodium evaluates it.
 */
package dev.belsatra.waterworks.mixin.client;

import dev.belsatra.waterworks.client.WaterWaveSurfaceRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the mixin load even when Sodium is absent, and remap is off because the target is
 * named by its own class string rather than a mapped game class.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer",
        remap = false)
public abstract class SodiumOceanSurfaceMixin {

    @Inject(method = "isFullBlockFluidOccluded", at = @At("HEAD"), cancellable = true)
    private void waterworks$ownedTop(BlockAndTintGetter level, BlockPos pos, Direction side,
                                     BlockState state, FluidState fluid,
                                     CallbackInfoReturnable<Boolean> result) {
        if (side == Direction.UP && WaterWaveSurfaceRenderer.shouldRenderCustomTopFace(level, pos)) {
            result.setReturnValue(true);
        }
    }
}
