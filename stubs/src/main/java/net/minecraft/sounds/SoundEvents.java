// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_LEATHER = register("item.armor.equip_leather");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = register("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = register("entity.generic.explode");

    private SoundEvents() {
    }

    private static SoundEvent registerEvent(String name) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.SOUND_EVENT, event.location(), event);
    }

    private static Holder.Reference<SoundEvent> register(String name) {
        SoundEvent event = registerEvent(name);
        // Minecraft returns the registry's own holder; this is a separate reference with an empty
        // tag set.
        return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, event.location()), event, Set.of());
    }
}
