// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: the loaded textures. A texture is
// loaded (given the next id) the first time it is asked for; the block and particle atlases are atlases.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private int nextId = 1;

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, key -> key.equals(TextureAtlas.LOCATION_BLOCKS) || key.equals(TextureAtlas.LOCATION_PARTICLES)
                ? new TextureAtlas(key, nextId++) : new AbstractTexture(nextId++));
    }
}
