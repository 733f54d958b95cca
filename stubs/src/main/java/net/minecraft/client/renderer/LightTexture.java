// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: the light map texture shaders read packed light
// values from.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    private final ResourceLocation lightTextureLocation = ResourceLocation.withDefaultNamespace("dynamic/light_map_1");

    /** Binds the light map to texture slot 2, where shaders read light. */
    public void turnOnLightLayer() {
        RenderSystem.setShaderTexture(2, lightTextureLocation);
    }

    /** Packs block and sky light (0-15 each) the way vertices carry them. */
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
