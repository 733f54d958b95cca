/*
 * Keeps a per-level ocean climate made up of swell energy, wind, rain and thunder. The server
 * advances it at most once every 20 game ticks toward a target built from HighSeasWindField, and
 * sends each new frame to the players in that dimension. Clients store received frames through
 * accept. A Frame blends its from and to climates over 20 ticks. climate evaluates the frame with
 * a one-entry cache, and sample turns the energy into cached wave gains from which height and
 * strength are derived. All maps are weak-keyed by level, and their mutating methods are
 * synchronized on the class.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.network.OceanStatePayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class OceanSwellState {
    /**
     * A negative energy removes the override. Otherwise, energy must lie in 0..1, because it is
     * also used as rain and thunder, and the Climate constructor throws before anything is stored.
     * Both ends of the frame are the forced climate, so it takes effect at once and stays the
     * target for 1200 ticks.
     */
    public static synchronized void force(ServerLevel level, double energy) {
        if (energy < 0.0) OVERRIDES.remove(level);
        else {
            Climate c = new Climate(energy, 1.0, 0.0,
                    0.3 + energy, energy, energy);
            OVERRIDES.put(level, new Override(energy, level.getGameTime() + 1200L));
            Frame frame = new Frame(level.getGameTime(), c, c);
            STATES.put(level, frame);
            // Removing the cached spectrum forces sample to rebuild it from the new frame.
            SPECTRA.remove(level);
            PacketDistributor.sendToPlayersInDimension(level,
                    new OceanStatePayload(level.dimension().location(), frame));
        }
    }

    public record Climate(double energy, double windX, double windZ, double windSpeed, double rain, double thunder) {
        public Climate {
            // The compact constructor rejects any value that is not finite or lies outside the
            // protocol limits. It therefore guards both saved data and received frames.
            if (!Double.isFinite(energy) || !Double.isFinite(windX) || !Double.isFinite(windZ)
                    || !Double.isFinite(windSpeed) || !Double.isFinite(rain) || !Double.isFinite(thunder))
                throw new IllegalArgumentException("Non-finite ocean climate");
            if (energy < 0.0 || energy > 1.0 || rain < 0.0 || rain > 1.0 || thunder < 0.0 || thunder > 1.0
                    || Math.abs(windX) > 1.01 || Math.abs(windZ) > 1.01 || windSpeed < 0.0 || windSpeed > 3.0)
                throw new IllegalArgumentException("Ocean climate outside protocol bounds");
        }

        static Climate calm() { return new Climate(0.0, 1.0, 0.0, 0.3, 0.0, 0.0); }

        /**
         * Component-wise blend, where t = 0 gives this climate and t = 1 gives b.
         */
        Climate lerp(Climate b, double t) {
            return new Climate(energy + (b.energy - energy) * t, windX + (b.windX - windX) * t,
                    windZ + (b.windZ - windZ) * t, windSpeed + (b.windSpeed - windSpeed) * t,
                    rain + (b.rain - rain) * t, thunder + (b.thunder - thunder) * t);
        }
    }

    public record Frame(long tick, Climate from, Climate to) {
        public Climate at(double now) {
            // The fraction of 20 ticks elapsed since the frame started, clamped to 0..1. For
            // example, now = tick + 5 gives 0.25.
            return from.lerp(to, Math.clamp((now - tick) / 20.0, 0.0, 1.0));
        }
    }

    public record Spectrum(double primaryX, double primaryZ, double secondaryX, double secondaryZ, double primaryGain,
                           double secondaryGain,
                           double windSeaGain, double chopGain, double energy) {
        /**
         * The unit directions come from the seed. All gains are 1.0 and the energy is 0.45.
         */
        public static Spectrum calm(long seed) {
            double primary = HighSeasWaveField.swellDirectionAngle(seed, 0), secondary = HighSeasWaveField.swellDirectionAngle(seed, 1);
            return new Spectrum(Math.cos(primary), Math.sin(primary), Math.cos(secondary), Math.sin(secondary),
                    1.0, 1.0, 1.0, 1.0, 0.45);
        }
    }

    private static final Map<Level, Frame> STATES = new WeakHashMap<>();
    private static final Map<Level, ClimateCache> CLIMATES = new WeakHashMap<>();
    private static final Map<Level, SpectrumCache> SPECTRA = new WeakHashMap<>();
    private static final Map<Level, Override> OVERRIDES = new WeakHashMap<>();

    private static final Climate CALM = Climate.calm();

    private record Override(double energy, long until) {
    }

    private OceanSwellState() {
    }

    public static synchronized void tick(ServerLevel level) {
        long tick = level.getGameTime();
        Frame old = STATES.get(level);
        // Runs at most once per 20-tick window. A game time earlier than the frame start forces an
        // update.
        if (old != null && tick >= old.tick() && tick - old.tick() < 20L) return;
        // On the first update, the saved climate is used. After that, the update starts from the
        // currently blended value, so the motion stays continuous.
        Climate from = old == null ? OceanSavedData.get(level).climate : old.at(tick);
        var wind = HighSeasWindField.sample(level, 0.0, 0.0,
                WaterworksWaveField.preparedTime(tick, WaterworksConfig.waveSpeed()));
        // Exponential smoothing per 20-tick step. For example, 200 transition ticks gives r ≈
        // 0.095, so each step closes about 9.5% of the gap to the target.
        double r = 1.0 - Math.exp(-20.0 / WaterworksConfig.oceanTransitionTicks());
        // The target energy is strength × 0.15 + rain × 0.25 + thunder × 0.65, capped at 1.
        // Strength 1 with rain 1 and no thunder gives 0.4.
        Climate target = new Climate(Math.min(1.0, wind.strength() * 0.15 + wind.rain() * 0.25 + wind.thunder() * 0.65),
                wind.dirX(), wind.dirZ(), wind.strength(), wind.rain(), wind.thunder());
        Override override = OVERRIDES.get(level);
        // An expired override is dropped before the target is chosen.
        if (override != null && tick > override.until()) {
            OVERRIDES.remove(level);
            override = null;
        }
        if (override != null)
            target = new Climate(override.energy(), wind.dirX(), wind.dirZ(), 0.3 + override.energy(),
                    override.energy(), override.energy());
        Climate to = from.lerp(target, r);
        Frame frame = new Frame(tick, from, to);
        STATES.put(level, frame);
        SPECTRA.remove(level);
        OceanSavedData saved = OceanSavedData.get(level);
        // The saved climate is the frame's end value, which then becomes the starting point after
        // a reload.
        saved.climate = to;
        saved.setDirty();
        PacketDistributor.sendToPlayersInDimension(level,
                new OceanStatePayload(level.dimension().location(), frame));
    }

    /**
     * Because tick always leaves a frame in STATES, the result is not null.
     */
    public static synchronized Frame snapshot(ServerLevel level) {
        tick(level);
        return STATES.get(level);
    }

    public static double height(Level level) {
        Spectrum s = sample(level);
        // With a storm gain of 3 and energy 0.5, stormGain is 1 + 2 × 0.25 = 1.5. The second bound
        // caps strength × envelope × height at oceanMaxHeight, and the floor of 0.001 avoids
        // dividing by zero.
        double envelope = 0.555 * s.primaryGain() + 0.306 * s.secondaryGain() + 0.265 * s.windSeaGain() + 0.079 * s.chopGain();
        double stormGain = 1.0 + (WaterworksConfig.oceanStormGain() - 1.0) * s.energy() * s.energy();
        return Math.min(WaterworksConfig.waveHeight() * stormGain, WaterworksConfig.oceanMaxHeight() / Math.max(0.001, strength(level) * envelope));
    }

    public static synchronized void accept(Level level, Frame frame) {
        Frame old = STATES.get(level);
        // Frames older than the stored one are ignored, so packets that arrive late cannot roll
        // the climate back.
        if (old == null || frame.tick() >= old.tick()) {
            STATES.put(level, frame);
            SPECTRA.remove(level);
        }
    }

    public static synchronized Climate climate(Level level, double tick) {
        Frame frame = STATES.get(level);
        if (frame == null) return CALM;
        ClimateCache cached = CLIMATES.get(level);
        // The cache only hits for the very same Frame object and the exact same tick.
        if (cached != null && cached.frame() == frame && cached.tick() == tick) return cached.value();
        Climate value = frame.at(tick);
        CLIMATES.put(level, new ClimateCache(frame, tick, value));
        return value;
    }

    public static synchronized Spectrum sample(Level level) {
        long seed = WaterworksWaveField.preparedSeed(level, WaterworksConfig.waveSeed());
        long tick = level.getGameTime();
        double swell = WaterworksConfig.oceanSwellGain(), chop = WaterworksConfig.oceanChopGain();
        SpectrumCache cached = SPECTRA.get(level);
        // The cache key includes the seed and both config gains, so a config change rebuilds the
        // spectrum within the same tick.
        if (cached != null && cached.tick() == tick && cached.seed() == seed
                && cached.swell() == swell && cached.chop() == chop) return cached.value();
        Climate c = climate(level, tick);
        Spectrum base = Spectrum.calm(seed);
        // Energy raises every gain linearly. For example, energy 0.4 gives a primary gain of 1.25
        // × the swell gain.
        Spectrum value = new Spectrum(base.primaryX(), base.primaryZ(), base.secondaryX(), base.secondaryZ(),
                (0.55 + c.energy() * 1.75) * WaterworksConfig.oceanSwellGain(),
                (0.45 + c.energy() * 1.25) * WaterworksConfig.oceanSwellGain(),
                0.5 + c.energy() * 0.8, (0.35 + c.energy() * 0.5) * WaterworksConfig.oceanChopGain(), c.energy());
        SPECTRA.put(level, new SpectrumCache(tick, seed, swell, chop, value));
        return value;
    }

    public static Climate waveClimate(Level level) {
        Climate c = climate(level, level.getGameTime());
        // Keeps the climate but replaces the wind direction with a seed-derived angle from
        // direction index 2.
        double angle = HighSeasWaveField.swellDirectionAngle(
                WaterworksWaveField.preparedSeed(level, WaterworksConfig.waveSeed()), 2);
        return new Climate(c.energy(), Math.cos(angle), Math.sin(angle), c.windSpeed(), c.rain(), c.thunder());
    }

    public static double strength(Level level) {
        // Ranges from 0.7 when calm to 1.9 at full energy.
        return 0.7 + climate(level, level.getGameTime()).energy() * 1.2;
    }

    public static double horizontalScale(Level level) {
        return WaterworksConfig.waveHorizontalScale();
    }

    public static double tide(Level level, double tick) {
        // A sinusoid with a period of 48000 ticks and an amplitude of half the tide range. At tick
        // 12000 it reaches +range/2.
        return WaterworksConfig.oceanTideRange() * 0.5 * Math.sin(tick * Math.PI * 2.0 / 48000.0);
    }

    private record ClimateCache(Frame frame, double tick, Climate value) {
    }

    private record SpectrumCache(long tick, long seed, double swell, double chop, Spectrum value) {
    }
}
