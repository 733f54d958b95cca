// Stand-in for Minecraft's net.minecraft.world.level.material.WaterFluid: water, still or flowing.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class WaterFluid extends FlowingFluid {
    @Override
    public Fluid getSource() {
        return Fluids.WATER;
    }

    @Override
    public Fluid getFlowing() {
        return Fluids.FLOWING_WATER;
    }

    /**
     * Matches only the water tag itself, where Minecraft asks the fluid's registry holder for tag
     * membership.
     */
    @Override
    public boolean is(TagKey<Fluid> tag) {
        return tag.equals(FluidTags.WATER);
    }

    @Override
    protected BlockState legacyBlock() {
        return Blocks.WATER.defaultBlockState();
    }

    public static class Source extends WaterFluid {
        public Source() {
            registerDefaultState(new FluidState(this, 8, false));
        }
    }

    public static class Flowing extends WaterFluid {
        public Flowing() {
            registerDefaultState(new FluidState(this, 1, false));
        }
    }
}
