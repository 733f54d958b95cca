// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: the loaded textures.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
