package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-only cache and renderer of hull cracks, keyed by block position. Crack payloads fill it
 * with levels 1 to 3; level -1, sent when the block breaks, removes the crack.
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterworksCrackRenderer {
    /**
     * Crack levels 1, 2 and 3 use destroy stages 3, 6 and 9.
     */
    private static final RenderType[] CRACK_TYPES = {
            RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_3.png")),
            RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_6.png")),
            RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_9.png"))
    };
    /**
     * The overlay sits just outside the block so it is not hidden by the block's own faces.
     */
    private static final float INSET = -0.002F;
    private static final Map<BlockPos, Integer> CRACKS = new ConcurrentHashMap<>();

    private WaterworksCrackRenderer() {
    }

    /**
     * Runs on the client thread. Levels outside 1 to 3 clear the crack at the position.
     */
    public static void updateCrack(BlockPos pos, int level) {
        if (level >= 1 && level <= CRACK_TYPES.length) {
            CRACKS.put(pos.immutable(), level);
        } else {
            CRACKS.remove(pos);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || CRACKS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            CRACKS.clear();
            return;
        }
        // A crack whose block is gone from the client level is dropped.
        CRACKS.keySet().removeIf(pos -> minecraft.level.getBlockState(pos).isAir());

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();
        for (Map.Entry<BlockPos, Integer> crack : CRACKS.entrySet()) {
            VertexConsumer consumer = buffers.getBuffer(CRACK_TYPES[crack.getValue() - 1]);
            for (Direction face : Direction.values()) {
                face(consumer, matrix, crack.getKey(), face);
            }
        }
        poseStack.popPose();
        for (RenderType type : CRACK_TYPES) {
            buffers.endBatch(type);
        }
    }

    /**
     * One quad on the given face of the block, with the whole crack texture stretched over it.
     */
    private static void face(VertexConsumer consumer, Matrix4f matrix, BlockPos pos, Direction face) {
        float x0 = pos.getX() + INSET;
        float y0 = pos.getY() + INSET;
        float z0 = pos.getZ() + INSET;
        float x1 = pos.getX() + 1.0F - INSET;
        float y1 = pos.getY() + 1.0F - INSET;
        float z1 = pos.getZ() + 1.0F - INSET;
        float[][] corners = switch (face) {
            case DOWN -> new float[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
            case UP -> new float[][] {{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}};
            case NORTH -> new float[][] {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}};
            case SOUTH -> new float[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
            case WEST -> new float[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
            case EAST -> new float[][] {{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}};
        };
        float[][] uvs = {{0.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.0F}, {0.0F, 0.0F}};
        for (int i = 0; i < 4; i++) {
            consumer.addVertex(matrix, corners[i][0], corners[i][1], corners[i][2])
                    .setColor(255, 255, 255, 255)
                    .setUv(uvs[i][0], uvs[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
        }
    }
}
