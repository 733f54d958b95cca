// Stand-in for Minecraft's net.minecraft.core.HolderLookup: the lookup context handed to NBT save/load.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        /** The stand-in host needs no registry access while saving or loading NBT. */
        Provider EMPTY = new Provider() {
        };
    }
}
