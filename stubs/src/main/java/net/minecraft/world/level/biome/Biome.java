// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome; the stand-in keeps only its identity.
package net.minecraft.world.level.biome;

public final class Biome {
}
