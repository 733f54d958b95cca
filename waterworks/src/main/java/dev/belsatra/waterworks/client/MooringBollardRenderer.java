/*
 * Draws one rope for each cleat linked to a mooring bollard block entity, running from the
 * bollard's attachment point to that cleat's attachment point. Both endpoints are world positions
 * looked up through MooringLineSystem. Any rope whose endpoint is not finite is skipped. The
 * per-cleat retraction amount pulls the far end back toward the bollard before RopeRenderUtil
 * builds the geometry with one fixed cable style.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belsatra.waterworks.content.MooringBollardBlockEntity;
import dev.belsatra.waterworks.physics.MooringLineSystem;
import dev.belsatra.waterworks.physics.WaterworksLineManager;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MooringBollardRenderer implements BlockEntityRenderer<MooringBollardBlockEntity> {

    private static final RopeRenderUtil.CableStyle MOORING_CABLE_STYLE = new RopeRenderUtil.CableStyle(
            32,
            0.055, 0.08, 0.035, 0.95,
            0x9A, 0x7B, 0x4E,
            0x66, 0x4C, 0x2C,
            0xCD, 0xA8, 0x66,
            0x80, 0x60, 0x38);

    public MooringBollardRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            MooringBollardBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay) {
        Level level = blockEntity.getLevel();

        // Without a level the attachment lookups cannot run, and with no connections there is
        // nothing to draw.
        if (level == null || blockEntity.getCleatConnections().isEmpty()) {
            return;
        }

        Vec3 start = MooringLineSystem.getBollardAttachmentWorldPosition(level, blockEntity.getBlockPos());
        // Every rope shares this start point, so a non-finite start skips them all at once.
        if (!WaterworksLineManager.isFinite(start)) {
            return;
        }

        for (BlockPos cleatPos : blockEntity.getCleatConnections()) {
            // A stored connection whose block is no longer a cleat is only skipped here; the
            // connection list itself is left unchanged.
            if (!MooringLineSystem.isCleat(level, cleatPos)) {
                continue;
            }

            Vec3 end = MooringLineSystem.getCleatAttachmentWorldPosition(level, cleatPos);
            if (!WaterworksLineManager.isFinite(end)) {
                continue;
            }

            // Retraction moves the end toward the start by that many blocks; e.g. start (0,0,0),
            // end (10,0,0), retraction 2 gives end (8,0,0). Lengths of 0.001 or less are skipped
            // so a near-zero vector is never normalized.
            double retraction = blockEntity.getRopeRetraction(cleatPos);
            if (retraction > 0.0D) {
                Vec3 direction = start.vectorTo(end);
                double distance = direction.length();

                if (Double.isFinite(distance) && distance > 0.001D) {
                    end = end.add(direction.normalize().scale(-retraction));
                }
            }

            // Checked again because a non-finite retraction would carry into the shifted end.
            if (!WaterworksLineManager.isFinite(end)) {
                continue;
            }

            RopeRenderUtil.renderCable(
                    poseStack,
                    bufferSource,
                    blockEntity.getBlockPos(),
                    start,
                    end,
                    MOORING_CABLE_STYLE);
        }
    }

    @Override
    public int getViewDistance() {
        // A 128-block view distance keeps long mooring lines visible from farther away than the
        // default.
        return 128;
    }
}
