// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: a fluid with a source form and flowing
// forms of amount 1-8.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    public abstract Fluid getSource();

    public abstract Fluid getFlowing();

    public FluidState getSource(boolean falling) {
        return new FluidState(getSource(), 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount, falling);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    protected abstract BlockState legacyBlock();

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        // Any falling fluid gives level 8 here, where Minecraft gives 16 minus the amount.
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return legacyBlock().setValue(net.minecraft.world.level.block.LiquidBlock.LEVEL, level);
    }
}
