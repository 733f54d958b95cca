/*
 * Registers the mod's sound events in the waterworks namespace through one deferred register.
 * Every field goes through the private register helper, which uses the same string as the registry
 * name and as the event's own location.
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

    /**
     * The ids creak1 and creak2 have no underscore, unlike their constant names; the string, not
     * the constant, is what gets registered.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CREAK_1 = register("creak1");

    public static final DeferredHolder<SoundEvent, SoundEvent> CREAK_2 = register("creak2");

    public static final DeferredHolder<SoundEvent, SoundEvent> IMPLOSION = register("implosion");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_HORN = register("ship_horn");

    public static final DeferredHolder<SoundEvent, SoundEvent> SUBMERGE_ALARM = register("submerge_alarm");

    /**
     * Changing any string argument changes the registered id, so anything that looks the event up
     * by id must change with it.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_GENTLE = register("ocean_gentle");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_SWELL = register("ocean_swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_WIND = register("ocean_wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_STORM = register("ocean_storm");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_RAIN = register("ocean_rain");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_UNDERWATER = register("ocean_underwater");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_HULL_WASH = register("ocean_hull_wash");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_BREAKER = register("ocean_breaker");
    public static final DeferredHolder<SoundEvent, SoundEvent> OCEAN_SLAM = register("ocean_slam");


    private WaterworksSounds() {
    }

    /**
     * The id is built once and captured by the supplier, so the registered name and the event's
     * location always match. The event is variable-range, so how far it carries follows the volume
     * it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        var id = ResourceLocation.fromNamespaceAndPath("waterworks", name);
        return SOUND_EVENTS.register(
                name,
                () -> SoundEvent.createVariableRangeEvent(id)
        );
    }
}
