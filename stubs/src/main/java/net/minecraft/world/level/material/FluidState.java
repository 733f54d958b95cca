// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a fluid with its amount (8 = full).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return fluid;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && fluid == ((fluid instanceof FlowingFluid flowing) ? flowing.getSource() : fluid);
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    /** Full height when the same fluid lies above, else the fluid's own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    /** The horizontal push of the fluid: toward neighbours whose surface is lower. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return Vec3.ZERO;
        }
        double flowX = 0.0D;
        double flowZ = 0.0D;
        float ownHeight = getOwnHeight();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.relative(direction);
            FluidState other = level.getFluidState(neighbour);
            // Minecraft's flow also looks at the fluid below an open neighbour and pulls falling
            // fluid downward, and this stub does neither.
            if (other.isEmpty() ? !level.getBlockState(neighbour).blocksMotion() : fluid.isSame(other.getType())) {
                float drop = ownHeight - (other.isEmpty() ? 0.0F : other.getOwnHeight());
                if (drop != 0.0F && !(isSource() && other.isSource())) {
                    flowX += direction.getStepX() * drop;
                    flowZ += direction.getStepZ() * drop;
                }
            }
        }
        return new Vec3(flowX, 0.0D, flowZ).normalize();
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState other && other.fluid == fluid && other.amount == amount && other.falling == falling;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(fluid, amount, falling);
    }
}
