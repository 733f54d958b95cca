/*
 * Each client tick, this reads the camera position, the swell climate and nearby hull payloads,
 * then drives seven looping ambience layers, ship wake foam, impact spray and breaking-wave foam
 * and mist, plus a few one-shot sounds. Every particle path shares the per-tick emitted counter,
 * which is checked against the configured VFX budget. One-shot sounds share the shots counter and
 * the ONE_SHOTS list. When the client level changes, playing layers and one-shots are stopped and
 * the per-ship maps are cleared before anything new is emitted. A GUI handler prints the same
 * state when debugging is enabled, and foam patches are handed to OceanFoam.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;
import dev.belsatra.waterworks.network.OceanHullPayload;
import dev.belsatra.waterworks.physics.OceanEnvironment;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.physics.OceanWater;
import dev.belsatra.waterworks.registry.WaterworksParticles;
import dev.belsatra.waterworks.registry.WaterworksSounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;

/** Emits wake, spray and foam effects and the layered ocean ambience on the client. */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class OceanEffects {

    /**
     * The level the cached sounds and maps belong to; tick compares it by identity to detect a
     * world switch.
     */
    private static ClientLevel activeLevel;
    /**
     * Null until mix first turns positive. Each index must match the targets array in tick, and
     * index 6 is the positional hull-wash layer.
     */
    private static Layer[] layers;
    /**
     * Kept so the sounds can be stopped on a level change; oneShot refuses new sounds while it
     * holds eight.
     */
    private static final List<SimpleSoundInstance> ONE_SHOTS = new ArrayList<>();
    /**
     * Count of particles attempted this tick, reset at the start of each tick and compared against
     * oceanVfxBudget by every emitter.
     */
    private static int emitted;
    /**
     * One-shot sounds requested this tick; oneShot allows at most three.
     */
    private static int shots;
    /**
     * Game tick of the last breaker sound, so breakers sound at most once per 45 ticks across the
     * whole area.
     */
    private static long breakerTick;
    /**
     * Last impact tick per ship. The -100 default lets a ship's first impact fire at once.
     */
    private static final Map<UUID, Long> IMPACTS = new HashMap<>();
    /**
     * Previous stern position per ship, so wake streaks can be spread along the path travelled
     * since the last wake tick.
     */
    private static final Map<UUID, Vec3> WAKE_POINTS =
            new HashMap<>();

    private OceanEffects() {
    }

    @SubscribeEvent
    public static void reload(SoundEngineLoadEvent event) {
        // Dropping the array makes tick build and play fresh layers the next time mix is positive.
        layers = null;
        ONE_SHOTS.clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the null and pause checks, so leaving a world still stops every sound and
        // clears per-ship state.
        if (mc.level != activeLevel) {
            if (layers != null) {
                for (Layer layer : layers) {
                    mc.getSoundManager().stop(layer);
                }
            }
            for (SimpleSoundInstance sound : ONE_SHOTS) {
                mc.getSoundManager().stop(sound);
            }
            ONE_SHOTS.clear();
            layers = null;
            activeLevel = mc.level;
            IMPACTS.clear();
            WAKE_POINTS.clear();
            breakerTick = 0L;
        }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        emitted = 0;
        shots = 0;
        // Pruning finished sounds means the cap of eight counts only sounds still playing.
        ONE_SHOTS.removeIf(sound -> !mc.getSoundManager().isActive(sound));
        ClientLevel level = mc.level;
        Vec3 listener = mc.gameRenderer.getMainCamera().getPosition();
        long tick = level.getGameTime();
        boolean enabled = WaterworksConfig.wavesEnabled();
        OceanSwellState.Climate climate = OceanSwellState.climate(level, tick);
        double exposure = OceanEnvironment.exposure(level, listener.x, listener.z);
        boolean inside = WaterworksPhysics.api().isDryInterior(
                level, BlockPos.containing(listener));
        var listenerColumn = OceanWater.column(level, listener.x, listener.z, 0.0F);
        // Inside a dry interior is never underwater. With an active column, a listener at or above
        // its bottom is underwater only below its surface, and one below the bottom falls back to
        // the block's fluid state.
        boolean underwater = !inside && (listenerColumn.active()
                ? (listener.y >= listenerColumn.bottom() ? listener.y < listenerColumn.surface()
                : level.getFluidState(BlockPos.containing(listener)).is(FluidTags.WATER))
                : level.getFluidState(BlockPos.containing(listener)).is(FluidTags.WATER));
        // Is 1 at the surface and falls linearly to 0 at 40 blocks away. For example, 10 blocks
        // above the surface gives 1 - 10/40 = 0.75.
        double heightFade = Math.clamp(1.0
                - Math.abs(listener.y - OceanEnvironment.surfaceHeight(
                level, listener.x, listener.z)) / 40.0, 0.0, 1.0);
        boolean nearWater = inside || OceanEnvironment.surfaceBlockY(
                level, listener.x, listener.z) != Integer.MIN_VALUE;
        // Example: intensity 1.0, heightFade 0.75 and underwater gives 1.0 * 0.75 * 0.25 = 0.1875.
        // Indoors scales by 0.16 instead.
        double mix = enabled && nearWater ? WaterworksConfig.oceanSoundIntensity() * heightFade
                * (inside ? 0.16 : underwater ? 0.25 : 1.0) : 0.0;
        // Layers are created only once there is something to hear. Only the last one is
        // positional.
        if (layers == null && mix > 0.0) {
            layers = new Layer[]{new Layer(WaterworksSounds.OCEAN_GENTLE.get()),
                    new Layer(WaterworksSounds.OCEAN_SWELL.get()),
                    new Layer(WaterworksSounds.OCEAN_WIND.get()),
                    new Layer(WaterworksSounds.OCEAN_STORM.get()),
                    new Layer(WaterworksSounds.OCEAN_RAIN.get()),
                    new Layer(WaterworksSounds.OCEAN_UNDERWATER.get()),
                    new Layer(WaterworksSounds.OCEAN_HULL_WASH.get(), true)};
            for (Layer layer : layers) {
                mc.getSoundManager().play(layer);
            }
        }

        double hullMix = 0.0;
        Vec3 hullPosition = listener;
        Collection<OceanHullPayload> hulls = OceanHullPayload.active(level);
        // Forget ships that no longer have an active payload, so both maps stay bounded by the
        // visible hulls.
        IMPACTS.keySet().removeIf(id -> hulls.stream().noneMatch(hull -> hull.ship().equals(id)));
        WAKE_POINTS.keySet().removeIf(id -> hulls.stream().noneMatch(hull -> hull.ship().equals(id)));
        for (OceanHullPayload hull : hulls) {
            double distance = listener.distanceTo(new Vec3(hull.x(), hull.y(), hull.z()));
            if (distance > 96.0) continue;
            double speed = Math.hypot(hull.vx(), hull.vz());
            // Example: speed 5 gives min(1, 0.6) = 0.6, and distance 24 gives 1 - 24/48 = 0.5, so
            // the mix is 0.3. Hulls 48 to 96 blocks away add no sound but still get wake effects.
            double localHullMix = Math.min(1.0, speed * 0.12) * Math.max(0.0, 1.0 - distance / 48.0);
            if (localHullMix > hullMix) {
                hullMix = localHullMix;
                hullPosition = new Vec3(hull.x(), hull.y(), hull.z());
            }
            // Wake runs on every Nth tick, with N at least 2. The speed floor also keeps the
            // division below away from zero.
            if (enabled && tick % Math.max(2, WaterworksConfig.shipEffectIntervalTicks()) == 0
                    && speed > 0.15 && WaterworksConfig.shipWakeParticleScale() > 0.0) {
                // Unit heading, so the stern is one hull length behind the centre along the
                // velocity.
                double dx = hull.vx() / speed;
                double dz = hull.vz() / speed;
                Vec3 stern = new Vec3(
                        hull.x() - dx * hull.length(), hull.y(), hull.z() - dz * hull.length());
                // put returns the stern from the last wake tick. On a first sample or a jump over
                // 24 blocks, the streak run collapses onto the current stern, so no trail is drawn
                // across a teleport.
                Vec3 previous = WAKE_POINTS.put(hull.ship(), stern);
                double travel = previous == null ? 0.0 : previous.distanceTo(stern);
                if (previous == null || travel > 24.0) previous = stern;
                // One streak step per 2 blocks travelled, from 1 to 8. For example, 7 blocks gives
                // ceil(3.5) = 4 steps.
                int count = Math.min(8, Math.max(1, (int) Math.ceil(Math.min(24.0, travel) / 2.0)));
                // Two sides per step, scaled by the wake particle scale and capped by the per-tick
                // ship particle limit minus two.
                int wakeBudget = Math.min(
                        Math.max(0, WaterworksConfig.shipMaxParticlesPerTick() - 2),
                        (int) Math.ceil(2 * count
                                * WaterworksConfig.shipWakeParticleScale()));
                for (int i = 0; i < count; i++) {
                    Vec3 center = previous.lerp(stern, (i + 0.5) / count);
                    for (int side : new int[]{-1, 1}) {
                        // The local wake budget is only decremented when the global budget still
                        // has room.
                        if (emitted >= WaterworksConfig.oceanVfxBudget() || wakeBudget-- <= 0) continue;
                        // The sideways offset runs along the perpendicular (-dz, dx), at 0.7 of
                        // the hull width on each side.
                        double sideways = side * hull.width() * 0.7;
                        double x = center.x - dz * sideways;
                        double z = center.z + dx * sideways;
                        if (OceanEnvironment.exposure(level, x, z) <= 0.001) continue;
                        emitted++;
                        // Each streak points along the heading, angled 0.35 outward toward its own
                        // side.
                        OceanFoam.addStreak(level, x, z,
                                dx + dz * side * 0.35, dz - dx * side * 0.35,
                                Math.min(6.0, 1.5 + speed * 0.3),
                                Math.min(1.4, 0.18 + speed * 0.05));
                    }
                }
                // Splash at the bow, one length ahead of centre; bubbles at the stern.
                surfaceParticle(level, ParticleTypes.SPLASH,
                        hull.x() + dx * hull.length(), hull.z() + dz * hull.length(),
                        hull.vx() * 0.025, hull.vz() * 0.025,
                        Math.min(0.35, speed * 0.04));
                surfaceParticle(level, ParticleTypes.BUBBLE,
                        hull.x() - dx * hull.length(), hull.z() - dz * hull.length(), 0.0, 0.0, 0.0);
            }
            // Impacts above 0.15 spray at most once per 25 ticks per ship.
            if (enabled && hull.impact() > 0.15
                    && tick - IMPACTS.getOrDefault(hull.ship(), -100L) > 25L) {
                IMPACTS.put(hull.ship(), tick);
                // Example: impact 0.5 gives 8 + 12 = 20 sprays, stopping early if the VFX budget
                // runs out.
                int sprayCount = 8 + (int) (hull.impact() * 24.0F);
                for (int i = 0; i < sprayCount && emitted < WaterworksConfig.oceanVfxBudget(); i++) {
                    double angle = level.random.nextDouble() * Math.PI * 2.0;
                    double spread = 0.06 + hull.impact() * 0.22;
                    double x = hull.impactX() + (level.random.nextDouble() - 0.5) * 2.0;
                    double z = hull.impactZ() + (level.random.nextDouble() - 0.5) * 2.0;
                    surfaceParticle(level, ParticleTypes.SPLASH, x, z,
                            Math.cos(angle) * spread + climate.windX() * 0.08,
                            Math.sin(angle) * spread + climate.windZ() * 0.08,
                            0.12 + hull.impact() * 0.7);
                    // Every sixth spray, i = 0, 6, 12 and so on, also emits mist drifting with the
                    // wind.
                    if (i % 6 == 0 && emitted < WaterworksConfig.oceanVfxBudget()) {
                        emitted++;
                        level.addParticle(WaterworksParticles.MIST.get(), x,
                                hull.impactY() + 0.25, z,
                                Math.cos(angle) * spread * 0.4 + climate.windX() * 0.1,
                                0.04 + hull.impact() * 0.08,
                                Math.sin(angle) * spread * 0.4 + climate.windZ() * 0.1);
                    }
                }
                // Volume is scaled by mix, so with mix 0 oneShot drops the sound.
                oneShot(level, WaterworksSounds.OCEAN_SLAM.get(),
                        hull.impactX(), hull.impactY(), hull.impactZ(),
                        (float) (mix * hull.impact()), 0.7F);
                oneShot(level, WaterworksSounds.CREAK_1.get(),
                        hull.impactX(), hull.impactY(), hull.impactZ(),
                        (float) (mix * hull.impact() * 0.4), 0.85F);
            }
        }

        if (layers != null) {
            // In layer order. The gentle bed fades as swell energy rises. The underwater layer
            // ignores mix and uses the raw intensity.
            double[] targets = new double[]{
                    mix * (0.08 + exposure * 0.16) * (1.0 - climate.energy() * 0.6),
                    mix * exposure * (0.05 + climate.energy() * 0.20),
                    mix * climate.windSpeed() * 0.12,
                    mix * exposure * climate.thunder() * 0.45,
                    mix * climate.rain() * 0.22,
                    enabled && underwater ? WaterworksConfig.oceanSoundIntensity() * 0.25 : 0.0,
                    mix * hullMix * 0.5
            };
            for (int i = 0; i < layers.length; i++) {
                // The hull wash follows the strongest hull, or the listener when none qualifies.
                // Pitch drops to 0.7 underwater.
                layers[i].target(targets[i], i == 6 ? hullPosition : listener, underwater ? 0.7F : 1.0F);
            }
        }
        // No surface effects when waves are off, indoors, or 40 or more blocks from the surface.
        if (!enabled || inside || heightFade == 0.0) return;

        // Twelve random points in a 64 by 64 square centred on the listener.
        for (int i = 0; i < 12; i++) {
            double x = listener.x + (level.random.nextDouble() - 0.5) * 64.0;
            double z = listener.z + (level.random.nextDouble() - 0.5) * 64.0;
            double local = OceanEnvironment.exposure(level, x, z);
            if (local <= 0.001) continue;
            WaveSample wave = WaterworksPhysics.api().sampleWave(level, x, z, tick);
            // The chance to break this tick: the stronger of the sampled breaking and a quarter of
            // the crest scaled by energy.
            double breaking = Math.max(wave.breakingIntensity(), wave.crestIntensity() * climate.energy() * 0.25);
            if (level.random.nextDouble() < breaking) {
                // CLOUD is turned into a foam patch by particle.
                surfaceParticle(level, ParticleTypes.CLOUD, x, z,
                        wave.horizontalX() * 0.05, wave.horizontalZ() * 0.05, 0.002);
                if (climate.energy() > 0.35) {
                    surfaceParticle(level, ParticleTypes.SPLASH, x, z,
                            climate.windX() * 0.08, climate.windZ() * 0.08, 0.08 + breaking * 0.20);
                }
                if (climate.energy() > 0.65 && breaking > 0.12 && level.random.nextFloat() < 0.20F
                        && emitted < WaterworksConfig.oceanVfxBudget()) {
                    emitted++;
                    level.addParticle(WaterworksParticles.MIST.get(), x,
                            OceanEnvironment.surfaceHeight(level, x, z) + wave.height() + 0.15, z,
                            climate.windX() * 0.12, 0.025 + breaking * 0.06, climate.windZ() * 0.12);
                }
                if (tick - breakerTick > 45L && breaking > 0.12) {
                    breakerTick = tick;
                    oneShot(level, WaterworksSounds.OCEAN_BREAKER.get(), x,
                            OceanEnvironment.surfaceHeight(level, x, z) + wave.height(), z,
                            (float) (mix * breaking), 0.8F);
                }
            }
            if (level.random.nextDouble() < climate.rain() * 0.25) {
                surfaceParticle(level, ParticleTypes.SPLASH, x, z, 0.0, 0.0, 0.015);
            }
            if (underwater && climate.energy() > 0.5) {
                particle(level, ParticleTypes.BUBBLE,
                        x, listener.y, z, 0.0, 0.025, 0.0);
            }
        }
    }

    /**
     * Skips columns without a water surface and points inside dry interiors, and places the
     * particle at the current wave height. Note the vx, vz, vy argument order, which is reordered
     * for particle.
     */
    private static void surfaceParticle(ClientLevel level, SimpleParticleType type,
            double x, double z, double vx, double vz, double vy) {
        if (emitted >= WaterworksConfig.oceanVfxBudget()) return;
        if (OceanEnvironment.surfaceBlockY(level, x, z) == Integer.MIN_VALUE) return;
        double y = OceanEnvironment.surfaceHeight(level, x, z)
                + WaterworksPhysics.api().sampleWave(level, x, z, level.getGameTime()).height();
        if (WaterworksPhysics.api().isDryInterior(level, BlockPos.containing(x, y, z))) return;
        // Bubbles start 0.3 below the surface; others sit just above it.
        particle(level, type, x, y + (type == ParticleTypes.BUBBLE ? -0.3
                : 0.02), z, vx, vy, vz);
    }

    private static void particle(ClientLevel level, SimpleParticleType type,
            double x, double y, double z, double vx, double vy, double vz) {
        // The post-increment counts every attempt against the budget, even one that is rejected.
        if (emitted++ >= WaterworksConfig.oceanVfxBudget()) return;
        // CLOUD becomes an OceanFoam patch and SPLASH becomes the mod's SPRAY particle; other
        // types pass through.
        if (type == ParticleTypes.CLOUD) {
            OceanFoam.add(level, x, z);
        } else {
            level.addParticle(type == ParticleTypes.SPLASH
                    ? WaterworksParticles.SPRAY.get() : type, x, y, z, vx, vy, vz);
        }
    }

    private static void oneShot(ClientLevel level, SoundEvent sound,
            double x, double y, double z, float volume, float pitch) {
        // Near-silent sounds are dropped, and there are at most three starts per tick with eight
        // alive at once.
        if (volume <= 0.005 || shots++ >= 3 || ONE_SHOTS.size() >= 8) return;
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.AMBIENT,
                Math.min(1.0F, volume), pitch * (0.95F + level.random.nextFloat() * 0.1F), level.random,
                BlockPos.containing(x, y, z));
        ONE_SHOTS.add(instance);
        Minecraft.getInstance().getSoundManager().play(instance);
    }

    @SubscribeEvent
    public static void debug(RenderGuiEvent.Post event) {
        // Runs only with the debug option on and after tick has seen a level.
        if (!WaterworksConfig.oceanDebug() || activeLevel == null) return;
        Minecraft mc = Minecraft.getInstance();
        OceanSwellState.Climate c = OceanSwellState.climate(activeLevel, activeLevel.getGameTime());
        event.getGuiGraphics().drawString(mc.font, String.format(
                "Ocean E %.2f wind %.2f  VFX %d/%d sounds %d  hulls %d  surface %s",
                c.energy(), c.windSpeed(), emitted, WaterworksConfig.oceanVfxBudget(),
                layers == null ? 0 : layers.length,
                OceanHullPayload.active(activeLevel).size(),
                WaterworksConfig.oceanRendering() ? OceanRenderBackend.name() : "vanilla"), 8, 8,
                0xFFFFFFFF);
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        OceanEnvironment.WaterColumn column = OceanEnvironment.sample(
                activeLevel, camera.x, camera.z);
        WaveSample wave = WaterworksPhysics.api().sampleWave(
                activeLevel, camera.x, camera.z, activeLevel.getGameTime());
        event.getGuiGraphics().drawString(mc.font,
                WaterWaveSurfaceRenderer.debugStats() + " foam=" + OceanFoam.count(), 8, 20, 0xFFFFFFFF);
        event.getGuiGraphics().drawString(mc.font, String.format(
                        "Gerstner 4  height %.2f normal %.2f/%.2f/%.2f depth %.1f coast %.2f break %.2f",
                        wave.height(), wave.normal().x, wave.normal().y, wave.normal().z,
                        column.depth(), column.exposure(), wave.breakingIntensity()),
                8, 32, 0xFFFFFFFF);
    }

    /**
     * A looping ambient sound whose volume eases toward a target set each tick by OceanEffects.
     */
    private static final class Layer extends AbstractTickableSoundInstance {
        private float target;

        Layer(SoundEvent sound) {
            this(sound, false);
        }

        Layer(SoundEvent sound, boolean positional) {
            super(sound, SoundSource.AMBIENT, RandomSource.create());
            looping = true;
            delay = 0;
            // Starts almost silent. canStartSilent lets the engine start it at that volume, so it
            // can fade in.
            volume = 0.0001F;
            // Only the hull-wash layer attenuates with distance; the others play at the listener
            // with no falloff.
            attenuation = positional ? SoundInstance.Attenuation.LINEAR
                    : SoundInstance.Attenuation.NONE;
        }

        /**
         * Moves the sound to the given position and sets the pitch directly; only the volume is
         * smoothed.
         */
        void target(double value, Vec3 listener, float tone) {
            target = (float) value;
            x = listener.x;
            y = listener.y;
            z = listener.z;
            pitch = tone;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Closes 3.5 percent of the gap each tick. From 0 toward 1 the volume is 0.035 after
            // one tick and about 0.5 after 20.
            volume += (target - volume) * 0.035F;
        }
    }
}
