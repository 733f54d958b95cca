// Stand-in for Minecraft's net.minecraft.client.Camera: where the client looks from; it follows an entity's eyes.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float partialTickTime;

    /** Places the camera at the entity's eyes. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.partialTickTime = partialTick;
        this.position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(position);
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    /** Water when the camera lies below the surface of the water in its block. */
    public FogType getFluidInCamera() {
        if (entity == null) {
            return FogType.NONE;
        }
        BlockPos pos = getBlockPosition();
        FluidState fluid = entity.level().getFluidState(pos);
        return fluid.is(FluidTags.WATER) && position.y < pos.getY() + fluid.getHeight(entity.level(), pos) ? FogType.WATER : FogType.NONE;
    }
}
