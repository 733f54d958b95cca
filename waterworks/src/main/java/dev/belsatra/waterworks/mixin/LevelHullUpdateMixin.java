/*
 * Hooks every Level.setBlock call to react to block changes around hulls. The HEAD injection
 * records the state at the position before the write. The RETURN injection takes that state back,
 * compares it with the new one and, on the server only, marks ballast displacement dirty when a
 * solid block comes or goes. When water occlusion or compartment failure is enabled, it then wakes
 * water at and next to the position and marks the compartment trackers dirty. Each push at HEAD
 * must be matched by exactly one poll at RETURN.
 */
package dev.belsatra.waterworks.mixin;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.physics.CompartmentPressureSystem;
import dev.belsatra.waterworks.physics.WaterworksSableBallastCompat;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelHullUpdateMixin {
    /**
     * Cached once because Direction.values() returns a new array on every call.
     */
    @Unique
    private static final Direction[] WATERWORKS_DIRECTIONS = Direction.values();

    /**
     * One HEAD capture per setBlock call still in progress, so nested calls keep their own state.
     */
    @Unique
    private final ArrayDeque<BlockState> waterworks$previousStates = new ArrayDeque<>();

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void waterworks$captureOldState(final BlockPos pos,
                                            final BlockState newState,
                                            final int flags,
                                            final int recursionLeft,
                                            final CallbackInfoReturnable<Boolean> cir) {
        // Read before the write happens, so the RETURN hook can compare the replaced state with
        // newState.
        this.waterworks$previousStates.push(((Level) (Object) this).getBlockState(pos));
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void waterworks$rescheduleNearbyWater(final BlockPos pos,
                                                  final BlockState newState,
                                                  final int flags,
                                                  final int recursionLeft,
                                                  final CallbackInfoReturnable<Boolean> cir) {
        // Polled before any early return, so a failed or client-side call still removes its own
        // entry. Push and poll both work at the deque head, so the innermost nested call gets its
        // own state back.
        final BlockState oldState = this.waterworks$previousStates.poll();
        if (!cir.getReturnValue()) {
            return;
        }

        if (((Level) (Object) this).isClientSide) {
            return;
        }

        if ((Level) (Object) this instanceof final ServerLevel serverLevel
                && (oldState != null && oldState != newState)) {
            // Displacement only changes when a solid block is placed or removed, not when air and fluid swap.
            final boolean oldEmpty = oldState.isAir()
                    || oldState.getBlock() instanceof LiquidBlock;
            final boolean newEmpty = newState.isAir() || newState.getBlock() instanceof LiquidBlock;
            // Example: stone placed where water was gives oldEmpty true and newEmpty false, so
            // displacement is marked dirty. Water turning into air leaves both true and is
            // skipped.
            if (!oldEmpty || !newEmpty) {
                WaterworksSableBallastCompat.markDisplacementDirty(serverLevel, pos);
            }
        }

        // The displacement marking above runs whatever these flags say; everything below needs at
        // least one of them on.
        if (!WaterworksConfig.waterOcclusionEnabled() && !WaterworksConfig.compartmentFailureEnabled()) {
            return;
        }

        // Block states are shared canonical instances, so identity equality means nothing changed
        // and no water or compartment work is due.
        if (oldState == null || oldState == newState) {
            return;
        }

        ((Level) (Object) this).scheduleTick(pos, Fluids.WATER, 1);

        // After the position itself, each of the six neighbours that holds water gets a water tick
        // one game tick later, so flow reacts to the opened or closed face; dry neighbours are
        // skipped.
        for (final Direction direction : WATERWORKS_DIRECTIONS) {
            final BlockPos neighbor = pos.relative(direction);
            if (((Level) (Object) this).getFluidState(neighbor).getType() == Fluids.WATER) {
                ((Level) (Object) this).scheduleTick(neighbor, Fluids.WATER, 1);
            }
        }

        // Both trackers learn of the changed position before pressure handling receives the old
        // and new states.
        if ((Level) (Object) this instanceof final ServerLevel serverLevel) {
            CachedCompartmentTracker.markDirty(serverLevel, pos);
            CompartmentFloodingSystem.markDirty(serverLevel, pos);
            CompartmentPressureSystem.handleCompartmentOpening(serverLevel, pos, oldState, newState);
        }
    }
}
