// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in the world with a position, motion and a
// bounding box. Each tick it measures the fluid around its box and its eyes, as the game does; the mod's mixins hook
// these methods (baseTick, updateFluidHeightAndDoFluidPushing, updateFluidOnEyes, isInWater ...).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Entity {
    private Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    private boolean swimming;
    private boolean sprinting;
    public float fallDistance;
    protected final float width;
    protected final float height;
    protected final float eyeHeight;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private double waterHeight;
    private final Set<TagKey<Fluid>> fluidOnEyes = new HashSet<>();

    protected Entity(Level level, float width, float height, float eyeHeight) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public AABB getBoundingBox() {
        double half = width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The horizontal direction the entity looks toward. */
    public net.minecraft.core.Direction getDirection() {
        return net.minecraft.core.Direction.fromYRot(yRot);
    }

    public Vec3 getLookAngle() {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void addDeltaMovement(Vec3 movement) {
        setDeltaMovement(deltaMovement.add(movement));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** Sable's hook: a point on a ship (in its plot) is measured where the ship puts it in the world. */
    public double distanceToSqr(double px, double py, double pz) {
        Vec3 target = Sable.HELPER.projectOutOfSubLevel(level, new Vec3(px, py, pz));
        double dx = x - target.x;
        double dy = y - target.y;
        double dz = z - target.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isSpectator() {
        return false;
    }

    public void tick() {
        baseTick();
    }

    /**
     * Minecraft's baseTick also handles fire and portals; this stub runs only the fluid steps.
     */
    public void baseTick() {
        updateInWaterStateAndDoFluidPushing();
        updateFluidOnEyes();
        updateSwimming();
    }

    /**
     * Minecraft also splashes, resets fall distance and puts out fire on touching water; here only
     * the flag is set.
     */
    protected void updateInWaterStateAndDoFluidPushing() {
        updateFluidHeightAndDoFluidPushing();
        wasTouchingWater = waterHeight > 0.0D;
    }

    /** NeoForge's pass over every fluid type touching the box: heights, then the push of the flow. */
    public void updateFluidHeightAndDoFluidPushing() {
        waterHeight = 0.0D;
        AABB box = getBoundingBox().inflate(-0.001D);
        Vec3 push = Vec3.ZERO;
        int pushes = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(box.minX); bx < Mth.ceil(box.maxX); bx++) {
            for (int by = Mth.floor(box.minY); by < Mth.ceil(box.maxY); by++) {
                for (int bz = Mth.floor(box.minZ); bz < Mth.ceil(box.maxZ); bz++) {
                    pos.set(bx, by, bz);
                    FluidState fluid = this.level().getFluidState(pos);
                    if (fluid.is(FluidTags.WATER)) {
                        double top = by + fluid.getHeight(this.level(), pos);
                        if (top >= box.minY) {
                            waterHeight = Math.max(top - box.minY, waterHeight);
                            push = push.add(fluid.getFlow(this.level(), pos));
                            pushes++;
                        }
                    }
                }
            }
        }
        // Unlike the game, only water counts, shallow flow is not scaled by depth, players' push
        // is normalized too and weak currents get no minimum push.
        if (pushes > 0 && push.length() > 0.0D) {
            addDeltaMovement(push.scale(1.0D / pushes).normalize().scale(0.014D));
        }
    }

    /** Vanilla's pass for one fluid tag; answers whether that fluid touches the box. */
    public boolean updateFluidHeightAndDoFluidPushing(TagKey<Fluid> fluidTag, double motionScale) {
        // motionScale is ignored and any tag but water gives false; Minecraft measures the given
        // tag at that scale.
        if (!fluidTag.equals(FluidTags.WATER)) {
            return false;
        }
        updateFluidHeightAndDoFluidPushing();
        return waterHeight > 0.0D;
    }

    public double getFluidHeight(TagKey<Fluid> fluidTag) {
        return fluidTag.equals(FluidTags.WATER) ? waterHeight : 0.0D;
    }

    protected void updateFluidOnEyes() {
        wasEyeInWater = isEyeInFluid(FluidTags.WATER);
        fluidOnEyes.clear();
        double eyeY = getEyeY() - 0.11111111D;
        BlockPos pos = BlockPos.containing(getX(), eyeY, getZ());
        FluidState fluid = this.level().getFluidState(pos);
        double top = pos.getY() + fluid.getHeight(this.level(), pos);
        // Only water is recorded; Minecraft adds every tag of the fluid at the eyes, so lava never
        // counts here.
        if (top > eyeY && fluid.is(FluidTags.WATER)) {
            fluidOnEyes.add(FluidTags.WATER);
        }
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluidTag) {
        return fluidOnEyes.contains(fluidTag);
    }

    /** NeoForge: the fluid type around the eyes. */
    public FluidType getEyeInFluidType() {
        return isEyeInFluid(FluidTags.WATER) ? NeoForgeMod.WATER_TYPE.value() : NeoForgeMod.EMPTY_TYPE.value();
    }

    public void updateSwimming() {
        // Minecraft keeps a swimming entity swimming while it sprints in water with its eyes out;
        // here the eyes must stay under.
        setSwimming(isSprinting() && isUnderWater());
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInWaterOrBubble() {
        return isInWater();
    }

    public boolean isInWaterRainOrBubble() {
        return isInWater() || (level.isRaining() && level.canSeeSky(blockPosition()));
    }

    public boolean isUnderWater() {
        return wasEyeInWater && isInWater();
    }
}
