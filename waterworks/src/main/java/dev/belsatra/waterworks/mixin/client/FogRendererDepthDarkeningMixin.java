/*
 * Darkens the underwater fog colour and shortens fog distance as the camera gets deeper, easing
 * both when block light or a held diving torch is near. Colour work hooks the end of setupColor
 * and fog distances the end of setupFog. Both turn depth into the same factor, zero until 2 blocks
 * deep and reaching one at 32. In water, depth comes from the OceanWater column surface. From a
 * dry ship interior, fog depth is estimated by casting short rays to windows or nearby water, so
 * the view out of a submerged hull also gets deep-water fog.
 */
package dev.belsatra.waterworks.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belsatra.waterworks.physics.OceanEnvironment;
import dev.belsatra.waterworks.physics.OceanWater;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.util.WaterworksShipTracker;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class FogRendererDepthDarkeningMixin {
    /**
     * The depth factor is (depth - 2) / 30 clamped to 0..1, so darkening starts 2 blocks down and
     * is full at 32.
     */
    private static final float WATERWORKS_DEPTH_DARKEN_START = 2.0F;
    private static final float WATERWORKS_DEPTH_DARKEN_RANGE = 30.0F;
    /**
     * Brightness multiplier at full depth with no light nearby.
     */
    private static final float WATERWORKS_MIN_DEPTH_BRIGHTNESS = 0.06F;
    /**
     * Fog end, in blocks, at full depth with no light nearby.
     */
    private static final float WATERWORKS_MIN_DEPTH_VISIBILITY = 4.5F;
    private static final float WATERWORKS_MIN_DEPTH_FOG_START_FACTOR = 0.04F;
    /**
     * Cube radius for block light sampling: 7 x 7 x 7 = 343 positions around the camera.
     */
    private static final int WATERWORKS_LIGHT_SAMPLE_RADIUS = 3;
    /**
     * Steps per ray from a dry interior; each step moves one block because every direction is a
     * unit vector.
     */
    private static final int WATERWORKS_WINDOW_SAMPLE_DISTANCE = 12;
    /**
     * Sixteen unit rays: four axial, four horizontal diagonals, four tilted up and four tilted
     * down by the normalized 0.35 rise.
     */
    private static final Vec3[] WATERWORKS_WINDOW_SAMPLE_DIRECTIONS = {
            new Vec3(1.0D, 0.0D, 0.0D),
            new Vec3(-1.0D, 0.0D, 0.0D),
            new Vec3(0.0D, 0.0D, 1.0D),
            new Vec3(0.0D, 0.0D, -1.0D),
            new Vec3(1.0D, 0.0D, 1.0D).normalize(),
            new Vec3(1.0D, 0.0D, -1.0D).normalize(),
            new Vec3(-1.0D, 0.0D, 1.0D).normalize(),
            new Vec3(-1.0D, 0.0D, -1.0D).normalize(),
            new Vec3(1.0D, 0.35D, 0.0D).normalize(),
            new Vec3(-1.0D, 0.35D, 0.0D).normalize(),
            new Vec3(0.0D, 0.35D, 1.0D).normalize(),
            new Vec3(0.0D, 0.35D, -1.0D).normalize(),
            new Vec3(1.0D, -0.35D, 0.0D).normalize(),
            new Vec3(-1.0D, -0.35D, 0.0D).normalize(),
            new Vec3(0.0D, -0.35D, 1.0D).normalize(),
            new Vec3(0.0D, -0.35D, -1.0D).normalize()
    };

    /**
     * FogRenderer's current fog colour; it is scaled in place, so later fog rendering uses the
     * darker values.
     */
    @Shadow
    private static float fogRed;

    @Shadow
    private static float fogGreen;

    @Shadow
    private static float fogBlue;

    @Inject(method = "setupColor", at = @At("TAIL"))
    private static void waterworks$darkenUnderwaterByDepth(final Camera activeRenderInfo,
                                                            final float partialTicks,
                                                            final ClientLevel level,
                                                            final int renderDistanceChunks,
                                                            final float bossColorModifier,
                                                            final CallbackInfo ci) {
        // A negative depth means the camera is not in water, so the vanilla colour stays.
        final float depth = waterworks$getColorDepth(activeRenderInfo, level);
        if (depth < 0.0F) {
            return;
        }

        final float depthFactor = Mth.clamp((depth - WATERWORKS_DEPTH_DARKEN_START) / WATERWORKS_DEPTH_DARKEN_RANGE, 0.0F, 1.0F);
        if (depthFactor <= 0.0F) {
            return;
        }

        final float localLightBoost = Math.max(
                waterworks$getLocalLightBoost(level, activeRenderInfo.getPosition()),
                waterworks$getHeldLightBoost(activeRenderInfo.getEntity())
        );
        // Example at depth 17 (factor 0.5): with no light, minBrightness 0.06 gives brightness
        // 0.53. Holding the diving torch (boost 0.85) raises minBrightness to about 0.86 and
        // brightness to about 0.93.
        final float minBrightness = Mth.lerp(localLightBoost, WATERWORKS_MIN_DEPTH_BRIGHTNESS, 1.0F);
        final float brightness = Mth.lerp(depthFactor, 1.0F, minBrightness);
        fogRed *= brightness;
        fogGreen *= brightness;
        fogBlue *= brightness;
        // The clear colour is reset with the scaled values so the cleared background matches the
        // darker fog.
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void waterworks$reduceUnderwaterVisibilityByDepth(final Camera camera,
                                                                      final FogRenderer.FogMode fogMode,
                                                                      final float farPlaneDistance,
                                                                      final boolean shouldCreateFog,
                                                                      final float partialTick,
                                                                      final CallbackInfo ci) {
        // Without an entity in a client level there is nothing to sample, so vanilla fog stays.
        final ClientLevel level = camera.getEntity() != null && camera.getEntity().level() instanceof final ClientLevel clientLevel
                ? clientLevel
                : null;
        if (level == null) {
            return;
        }

        // Unlike the colour hook, this depth also covers a dry compartment looking out at water.
        final float depth = waterworks$getFogDepth(camera, level);
        if (depth < 0.0F) {
            return;
        }

        final float depthFactor = Mth.clamp((depth - WATERWORKS_DEPTH_DARKEN_START) / WATERWORKS_DEPTH_DARKEN_RANGE, 0.0F, 1.0F);
        if (depthFactor <= 0.0F) {
            return;
        }

        // Base underwater fog distance, scaled by the player's water vision and biome water fog.
        float baseEnd = 96.0F;
        if (camera.getEntity() instanceof final LocalPlayer localPlayer) {
            baseEnd *= Math.max(0.25F, localPlayer.getWaterVision());
            if (localPlayer.level().getBiome(localPlayer.blockPosition()).is(BiomeTags.HAS_CLOSER_WATER_FOG)) {
                baseEnd *= 0.85F;
            }
        }
        // Example: water vision 1 in an ordinary biome with a far plane of 256 leaves baseEnd at
        // 96. Water vision 0.1 is raised to the 0.25 floor, giving 24.
        baseEnd = Math.min(baseEnd, farPlaneDistance);

        final float localLightBoost = Math.max(
                waterworks$getLocalLightBoost(level, camera.getPosition()),
                waterworks$getHeldLightBoost(camera.getEntity())
        );
        // Never let full brightness visibility exceed the base fog distance.
        final float minVisibility = Mth.lerp(localLightBoost, WATERWORKS_MIN_DEPTH_VISIBILITY, Math.min(baseEnd, 18.0F));
        // Example: baseEnd 96, no light and depth factor 0.5 give 96 + 0.5 * (4.5 - 96) = 50.25;
        // at factor 1 the end is 4.5 blocks.
        final float fogEnd = Mth.lerp(depthFactor, baseEnd, Math.min(baseEnd, minVisibility));

        // Scale the fog start down with the end so fogStart stays below fogEnd and the fog keeps a gradient.
        final float fogStart = Math.min(-8.0F + (fogEnd + 8.0F) * WATERWORKS_MIN_DEPTH_FOG_START_FACTOR, fogEnd * 0.6F);
        // For fogEnd 50.25 the start is min(-8 + 58.25 * 0.04, 30.15) = -5.67, so fog begins
        // slightly behind the camera and ramps up toward the end.
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    /**
     * Returns the strongest block light in the sample cube divided by 15, in 0..1. Sky light is
     * ignored, so only emitting blocks count. Example: a brightest value of 12 gives 0.8.
     */
    private static float waterworks$getLocalLightBoost(final ClientLevel level, final Vec3 cameraPos) {
        final BlockPos center = BlockPos.containing(cameraPos);
        int strongestLight = 0;

        for (final BlockPos samplePos : BlockPos.betweenClosed(
                center.offset(-WATERWORKS_LIGHT_SAMPLE_RADIUS, -WATERWORKS_LIGHT_SAMPLE_RADIUS, -WATERWORKS_LIGHT_SAMPLE_RADIUS),
                center.offset(WATERWORKS_LIGHT_SAMPLE_RADIUS, WATERWORKS_LIGHT_SAMPLE_RADIUS, WATERWORKS_LIGHT_SAMPLE_RADIUS)
        )) {
            strongestLight = Math.max(strongestLight, level.getBrightness(LightLayer.BLOCK, samplePos));
            // 15 is the highest block light level, so no further sample can raise the result.
            if (strongestLight >= 15) {
                break;
            }
        }

        return strongestLight / 15.0F;
    }

    /**
     * Returns 0.85 if either hand holds a diving torch, otherwise 0; an entity that is not living
     * also gives 0.
     */
    private static float waterworks$getHeldLightBoost(final Entity entity) {
        if (!(entity instanceof final LivingEntity livingEntity)) {
            return 0.0F;
        }

        return waterworks$isHeldLight(livingEntity.getMainHandItem()) || waterworks$isHeldLight(livingEntity.getOffhandItem())
                ? 0.85F
                : 0.0F;
    }

    private static boolean waterworks$isHeldLight(final ItemStack stack) {
        return !stack.isEmpty() && stack.is(WaterworksItems.DIVING_TORCH.get());
    }

    /**
     * Depth below the water surface at the camera, or -1 when the camera's fluid is not water.
     * That fluid already includes the sealed-volume and wave-surface adjustment from
     * CameraWaterOcclusionMixin.
     */
    private static float waterworks$getColorDepth(final Camera camera, final ClientLevel level) {
        if (camera.getFluidInCamera() != FogType.WATER) {
            return -1.0F;
        }

        final Vec3 p = camera.getPosition();
        final OceanWater.Column column = OceanWater.column(level, p.x, p.z, camera.getPartialTickTime());
        // Falls back to OceanEnvironment.surfaceHeight where no column is active. A camera above
        // that surface still counts as depth 0, which leaves the fog unchanged.
        final double surface = column.active() ? column.surface() : OceanEnvironment.surfaceHeight(level, p.x, p.z);
        return (float) Math.max(0.0D, surface - p.y);
    }

    /**
     * Uses rays only from a dry interior; everywhere else it returns -1 so vanilla fog stays.
     */
    private static float waterworks$getFogDepth(final Camera camera, final ClientLevel level) {
        final float directDepth = waterworks$getColorDepth(camera, level);
        if (directDepth >= 0.0F) {
            return directDepth;
        }

        if (!waterworks$isCameraInDryCompartment(camera, level)) {
            return -1.0F;
        }

        final Vec3 cameraPos = camera.getPosition();
        float deepest = -1.0F;
        for (final Vec3 direction : WATERWORKS_WINDOW_SAMPLE_DIRECTIONS) {
            for (int step = 1; step <= WATERWORKS_WINDOW_SAMPLE_DISTANCE; step++) {
                final Vec3 samplePoint = cameraPos.add(direction.scale(step));
                final BlockPos samplePos = BlockPos.containing(samplePoint);

                // A dry interior sample may be a window. Exterior water beyond it counts as its
                // exterior depth plus 8, at least 4, and ends this ray; for example, depth 10
                // gives 18. Otherwise the ray keeps stepping through the dry space.
                if (WaterworksShipTracker.isDryInterior(level, samplePos)) {
                    final WaterworksShipTracker.WindowWaterQuery window = WaterworksShipTracker.queryWindowWater(level, samplePos);
                    if (window.exteriorWater()) {
                        deepest = Math.max(deepest, Math.max(4.0F, (float) window.exteriorDepth() + 8.0F));
                        break;
                    }

                    continue;
                }

                // Open water hit directly is measured from sea level down to the sample. Example:
                // sea level 63 and water at Y 40 give 23; water at or above sea level counts as 0.
                if (level.getFluidState(samplePos).is(FluidTags.WATER)) {
                    deepest = Math.max(deepest, Math.max(0.0F, (float) level.getSeaLevel() - samplePos.getY()));
                    break;
                }
            }
        }

        // The deepest ray wins, or -1 if no ray reached water within 12 steps.
        return deepest;
    }

    /**
     * Tests the block containing the camera position.
     */
    private static boolean waterworks$isCameraInDryCompartment(final Camera camera, final ClientLevel level) {
        final BlockPos eyePos = BlockPos.containing(camera.getPosition());
        return WaterworksShipTracker.isDryInterior(level, eyePos);
    }
}
