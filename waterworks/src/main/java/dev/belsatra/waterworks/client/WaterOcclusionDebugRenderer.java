/*
 * Draws a client-side wireframe overlay of water occlusion volumes, switched on and off by a
 * client command. The command flips a static flag. While the flag is set, each AFTER_PARTICLES
 * render stage outlines every sub-level snapshot from SealedVolumeTracker in amber and every debug
 * box from CompartmentDetector in cyan, using the shared lines buffer.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Debug overlay for water occlusion compartments.
 * Toggle with "/wwphysics occlusion_debug".
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterOcclusionDebugRenderer {
    /**
     * Shared by the command handler and the render handler; it starts false, so nothing is drawn
     * until the command has run once.
     */
    private static boolean enabled;

    private WaterOcclusionDebugRenderer() {
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("wwphysics")
            .then(Commands.literal("occlusion_debug").executes(ctx -> {
                enabled = !enabled;
                ctx.getSource().sendSuccess(
                    () -> Component.literal("Waterworks occlusion debug " + (enabled ? "enabled" : "disabled")), false);
                // The command result is 1 when the overlay was just switched on and 0 when it was
                // switched off.
                return enabled ? 1 : 0;
            })));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only one stage passes this check, so the boxes are drawn once per frame and not at every
        // stage event.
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

        poseStack.pushPose();
        // Box coordinates are world positions, so shifting by the negated camera position places
        // them correctly in the camera-relative pose.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        Map<Object, SealedVolumeTracker.SubLevelSnapshot> subLevels = SealedVolumeTracker.getSubLevelSnapshots(mc.level);
        for (SealedVolumeTracker.SubLevelSnapshot snap : subLevels.values()) {
            // Sub-level boxes grow by 0.03 and compartment boxes by 0.04, so bounds that coincide
            // still show two separate outlines just outside the volume faces.
            renderBox(poseStack, lines, snap.worldBounds().inflate(0.03), 1.0f, 0.82f, 0.18f, 0.85f);
        }

        var compartments = CompartmentDetector.collectDebugBoxes(mc.level);
        for (var box : compartments) {
            AABB b = box.worldBounds().inflate(0.04);
            renderBox(poseStack, lines, b, 0.1f, 0.85f, 1.0f, 0.95f);
        }

        poseStack.popPose();
        // Flushes the lines immediately so they are drawn within this stage instead of waiting for
        // a later batch flush.
        bufferSource.endBatch(RenderType.lines());
    }

    private static void renderBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
        LevelRenderer.renderLineBox(poseStack, consumer, box, r, g, b, a);
    }
}
