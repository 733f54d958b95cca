// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound being played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    boolean isLooping();

    float getVolume();

    float getPitch();

    enum Attenuation {
        NONE, LINEAR
    }
}
