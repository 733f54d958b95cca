// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceGroups: the registry of force groups.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ForceGroups {
    public static final Registry<ForceGroup> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("sable", "force_group")));

    private ForceGroups() {
    }
}
