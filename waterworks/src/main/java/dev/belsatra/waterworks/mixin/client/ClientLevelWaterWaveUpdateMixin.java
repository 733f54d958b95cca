/*
 * Hooks three client block-change paths so that the wave surface renderer hears about changed
 * positions: a successful setBlock, a server-synced block state, and a block-update notification.
 * Each injector casts the mixin instance back to ClientLevel and passes it, with the position, to
 * WaterWaveSurfaceRenderer.onClientBlockChanged. No state is kept here.
 */
package dev.belsatra.waterworks.mixin.client;

import dev.belsatra.waterworks.client.WaterWaveSurfaceRenderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelWaterWaveUpdateMixin {
    /**
     * Injecting at RETURN makes setBlock's boolean result available, so only changes it reports as
     * applied get queued.
     */
    @Inject(method = "setBlock", at = @At("RETURN"))
    private void waterworks$queueWaveSurfaceUpdate(BlockPos pos,
                                                   BlockState state,
                                                   int flags,
                                                   int updateLimit,
                                                   CallbackInfoReturnable<Boolean> cir) {
        // A false result means setBlock did not apply the state, and the renderer is not told.
        if (cir.getReturnValue()) {
            WaterWaveSurfaceRenderer.onClientBlockChanged((ClientLevel)(Object)this, pos);
        }
    }

    /**
     * Runs whenever syncBlockState finishes, without checking whether the state differs, so the
     * renderer receives the position on every sync.
     */
    @Inject(method = "syncBlockState", at = @At("TAIL"))
    private void waterworks$queueSyncedWaveSurfaceUpdate(BlockPos pos,
                                                         BlockState state,
                                                         Vec3 travelVector,
                                                         CallbackInfo ci) {
        WaterWaveSurfaceRenderer.onClientBlockChanged((ClientLevel)(Object)this, pos);
    }

    /**
     * The old and new states are available here but are not passed on; the renderer only gets the
     * level and position.
     */
    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void waterworks$queueNotifiedWaveSurfaceUpdate(BlockPos pos,
                                                           BlockState oldState,
                                                           BlockState newState,
                                                           int flags,
                                                           CallbackInfo ci) {
        WaterWaveSurfaceRenderer.onClientBlockChanged((ClientLevel)(Object)this, pos);
    }
}
