// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a named sound.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location, float range) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        // Fixed at 16 here; in the game a variable-range sound's range grows with volume.
        return new SoundEvent(location, 16.0F);
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
