/*
 * Cancels PhysicsBlockPropertyHelper.getVolume at its start and returns 0.0 for every call, so the
 * original body never runs.
 */
package dev.belsatra.waterworks.mixin;

import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PhysicsBlockPropertyHelper.class)
public abstract class ZeroVolumeMixin {
    @Inject(method = "getVolume", at = @At("HEAD"), cancellable = true)
    private static void waterworks$getVolume(final CallbackInfoReturnable<Double> cir) {
        // On a cancellable HEAD callback, setting the return value both cancels the method and
        // supplies its result.
        cir.setReturnValue(0.0D);
    }
}
