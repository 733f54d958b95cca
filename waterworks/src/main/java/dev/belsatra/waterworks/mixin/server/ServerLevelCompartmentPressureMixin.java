/*
 * Drives the server-side ocean and compartment simulation once per ServerLevel tick, at the end of
 * the vanilla tick and in a fixed order: swell state, cached compartment refresh, flooding,
 * environmental motion, breakup, then pressure.
 */
package dev.belsatra.waterworks.mixin.server;

import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.physics.CompartmentPressureSystem;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.physics.SubLevelBreakupSystem;
import dev.belsatra.waterworks.physics.SubLevelEnvironmentalMotionSystem;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelCompartmentPressureMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void waterworks$applyCompartmentPressure(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // The mixin is applied onto ServerLevel, so this is the level at runtime; the cast through
        // Object is needed because the mixin class is not a ServerLevel at compile time.
        ServerLevel level = (ServerLevel) (Object) this;
        OceanSwellState.tick(level);
        CachedCompartmentTracker.tick(level);
        CompartmentFloodingSystem.tick(level);
        SubLevelEnvironmentalMotionSystem.tick(level);
        SubLevelBreakupSystem.tick(level);
        CompartmentPressureSystem.tick(level);
    }
}
