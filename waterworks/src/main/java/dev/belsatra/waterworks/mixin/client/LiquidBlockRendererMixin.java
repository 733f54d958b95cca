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

/**
 * Client-side interior-cell suppression for the vanilla liquid renderer.
 *
 * <ul>
 *   <li>boundary cells → publish a clip context, proceed with normal render</li>
 *   <li>sealed interior cells and fluid blocks owned by the wave renderer →
 *       suppress rendering; faces toward sealed interior cells are treated as occluded</li>
 *   <li>still-water top faces rendered by Waterworks → suppress the vanilla quad</li>
 * </ul>
 */
@Mixin(LiquidBlockRenderer.class)
public abstract class LiquidBlockRendererMixin {

    /**
     * Per-block scratch space for the current {@code tesselate} call. The
     * {@link #waterworks$checkSealState} HEAD inject writes the active boundary
     * context (or leaves it empty) on entry and
     * {@link #waterworks$wrapConsumerIfBoundary} reads and clears it at the same
     * HEAD injection point.
     */
    @Unique
    private static final ThreadLocal<SealedVolumeTracker.BoundaryClipContext> BOUNDARY_BOUNDS = new ThreadLocal<>();

    /**
     * Runs before vanilla tesselate. Cancelling here skips the whole fluid block, and no clip
     * context is left behind for it.
     */
    @Inject(method = "tesselate", at = @At("HEAD"), cancellable = true)
    private void waterworks$checkSealState(BlockAndTintGetter level, BlockPos pos,
            VertexConsumer consumer, BlockState blockState, FluidState fluidState,
            CallbackInfo ci) {
        // Clears any value left by an earlier call on this thread, so a stale boundary never clips
        // this block.
        BOUNDARY_BOUNDS.remove();
        // Sealed interior cells and cells owned by the wave renderer produce no vanilla geometry
        // at all.
        if (SealedVolumeTracker.isSealedInteriorCell(level, pos)
                || WaterWaveSurfaceRenderer.shouldSuppressOwnedFluidBlock(level, pos)) {
            ci.cancel();
            return;
        }
        // The context is looked up only for cells that will actually render.
        SealedVolumeTracker.BoundaryClipContext boundary = waterworks$resolveBoundaryContext(level, pos);
        if (boundary != null) {
            BOUNDARY_BOUNDS.set(boundary);
        }
    }

    /**
     * Wraps the vanilla vertex consumer with {@link ClippingVertexConsumer} when
     * the HEAD inject captured a boundary context. Vanilla writes positions relative
     * to the block's section, so the wrapper places them at the section origin in the
     * world, clips the quads there and delegates them to the real buffer.
     */
    @ModifyVariable(method = "tesselate", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private VertexConsumer waterworks$wrapConsumerIfBoundary(VertexConsumer consumer, BlockAndTintGetter level,
            BlockPos pos, VertexConsumer original, BlockState blockState, FluidState fluidState) {
        // Reading and clearing together limits the context to a single tesselate call.
        SealedVolumeTracker.BoundaryClipContext bounds = BOUNDARY_BOUNDS.get();
        BOUNDARY_BOUNDS.remove();
        if (bounds != null) {
            return new ClippingVertexConsumer(consumer, bounds, new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15));
        }
        return consumer;
    }

    /**
     * Treats a face as occluded when its neighbor is a sealed interior cell, or
     * when it is a still-water top face that Waterworks renders itself.
     *
     * <p>Water with a horizontal flow is left to vanilla.</p>
     */
    @Inject(method = "isFaceOccludedByNeighbor", at = @At("HEAD"), cancellable = true)
    private static void waterworks$hideVanillaStillWaterTop(BlockGetter level, BlockPos pos,
            Direction direction, float height, BlockState blockState,
            CallbackInfoReturnable<Boolean> cir) {
        // Only a BlockAndTintGetter can be asked about sealing. Other getters skip this check and
        // go straight to the custom-render test.
        if (level instanceof BlockAndTintGetter tintGetter
                && SealedVolumeTracker.isSealedInteriorCell(tintGetter, pos.relative(direction))) {
            // This applies to every direction, not just up, so no face is drawn toward a sealed
            // interior cell.
            cir.setReturnValue(true);
            return;
        }
        if (waterworks$shouldCustomRender(level, pos, direction)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Single decision point for "Waterworks must own this face": an upward face,
     * waves enabled, claimed by the wave renderer, and still water at {@code pos}.
     */
    @Unique
    private static boolean waterworks$shouldCustomRender(BlockGetter level, BlockPos pos, Direction direction) {
        if (direction != Direction.UP) {
            return false;
        }
        // Leave the top face to vanilla when waves are disabled.
        if (!WaterworksConfig.wavesEnabled()) {
            return false;
        }
        if (!WaterWaveSurfaceRenderer.shouldRenderCustomTopFace(level, pos)) {
            return false;
        }
        BlockState blockState = level.getBlockState(pos);
        FluidState fluidState = blockState.getFluidState();
        // Lava and other non-water fluids keep their vanilla top face.
        if (!fluidState.is(net.minecraft.tags.FluidTags.WATER)) {
            return false;
        }
        // Only the horizontal flow is tested. A flow of (0, -1, 0) still counts as still water.
        net.minecraft.world.phys.Vec3 flow = fluidState.getFlow(level, pos);
        double EPS = 1e-6;
        return Math.abs(flow.x) < EPS && Math.abs(flow.z) < EPS;
    }

    // Boundary-context lookup: the occlusion query for this cell first, then the
    // visual boundary bounds of each neighboring cell.

    @Unique
    private static SealedVolumeTracker.BoundaryClipContext waterworks$resolveBoundaryContext(
            BlockAndTintGetter level, BlockPos pos) {
        // The cell's own occlusion context takes priority over any neighbor's.
        SealedVolumeTracker.OcclusionQueryResult occlusion =
                SealedVolumeTracker.queryVisualOcclusion(level, pos);
        if (occlusion.boundaryContext() != null) {
            return occlusion.boundaryContext();
        }

        // Neighbors are tried in Direction.values() order, and the first non-null boundary wins.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            SealedVolumeTracker.BoundaryClipContext boundary =
                    SealedVolumeTracker.getVisualBoundaryBounds(level, neighborPos);
            if (boundary != null) return boundary;
        }
        return null;
    }

}
