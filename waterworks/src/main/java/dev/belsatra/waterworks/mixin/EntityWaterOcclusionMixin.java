/*
 * Flags an entity as being inside a dry sealed compartment at the start of each base tick, then
 * makes the water queries (in water, eye in fluid, fluid height, under water, eye fluid type,
 * swimming) report no water while that flag holds. At the end of the base tick, on the server
 * only, it pushes the entity with the environment. Sealed entities get compartment buoyancy,
 * entities in water get currents and waves, and entities at an open-sky water surface get wind.
 * Chest-slot flotation items add lift, and players with their eyes in water lose air to
 * overpressure. Each entity keeps its own state: the sealed flag and compartment volume, a
 * fractional air debt, and two single-entry caches keyed by game tick and packed block position.
 */
package dev.belsatra.waterworks.mixin;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;
import dev.belsatra.waterworks.content.BallastControl;
import dev.belsatra.waterworks.physics.OceanEnvironment;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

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
     * Distance kept inside the bounding box for dryness probes, so sample points sit within the
     * body rather than on its faces; sideways it is capped at a quarter of the box width.
     */
    @Unique
    private static final double WATERWORKS_SAMPLE_INSET = 0.18D;
    /**
     * Turns a sampled current vector into a per-tick push; a current x of 2.0 adds 0.03 to
     * horizontal motion each tick.
     */
    @Unique
    private static final double WATERWORKS_CURRENT_MOTION_SCALE = 0.015D;
    @Unique
    private static final double WATERWORKS_WAVE_HORIZONTAL_MOTION_SCALE = 0.012D;
    @Unique
    private static final double WATERWORKS_WAVE_VERTICAL_MOTION_SCALE = 0.035D;
    @Unique
    private static final double WATERWORKS_WIND_MOTION_SCALE = 0.018D;
    /**
     * Living entities get 70% of the wind push other entities receive.
     */
    @Unique
    private static final double WATERWORKS_LIVING_WIND_SCALE = 0.7D;
    /**
     * Air debt added per tick for each unit of pressure above 1.0; pressure 3.0 adds 0.24 per
     * tick.
     */
    @Unique
    private static final double WATERWORKS_PRESSURE_AIR_DRAIN_SCALE = 0.12D;
    /**
     * Compartment volume that gives full buoyancy; smaller volumes scale lift down, but never
     * below 0.15.
     */
    @Unique
    private static final double WATERWORKS_BUOYANCY_VOLUME_NORMALIZER = 96.0D;
    /**
     * Depth below sea level, in blocks, at which submergence reaches its maximum of 1.
     */
    @Unique
    private static final double WATERWORKS_BUOYANCY_SUBMERGENCE_DEPTH = 12.0D;
    @Unique
    private static final double WATERWORKS_COMPARTMENT_BUOYANCY_BOOST = 1.20D;
    /**
     * Ballast load is multiplied by this and by the configured lift, then subtracted, so a small
     * load can outweigh the compartment's lift.
     */
    @Unique
    private static final double WATERWORKS_BALLAST_SINK_MULTIPLIER = 8.5D;
    @Unique
    private static final double WATERWORKS_LIFE_JACKET_LIFT = 0.24D;
    @Unique
    private static final double WATERWORKS_FLAMINGOS_LIFT = 0.32D;
    /**
     * Tick of the last dryness probe; Long.MIN_VALUE means nothing has been sampled yet. Probes
     * that floor to the same block within one tick share one result.
     */
    @Unique
    private long waterworks$lastSampleTick = Long.MIN_VALUE;
    @Unique
    private long waterworks$lastSamplePos = Long.MIN_VALUE;
    @Unique
    private boolean waterworks$lastDry;
    /**
     * Written at baseTick HEAD and read by every water-query override below; it stays false until
     * the first update runs.
     */
    @Unique
    private boolean waterworks$inSealedArea;
    /**
     * Fractional air loss carried between ticks. It is cleared on the client, out of overpressure,
     * and whenever a player's eyes are not in water.
     */
    @Unique
    private double waterworks$pressureAirDebt;
    /**
     * Volume of the sealed compartment the entity occupies, or 0 when not sealed; only buoyancy
     * reads it.
     */
    @Unique
    private int waterworks$lastCompartmentVolume;
    /**
     * Ballast cache stamp: the load is reused for ticks last to last+9 while the entity stays in
     * the same block.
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

    /**
     * Queries the compartment volume only when sealed; if the detector reports the spot as
     * unsealed, the volume falls back to 0.
     */
    @Inject(method = "baseTick", at = @At("HEAD"))
    private void waterworks$updateSealedState(CallbackInfo ci) {
        this.waterworks$inSealedArea = this.waterworks$isEntityInDryCompartment();
        this.waterworks$lastCompartmentVolume = this.waterworks$inSealedArea ? this.waterworks$getCompartmentVolume() : 0;
    }

    /**
     * Returning false skips vanilla's water-height update and flow push for water only; other
     * fluid tags still go through the normal code.
     */
    @Inject(method = "updateFluidHeightAndDoFluidPushing(Lnet/minecraft/tags/TagKey;D)Z", at = @At("HEAD"), cancellable = true)
    private void waterworks$ignoreWaterPushInDryInterior(TagKey<net.minecraft.world.level.material.Fluid> fluidTag, double motionScale, CallbackInfoReturnable<Boolean> cir) {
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

    /**
     * Only the water tag is suppressed, so lava and other fluids still report eye contact inside a
     * dry compartment.
     */
    @Inject(method = "isEyeInFluid", at = @At("HEAD"), cancellable = true)
    private void waterworks$notEyeInWaterWhenDry(TagKey<Fluid> fluidTag, CallbackInfoReturnable<Boolean> cir) {
        if (FluidTags.WATER.equals(fluidTag) && this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Reports zero water height, so code reading fluid height sees the entity as fully out of
     * water.
     */
    @Inject(method = "getFluidHeight", at = @At("HEAD"), cancellable = true)
    private void waterworks$noFluidHeightWhenDry(TagKey<Fluid> fluidTag, CallbackInfoReturnable<Double> cir) {
        if (FluidTags.WATER.equals(fluidTag) && this.waterworks$inSealedArea) {
            cir.setReturnValue(0.0D);
        }
    }

    @Inject(method = "isUnderWater", at = @At("HEAD"), cancellable = true)
    private void waterworks$notUnderWaterWhenDry(CallbackInfoReturnable<Boolean> cir) {
        if (this.waterworks$inSealedArea) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Answers with NeoForge's empty fluid type, so eye-in-fluid effects see no fluid at all.
     */
    @Inject(method = "getEyeInFluidType", at = @At("HEAD"), cancellable = true, remap = false)
    private void waterworks$emptyFluidTypeWhenDry(CallbackInfoReturnable<FluidType> cir) {
        if (this.waterworks$inSealedArea) {
            cir.setReturnValue(NeoForgeMod.EMPTY_TYPE.value());
        }
    }

    /**
     * Forces swimming off and cancels the vanilla update, so water contact cannot turn the swim
     * state back on. setSwimming(false) still goes through the hook below.
     */
    @Inject(method = "updateSwimming", at = @At("HEAD"), cancellable = true)
    private void waterworks$cancelSwimmingUpdateWhenDry(CallbackInfo ci) {
        if (this.waterworks$inSealedArea) {
            ((Entity)(Object)this).setSwimming(false);
            ci.cancel();
        }
    }

    /**
     * Only living entities have an air supply. Refilling it to the maximum every sealed tick stops
     * drowning from progressing.
     */
    @Inject(method = "baseTick", at = @At("HEAD"))
    private void waterworks$forceNoSwimNoDrownWhenDry(CallbackInfo ci) {
        if ((Object)this instanceof LivingEntity living) {
            if (this.waterworks$inSealedArea) {
                living.setSwimming(false);
                living.setAirSupply(living.getMaxAirSupply());
            }
        } else {
            return;
        }
    }

    /**
     * Blocks only requests to start swimming; requests to stop pass through unchanged.
     */
    @Inject(method = "setSwimming", at = @At("HEAD"), cancellable = true)
    private void waterworks$preventSwimPoseToggleWhenSealed(boolean swimming, CallbackInfo ci) {
        if (swimming && this.waterworks$inSealedArea) {
            ci.cancel();
        }
    }

    /**
     * Runs after vanilla's base tick. Off the server it only clears the air debt. inWater and
     * eyeInWater go through this mixin's own overrides, so both are false while sealed. That
     * leaves sealed entities with buoyancy only and clears their pressure debt.
     */
    @Inject(method = "baseTick", at = @At("TAIL"))
    private void waterworks$applyEnvironmentalPhysics(CallbackInfo ci) {
        Level level = this.level();
        if (!(level instanceof ServerLevel serverLevel)) {
            this.waterworks$pressureAirDebt = 0.0D;
            return;
        }

        Entity entity = (Entity)(Object)this;
        long tick = level.getGameTime();
        boolean inWater = this.isInWaterOrBubble();
        boolean eyeInWater = this.isEyeInFluid(FluidTags.WATER);
        // Reads raw fluid states at the block position and the block below. The overrides do not
        // affect this, so sealed entities can still report surface contact.
        boolean waterSurfaceContact = this.waterworks$hasWaterSurfaceContact(entity);

        // The three forces are exclusive: buoyancy when sealed, current plus waves when in water,
        // otherwise wind at an exposed surface.
        if (this.waterworks$inSealedArea) {
            this.waterworks$applyCompartmentBuoyancy(entity, level);
        } else if (inWater) {
            this.waterworks$applyCurrent(serverLevel, entity, tick);
            this.waterworks$applyWaveMotion(serverLevel, entity, tick);
        } else if (waterSurfaceContact && this.waterworks$canCatchWind(entity)) {
            this.waterworks$applyWind(serverLevel, entity, tick);
        }

        if (!this.waterworks$inSealedArea && waterSurfaceContact && entity instanceof LivingEntity living) {
            this.waterworks$applyWearableFlotation(living, inWater, eyeInWater);
        }

        // Only players reach the pressure drain, although it accepts any living entity.
        if (eyeInWater && entity instanceof Player player) {
            this.waterworks$applyPressure(player, level, entity.blockPosition());
        } else {
            this.waterworks$pressureAirDebt = 0.0D;
        }
    }

    /**
     * Pushes only horizontally. Currents whose squared length is at most 1e-8 (a speed of 1e-4 or
     * less) are ignored.
     */
    @Unique
    private void waterworks$applyCurrent(ServerLevel level, Entity entity, long tick) {
        if (!this.waterworks$canCurrentAffect(entity)) {
            return;
        }
        var current = WaterworksPhysics.api().sampleCurrent(level, this.getX(), this.getZ(), tick);
        if (current.lengthSquared() <= 1.0E-8D) {
            return;
        }
        this.addDeltaMovement(new Vec3(
            current.x * WATERWORKS_CURRENT_MOTION_SCALE,
            0.0D,
            current.z * WATERWORKS_CURRENT_MOTION_SCALE
        ));
    }

    /**
     * The global toggle wins first. Guardians, players and item entities each have their own
     * toggle, and every other entity uses the general one.
     */
    @Unique
    private boolean waterworks$canCurrentAffect(Entity entity) {
        if (!WaterworksConfig.currentsEnabled()) {
            return false;
        }
        if (entity instanceof Guardian) {
            return WaterworksConfig.currentsAffectGuardians();
        }
        if (entity instanceof Player) {
            return WaterworksConfig.currentsAffectPlayers();
        }
        if (entity instanceof ItemEntity) {
            return WaterworksConfig.currentsAffectItems();
        }
        return WaterworksConfig.currentsAffectEntities();
    }

    /**
     * Nudges motion toward the wave's velocity, taken as a per-second rate and divided by 20
     * ticks. Item entities respond 1.6 times as strongly and living entities 0.72 times.
     */
    @Unique
    private void waterworks$applyWaveMotion(ServerLevel level, Entity entity, long tick) {
        if (!WaterworksConfig.wavesEnabled() || !this.waterworks$canWaveAffect(entity)) {
            return;
        }

        WaveSample wave = WaterworksPhysics.api().sampleWave(level, this.getX(), this.getZ(), tick);
        if (wave.energy() <= 0.00001D && Math.abs(wave.verticalVelocity()) <= 0.00001D) {
            return;
        }

        Vec3 motion = entity.getDeltaMovement();
        double scale = entity instanceof ItemEntity
            ? 1.60D
            : entity instanceof LivingEntity ? 0.72D : 1.0D;
        // For an item at rest with wave horizontalX 2.0: (0.1 - 0) * 0.012 * 1.6 = 0.00192, which
        // stays under the 0.025 clamp.
        double horizontalX = ((wave.horizontalX() / 20.0D) - motion.x) * WATERWORKS_WAVE_HORIZONTAL_MOTION_SCALE * scale;
        double horizontalZ = ((wave.horizontalZ() / 20.0D) - motion.z) * WATERWORKS_WAVE_HORIZONTAL_MOTION_SCALE * scale;
        double vertical = ((wave.verticalVelocity() / 20.0D) - motion.y) * WATERWORKS_WAVE_VERTICAL_MOTION_SCALE * scale;
        double surface = OceanEnvironment.surfaceHeight(level, this.getX(), this.getZ()) + wave.height();
        // Immersion is the depth below the wave surface, capped at 1; an entity 0.5 below it gets
        // 0.5 of the horizontal push.
        double immersion = Mth.clamp(surface - this.getY(), 0.0D, 1.0D);
        // Weighs vertical effects by distance from the surface: 0.5 away gives about 0.83, and 3
        // or more away gives 0.
        double surfaceBand = Mth.clamp(1.0D - Math.abs(this.getY() - surface) / 3.0D, 0.0D, 1.0D);
        // Adds heave from wave height: a height of 1.0 adds 0.012, capped at plus or minus 0.025
        // before banding.
        vertical += Mth.clamp(wave.height() * 0.012D, -0.025D, 0.025D) * surfaceBand * scale;

        this.addDeltaMovement(new Vec3(
            Mth.clamp(horizontalX, -0.025D, 0.025D) * immersion,
            Mth.clamp(vertical, -0.04D, 0.04D) * surfaceBand,
            Mth.clamp(horizontalZ, -0.025D, 0.025D) * immersion
        ));
    }

    /**
     * Uses the same per-category toggles as currents, but not the global current switch; the
     * caller gates waves with wavesEnabled instead.
     */
    @Unique
    private boolean waterworks$canWaveAffect(Entity entity) {
        if (entity instanceof Guardian) {
            return WaterworksConfig.currentsAffectGuardians();
        }
        if (entity instanceof Player) {
            return WaterworksConfig.currentsAffectPlayers();
        }
        if (entity instanceof ItemEntity) {
            return WaterworksConfig.currentsAffectItems();
        }
        return WaterworksConfig.currentsAffectEntities();
    }

    /**
     * Grounded entities get half the push. A grounded living entity therefore uses 0.018 * 0.5 *
     * 0.7 = 0.0063 per unit of wind.
     */
    @Unique
    private void waterworks$applyWind(ServerLevel level, Entity entity, long tick) {
        var wind = WaterworksPhysics.api().sampleWind(level, this.getX(), this.getZ(), tick);
        if (wind.lengthSquared() <= 1.0E-8D) {
            return;
        }
        double scale = entity.onGround() ? WATERWORKS_WIND_MOTION_SCALE * 0.5D : WATERWORKS_WIND_MOTION_SCALE;
        if (entity instanceof LivingEntity) {
            scale *= WATERWORKS_LIVING_WIND_SCALE;
        }
        this.addDeltaMovement(new Vec3(wind.x * scale, 0.0D, wind.z * scale));
    }

    /**
     * Only pressure above 1.0 drains air. At pressure 3.0 the debt grows 0.24 per tick and crosses
     * 1.0 on the fifth tick (1.20), removing 1 air and carrying 0.20. Air never goes below -20.
     */
    @Unique
    private void waterworks$applyPressure(LivingEntity living, Level level, BlockPos pos) {
        double pressure = WaterworksPhysics.api().samplePressure(level, pos);
        double overpressure = Math.max(0.0D, pressure - 1.0D);
        if (overpressure <= 0.0D) {
            this.waterworks$pressureAirDebt = 0.0D;
            return;
        }

        this.waterworks$pressureAirDebt += overpressure * WATERWORKS_PRESSURE_AIR_DRAIN_SCALE;
        int extraDrain = Mth.floor(this.waterworks$pressureAirDebt);
        if (extraDrain <= 0) {
            return;
        }

        this.waterworks$pressureAirDebt -= extraDrain;
        living.setAirSupply(Math.max(-20, living.getAirSupply() - extraDrain));
    }

    /**
     * Grounded entities and entities at or above sea level get nothing. Lift can go negative when
     * ballast outweighs it, which sinks the entity.
     */
    @Unique
    private void waterworks$applyCompartmentBuoyancy(Entity entity, Level level) {
        if (!WaterworksConfig.compartmentBuoyancyEnabled() || entity.onGround()) {
            return;
        }

        double submergence = Mth.clamp((double)level.getSeaLevel() - this.getY(), 0.0D, WATERWORKS_BUOYANCY_SUBMERGENCE_DEPTH) / WATERWORKS_BUOYANCY_SUBMERGENCE_DEPTH;
        if (submergence <= 0.0D) {
            return;
        }

        double volumeFactor = Mth.clamp((double)this.waterworks$lastCompartmentVolume / WATERWORKS_BUOYANCY_VOLUME_NORMALIZER, 0.15D, 1.0D);
        // With configured lift L, 6 blocks below sea level and volume 48: submergence 0.5 and
        // volume factor 0.5 give 0.3L. A ballast load of 0.1 then subtracts 0.85L, for a net of
        // -0.55L.
        double lift = WaterworksConfig.compartmentBuoyancyLift() * volumeFactor * submergence * WATERWORKS_COMPARTMENT_BUOYANCY_BOOST;
        double ballastLoad = this.waterworks$getBallastLoad();
        lift -= WaterworksConfig.compartmentBuoyancyLift() * WATERWORKS_BALLAST_SINK_MULTIPLIER * ballastLoad;
        if (entity instanceof LivingEntity) {
            lift *= 0.85D;
        }
        if (Math.abs(lift) <= 1.0E-6D) {
            return;
        }

        this.addDeltaMovement(new Vec3(0.0D, lift, 0.0D));
    }

    /**
     * Only a chest-slot flamingos item or a life jacket (either variant) gives lift. Flamingos
     * lift harder, and the target upward speed is higher when the eyes are submerged.
     */
    @Unique
    private void waterworks$applyWearableFlotation(LivingEntity living, boolean inWater, boolean eyeInWater) {
        var chestStack = living.getItemBySlot(EquipmentSlot.CHEST);
        if (chestStack.isEmpty()) {
            return;
        }

        var chestItem = chestStack.getItem();
        double lift = 0.0D;
        double targetRise = 0.0D;
        if (chestItem == WaterworksItems.FLAMINGOS.get()) {
            lift = WATERWORKS_FLAMINGOS_LIFT;
            targetRise = eyeInWater ? 0.42D : 0.26D;
        } else if (chestItem == WaterworksItems.LIFE_JACKET.get()
            || chestItem == WaterworksItems.LIFE_JACKET_ALT.get()) {
            lift = WATERWORKS_LIFE_JACKET_LIFT;
            targetRise = eyeInWater ? 0.36D : 0.22D;
        }

        if (lift <= 0.0D) {
            return;
        }

        Vec3 motion = ((Entity)(Object)this).getDeltaMovement();
        if (!inWater && motion.y >= targetRise) {
            return;
        }

        if (motion.y < targetRise) {
            // Falling adds extra lift, and the larger of this and a pull toward targetRise wins. A
            // life jacket with dry eyes at motion.y -0.1 gives max(0.355, 0.32 * 1.6 = 0.512) =
            // 0.512.
            double buoyancy = lift - Math.min(motion.y, 0.0D) * 1.15D;
            buoyancy = Math.max(buoyancy, (targetRise - motion.y) * (eyeInWater ? 2.1D : 1.6D));
            this.addDeltaMovement(new Vec3(0.0D, buoyancy, 0.0D));
        }
    }

    /**
     * Samples ballast again only after the entity changes block or 10 ticks have passed since the
     * last sample; otherwise it returns the cached load.
     */
    @Unique
    private double waterworks$getBallastLoad() {
        Level level = this.level();
        if (level == null) {
            return 0.0D;
        }

        long tick = level.getGameTime();
        BlockPos pos = this.blockPosition();
        long packedPos = pos.asLong();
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
        return this.level().getFluidState(pos).is(FluidTags.WATER) || this.level().getFluidState(pos.below()).is(FluidTags.WATER);
    }

    /**
     * Wind needs the entity at or above sea level and open sky over the block above its position.
     */
    @Unique
    private boolean waterworks$canCatchWind(Entity entity) {
        Level level = this.level();
        if (level == null || entity.getY() < level.getSeaLevel()) {
            return false;
        }

        return level.canSeeSky(entity.blockPosition().above());
    }

    @Unique
    private int waterworks$getCompartmentVolume() {
        var result = CompartmentDetector.query(this.level(), this.blockPosition());
        return result.sealed() ? result.volume() : 0;
    }

    /**
     * Checks the exact point first; if that reports sealed, the block-level occlusion query is
     * skipped and the spot counts as a dry interior. A null level counts as not dry.
     */
    private boolean waterworks$isDryAt(double x, double y, double z) {
        Level level = this.level();
        if (level == null) {
            return false;
        }

        BlockPos pos = new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        long tick = level.getGameTime();
        long packedPos = pos.asLong();
        if (tick == this.waterworks$lastSampleTick && packedPos == this.waterworks$lastSamplePos) {
            return this.waterworks$lastDry;
        }

        boolean exactDry = CachedCompartmentTracker.isInSealedExact(level, new Vec3(x, y, z));
        SealedVolumeTracker.OcclusionQueryResult occlusion = exactDry
            ? new SealedVolumeTracker.OcclusionQueryResult(true, true, null)
            : SealedVolumeTracker.queryOcclusion(level, pos);
        this.waterworks$lastSampleTick = tick;
        this.waterworks$lastSamplePos = packedPos;
        this.waterworks$lastDry = occlusion.dryInterior();
        return this.waterworks$lastDry;
    }

    /**
     * With no bounding box, only the feet and eye points are tested. Otherwise four points on the
     * box's vertical centre line are tested (bottom, centre, eye, top), then four corners at
     * mid-height. Any dry probe makes the entity dry.
     */
    private boolean waterworks$isEntityInDryCompartment() {
        AABB box = this.getBoundingBox();
        if (box == null) {
            return this.waterworks$isDryAt(this.getX(), this.getY(), this.getZ())
                || this.waterworks$isDryAt(this.getX(), this.getEyeY(), this.getZ());
        }

        double centerX = (box.minX + box.maxX) * 0.5D;
        double centerY = (box.minY + box.maxY) * 0.5D;
        double centerZ = (box.minZ + box.maxZ) * 0.5D;
        double bottomY = box.minY + WATERWORKS_SAMPLE_INSET;
        double topY = box.maxY - WATERWORKS_SAMPLE_INSET;
        // The eye point is clamped into the inset range so it never falls outside the probed band.
        double eyeY = Mth.clamp(this.getEyeY(), bottomY, topY);

        if (this.waterworks$isDryAt(centerX, bottomY, centerZ)
            || this.waterworks$isDryAt(centerX, centerY, centerZ)
            || this.waterworks$isDryAt(centerX, eyeY, centerZ)
            || this.waterworks$isDryAt(centerX, topY, centerZ)) {
            return true;
        }

        // For a box 0.6 wide, a quarter of the width is 0.15, below 0.18, so corner probes sit
        // 0.15 in from each side. The 0.01 floor keeps very thin boxes from probing their exact
        // edges.
        double insetX = Math.min(WATERWORKS_SAMPLE_INSET, Math.max(0.01D, (box.maxX - box.minX) * 0.25D));
        double insetZ = Math.min(WATERWORKS_SAMPLE_INSET, Math.max(0.01D, (box.maxZ - box.minZ) * 0.25D));
        double minX = box.minX + insetX;
        double maxX = box.maxX - insetX;
        double minZ = box.minZ + insetZ;
        double maxZ = box.maxZ - insetZ;

        return this.waterworks$isDryAt(minX, centerY, minZ)
            || this.waterworks$isDryAt(minX, centerY, maxZ)
            || this.waterworks$isDryAt(maxX, centerY, minZ)
            || this.waterworks$isDryAt(maxX, centerY, maxZ);
    }
}
