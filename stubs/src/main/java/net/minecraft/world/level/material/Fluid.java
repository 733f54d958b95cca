// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a kind of fluid.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private FluidState defaultFluidState;

    protected final void registerDefaultState(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    /**
     * Left to subclasses; Minecraft checks the fluid's registry tags.
     */
    public abstract boolean is(TagKey<Fluid> tag);

    protected abstract BlockState createLegacyBlock(FluidState state);
}
