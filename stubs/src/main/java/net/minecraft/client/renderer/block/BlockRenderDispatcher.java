// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: draws blocks and fluids. The
// stand-in has no block models: a block is drawn as a full cube from the block atlas.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Matrix4f;

public class BlockRenderDispatcher {
    private final LiquidBlockRenderer liquidBlockRenderer = new LiquidBlockRenderer();

    /** Draws the block as a unit cube at the pose's origin. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (state.isAir()) {
            return;
        }
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f pose = poseStack.last().pose();
        for (Direction side : Direction.values()) {
            float[][] corners = switch (side) {
                case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
                case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
                case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
                case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
                case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
                case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
            };
            for (float[] corner : corners) {
                // Texture coordinates are the corner's x and z, spanning the whole atlas rather
                // than one sprite, and colour is always white; the game draws the block's baked
                // model with its sprites and tint.
                consumer.addVertex(pose, corner[0], corner[1], corner[2])
                        .setColor(255, 255, 255, 255)
                        .setUv(corner[0], corner[2])
                        .setOverlay(packedOverlay)
                        .setLight(packedLight)
                        .setNormal(side.getStepX(), side.getStepY(), side.getStepZ());
            }
        }
    }

    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState blockState, FluidState fluidState) {
        liquidBlockRenderer.tesselate(level, pos, consumer, blockState, fluidState);
    }
}
