/*
 * Client particle used for both ocean spray droplets and wind-blown mist, with the mist flag set
 * by whichever registered provider builds it. Each tick it drifts with the swell climate's wind
 * and fades in and out. It is removed when waves are disabled, when the VFX budget is zero, when
 * it lands, or when it sinks below an active ocean column's surface. Falling droplets that hit the
 * water sometimes leave a foam streak.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.physics.OceanWater;
import dev.belsatra.waterworks.registry.WaterworksParticles;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleGroup;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class OceanSprayParticle extends TextureSheetParticle {
    /**
     * Caps how many of these particles the particle engine keeps alive at once, counting both
     * kinds together.
     */
    private static final ParticleGroup GROUP = new ParticleGroup(2048);
    private final boolean mist;
    private final float initialSize;

    private OceanSprayParticle(ClientLevel level, double x, double y, double z, double vx, double vy,
                               double vz, SpriteSet sprites, boolean mist) {
        super(level, x, y, z);
        this.mist = mist;
        xd = vx; yd = vy; zd = vz;
        // Mist lives 35 to 69 ticks and droplets 22 to 45.
        lifetime = mist ? 35 + random.nextInt(35) : 22 + random.nextInt(24);
        gravity = mist ? 0.015f : 0.65f;
        friction = mist ? 0.97f : 0.985f;
        quadSize = initialSize = mist ? 0.35f + random.nextFloat() * 0.5f : 0.025f + random.nextFloat() * 0.055f;
        setSize(0.035f, 0.035f);
        setColor(0.86f, 0.94f, 1.0f);
        // Starts invisible, and tick fades it in.
        alpha = 0f;
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        if (!WaterworksConfig.wavesEnabled() || WaterworksConfig.oceanVfxBudget() == 0) {
            remove();
            return;
        }
        OceanSwellState.Climate climate = OceanSwellState.climate(level, level.getGameTime());
        xd += climate.windX() * (mist ? 0.003 : 0.0005);
        zd += climate.windZ() * (mist ? 0.003 : 0.0005);
        super.tick();
        // Fades in over the first 3 ticks and out over the last 12, so a droplet at age 1 has
        // alpha 0.85 × 1/3 ≈ 0.28.
        alpha = (mist ? 0.22f : 0.85f) * Math.min(1f, age / 3f)
                * Math.min(1f, (lifetime - age) / 12f);
        // Mist grows by 2.5% of its starting size per tick, so at age 40 it is twice as large;
        // droplets keep their size.
        quadSize = initialSize * (mist ? 1f + age * 0.025f : 1f);
        if (onGround) {
            remove();
            return;
        }
        OceanWater.Column column = OceanWater.column(level, x, z, 0f);
        // The age check keeps a particle that starts at or below the surface from being removed in
        // its first ticks.
        if (column.active() && y < column.surface() && age > 2) {
            // About one in twelve falling droplets that reach the water leaves a foam streak along
            // its horizontal velocity.
            if (!mist && yd < 0 && random.nextInt(12) == 0) {
                OceanFoam.addStreak(level, x, z, xd, zd, 0.30, 0.12);
            }
            remove();
        }
    }

    @Override
    public Optional<ParticleGroup> getParticleGroup() {
        return Optional.of(GROUP);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(WaterworksParticles.SPRAY.get(), sprites -> (type, level, x, y, z, vx, vy, vz)
                -> new OceanSprayParticle(level, x, y, z, vx, vy, vz, sprites, false));
        event.registerSpriteSet(WaterworksParticles.MIST.get(), sprites -> (type, level, x, y, z, vx, vy, vz)
                -> new OceanSprayParticle(level, x, y, z, vx, vy, vz, sprites, true));
    }
}
