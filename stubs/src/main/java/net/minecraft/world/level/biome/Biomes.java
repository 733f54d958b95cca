// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: the vanilla biomes the stand-in world offers,
// with the biome tags that vanilla gives them.
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> SWAMP = key("swamp");

    /**
     * Each holder carries only the tags listed here, fewer than vanilla's tag data gives, so
     * plains matches none here, though vanilla puts it in the overworld tag.
     */
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = Map.of(
            PLAINS, holder(PLAINS, Set.of()),
            OCEAN, holder(OCEAN, Set.of(BiomeTags.IS_OCEAN)),
            DEEP_OCEAN, holder(DEEP_OCEAN, Set.of(BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN)),
            RIVER, holder(RIVER, Set.of(BiomeTags.IS_RIVER)),
            BEACH, holder(BEACH, Set.of(BiomeTags.IS_BEACH)),
            SWAMP, holder(SWAMP, Set.of(BiomeTags.HAS_CLOSER_WATER_FOG)));

    private Biomes() {
    }

    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        // Any key outside these six gives null; vanilla's Biomes holds only keys and resolves
        // holders through the biome registry.
        return HOLDERS.get(key);
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }

    private static Holder<Biome> holder(ResourceKey<Biome> key, Set<TagKey<Biome>> tags) {
        return new Holder.Reference<>(key, new Biome(), tags);
    }
}
