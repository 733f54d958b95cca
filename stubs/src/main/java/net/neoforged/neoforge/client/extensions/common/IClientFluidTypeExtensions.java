// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: how a fluid is
// drawn: its textures and tint. Water is tinted with the default biome water colour, 0x3F76E4.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };
    IClientFluidTypeExtensions WATER = new IClientFluidTypeExtensions() {
        @Override
        public ResourceLocation getStillTexture() {
            return ResourceLocation.withDefaultNamespace("block/water_still");
        }

        @Override
        public ResourceLocation getFlowingTexture() {
            return ResourceLocation.withDefaultNamespace("block/water_flow");
        }

        @Override
        public int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
            return 0xFF3F76E4;
        }
    };

    static IClientFluidTypeExtensions of(FluidState state) {
        return state.is(FluidTags.WATER) ? WATER : DEFAULT;
    }

    default ResourceLocation getStillTexture() {
        return ResourceLocation.withDefaultNamespace("missingno");
    }

    default ResourceLocation getFlowingTexture() {
        return getStillTexture();
    }

    /** ARGB colour the fluid's textures are multiplied by at a place. */
    default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) {
        return 0xFFFFFFFF;
    }
}
