/*
 * On the server, reacts to each successful setBlock that replaces one state with a different one.
 * It schedules a one-tick water tick at the changed position and at each of the six neighbours
 * holding water. It then marks compartment, flooding and ballast displacement data dirty, and lets
 * the pressure system react to the opening. A HEAD injector records the old state before the
 * change, and a RETURN injector reads it afterwards. A per-level stack keeps a setBlock nested
 * inside another from overwriting the outer call's old state. The work after restoring the slot is
 * skipped on the client, when setBlock returned false, or when both occlusion and compartment
 * failure are disabled.
 */
package dev.belsatra.waterworks.mixin;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.physics.CompartmentPressureSystem;
import dev.belsatra.waterworks.physics.WaterworksSableBallastCompat;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.ArrayList;

@Mixin(Level.class)
public abstract class LevelHullUpdateMixin {
    @Unique
    private static final Direction[] WATERWORKS_DIRECTIONS = Direction.values();

    /**
     * One slot per level instance. The HEAD injector fills it and the RETURN injector reads it and
     * restores the value of the enclosing setBlock call, if any.
     */
    @Unique
    private BlockState waterworks$previousState;

    /**
     * Holds the slot values of enclosing setBlock calls. HEAD pushes one, RETURN pops one, so its
     * size equals the current nesting depth.
     */
    @Unique
    private final ArrayList<BlockState> waterworks$outerStates = new ArrayList<>();

    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD")
    )
    private void waterworks$captureOldState(
            BlockPos pos,
            BlockState newState,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Pushes before overwriting. Example: an outer setBlock at A stores stateA. An inner one
        // at B pushes stateA and stores stateB. The inner RETURN reads stateB and pops stateA back
        // for the outer RETURN.
        this.waterworks$outerStates.add(this.waterworks$previousState);
        this.waterworks$previousState = ((Level)(Object)this).getBlockState(pos);
    }

    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN")
    )
    private void waterworks$rescheduleNearbyWater(
            BlockPos pos,
            BlockState newState,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    ) {
        BlockState oldState = this.waterworks$previousState;
        // Restored after reading, so an enclosing call still sees its own old state.
        this.waterworks$previousState = this.waterworks$outerStates.isEmpty()
                ? null
                : this.waterworks$outerStates.remove(this.waterworks$outerStates.size() - 1);

        if (!cir.getReturnValue()) {
            return;
        }

        if (((Level)(Object)this).isClientSide) {
            return;
        }

        // This only returns early when both features are off. The slot has already been restored.
        if (!WaterworksConfig.waterOcclusionEnabled()
                && !WaterworksConfig.compartmentFailureEnabled()) {
            return;
        }

        // Block states are shared instances per block and property set, so == means nothing
        // changed and no water needs waking.
        if (oldState == null || oldState == newState) {
            return;
        }

        ((Level)(Object)this).scheduleTick(pos, Fluids.WATER, 1);
        for (Direction direction : WATERWORKS_DIRECTIONS) {
            BlockPos neighbor = pos.relative(direction);
            if (((Level)(Object)this).getFluidState(neighbor).getType() == Fluids.WATER) {
                ((Level)(Object)this).scheduleTick(neighbor, Fluids.WATER, 1);
            }
        }

        // The pattern match provides the ServerLevel type that the trackers and the pressure
        // system take.
        if ((Level)(Object)this instanceof ServerLevel serverLevel) {
            CachedCompartmentTracker.markDirty(serverLevel, pos);
            CompartmentFloodingSystem.markDirty(serverLevel, pos);
            WaterworksSableBallastCompat.markDisplacementDirty(serverLevel, pos);
            CompartmentPressureSystem.handleCompartmentOpening(serverLevel, pos, oldState, newState);
        }
    }
}
