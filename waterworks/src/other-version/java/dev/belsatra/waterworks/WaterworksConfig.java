/*
 * Defines the server configuration for the physics features (master switch, currents, wind,
 * pressure, dry-interior occlusion, sealed compartments and waves) and exposes typed getters over
 * it. A static initializer registers every option under one "physicsApi" section, each with a key,
 * a comment, a default and, for numbers, an allowed range, then builds the server spec and an
 * empty client spec. Getters read through overloaded safeGet helpers, which return a fallback when
 * a read throws IllegalStateException, as happens before the config is loaded. Boolean getters
 * fall back to false, so features read as off until loading, while numeric getters fall back to
 * their DEFAULT_ constants.
 */
package dev.belsatra.waterworks;

import net.neoforged.neoforge.common.ModConfigSpec;

public class WaterworksConfig {
    /**
     * The builder stays reachable after build; entries are added only inside the static block, so
     * the spec is fixed once class initialisation ends.
     */
    public static final ModConfigSpec.Builder SERVER_BUILDER;
    public static final ModConfigSpec SERVER_SPEC;

    /**
     * The client builder gets no entries, so the client spec holds no options.
     */
    public static final ModConfigSpec.Builder CLIENT_BUILDER;
    public static final ModConfigSpec CLIENT_SPEC;

    /**
     * Numeric defaults serve twice, as the spec default and as the getter fallback, so changing
     * one constant moves both; boolean defaults feed only the spec, because boolean getters fall
     * back to false instead.
     */
    public static final boolean DEFAULT_PHYSICS_API_ENABLED = true;
    public static final boolean DEFAULT_CURRENTS_ENABLED = true;
    public static final boolean DEFAULT_WIND_ENABLED = true;
    public static final boolean DEFAULT_PRESSURE_ENABLED = true;
    public static final boolean DEFAULT_WATER_OCCLUSION_ENABLED = true;
    public static final boolean DEFAULT_WAVES_ENABLED = true;
    public static final boolean DEFAULT_COMPARTMENT_BUOYANCY_ENABLED = true;
    public static final boolean DEFAULT_COMPARTMENT_FAILURE_ENABLED = true;
    public static final double DEFAULT_WAVE_HEIGHT = 0.85D;
    public static final double DEFAULT_WAVE_HORIZONTAL_SCALE = 1.0D;
    public static final double DEFAULT_WAVE_SPEED = 1.0D;
    public static final double DEFAULT_COMPARTMENT_BUOYANCY_LIFT = 0.0035D;
    public static final double DEFAULT_COMPARTMENT_FAILURE_PRESSURE = 1.95D;
    public static final double DEFAULT_COMPARTMENT_FAILURE_EXPLOSION_POWER = 3.75D;
    public static final int DEFAULT_COMPARTMENT_FAILURE_MIN_VOLUME = 24;
    public static final int DEFAULT_COMPARTMENT_FAILURE_COOLDOWN_TICKS = 120;
    public static final int DEFAULT_WAVE_ITERATIONS = 13;
    public static final int DEFAULT_WAVE_SEED = 1337;

