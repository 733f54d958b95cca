/*
 * Client-only debug view of the wave field, switched on and off by a client command. At the
 * after-particles render stage it snaps a square grid to the camera. For every grid edge it
 * samples the wave at both ends, adds each height to the ocean surface height there and draws a
 * colored line. It flushes the line batch at the end of the frame. Nothing is drawn until the
 * command turns the flag on.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.physics.OceanEnvironment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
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
 * Debug wave overlay: draws a grid of line segments over the ocean surface, offset by the
 * sampled wave height. Toggle via: /wwphysics waves_debug [on|off]
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterWaveDebugRenderer {
    /**
     * With a step of 2, the grid spans 32 blocks each way from the snapped camera point: 33 lines
     * per axis of 32 segments each, giving 2112 segments and twice that many wave samples per
     * frame.
     */
    private static final int HALF_RANGE = 32;
    private static final int STEP = 2;
    /**
     * Set only by the command handlers below and read each frame by render.
     */
    private static boolean enabled = false;

    private WaterWaveDebugRenderer() {
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        // "off" returns 0 and "on" returns 1 without feedback, while the bare command toggles the
        // flag and reports its state together with the waves config switch.
        event.getDispatcher().register(Commands.literal("wwphysics")
                .then(Commands.literal("waves_debug")
                        .then(Commands.literal("off").executes(ctx -> {
                            enabled = false;
                            return 0;
                        }))
                        .then(Commands.literal("on").executes(ctx -> {
                            enabled = true;
                            return 1;
                        }))
                        .executes(ctx -> {
                            enabled = !enabled;
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Waterworks waves debug " + (enabled ? "enabled" : "disabled")
                                            + " | wavesEnabled=" + WaterworksConfig.wavesEnabled()), false);
                            return enabled ? 1 : 0;
                        })));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per render stage, so drawing at only one stage keeps the grid from
        // being emitted several times a frame.
        if (!enabled || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffer.getBuffer(RenderType.lines());
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        // Snapping to multiples of STEP keeps grid vertices at fixed world positions as the camera
        // moves: camera x -3.1 gives floor(-1.55) = -2, so baseX is -4.
        int baseX = Mth.floor(camera.x / STEP) * STEP;
        int baseZ = Mth.floor(camera.z / STEP) * STEP;
        double sea = mc.level.getSeaLevel() - (1.0 / 9.0);
        long tick = mc.level.getGameTime();

        poseStack.pushPose();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position
        // to make them camera-relative.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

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
        // Draws the buffered lines now rather than leaving them for a later flush of the shared
        // buffer source.
        buffer.endBatch(RenderType.lines());
    }

    private static void emitWaveLine(PoseStack poseStack, VertexConsumer consumer, Minecraft mc,
                                     double x0, double z0, double x1, double z1, double sea, long tick) {
        var a = WaterworksPhysics.api().sampleWave(mc.level, x0, z0, tick);
        var b = WaterworksPhysics.api().sampleWave(mc.level, x1, z1, tick);
        // The drawn height is the ocean surface height at that point plus the sampled wave offset.
        double ay = OceanEnvironment.surfaceHeight(mc.level, x0, z0) + a.height();
        double by = OceanEnvironment.surfaceHeight(mc.level, x1, z1) + b.height();
        int alpha = 190;
        int blue = 205;
        // Green rises with the larger endpoint energy, capped at 1: energy 0 gives 120, 0.5 gives
        // 167 and 1 gives 215.
        int green = 120 + (int) (Math.min(1.0, Math.max(a.energy(), b.energy())) * 95.0);
        int red = 40;
        // The lines render type takes the segment direction as its vertex normal, so both
        // endpoints share it.
        Vec3 normal = new Vec3(x1 - x0, by - ay, z1 - z0).normalize();
        consumer.addVertex(poseStack.last(), (float) x0, (float) ay, (float) z0)
                .setColor(red, green, blue, alpha)
                .setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(poseStack.last(), (float) x1, (float) by, (float) z1)
                .setColor(red, green, blue, alpha)
                .setNormal(poseStack.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
