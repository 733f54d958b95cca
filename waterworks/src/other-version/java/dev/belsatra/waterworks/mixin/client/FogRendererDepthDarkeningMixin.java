/*
 * Darkens the underwater fog colour and pulls the fog distance in as the camera sits deeper below
 * the level's sea level. It does the same inside a dry ship compartment that looks out on water.
 * Both injectors run after vanilla's setupColor and setupFog. Each computes a depth in blocks,
 * where a negative value means no effect. That depth becomes a 0 to 1 factor that starts 2 blocks
 * down and reaches 1 thirty blocks further. The result eases toward a floor that nearby block
 * light or a held diving torch raises. The colour path uses only the fluid in the camera; the fog
 * path also probes outward from a dry interior for water beyond windows.
 */
package dev.belsatra.waterworks.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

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
import net.minecraft.world.item.Item;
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
    private static final float WATERWORKS_DEPTH_DARKEN_START = 2.0F;
    private static final float WATERWORKS_DEPTH_DARKEN_RANGE = 30.0F;
    private static final float WATERWORKS_MIN_DEPTH_BRIGHTNESS = 0.06F;
    private static final float WATERWORKS_MIN_DEPTH_VISIBILITY = 4.5F;
    private static final float WATERWORKS_MIN_DEPTH_FOG_START_FACTOR = 0.04F;
    private static final int WATERWORKS_LIGHT_SAMPLE_RADIUS = 3;
    private static final int WATERWORKS_WINDOW_SAMPLE_DISTANCE = 12;

    /**
     * Sixteen unit rays: four axis directions, four horizontal diagonals, and eight tilted up or
     * down by 0.35 before normalising. The fog probe walks each ray 1 to 12 blocks from the
     * camera.
     */
    private static final Vec3[] WATERWORKS_WINDOW_SAMPLE_DIRECTIONS = new Vec3[] {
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
     * Vanilla's setupColor has just computed the fog colour in these shadowed static fields, and
     * they are scaled in place here.
     */
    @Shadow
    private static float fogRed;
    @Shadow
    private static float fogGreen;
    @Shadow
    private static float fogBlue;

    @Inject(method = "setupColor", at = @At("TAIL"))
    private static void waterworks$darkenUnderwaterByDepth(
            Camera activeRenderInfo,
            float partialTicks,
            ClientLevel level,
            int renderDistanceChunks,
            float bossColorModifier,
            CallbackInfo ci
    ) {
        // Only water in the camera counts for colour, so a dry compartment never tints the fog
        // colour.
        float depth = waterworks$getColorDepth(activeRenderInfo, level);
        if (depth < 0.0F) {
            return;
        }

        // Example: depth 17 gives (17 - 2) / 30 = 0.5. A depth of 2 or less gives 0 and returns. A
        // depth of 32 or more clamps to 1.
        float depthFactor = Mth.clamp((depth - WATERWORKS_DEPTH_DARKEN_START) / WATERWORKS_DEPTH_DARKEN_RANGE, 0.0F, 1.0F);
        if (depthFactor <= 0.0F) {
            return;
        }

        // The stronger boost wins: a held diving torch gives 0.85, and block light 15 nearby gives
        // 1.
        float localLightBoost = Math.max(
                waterworks$getLocalLightBoost(level, activeRenderInfo.getPosition()),
                waterworks$getHeldLightBoost(activeRenderInfo.getEntity())
        );
        // Example: with no light the floor is 0.06, so depthFactor 0.5 gives brightness 1 + 0.5 ×
        // (0.06 - 1) = 0.53. A boost of 1 lifts the floor to 1, so there is no darkening.
        float minBrightness = Mth.lerp(localLightBoost, WATERWORKS_MIN_DEPTH_BRIGHTNESS, 1.0F);
        float brightness = Mth.lerp(depthFactor, 1.0F, minBrightness);
        fogRed *= brightness;
        fogGreen *= brightness;
        fogBlue *= brightness;
        // Resets the clear colour from the scaled values so the cleared background matches the
        // darkened fog.
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void waterworks$reduceUnderwaterVisibilityByDepth(
            Camera camera,
            FogRenderer.FogMode fogMode,
            float farPlaneDistance,
            boolean shouldCreateFog,
            float partialTick,
            CallbackInfo ci
    ) {
        // setupFog is given no level, so the level is taken from the camera entity. Without an
        // entity or a client level, vanilla fog is left untouched.
        ClientLevel level = camera.getEntity() != null && camera.getEntity().level() instanceof ClientLevel clientLevel
                ? clientLevel
                : null;
        if (level == null) {
            return;
        }

        float depth = waterworks$getFogDepth(camera, level);
        if (depth < 0.0F) {
            return;
        }

        float depthFactor = Mth.clamp((depth - WATERWORKS_DEPTH_DARKEN_START) / WATERWORKS_DEPTH_DARKEN_RANGE, 0.0F, 1.0F);
        if (depthFactor <= 0.0F) {
            return;
        }

        // The base far distance is 96 blocks, scaled by water vision with a floor of 0.25 (at
        // least 24), then by 0.85 in closer-fog biomes, then capped at the far plane. Example:
        // water vision 0.5 gives 48, or 40.8 in such a biome.
        float baseEnd = 96.0F;
        if (camera.getEntity() instanceof LocalPlayer localPlayer) {
            baseEnd *= Math.max(0.25F, localPlayer.getWaterVision());
            if (localPlayer.level().getBiome(localPlayer.blockPosition()).is(BiomeTags.HAS_CLOSER_WATER_FOG)) {
                baseEnd *= 0.85F;
            }
        }
        baseEnd = Math.min(baseEnd, farPlaneDistance);

        float localLightBoost = Math.max(
                waterworks$getLocalLightBoost(level, camera.getPosition()),
                waterworks$getHeldLightBoost(camera.getEntity())
        );
        // Example: with no light, minVisibility is 4.5, so baseEnd 96 at depthFactor 0.5 gives
        // fogEnd = 96 + 0.5 × (4.5 - 96) = 50.25. With a full boost the floor is min(baseEnd, 18).
        float minVisibility = Mth.lerp(localLightBoost, WATERWORKS_MIN_DEPTH_VISIBILITY, Math.min(baseEnd, 18.0F));
        float fogEnd = Mth.lerp(depthFactor, baseEnd, Math.min(baseEnd, minVisibility));
        // Example: fogEnd 50.25 gives -8 + 58.25 × 0.04 ≈ -5.67, which is below 50.25 × 0.6 =
        // 30.15, so fog starts just behind the camera.
        float fogStart = Math.min(-8.0F + (fogEnd + 8.0F) * WATERWORKS_MIN_DEPTH_FOG_START_FACTOR, fogEnd * 0.6F);

        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    /**
     * Scans the 7×7×7 cube (343 blocks) around the camera's block for the highest block light,
     * stopping early at the maximum of 15.
     */
    private static float waterworks$getLocalLightBoost(ClientLevel level, Vec3 cameraPos) {
        BlockPos center = BlockPos.containing(cameraPos);
        int strongestLight = 0;

        for (BlockPos samplePos : BlockPos.betweenClosed(
                center.offset(-WATERWORKS_LIGHT_SAMPLE_RADIUS, -WATERWORKS_LIGHT_SAMPLE_RADIUS, -WATERWORKS_LIGHT_SAMPLE_RADIUS),
                center.offset(WATERWORKS_LIGHT_SAMPLE_RADIUS, WATERWORKS_LIGHT_SAMPLE_RADIUS, WATERWORKS_LIGHT_SAMPLE_RADIUS)
        )) {
            strongestLight = Math.max(strongestLight, level.getBrightness(LightLayer.BLOCK, samplePos));
            if (strongestLight >= 15) {
                break;
            }
        }

        // Maps light onto 0 to 1; for example, a light of 12 gives 0.8.
        return strongestLight / 15.0F;
    }

    private static float waterworks$getHeldLightBoost(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            return waterworks$isHeldLight(livingEntity.getMainHandItem()) || waterworks$isHeldLight(livingEntity.getOffhandItem())
                    ? 0.85F
                    : 0.0F;
        }

        return 0.0F;
    }

    /**
     * Only the diving torch item counts; empty stacks are rejected first.
     */
    private static boolean waterworks$isHeldLight(ItemStack stack) {
        return !stack.isEmpty() && stack.is((Item) WaterworksItems.DIVING_TORCH.get());
    }

    private static float waterworks$getColorDepth(Camera camera, ClientLevel level) {
        if (camera.getFluidInCamera() != FogType.WATER) {
            return -1.0F;
        }

        // Depth is measured against the level's sea level, not the local water surface. A camera
        // at or above sea level gives 0, which yields no darkening.
        return Math.max(0.0F, (float)level.getSeaLevel() - (float)camera.getPosition().y);
    }

    /**
     * Direct water depth takes priority. Otherwise only a camera inside a dry compartment probes,
     * and anything else returns -1.
     */
    private static float waterworks$getFogDepth(Camera camera, ClientLevel level) {
        float directDepth = waterworks$getColorDepth(camera, level);
        if (directDepth >= 0.0F) {
            return directDepth;
        }

        if (!waterworks$isCameraInDryCompartment(camera, level)) {
            return -1.0F;
        }

        Vec3 cameraPos = camera.getPosition();
        float deepest = -1.0F;
        // Each ray advances one block per step. It ends at the first dry-interior cell whose
        // window query reports exterior water, or at the first open water cell. Cells that are
        // neither keep the ray going.
        for (Vec3 direction : WATERWORKS_WINDOW_SAMPLE_DIRECTIONS) {
            for (int step = 1; step <= WATERWORKS_WINDOW_SAMPLE_DISTANCE; step++) {
                Vec3 samplePoint = cameraPos.add(direction.scale(step));
                BlockPos samplePos = BlockPos.containing(samplePoint);
                if (WaterworksShipTracker.isDryInterior(level, samplePos)) {
                    WaterworksShipTracker.WindowWaterQuery window = WaterworksShipTracker.queryWindowWater(level, samplePos);
                    if (window.exteriorWater()) {
                        // A window hit counts as exterior depth plus 8, with a minimum of 4.
                        // Example: exteriorDepth 10 gives 18, hence depthFactor (18 - 2) / 30 ≈
                        // 0.53.
                        deepest = Math.max(deepest, Math.max(4.0F, (float) window.exteriorDepth() + 8.0F));
                        break;
                    }
                } else if (level.getFluidState(samplePos).is(FluidTags.WATER)) {
                    // Open water seen directly uses sea level minus the sample's Y, with a minimum
                    // of 0.
                    deepest = Math.max(deepest, Math.max(0.0F, (float) level.getSeaLevel() - (float) samplePos.getY()));
                    break;
                }
            }
        }

        // The deepest value over all rays, or -1 if no ray met water, so setupFog leaves vanilla
        // fog alone.
        return deepest;
    }

    private static boolean waterworks$isCameraInDryCompartment(Camera camera, ClientLevel level) {
        BlockPos eyePos = BlockPos.containing(camera.getPosition());
        return WaterworksShipTracker.isDryInterior(level, eyePos);
    }
}
