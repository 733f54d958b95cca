/*
 * Makes entities inside a dry sealed compartment behave as if out of water, and adds environmental
 * forces on the server. At the head of each baseTick, points in the entity's bounding box are
 * tested against SealedVolumeTracker, and the result is stored in inSealedArea along with the
 * compartment volume. The water queries, fluid pushing and swimming toggles then read that flag
 * for the rest of the tick. At the tail of baseTick, on a ServerLevel only, at most one of
 * compartment buoyancy, water current or surface wind is added as motion. Chest-slot flotation and
 * pressure-driven air drain for players follow, with small per-entity caches throttling the
 * occlusion and ballast lookups.
 */
package dev.belsatra.waterworks.mixin;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.content.BallastControl;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityWaterOcclusionMixin {
    /**
     * Distance pulled in from the box's bottom and top, and the upper bound for the side inset, so
     * sample points fall inside the box rather than on its faces, where flooring could land in a
     * neighbouring block.
     */
    @Unique
    private static final double WATERWORKS_SAMPLE_INSET = 0.18;
    @Unique
    private static final double WATERWORKS_CURRENT_MOTION_SCALE = 0.04;
    @Unique
    private static final double WATERWORKS_WIND_MOTION_SCALE = 0.018;
    @Unique
    private static final double WATERWORKS_LIVING_WIND_SCALE = 0.7;
    @Unique
    private static final double WATERWORKS_PRESSURE_AIR_DRAIN_SCALE = 0.12;
    /**
     * Compartment volume is divided by this and clamped to 0.15..1, so volume 48 gives 0.5, volume
     * 200 gives 1.0 and volume 5 gives 0.15.
     */
    @Unique
    private static final double WATERWORKS_BUOYANCY_VOLUME_NORMALIZER = 96.0;
    /**
     * Depth below sea level at which submergence reaches 1; an entity 6 blocks below sea level
     * gets 0.5.
     */
    @Unique
    private static final double WATERWORKS_BUOYANCY_SUBMERGENCE_DEPTH = 12.0;
    @Unique
    private static final double WATERWORKS_COMPARTMENT_BUOYANCY_BOOST = 1.2;
    @Unique
    private static final double WATERWORKS_BALLAST_SINK_MULTIPLIER = 8.5;
    @Unique
    private static final double WATERWORKS_LIFE_JACKET_LIFT = 0.24;
    @Unique
    private static final double WATERWORKS_FLAMINGOS_LIFT = 0.32;

    /**
     * One-entry cache for isDryAt, valid only for the same game tick and the same packed block
     * position; the MIN_VALUE start makes the first lookup miss.
     */
    @Unique
    private long waterworks$lastSampleTick = Long.MIN_VALUE;
    @Unique
    private long waterworks$lastSamplePos = Long.MIN_VALUE;
    @Unique
    private boolean waterworks$lastDry;
    @Unique
    private boolean waterworks$inSealedArea;
    /**
     * Fractional air drain carried between ticks until it adds up to a whole point; cleared
     * whenever pressure no longer applies.
     */
    @Unique
    private double waterworks$pressureAirDebt;
    @Unique
    private int waterworks$lastCompartmentVolume;
    /**
     * Ballast cache, reused while the entity stays in the same block for fewer than 10 ticks.
     */
    @Unique
    private long waterworks$lastBallastSampleTick = Long.MIN_VALUE;
    @Unique
    private long waterworks$lastBallastSamplePos = Long.MIN_VALUE;
    @Unique
    private double waterworks$lastBallastLoad;

    @Shadow
    public abstract Level level();

    @Shadow
    public abstract double getX();

    @Shadow
    public abstract double getY();

    @Shadow
    public abstract double getZ();

    @Shadow
    public abstract double getEyeY();

    @Shadow
    public abstract AABB getBoundingBox();

    @Shadow
    public abstract boolean isInWaterOrBubble();

    @Shadow
    public abstract boolean isEyeInFluid(TagKey<Fluid> fluidTag);

    @Shadow
    public abstract void addDeltaMovement(Vec3 movement);

    @Shadow
    public abstract BlockPos blockPosition();

    @Inject(method = "baseTick", at = @At("HEAD"))
    private void waterworks$updateSealedState(CallbackInfo ci) {
        // The compartment query runs only when sealed, so the stored volume is 0 everywhere else.
        this.waterworks$inSealedArea = this.waterworks$isEntityInDryCompartment();
        this.waterworks$lastCompartmentVolume = this.waterworks$inSealedArea ? this.waterworks$getCompartmentVolume() : 0;
    }

    @Inject(method = "updateFluidHeightAndDoFluidPushing", at = @At("HEAD"), cancellable = true)
    private void waterworks$ignoreWaterPushInDryInterior(TagKey<Fluid> fluidTag, double motionScale, CallbackInfoReturnable<Boolean> cir) {
        // Returning false skips the vanilla water height update and current push for this tick;
        // other fluid tags still go through.
        if (FluidTags.WATER.equals(fluidTag) && this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isInWater", at = @At("HEAD"), cancellable = true)
    private void waterworks$notInWaterWhenDry(CallbackInfoReturnable<Boolean> cir) {
        if (this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isInWaterOrBubble", at = @At("HEAD"), cancellable = true)
    private void waterworks$notInWaterOrBubbleWhenDry(CallbackInfoReturnable<Boolean> cir) {
        if (this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isInWaterRainOrBubble", at = @At("HEAD"), cancellable = true)
    private void waterworks$notInWaterRainOrBubbleWhenDry(CallbackInfoReturnable<Boolean> cir) {
        if (this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isEyeInFluid", at = @At("HEAD"), cancellable = true)
    private void waterworks$notEyeInWaterWhenDry(TagKey<Fluid> fluidTag, CallbackInfoReturnable<Boolean> cir) {
        if (FluidTags.WATER.equals(fluidTag) && this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "baseTick", at = @At("HEAD"))
    private void waterworks$forceNoSwimNoDrownWhenDry(CallbackInfo ci) {
        // Refilling air to the maximum each tick while sealed stops drowning from progressing even
        // if vanilla water checks ran earlier.
        if ((Object) this instanceof LivingEntity living) {
            if (this.waterworks$inSealedArea) {
                living.setSwimming(false);
                living.setAirSupply(living.getMaxAirSupply());
            }
        }
    }

    @Inject(method = "setSwimming", at = @At("HEAD"), cancellable = true)
    private void waterworks$preventSwimPoseToggleWhenSealed(boolean swimming, CallbackInfo ci) {
        // Only requests to start swimming are blocked, so setSwimming(false) above still clears
        // the pose.
        if (swimming && this.waterworks$inSealedArea) {
            ci.cancel();
        }
    }

    @Inject(method = "baseTick", at = @At("TAIL"))
    private void waterworks$applyEnvironmentalPhysics(CallbackInfo ci) {
        Level level = this.level();
        // Physics run only on the server; the debt is cleared so client-side entities never hold a
        // stale value.
        if (!(level instanceof ServerLevel serverLevel)) {
            this.waterworks$pressureAirDebt = 0.0;
            return;
        }

        Entity entity = (Entity) (Object) this;
        long tick = level.getGameTime();
        // These calls pass through the injections above, so both are false while in a sealed area.
        boolean inWater = this.isInWaterOrBubble();
        boolean eyeInWater = this.isEyeInFluid(FluidTags.WATER);
        boolean waterSurfaceContact = this.waterworks$hasWaterSurfaceContact(entity);

        // The branches are exclusive, so each tick applies at most one of buoyancy, current or
        // wind; wind needs water at the feet or below, no water at the body and open sky above the
        // head.
        if (this.waterworks$inSealedArea) {
            // Air in a sealed compartment lifts the entity, reduced by nearby ballast.
            this.waterworks$applyCompartmentBuoyancy(entity, level);
        } else if (inWater) {
            this.waterworks$applyCurrent(serverLevel, tick);
        } else if (waterSurfaceContact && level.canSeeSky(this.blockPosition().above())) {
            this.waterworks$applyWind(serverLevel, entity, tick);
        }

        if (!this.waterworks$inSealedArea && waterSurfaceContact && entity instanceof LivingEntity living) {
            this.waterworks$applyWearableFlotation(living, inWater, eyeInWater);
        }

        // Only players with their eyes in water take pressure drain; every other case resets the
        // debt.
        if (eyeInWater && entity instanceof Player player) {
            this.waterworks$applyPressure(player, level, entity.blockPosition());
        } else {
            this.waterworks$pressureAirDebt = 0.0;
        }
    }

    @Unique
    private void waterworks$applyCurrent(ServerLevel level, long tick) {
        Vector3d current = WaterworksPhysics.api().sampleCurrent(level, this.getX(), this.getZ(), tick);
        // Near-zero vectors are skipped so no negligible motion is added.
        if (current.lengthSquared() <= 1.0E-8) {
            return;
        }

        // Only horizontal motion is added; a current of (1, y, 0.5) adds (0.04, 0, 0.02).
        this.addDeltaMovement(new Vec3(current.x * WATERWORKS_CURRENT_MOTION_SCALE, 0.0, current.z * WATERWORKS_CURRENT_MOTION_SCALE));
    }

    @Unique
    private void waterworks$applyWind(ServerLevel level, Entity entity, long tick) {
        Vector3d wind = WaterworksPhysics.api().sampleWind(level, this.getX(), this.getZ(), tick);
        if (wind.lengthSquared() <= 1.0E-8) {
            return;
        }

        // A living entity standing on ground gets 0.018 × 0.5 × 0.7 = 0.0063 per unit of wind.
        double scale = WATERWORKS_WIND_MOTION_SCALE;
        if (entity.onGround()) {
            scale *= 0.5;
        }
        if (entity instanceof LivingEntity) {
            scale *= WATERWORKS_LIVING_WIND_SCALE;
        }

        this.addDeltaMovement(new Vec3(wind.x * scale, 0.0, wind.z * scale));
    }

    @Unique
    private void waterworks$applyPressure(LivingEntity living, Level level, BlockPos pos) {
        double pressure = WaterworksPhysics.api().samplePressure(level, pos);
        // Pressure of 1.0 or less means no extra drain. With pressure 3.0 the overpressure is 2.0,
        // and the debt grows by 0.24 each tick. After five ticks it reaches 1.2, so one air point
        // is drained and 0.2 carries over.
        double overpressure = Math.max(0.0, pressure - 1.0);
        if (overpressure <= 0.0) {
            this.waterworks$pressureAirDebt = 0.0;
            return;
        }

        this.waterworks$pressureAirDebt += overpressure * WATERWORKS_PRESSURE_AIR_DRAIN_SCALE;
        int extraDrain = Mth.floor(this.waterworks$pressureAirDebt);
        if (extraDrain <= 0) {
            return;
        }

        this.waterworks$pressureAirDebt -= extraDrain;
        // The air supply is never pushed below -20.
        living.setAirSupply(Math.max(-20, living.getAirSupply() - extraDrain));
    }

    @Unique
    private void waterworks$applyCompartmentBuoyancy(Entity entity, Level level) {
        // Nothing applies when the feature is disabled or while the entity stands on ground.
        if (!WaterworksConfig.compartmentBuoyancyEnabled() || entity.onGround()) {
            return;
        }

        // At or above sea level the ratio clamps to 0 and the method returns.
        double submergence = Mth.clamp((level.getSeaLevel() - this.getY()) / WATERWORKS_BUOYANCY_SUBMERGENCE_DEPTH, 0.0, 1.0);
        if (submergence <= 0.0) {
            return;
        }

        double volumeFactor = Mth.clamp(this.waterworks$lastCompartmentVolume / WATERWORKS_BUOYANCY_VOLUME_NORMALIZER, 0.15, 1.0);
        // With config lift L, volume 48 and 6 blocks below sea level, lift = L × 0.5 × 0.5 × 1.2 =
        // 0.3L. A ballast load of 0.05 then subtracts L × 8.5 × 0.05 = 0.425L, leaving -0.125L,
        // which pulls the entity down.
        double lift = WaterworksConfig.compartmentBuoyancyLift() * volumeFactor * submergence * WATERWORKS_COMPARTMENT_BUOYANCY_BOOST;

        double ballastLoad = this.waterworks$getBallastLoad();
        lift -= WaterworksConfig.compartmentBuoyancyLift() * WATERWORKS_BALLAST_SINK_MULTIPLIER * ballastLoad;

        if (entity instanceof LivingEntity) {
            lift *= 0.85;
        }

        // Negative lift is allowed; only values within 1e-6 of zero are skipped.
        if (Math.abs(lift) <= 1.0E-6) {
            return;
        }

        this.addDeltaMovement(new Vec3(0.0, lift, 0.0));
    }

    @Unique
    private void waterworks$applyWearableFlotation(LivingEntity living, boolean inWater, boolean eyeInWater) {
        ItemStack chestStack = living.getItemBySlot(EquipmentSlot.CHEST);
        if (chestStack.isEmpty()) {
            return;
        }

        Item chestItem = chestStack.getItem();
        double lift = 0.0;
        double targetRise = 0.0;
        // The item is matched by identity against registered items; any other chest item leaves
        // lift at 0 and returns.
        if (chestItem == WaterworksItems.FLAMINGOS.get()) {
            lift = WATERWORKS_FLAMINGOS_LIFT;
            targetRise = eyeInWater ? 0.42 : 0.26;
        } else if (chestItem == WaterworksItems.LIFE_JACKET.get() || chestItem == WaterworksItems.LIFE_JACKET_ALT.get()) {
            lift = WATERWORKS_LIFE_JACKET_LIFT;
            targetRise = eyeInWater ? 0.36 : 0.22;
        }

        if (lift <= 0.0) {
            return;
        }

        Vec3 motion = ((Entity) (Object) this).getDeltaMovement();
        if (!inWater && motion.y >= targetRise) {
            return;
        }

        // No push is added once upward speed already meets the target rise.
        if (motion.y >= targetRise) {
            return;
        }

        // Downward speed is cancelled with a 1.15 factor, but the push is never below the gap to
        // the target. A life jacket with eyes in water at motion.y -0.1 gives max(0.24 + 0.115,
        // 0.46 × 2.1) = 0.966.
        double buoyancy = lift - Math.min(motion.y, 0.0) * 1.15;
        buoyancy = Math.max(buoyancy, (targetRise - motion.y) * (eyeInWater ? 2.1 : 1.6));
        this.addDeltaMovement(new Vec3(0.0, buoyancy, 0.0));
    }

    @Unique
    private double waterworks$getBallastLoad() {
        Level level = this.level();
        if (level == null) {
            return 0.0;
        }

        long tick = level.getGameTime();
        BlockPos pos = this.blockPosition();
        long packedPos = pos.asLong();
        // A cache hit needs the same block and fewer than 10 elapsed ticks; moving to another
        // block forces a fresh sample.
        if (packedPos == this.waterworks$lastBallastSamplePos && tick - this.waterworks$lastBallastSampleTick < 10L) {
            return this.waterworks$lastBallastLoad;
        }

        this.waterworks$lastBallastLoad = BallastControl.sampleBallastLoad(level, pos);
        this.waterworks$lastBallastSampleTick = tick;
        this.waterworks$lastBallastSamplePos = packedPos;
        return this.waterworks$lastBallastLoad;
    }

    @Unique
    private boolean waterworks$hasWaterSurfaceContact(Entity entity) {
        BlockPos pos = entity.blockPosition();
        // Contact means water in the block at the entity's position or in the one directly below
        // it.
        return this.level().getFluidState(pos).is(FluidTags.WATER) || this.level().getFluidState(pos.below()).is(FluidTags.WATER);
    }

    @Unique
    private int waterworks$getCompartmentVolume() {
        CompartmentDetector.QueryResult result = CompartmentDetector.query(this.level(), this.blockPosition());
        // An unsealed result counts as volume 0, which the buoyancy volume factor raises to 0.15.
        return result.sealed() ? result.volume() : 0;
    }

    private boolean waterworks$isDryAt(double x, double y, double z) {
        Level level = this.level();
        if (level == null) {
            return false;
        }

        BlockPos pos = new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        long tick = level.getGameTime();
        long packedPos = pos.asLong();
        // Several sample points in one block during the same tick share a single occlusion lookup.
        if (tick == this.waterworks$lastSampleTick && packedPos == this.waterworks$lastSamplePos) {
            return this.waterworks$lastDry;
        }

        var occlusion = SealedVolumeTracker.queryOcclusion(level, pos);
        this.waterworks$lastSampleTick = tick;
        this.waterworks$lastSamplePos = packedPos;
        this.waterworks$lastDry = occlusion.dryInterior();
        return this.waterworks$lastDry;
    }

    private boolean waterworks$isEntityInDryCompartment() {
        AABB box = this.getBoundingBox();
        // Without a box, only the feet and eye positions at the entity's centre are tested.
        if (box == null) {
            return this.waterworks$isDryAt(this.getX(), this.getY(), this.getZ())
                || this.waterworks$isDryAt(this.getX(), this.getEyeY(), this.getZ());
        }

        double centerX = (box.minX + box.maxX) * 0.5;
        double centerY = (box.minY + box.maxY) * 0.5;
        double centerZ = (box.minZ + box.maxZ) * 0.5;
        double bottomY = box.minY + WATERWORKS_SAMPLE_INSET;
        double topY = box.maxY - WATERWORKS_SAMPLE_INSET;
        // Clamping keeps the eye sample within the inset vertical range of the box.
        double eyeY = Mth.clamp(this.getEyeY(), bottomY, topY);

        // Any one dry point is enough, and the checks stop at the first dry result.
        if (this.waterworks$isDryAt(centerX, bottomY, centerZ)
            || this.waterworks$isDryAt(centerX, centerY, centerZ)
            || this.waterworks$isDryAt(centerX, eyeY, centerZ)
            || this.waterworks$isDryAt(centerX, topY, centerZ)) {
            return true;
        }

        // The side inset is a quarter of the box width, capped at 0.18 and at least 0.01; a
        // 0.6-wide box gets 0.15 and a 1.0-wide box gets 0.18.
        double insetX = Math.min(WATERWORKS_SAMPLE_INSET, Math.max(0.01, (box.maxX - box.minX) * 0.25));
        double insetZ = Math.min(WATERWORKS_SAMPLE_INSET, Math.max(0.01, (box.maxZ - box.minZ) * 0.25));
        double minX = box.minX + insetX;
        double maxX = box.maxX - insetX;
        double minZ = box.minZ + insetZ;
        double maxZ = box.maxZ - insetZ;

        // The four inset corners are tested at centre height only if none of the central column
        // points was dry.
        return this.waterworks$isDryAt(minX, centerY, minZ)
            || this.waterworks$isDryAt(minX, centerY, maxZ)
            || this.waterworks$isDryAt(maxX, centerY, minZ)
            || this.waterworks$isDryAt(maxX, centerY, maxZ);
    }
}
