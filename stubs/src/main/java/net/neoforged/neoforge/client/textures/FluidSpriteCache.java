// Stand-in for NeoForge's net.neoforged.neoforge.client.textures.FluidSpriteCache: a fluid's still and flowing sprites
// in the block atlas.
package net.neoforged.neoforge.client.textures;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

public final class FluidSpriteCache {
    private FluidSpriteCache() {
    }

    /** The still sprite, then the flowing one. */
    public static TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter level, BlockPos pos, FluidState fluid) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid);
        // Ignores level and pos; NeoForge passes them to the texture lookups and appends a third,
        // overlay sprite.
        return new TextureAtlasSprite[] {atlas.getSprite(extensions.getStillTexture()), atlas.getSprite(extensions.getFlowingTexture())};
    }
}
