// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer (with NeoForge's additions):
// draws a block entity each frame.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    /** Blocks from the camera within which the block entity is drawn. */
    default int getViewDistance() {
        return 64;
    }

    /** Whether to draw it although its block is out of view. */
    default boolean shouldRenderOffScreen(T blockEntity) {
        return false;
    }

    /** What must be in view for it to be drawn. */
    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }
}
