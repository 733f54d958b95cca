// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: NeoForge's own registry entries (the empty and
// water fluid types).
package net.neoforged.neoforge.common;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NeoForgeMod {
    public static final DeferredHolder<FluidType, FluidType> EMPTY_TYPE = fluidType("empty", "block.minecraft.air");
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = fluidType("water", "block.minecraft.water");

    private NeoForgeMod() {
    }

    private static DeferredHolder<FluidType, FluidType> fluidType(String name, String descriptionId) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Registers as soon as the class loads; NeoForge registers these during its registry
        // event.
        NeoForgeRegistries.FLUID_TYPES.register(id, new FluidType(descriptionId));
        return DeferredHolder.create(ResourceKey.create(NeoForgeRegistries.Keys.FLUID_TYPES, id));
    }
}
