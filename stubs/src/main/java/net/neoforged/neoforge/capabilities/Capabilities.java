// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: the built-in capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class FluidHandler {
        /**
         * Only the fluid handler block capability exists here, while NeoForge also offers others.
         */
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"));

        private FluidHandler() {
        }
    }
}