    /**
     * Handles into the built spec. Reading one with get() yields the loaded value, clamped to its
     * range for numbers.
     */
    public static final ModConfigSpec.BooleanValue PHYSICS_API_ENABLED;
    public static final ModConfigSpec.BooleanValue CURRENTS_ENABLED;
    public static final ModConfigSpec.BooleanValue WIND_ENABLED;
    public static final ModConfigSpec.BooleanValue PRESSURE_ENABLED;
    public static final ModConfigSpec.BooleanValue WATER_OCCLUSION_ENABLED;
    public static final ModConfigSpec.BooleanValue WAVES_ENABLED;
    public static final ModConfigSpec.BooleanValue COMPARTMENT_BUOYANCY_ENABLED;
    public static final ModConfigSpec.BooleanValue COMPARTMENT_FAILURE_ENABLED;
    public static final ModConfigSpec.DoubleValue CURRENTS_BASE_SPEED;
    public static final ModConfigSpec.DoubleValue WIND_BASE_SPEED;
    public static final ModConfigSpec.DoubleValue PRESSURE_DEPTH_SCALE;
    public static final ModConfigSpec.DoubleValue COMPARTMENT_BUOYANCY_LIFT;
    public static final ModConfigSpec.DoubleValue COMPARTMENT_FAILURE_PRESSURE;
    public static final ModConfigSpec.DoubleValue COMPARTMENT_FAILURE_EXPLOSION_POWER;
    public static final ModConfigSpec.DoubleValue WAVE_HEIGHT;
    public static final ModConfigSpec.DoubleValue WAVE_HORIZONTAL_SCALE;
    public static final ModConfigSpec.DoubleValue WAVE_SPEED;
    public static final ModConfigSpec.IntValue COMPARTMENT_FAILURE_MIN_VOLUME;
    public static final ModConfigSpec.IntValue COMPARTMENT_FAILURE_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue WAVE_ITERATIONS;
    public static final ModConfigSpec.IntValue WAVE_SEED;

