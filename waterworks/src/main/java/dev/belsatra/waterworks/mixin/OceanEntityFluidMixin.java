/*
 * Reshapes the fluid an entity senses so it follows the OceanWater surface instead of the plain
 * block grid, and hides water at points inside sealed volumes. Each of the two entity fluid scans
 * starts by clearing a per-scan cache of OceanWater columns keyed by block X and Z. That reset
 * also records whether the scan is the eye check. Every getFluidState and getHeight call inside
 * those scans is then wrapped, reusing the cached column for that X/Z so each column is built at
 * most once per scan.
 */
package dev.belsatra.waterworks.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.belsatra.waterworks.physics.OceanWater;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class OceanEntityFluidMixin {
    /**
     * True during the eye check, where columns are sampled at the entity's exact X/Z instead of
     * block centres.
     */
    @Unique private boolean waterworks$eyes;
    @Unique private final Map<Long, OceanWater.Column> waterworks$columns = new HashMap<>();

    @Inject(method = { "updateFluidHeightAndDoFluidPushing()V" }, at = @At("HEAD"), remap = false)
    private void waterworks$clearColumns(final CallbackInfo ci) { this.waterworks$columns.clear(); this.waterworks$eyes = false; }

    @Inject(method = { "updateFluidOnEyes" }, at = @At("HEAD"))
    private void waterworks$clearEyeColumn(final CallbackInfo ci) { this.waterworks$columns.clear(); this.waterworks$eyes = true; }

    @Unique
    private OceanWater.Column waterworks$column(final Level level, final BlockPos pos) {
        // Packs X into the high 32 bits and Z into the low 32; masking keeps a negative Z from
        // spilling into the X bits. Example: X 3, Z -1 gives 0x00000003FFFFFFFF. Y is ignored, so
        // every height in one column shares an entry.
        final long key = ((long) pos.getX() << 32) ^ (pos.getZ() & 0xffffffffL);
        final Entity entity = (Entity) (Object) this;
        return this.waterworks$columns.computeIfAbsent(key, k -> OceanWater.column(level, this.waterworks$eyes ? entity.getX() : pos.getX() + 0.5D,
                this.waterworks$eyes ? entity.getZ() : pos.getZ() + 0.5D, 0.0F));
    }

    @WrapOperation(method = {"updateFluidHeightAndDoFluidPushing()V", "updateFluidOnEyes" }, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;"))
    private FluidState waterworks$waveFluid(final Level level, final BlockPos pos, final Operation<FluidState> original) {
        final FluidState fluid = original.call(level, pos);
        final OceanWater.Column column = this.waterworks$column(level, pos);
        final FluidState result = OceanWater.fluid(level, pos, fluid, column);
        // A water result at a sealed interior point, tested at the block centre, becomes empty
        // fluid, so entities inside are not treated as being in that water.
        if (result.is(FluidTags.WATER) && SealedVolumeTracker.isSealedInteriorPoint(level,
                pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return result;
    }

    @WrapOperation(method = {"updateFluidHeightAndDoFluidPushing()V", "updateFluidOnEyes" }, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/material/FluidState;getHeight(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)F"))
    private float waterworks$waveHeight(final FluidState fluid, final BlockGetter getter, final BlockPos pos,
                                        final Operation<Float> original) {
        final float height = original.call(fluid, getter, pos);
        // Only a Level can build a column, so any other getter keeps the original height.
        return getter instanceof final Level level ? OceanWater.height(fluid, pos, height, this.waterworks$column(level, pos)) : height;
    }
}
