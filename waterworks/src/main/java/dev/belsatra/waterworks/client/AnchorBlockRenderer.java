/*
 * Renders a deployed anchor as a chain strand from its attachment point down to the dropped anchor
 * point, then draws a scaled copy of the anchor block model at that lower point. Drawing is
 * skipped when the block is not deployed, has no level, or either endpoint is not finite.
 * Positions come back in world coordinates and are turned into offsets from the block entity's own
 * position.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belsatra.waterworks.content.AnchorBlockEntity;
import dev.belsatra.waterworks.physics.WaterworksLineManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public class AnchorBlockRenderer implements BlockEntityRenderer<AnchorBlockEntity> {
    /**
     * One fixed strand style shared by every render call.
     */
    private static final RopeRenderUtil.StrandStyle CHAIN_STYLE = new RopeRenderUtil.StrandStyle(
            28,
            0.040D,
            0.250D,
            0.070D,
            2.6D,
            118,
            118,
            108,
            80,
            80,
            72
    );

    public AnchorBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(
            AnchorBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        if (!blockEntity.isDeployed() || blockEntity.getLevel() == null) {
            return;
        }

        Vec3 start = blockEntity.getAttachmentPointForRender();
        Vec3 end = blockEntity.getDroppedAnchorPoint();

        // A non-finite endpoint would produce broken geometry, so nothing is drawn unless both
        // points are finite.
        if (!WaterworksLineManager.isFinite(start) || !WaterworksLineManager.isFinite(end)) {
            return;
        }

        RopeRenderUtil.renderStrand(poseStack, bufferSource, blockEntity.getBlockPos(), start, end, CHAIN_STYLE);
        renderDroppedAnchor(blockEntity, poseStack, bufferSource, packedLight, packedOverlay, end);
    }

    @Override
    public int getViewDistance() {
        // Enlarged view distance in blocks, since the chain and dropped anchor can reach well away
        // from the anchor block.
        return 128;
    }

    private static void renderDroppedAnchor(
            AnchorBlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay,
            Vec3 anchorPoint
    ) {
        // Rechecked here because this method also takes the endpoint as a parameter.
        if (blockEntity.getLevel() == null || !WaterworksLineManager.isFinite(anchorPoint)) {
            return;
        }

        BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
        poseStack.pushPose();
        // The pose stack starts at the block entity's origin, so subtracting the block position
        // turns the world-space anchor point into a local offset. The model is then shifted half a
        // block in X and Z and 0.15 down.
        poseStack.translate(
                anchorPoint.x - blockEntity.getBlockPos().getX() - 0.5D,
                anchorPoint.y - blockEntity.getBlockPos().getY() - 0.15D,
                anchorPoint.z - blockEntity.getBlockPos().getZ() - 0.5D
        );
        // Scaling after the translate shrinks the model about the translated corner.
        poseStack.scale(0.85F, 0.85F, 0.85F);
        blockRenderer.renderSingleBlock(
                blockEntity.getBlockState(),
                poseStack,
                bufferSource,
                packedLight,
                packedOverlay
        );
        // Popping restores the stack so later renderers are not offset.
        poseStack.popPose();
    }

}
