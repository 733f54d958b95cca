/*
 * Injects at the end of every ServerLevel tick and runs five waterworks systems for that level.
 * They go in a fixed order: the cached compartment tracker, then flooding, environmental motion,
 * breakup and pressure.
 */
package dev.belsatra.waterworks.mixin.server;

import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.physics.CompartmentPressureSystem;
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
    /**
     * TAIL places the call after the rest of the level's own tick for that step.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void waterworks$applyCompartmentPressure(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // The double cast compiles because Mixin merges this class into ServerLevel at runtime, so
        // this is the ticking level.
        ServerLevel level = (ServerLevel) (Object) this;
        CachedCompartmentTracker.tick(level);
        CompartmentFloodingSystem.tick(level);
        SubLevelEnvironmentalMotionSystem.tick(level);
        SubLevelBreakupSystem.tick(level);
        CompartmentPressureSystem.tick(level);
    }
}
