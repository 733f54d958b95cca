/*
 * Adjusts the fluid fog the camera reports, after the original method has chosen one. Positions
 * inside a sealed volume always report no fog. Otherwise, with ocean rendering on and vanilla
 * reporting no fog or water, the OceanWater column at the camera decides: water fog below its
 * surface and none above it.
 */
package dev.belsatra.waterworks.mixin.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.client.WaterWaveSurfaceRenderer;
import dev.belsatra.waterworks.physics.OceanWater;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraWaterOcclusionMixin {
    @Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
    private void waterworks$waveFog(final CallbackInfoReturnable<FogType> result) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return; final Camera camera = (Camera) (Object) this; final Vec3 p = camera.getPosition();
        if (SealedVolumeTracker.isSealedInteriorPoint(level, p.x, p.y, p.z)) { result.setReturnValue(FogType.NONE); return; }
        // Other fog types, such as lava, are left as vanilla chose them.
        if (!WaterworksConfig.oceanRendering() || result.getReturnValue() != FogType.NONE && result.getReturnValue() != FogType.WATER) return;
        final OceanWater.Column column = OceanWater.column(level, p.x, p.z, camera.getPartialTickTime());
        // The override applies only where the column is active, the camera is not below its
        // bottom, and the renderer draws a custom top face at the column base.
        if (column.active() && !(p.y < column.bottom())
                && WaterWaveSurfaceRenderer.shouldRenderCustomTopFace(level, BlockPos.containing(p.x, column.base(), p.z))) {
            result.setReturnValue(p.y < column.surface() ? FogType.WATER : FogType.NONE);
        }
    }
}