    static {
        SERVER_BUILDER = new ModConfigSpec.Builder();
        // push nests every key defined until pop, so the file key is physicsApi.enabled rather
        // than enabled; pop must run before build so the section is closed.
        SERVER_BUILDER.push("physicsApi");
        PHYSICS_API_ENABLED = SERVER_BUILDER
                .comment("Master switch for Waterworks physics API.")
                .define("enabled", DEFAULT_PHYSICS_API_ENABLED);
        CURRENTS_ENABLED = SERVER_BUILDER
                .comment("Enable current sampling and current motion.")
                .define("currentsEnabled", DEFAULT_CURRENTS_ENABLED);
        WIND_ENABLED = SERVER_BUILDER
                .comment("Enable wind sampling and wind motion.")
                .define("windEnabled", DEFAULT_WIND_ENABLED);
        PRESSURE_ENABLED = SERVER_BUILDER
                .comment("Enable water pressure sampling.")
                .define("pressureEnabled", DEFAULT_PRESSURE_ENABLED);
        WATER_OCCLUSION_ENABLED = SERVER_BUILDER
                .comment("Enable dry-interior occlusion API checks.")
                .define("waterOcclusionEnabled", DEFAULT_WATER_OCCLUSION_ENABLED);
        COMPARTMENT_BUOYANCY_ENABLED = SERVER_BUILDER
                .comment("Give sealed air compartments a slight buoyancy assist.")
                .define("compartmentBuoyancyEnabled", DEFAULT_COMPARTMENT_BUOYANCY_ENABLED);
        COMPARTMENT_FAILURE_ENABLED = SERVER_BUILDER
                .comment("Allow over-pressured sealed compartments to fail catastrophically.")
                .define("compartmentFailureEnabled", DEFAULT_COMPARTMENT_FAILURE_ENABLED);
        WAVES_ENABLED = SERVER_BUILDER
                .comment("Enable deterministic Waterworks wave sampling.")
                .define("wavesEnabled", DEFAULT_WAVES_ENABLED);
        // These three ranges use literal defaults rather than DEFAULT_ constants, so no fallback
        // constant exists for them here.
        CURRENTS_BASE_SPEED = SERVER_BUILDER
                .comment("Base current speed in blocks/sec.")
                .defineInRange("currentsBaseSpeed", 0.90D, 0.0D, 8.0D);
        WIND_BASE_SPEED = SERVER_BUILDER
                .comment("Base wind speed in blocks/sec.")
                .defineInRange("windBaseSpeed", 1.50D, 0.0D, 16.0D);
        PRESSURE_DEPTH_SCALE = SERVER_BUILDER
                .comment("Extra pressure per block below sea level.")
                .defineInRange("pressureDepthScale", 0.08D, 0.0D, 2.0D);
        COMPARTMENT_BUOYANCY_LIFT = SERVER_BUILDER
                .comment("Maximum upward boost from sealed air compartments.")
                .defineInRange("compartmentBuoyancyLift", DEFAULT_COMPARTMENT_BUOYANCY_LIFT, 0.0D, 0.02D);
        // The lower bound of 1.0 keeps the failure threshold at or above 1.0, so with the default
        // depth scale of 0.08 extra pressure per block, a compartment needs depth before reaching
        // the default 1.95.
        COMPARTMENT_FAILURE_PRESSURE = SERVER_BUILDER
                .comment("Pressure threshold where sealed compartments start failing.")
                .defineInRange("compartmentFailurePressure", DEFAULT_COMPARTMENT_FAILURE_PRESSURE, 1.0D, 16.0D);
        COMPARTMENT_FAILURE_EXPLOSION_POWER = SERVER_BUILDER
                .comment("Base blast strength for compartment implosions.")
                .defineInRange(
                        "compartmentFailureExplosionPower",
                        DEFAULT_COMPARTMENT_FAILURE_EXPLOSION_POWER,
                        0.0D,
                        16.0D
                );
        WAVE_HEIGHT = SERVER_BUILDER
                .comment("Base visual/sample wave height in blocks.")
                .defineInRange("waveHeight", DEFAULT_WAVE_HEIGHT, 0.0D, 8.0D);
        WAVE_HORIZONTAL_SCALE = SERVER_BUILDER
                .comment("Horizontal wave scale. Higher values make waves broader.")
                .defineInRange("waveHorizontalScale", DEFAULT_WAVE_HORIZONTAL_SCALE, 0.1D, 12.0D);
        WAVE_SPEED = SERVER_BUILDER
                .comment("Wave animation speed multiplier.")
                .defineInRange("waveSpeed", DEFAULT_WAVE_SPEED, 0.0D, 8.0D);
        // The range of 1 to 24 guarantees at least one octave once the config is loaded; before
        // that the getter returns 13.
        WAVE_ITERATIONS = SERVER_BUILDER
                .comment("Number of deterministic wave octaves to sample.")
                .defineInRange("waveIterations", DEFAULT_WAVE_ITERATIONS, 1, 24);
        COMPARTMENT_FAILURE_MIN_VOLUME = SERVER_BUILDER
                .comment("Minimum sealed compartment volume before pressure failures are considered.")
                .defineInRange(
                        "compartmentFailureMinVolume",
                        DEFAULT_COMPARTMENT_FAILURE_MIN_VOLUME,
                        1,
                        4096
                );
        // At Minecraft's 20 ticks per second, the range of 20 to 24000 spans 1 second to 20
        // minutes, and the default of 120 ticks is 6 seconds.
        COMPARTMENT_FAILURE_COOLDOWN_TICKS = SERVER_BUILDER
                .comment("Cooldown between pressure failures in the same compartment.")
                .defineInRange(
                        "compartmentFailureCooldownTicks",
                        DEFAULT_COMPARTMENT_FAILURE_COOLDOWN_TICKS,
                        20,
                        24000
                );
        // The full int range means any integer is a valid seed and nothing gets clamped.
        WAVE_SEED = SERVER_BUILDER
                .comment("Deterministic wave seed. Clients with the same seed see the same waves.")
                .defineInRange("waveSeed", DEFAULT_WAVE_SEED, Integer.MIN_VALUE, Integer.MAX_VALUE);
        SERVER_BUILDER.pop();
        // Building after pop freezes the registered entries into the spec that the getters read.
        SERVER_SPEC = SERVER_BUILDER.build();

        CLIENT_BUILDER = new ModConfigSpec.Builder();
        // Built empty, so registering it loads no client-side values.
        CLIENT_SPEC = CLIENT_BUILDER.build();
    }

