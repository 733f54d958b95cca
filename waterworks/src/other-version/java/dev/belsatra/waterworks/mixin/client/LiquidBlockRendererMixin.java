/*
 * Changes how vanilla draws liquids. Water the sealed-volume tracker treats as visually occluded
 * is not drawn, water at a boundary is clipped, and still water tops give way to the wave layer.
 * At the HEAD of tesselate, the inject either cancels the whole fluid block or stores a boundary
 * clip context in a thread-local. The ModifyVariable at the same point takes that context back out
 * and wraps the vertex consumer in a ClippingVertexConsumer, so the inject must run first. The
 * face-occlusion hook separately reports a face as hidden when its neighbour is occluded or when
 * the wave layer draws the top.
 */
package dev.belsatra.waterworks.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.client.WaterWaveSurfaceRenderer;
import dev.belsatra.waterworks.client.render.ClippingVertexConsumer;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlockRenderer.class)
public abstract class LiquidBlockRendererMixin {

    /**
     * Thread-local so tesselate calls on different threads each hand off their own context. It
     * holds a value only between the two HEAD hooks of one call.
     */
    @Unique
    private static final ThreadLocal<SealedVolumeTracker.BoundaryClipContext> BOUNDARY_BOUNDS = new ThreadLocal<>();

    @Inject(
        method = "tesselate",
        at = @At("HEAD"),
        cancellable = true
    )
    private void waterworks$checkSealState(
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer consumer,
            BlockState blockState,
            FluidState fluidState,
            CallbackInfo ci
    ) {
        // Cleared first so a context left by an earlier call cannot carry over into this one.
        BOUNDARY_BOUNDS.remove();

        // An occluded cell skips the whole fluid block, including every face.
        if (SealedVolumeTracker.isWaterVisuallyOccludedCell(level, pos)) {
            ci.cancel();
            return;
        }

        SealedVolumeTracker.BoundaryClipContext boundary = waterworks$resolveBoundaryContext(level, pos);
        if (boundary != null) {
            BOUNDARY_BOUNDS.set(boundary);
        }
    }

    @ModifyVariable(
        method = "tesselate",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private VertexConsumer waterworks$wrapConsumerIfBoundary(VertexConsumer consumer) {
        SealedVolumeTracker.BoundaryClipContext bounds = BOUNDARY_BOUNDS.get();
        // Removed right after reading, so each stored context wraps at most one consumer.
        BOUNDARY_BOUNDS.remove();
        if (bounds != null) {
            // Only boundary cells get the clipping wrapper; all others draw through the original
            // consumer.
            return new ClippingVertexConsumer(consumer, bounds);
        }
        return consumer;
    }

    @Inject(
        method = "isFaceOccludedByNeighbor",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void waterworks$hideVanillaStillWaterTop(
            BlockGetter level,
            BlockPos pos,
            Direction direction,
            float height,
            BlockState blockState,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // A face toward an occluded water cell is reported as occluded, so it is not drawn against
        // water that is itself hidden.
        if (level instanceof BlockAndTintGetter tintGetter
                && SealedVolumeTracker.isWaterVisuallyOccludedCell(tintGetter, pos.relative(direction))) {
            cir.setReturnValue(true);
            return;
        }

        if (direction == Direction.UP
                && WaterworksConfig.wavesEnabled()
                && waterworks$shouldCustomRender(level, pos)
                && WaterWaveSurfaceRenderer.shouldRenderCustomTopFace(level, pos)) {
            // 仅在配置允许波浪、且该朝上水面由波浪层接管绘制时，移除原版朝上水面面；
            // 流动水不参与。
            cir.setReturnValue(true);
        }
    }

    @Unique
    private static boolean waterworks$shouldCustomRender(BlockGetter level, BlockPos pos) {
        // Only water in a block that does not block motion qualifies for the custom top.
        BlockState blockState = level.getBlockState(pos);
        FluidState fluidState = blockState.getFluidState();
        if (!fluidState.is(FluidTags.WATER) || blockState.blocksMotion()) {
            return false;
        }

        Vec3 flow = fluidState.getFlow(level, pos);
        double eps = 1.0E-6D;
        // Still water means horizontal flow below 1e-6 on both x and z; vertical flow is ignored.
        return Math.abs(flow.x) < eps && Math.abs(flow.z) < eps;
    }

    @Unique
    private static SealedVolumeTracker.BoundaryClipContext waterworks$resolveBoundaryContext(BlockAndTintGetter level, BlockPos pos) {
        // The cell's own boundary context wins. Otherwise the six neighbours are checked in
        // Direction.values() order and the first non-null one is used. Null means no clipping.
        SealedVolumeTracker.OcclusionQueryResult occlusion = SealedVolumeTracker.queryVisualOcclusion(level, pos);
        if (occlusion.boundaryContext() != null) {
            return occlusion.boundaryContext();
        }

        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            SealedVolumeTracker.BoundaryClipContext boundary = SealedVolumeTracker.getVisualBoundaryBounds(level, neighborPos);
            if (boundary != null) {
                return boundary;
            }
        }

        return null;
    }
}
