/*
 * Declares the mod's two particle types in the waterworks namespace through one deferred register,
 * exposing each as a supplier that resolves to the registered type.
 */
package dev.belsatra.waterworks.registry;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WaterworksParticles {
    /**
     * Entries added through TYPES only become real after TYPES itself is registered with the mod
     * event bus.
     */
    public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "waterworks");

    public static final Supplier<SimpleParticleType> SPRAY =
            TYPES.register("ocean_spray", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> MIST =
            TYPES.register("ocean_mist", () -> new SimpleParticleType(false));

    private WaterworksParticles() {
    }
}