    /**
     * Falls back to false, not DEFAULT_PHYSICS_API_ENABLED, so before loading the whole API reads
     * as disabled even though its default is true.
     */
    public static boolean physicsApiEnabled() {
        return safeGet(PHYSICS_API_ENABLED, false);
    }

    /**
     * Same false fallback, so waves read as off before loading.
     */
    public static boolean wavesEnabled() {
        return safeGet(WAVES_ENABLED, false);
    }

    public static boolean waterOcclusionEnabled() {
        return safeGet(WATER_OCCLUSION_ENABLED, false);
    }

    public static boolean compartmentBuoyancyEnabled() {
        return safeGet(COMPARTMENT_BUOYANCY_ENABLED, false);
    }

    public static boolean compartmentFailureEnabled() {
        return safeGet(COMPARTMENT_FAILURE_ENABLED, false);
    }

    /**
     * Falls back to the shared constant, so sampling before loading uses 0.85 blocks, matching the
     * spec default.
     */
    public static double waveHeight() {
        return safeGet(WAVE_HEIGHT, DEFAULT_WAVE_HEIGHT);
    }

    /**
     * Before loading this gives 0.0035; once loaded it is clamped to 0 to 0.02.
     */
    public static double compartmentBuoyancyLift() {
        return safeGet(COMPARTMENT_BUOYANCY_LIFT, DEFAULT_COMPARTMENT_BUOYANCY_LIFT);
    }

    public static double compartmentFailurePressure() {
        return safeGet(COMPARTMENT_FAILURE_PRESSURE, DEFAULT_COMPARTMENT_FAILURE_PRESSURE);
    }

    /**
     * Clamped to 0 to 16 once loaded, so a value of 0 gives a blast of no base strength.
     */
    public static double compartmentFailureExplosionPower() {
        return safeGet(COMPARTMENT_FAILURE_EXPLOSION_POWER, DEFAULT_COMPARTMENT_FAILURE_EXPLOSION_POWER);
    }

    /**
     * Clamped to at least 0.1 once loaded, so this never returns zero, even from the fallback of
     * 1.0.
     */
    public static double waveHorizontalScale() {
        return safeGet(WAVE_HORIZONTAL_SCALE, DEFAULT_WAVE_HORIZONTAL_SCALE);
    }

    public static double waveSpeed() {
        return safeGet(WAVE_SPEED, DEFAULT_WAVE_SPEED);
    }

    public static int waveIterations() {
        return safeGet(WAVE_ITERATIONS, DEFAULT_WAVE_ITERATIONS);
    }

    /**
     * Clamped to 1 to 4096 once loaded; the fallback is 24.
     */
    public static int compartmentFailureMinVolume() {
        return safeGet(COMPARTMENT_FAILURE_MIN_VOLUME, DEFAULT_COMPARTMENT_FAILURE_MIN_VOLUME);
    }

    public static int compartmentFailureCooldownTicks() {
        return safeGet(COMPARTMENT_FAILURE_COOLDOWN_TICKS, DEFAULT_COMPARTMENT_FAILURE_COOLDOWN_TICKS);
    }

    /**
     * Falls back to 1337, the spec default, so a sampler reading the seed before and after loading
     * agrees unless the file changes it.
     */
    public static int waveSeed() {
        return safeGet(WAVE_SEED, DEFAULT_WAVE_SEED);
    }

    /**
     * Only IllegalStateException is caught; any other exception from get() reaches the caller.
     * Separate overloads keep the primitive return types, so no caller has to cast or unbox.
     */
    private static boolean safeGet(ModConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Same pattern for doubles; a loaded value is returned as read, with no extra clamping here
     * beyond the spec's range.
     */
    private static double safeGet(ModConfigSpec.DoubleValue value, double fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Same pattern for ints, used by the iteration, volume, cooldown and seed getters.
     */
    private static int safeGet(ModConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }
}
