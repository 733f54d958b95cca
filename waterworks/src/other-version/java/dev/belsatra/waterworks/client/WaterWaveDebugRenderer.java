/*
 * Draws a debug grid of line segments showing sampled wave heights around the camera, switched by
 * a client command that also reports whether waves are enabled in config. At each AFTER_PARTICLES
 * stage the grid is snapped to even block coordinates near the camera. Each segment samples the
 * wave API at both ends, raises them to sea level plus wave height and shades them by wave energy.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Debug overlay for wave sampling API.
 * Toggle with "/wwphysics waves_debug".
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterWaveDebugRenderer {
    /**
     * The grid extends 32 blocks each side of the snapped camera position in X and in Z.
     */
    private static final int HALF_RANGE = 32;
    /**
     * Grid spacing in blocks, which is also the snapping unit for the grid origin.
     */
    private static final int STEP = 2;

    private static boolean enabled;

    private WaterWaveDebugRenderer() {
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("wwphysics")
            .then(Commands.literal("waves_debug").executes(ctx -> {
                enabled = !enabled;
                ctx.getSource().sendSuccess(
                    () -> Component.literal("Waterworks waves debug " + (enabled ? "enabled" : "disabled")
                        + " | wavesEnabled=" + WaterworksConfig.wavesEnabled()),
                    false
                );
                // Returns 1 after switching the overlay on and 0 after switching it off.
                return enabled ? 1 : 0;
            })));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!enabled || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        var bufferSource = mc.renderBuffers().bufferSource();
        VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // Snapping to a multiple of STEP keeps grid points fixed in the world as the camera moves:
        // camera x -3.4 gives floor(-1.7) = -2, so baseX is -4.
        int baseX = Mth.floor(camera.x / STEP) * STEP;
        int baseZ = Mth.floor(camera.z / STEP) * STEP;
        double sea = mc.level.getSeaLevel();
        long tick = mc.level.getGameTime();

        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        // Lines running along Z: 33 x columns with 32 segments each, since z stops before the far
        // edge. The second loop does the same along X, giving 2112 segments and 4224 wave samples
        // per frame.
        for (int x = baseX - HALF_RANGE; x <= baseX + HALF_RANGE; x += STEP) {
            for (int z = baseZ - HALF_RANGE; z < baseZ + HALF_RANGE; z += STEP) {
                emitWaveLine(poseStack, lines, mc, x, z, x, z + STEP, sea, tick);
            }
        }
        for (int z = baseZ - HALF_RANGE; z <= baseZ + HALF_RANGE; z += STEP) {
            for (int x = baseX - HALF_RANGE; x < baseX + HALF_RANGE; x += STEP) {
                emitWaveLine(poseStack, lines, mc, x, z, x + STEP, z, sea, tick);
            }
        }

        poseStack.popPose();
        bufferSource.endBatch(RenderType.lines());
    }

    private static void emitWaveLine(
        PoseStack poseStack,
        VertexConsumer consumer,
        Minecraft mc,
        double x0,
        double z0,
        double x1,
        double z1,
        double sea,
        long tick
    ) {
        WaveSample s0 = WaterworksPhysics.api().sampleWave(mc.level, x0, z0, tick);
        WaveSample s1 = WaterworksPhysics.api().sampleWave(mc.level, x1, z1, tick);
        // Height is sea level plus the sampled offset, so the grid lies at sea level wherever the
        // sampled height is zero.
        double y0 = sea + s0.height();
        double y1 = sea + s1.height();
        int alpha = 190;
        int blue = 205;
        // The larger energy of the two ends is capped at 1 and scaled into green 120 to 215; for
        // example, energy 0.5 gives 120 + 47 = 167.
        int green = 120 + (int) (Math.min(1.0, Math.max(s0.energy(), s1.energy())) * 95.0);
        int red = 40;
        // The lines render type takes a colour and a normal for each vertex, so both ends get the
        // same colour and an upward normal.
        consumer.addVertex(poseStack.last(), (float) x0, (float) y0, (float) z0).setColor(red, green, blue, alpha).setNormal(0.0f, 1.0f, 0.0f);
        consumer.addVertex(poseStack.last(), (float) x1, (float) y1, (float) z1).setColor(red, green, blue, alpha).setNormal(0.0f, 1.0f, 0.0f);
    }
}
