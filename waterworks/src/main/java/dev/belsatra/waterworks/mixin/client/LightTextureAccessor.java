/*
 * Exposes LightTexture's private lightTextureLocation field through a generated getter, so other
 * code can read the light texture's resource location.
 */
package dev.belsatra.waterworks.mixin.client;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightTexture.class)
public interface LightTextureAccessor {
    @Accessor("lightTextureLocation")
    ResourceLocation waterworks$getLightTextureLocation();
}
