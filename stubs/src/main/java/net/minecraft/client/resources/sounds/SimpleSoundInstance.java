// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a plain sound, at a place or
// in the UI.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, BlockPos pos) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = pos.getX() + 0.5D;
        this.y = pos.getY() + 0.5D;
        this.z = pos.getZ() + 0.5D;
    }

    private SimpleSoundInstance(SoundEvent sound, float pitch) {
        super(sound, SoundSource.MASTER, RandomSource.create());
        this.pitch = pitch;
        this.volume = 0.25F;
        this.attenuation = SoundInstance.Attenuation.NONE;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.value(), pitch);
    }
}
