/*
 * Registers the mod's sound events in the built-in sound event registry through one helper. The
 * helper gives each event the same waterworks:<name> location as its registry id, so a sounds.json
 * entry under that key supplies the audio.
 */
package dev.belsatra.waterworks.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WaterworksSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "waterworks");

    public static final DeferredHolder<SoundEvent, SoundEvent> ALARM_KLAXON = register("alarm_klaxon");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREAK_1 = register("creak1");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREAK_2 = register("creak2");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLOSION = register("implosion");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_HORN = register("ship_horn");
    public static final DeferredHolder<SoundEvent, SoundEvent> SUBMERGE_ALARM = register("submerge_alarm");

    private WaterworksSounds() {}

    /**
     * createVariableRangeEvent gives the event no fixed range, so how far it is heard follows the
     * volume it is played at. The id is built outside the lambda, so the supplier only captures
     * it.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        var id = ResourceLocation.fromNamespaceAndPath("waterworks", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
