// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: many 16 x 16 sprites packed into one
// texture. The stand-in places each sprite in the next free cell of a 64 x 64 grid the first time it is asked for.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final int CELLS = 64;
    private static final int SPRITE_SIZE = 16;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location, int id) {
        super(id);
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, key -> {
            int cell = sprites.size();
            float u0 = (float) (cell % CELLS) / CELLS;
            float v0 = (float) (cell / CELLS) / CELLS;
            return new TextureAtlasSprite(location, key, u0, u0 + 1.0F / CELLS, v0, v0 + 1.0F / CELLS, SPRITE_SIZE);
        });
    }
}
