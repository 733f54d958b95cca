/*
 * Declares every Waterworks setting as a NeoForge ModConfigSpec entry and exposes each one through
 * a static getter that never fails. The server spec holds physics, current, wind, compartment,
 * wave and ship settings under one "physicsApi" section, and the client spec holds occlusion,
 * chunk-builder and ocean-render settings under "rendering". Static initializers run in textual
 * order, so each builder is created first, filled by its static block, and then built into its
 * spec. Each getter reads its handle through safeGet, which returns a fixed fallback when get()
 * throws IllegalStateException, so callers get a value even before the config is loaded. The
 * feature toggles check physicsApiEnabled() first, and the current-target toggles also check
 * currentsEnabled().
 */
package dev.belsatra.waterworks;

import dev.belsatra.waterworks.physics.wind_sails.SailingMode;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All members are static. The class is never instantiated, and all state lives in the two
 * builders, the two specs and the value handles they produce.
 */
public class WaterworksConfig {
    /**
     * Most DEFAULT_ constants do two jobs: they are the default handed to define/defineInRange,
     * and they are the safeGet fallback in the matching getter. Changing one therefore moves both.
     * Entries defined with literals instead (the base speeds, pressure depth scale, every ocean
     * setting) must be edited in two places to stay consistent.
     */
    public static final boolean DEFAULT_PHYSICS_API_ENABLED = true;
    public static final boolean DEFAULT_CURRENTS_ENABLED = true;
    public static final boolean DEFAULT_CURRENTS_AFFECT_PLAYERS = true;
    public static final boolean DEFAULT_CURRENTS_AFFECT_ITEMS = true;
    public static final boolean DEFAULT_CURRENTS_AFFECT_ENTITIES = true;
    /**
     * This is the only current-target toggle whose default is off, so guardians are left alone
     * unless the server enables it.
     */
    public static final boolean DEFAULT_CURRENTS_AFFECT_GUARDIANS = false;
    public static final boolean DEFAULT_WIND_ENABLED = true;
    public static final boolean DEFAULT_PRESSURE_ENABLED = true;
    public static final boolean DEFAULT_WATER_OCCLUSION_ENABLED = true;
    public static final boolean DEFAULT_WAVES_ENABLED = true;
    public static final boolean DEFAULT_WATER_DISPLACEMENT_ENABLED = true;
    public static final boolean DEFAULT_COMPARTMENT_BUOYANCY_ENABLED = true;
    public static final boolean DEFAULT_COMPARTMENT_FAILURE_ENABLED = true;
    public static final double DEFAULT_WAVE_HEIGHT = 0.85;
    public static final double DEFAULT_WAVE_HORIZONTAL_SCALE = 1.0;
    public static final double DEFAULT_WAVE_SPEED = 1.0;
    /**
     * This is the same number as the floor in compartmentBuoyancyLift(), so the default is also
     * the smallest value that getter can ever return.
     */
    public static final double DEFAULT_COMPARTMENT_BUOYANCY_LIFT = 0.052;
    /**
     * This matches the floor in airPocketBuoyancyScale(), so the default is also the lowest
     * effective scale.
     */
    public static final double DEFAULT_AIR_POCKET_BUOYANCY_SCALE = 28.0;
    public static final double DEFAULT_BALLAST_SINK_SCALE = 2.0;
    public static final double DEFAULT_WATER_DRAG_COEFFICIENT = 0.018;
    public static final boolean DEFAULT_SHIP_HYDRODYNAMICS_ENABLED = true;
    public static final double DEFAULT_SHIP_WAKE_PARTICLE_SCALE = 1.0;
    public static final double DEFAULT_SHIP_BOW_WAVE_FORCE = 0.055;
    public static final double DEFAULT_SHIP_WATER_PUSH_FORCE = 0.03;
    public static final double DEFAULT_SHIP_WAVE_ROLL_FORCE = 0.06;
    public static final double DEFAULT_SHIP_INERTIA_EXPONENT = 0.72;
    public static final double DEFAULT_DISPLACEMENT_FORCE_PER_BLOCK = 0.1;
    public static final double DEFAULT_DISPLACEMENT_MAX_FORCE_PER_MASS = 1.65;
    public static final double DEFAULT_DISPLACEMENT_VERTICAL_DAMPING = 0.42;
    public static final double DEFAULT_COASTAL_BIOME_SURFACE_MULTIPLIER = 0.2;
    public static final double DEFAULT_RIVER_BIOME_SURFACE_MULTIPLIER = 0.18;
    public static final double DEFAULT_OCEAN_BIOME_PHYSICS_MULTIPLIER = 1.25;
    public static final double DEFAULT_DEEP_OCEAN_BIOME_PHYSICS_MULTIPLIER = 1.75;
    public static final double DEFAULT_COMPARTMENT_FAILURE_PRESSURE = 1.95;
    public static final double DEFAULT_COMPARTMENT_FAILURE_EXPLOSION_POWER = 3.75;
    public static final int DEFAULT_COMPARTMENT_FAILURE_MIN_VOLUME = 24;
    public static final int DEFAULT_COMPARTMENT_FAILURE_COOLDOWN_TICKS = 120;
    /**
     * Backs MAX_COMPARTMENT_BLOCKS_CHECKED and the fallback in maxCompartmentBlocksChecked(), even
     * though the names differ.
     */
    public static final int DEFAULT_MAX_COMPARTMENT_BLOCKS = 4096;
    public static final int DEFAULT_WAVE_ITERATIONS = 13;
    public static final int DEFAULT_WAVE_SEED = 1337;
    /**
     * Default for a client-spec entry. It is defined in the rendering block, not the server block.
     */
    public static final int DEFAULT_WATER_OCCLUSION_EDGE_SUBDIVISIONS = 16;
    public static final int DEFAULT_COMPARTMENT_SCAN_INTERVAL_TICKS = 5;
    public static final int DEFAULT_COMPARTMENT_SCAN_MAX_BLOCKS = 16000;
    public static final int DEFAULT_DISPLACEMENT_SAMPLE_BUDGET = 4096;
    public static final int DEFAULT_SHIP_EFFECT_INTERVAL_TICKS = 4;
    public static final int DEFAULT_SHIP_MAX_PARTICLES_PER_TICK = 18;
    public static final double DEFAULT_ARCADE_SAIL_ACCELERATION = 1.6;
    /**
     * Used both as the defineEnum default and as the getter fallback, so sailing uses ARCADE until
     * a config says otherwise.
     */
    public static final SailingMode DEFAULT_SAILING_MODE = SailingMode.ARCADE;


    /**
     * This builder must be initialized above the first static block. Field initializers and static
     * blocks run top to bottom, and that block calls methods on it.
     */
    public static final ModConfigSpec.Builder SERVER_BUILDER = new ModConfigSpec.Builder();

    /**
     * Handles are assigned exactly once in the server static block. The getters wrap get() in
     * safeGet. Reading a handle directly gets no fallback if get() throws IllegalStateException.
     */
    public static final ModConfigSpec.BooleanValue PHYSICS_API_ENABLED;
    public static final ModConfigSpec.BooleanValue CURRENTS_ENABLED;
    public static final ModConfigSpec.BooleanValue CURRENTS_AFFECT_PLAYERS;
    public static final ModConfigSpec.BooleanValue CURRENTS_AFFECT_ITEMS;
    public static final ModConfigSpec.BooleanValue CURRENTS_AFFECT_ENTITIES;
    public static final ModConfigSpec.BooleanValue CURRENTS_AFFECT_GUARDIANS;
    public static final ModConfigSpec.BooleanValue WIND_ENABLED;
    public static final ModConfigSpec.BooleanValue PRESSURE_ENABLED;
    public static final ModConfigSpec.BooleanValue WATER_OCCLUSION_ENABLED;
    public static final ModConfigSpec.BooleanValue WAVES_ENABLED;
    public static final ModConfigSpec.BooleanValue WATER_DISPLACEMENT_ENABLED;
    public static final ModConfigSpec.BooleanValue SHIP_HYDRODYNAMICS_ENABLED;
    public static final ModConfigSpec.BooleanValue COMPARTMENT_BUOYANCY_ENABLED;
    public static final ModConfigSpec.BooleanValue COMPARTMENT_FAILURE_ENABLED;

    /**
     * Each bound given to defineInRange limits what the spec accepts for these doubles. Some
     * getters narrow the range further, as noted on those getters.
     */
    public static final ModConfigSpec.DoubleValue CURRENTS_BASE_SPEED;
    public static final ModConfigSpec.DoubleValue WIND_BASE_SPEED;
    public static final ModConfigSpec.DoubleValue ARCADE_SAIL_ACCELERATION;
    public static final ModConfigSpec.DoubleValue PRESSURE_DEPTH_SCALE;
    public static final ModConfigSpec.DoubleValue COMPARTMENT_BUOYANCY_LIFT;
    public static final ModConfigSpec.DoubleValue AIR_POCKET_BUOYANCY_SCALE;
    public static final ModConfigSpec.DoubleValue BALLAST_SINK_SCALE;
    public static final ModConfigSpec.DoubleValue WATER_DRAG_COEFFICIENT;
    public static final ModConfigSpec.DoubleValue SHIP_WAKE_PARTICLE_SCALE;
    public static final ModConfigSpec.DoubleValue SHIP_BOW_WAVE_FORCE;
    public static final ModConfigSpec.DoubleValue SHIP_WATER_PUSH_FORCE;
    public static final ModConfigSpec.DoubleValue SHIP_WAVE_ROLL_FORCE;
    public static final ModConfigSpec.DoubleValue SHIP_INERTIA_EXPONENT;
    public static final ModConfigSpec.DoubleValue DISPLACEMENT_FORCE_PER_BLOCK;
    public static final ModConfigSpec.DoubleValue DISPLACEMENT_MAX_FORCE_PER_MASS;
    public static final ModConfigSpec.DoubleValue DISPLACEMENT_VERTICAL_DAMPING;
    public static final ModConfigSpec.DoubleValue COASTAL_BIOME_SURFACE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue RIVER_BIOME_SURFACE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue OCEAN_BIOME_PHYSICS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DEEP_OCEAN_BIOME_PHYSICS_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue COMPARTMENT_FAILURE_PRESSURE;
    public static final ModConfigSpec.DoubleValue COMPARTMENT_FAILURE_EXPLOSION_POWER;
    public static final ModConfigSpec.DoubleValue WAVE_HEIGHT;
    public static final ModConfigSpec.DoubleValue WAVE_HORIZONTAL_SCALE;
    public static final ModConfigSpec.DoubleValue WAVE_SPEED;
    /**
     * Integer handles. Their ranges are fixed by the matching defineInRange calls below.
     */
    public static final ModConfigSpec.IntValue COMPARTMENT_FAILURE_MIN_VOLUME;
    public static final ModConfigSpec.IntValue COMPARTMENT_FAILURE_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue WAVE_ITERATIONS;
    public static final ModConfigSpec.IntValue WAVE_SEED;
    public static final ModConfigSpec.IntValue COMPARTMENT_SCAN_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue COMPARTMENT_SCAN_MAX_BLOCKS;
    public static final ModConfigSpec.IntValue DISPLACEMENT_SAMPLE_BUDGET;
    public static final ModConfigSpec.IntValue SHIP_EFFECT_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue SHIP_MAX_PARTICLES_PER_TICK;
    public static final ModConfigSpec.IntValue MAX_COMPARTMENT_BLOCKS_CHECKED;
    /**
     * Holds a SailingMode constant, read from its name in the config.
     */
    public static final ModConfigSpec.EnumValue<SailingMode> SAILING_MODE;
    /**
     * The swell, chop, transition, tide, max-height, storm and slam handles are defined in the
     * server block. The handles declared on the next lines (sound, opacity, depth visibility, VFX
     * budget, render distances, rendering and debug) belong to the client spec.
     */
    public static final ModConfigSpec.DoubleValue OCEAN_SWELL_GAIN;
    public static final ModConfigSpec.DoubleValue OCEAN_CHOP_GAIN;
    /**
     * Stored as a double although it counts ticks, with range 200 to 24000 and default 2400.
     */
    public static final ModConfigSpec.DoubleValue OCEAN_TRANSITION_TICKS;
    public static final ModConfigSpec.DoubleValue OCEAN_TIDE_RANGE;
    public static final ModConfigSpec.DoubleValue OCEAN_MAX_HEIGHT;
    public static final ModConfigSpec.DoubleValue OCEAN_STORM_GAIN;
    public static final ModConfigSpec.DoubleValue OCEAN_SLAM_STRENGTH;
    public static final ModConfigSpec.DoubleValue OCEAN_SOUND_INTENSITY, OCEAN_OPACITY, OCEAN_DEPTH_VISIBILITY;
    public static final ModConfigSpec.IntValue OCEAN_VFX_BUDGET, OCEAN_RENDER_DISTANCE, OCEAN_SHADER_RENDER_DISTANCE;
    public static final ModConfigSpec.BooleanValue OCEAN_RENDERING, OCEAN_DEBUG;

    /**
     * The ocean getters use literal fallbacks that copy the defineInRange defaults instead of
     * shared constants. None of them checks physicsApiEnabled() or oceanRendering(), so each
     * returns its number whatever the toggles say.
     */
    public static double oceanStormGain() { return safeGet(OCEAN_STORM_GAIN, 1.8D); }
    public static double oceanSlamStrength() { return safeGet(OCEAN_SLAM_STRENGTH, 0.45D); }
    public static double oceanOpacity() { return safeGet(OCEAN_OPACITY, 0.94D); }
    public static double oceanDepthVisibility() { return safeGet(OCEAN_DEPTH_VISIBILITY, 12.0D); }
    public static double oceanMaxHeight() { return safeGet(OCEAN_MAX_HEIGHT, 6.0D); }
    public static double oceanSwellGain() { return safeGet(OCEAN_SWELL_GAIN, 1.0D); }
    public static double oceanChopGain() { return safeGet(OCEAN_CHOP_GAIN, 1.0D); }
    /**
     * Returns a double, so callers get fractional tick counts if the config holds one.
     */
    public static double oceanTransitionTicks() { return safeGet(OCEAN_TRANSITION_TICKS, 2400.0D); }
    public static double oceanTideRange() { return safeGet(OCEAN_TIDE_RANGE, 0.0D); }
    public static double oceanSoundIntensity() { return safeGet(OCEAN_SOUND_INTENSITY, 0.7D); }
    /**
     * Integer ocean getters. Their fallbacks 48, 8 and 3 equal the client defaults.
     */
    public static int oceanVfxBudget() { return safeGet(OCEAN_VFX_BUDGET, 48); }
    public static int oceanRenderDistance() { return safeGet(OCEAN_RENDER_DISTANCE, 8); }
    public static int oceanShaderRenderDistance() { return safeGet(OCEAN_SHADER_RENDER_DISTANCE, 3); }
    /**
     * Returns true before the client config loads, matching the define default.
     */
    public static boolean oceanRendering() { return safeGet(OCEAN_RENDERING, true); }
    public static boolean oceanDebug() { return safeGet(OCEAN_DEBUG, false); }

    static {
        // Every server entry until the pop below is nested under this section. An entry defined
        // after the pop would land at the file's top level instead.
        SERVER_BUILDER.push("physicsApi");

        // The key is just "enabled" inside the section. Every gated toggle getter reads this
        // first, so turning it off turns all of them off.
        PHYSICS_API_ENABLED = SERVER_BUILDER
                .comment("Master switch for Waterworks physics API.")
                .define("enabled", DEFAULT_PHYSICS_API_ENABLED);

        // The boolean toggles here are read by the getters further down, several of them chained
        // behind this master switch.
        CURRENTS_ENABLED = SERVER_BUILDER
                .comment("Enable current sampling and current motion.")
                .define("currentsEnabled", DEFAULT_CURRENTS_ENABLED);

        CURRENTS_AFFECT_PLAYERS = SERVER_BUILDER
                .comment("Allow currents to push players in water.")
                .define("currentsAffectPlayers", DEFAULT_CURRENTS_AFFECT_PLAYERS);

        CURRENTS_AFFECT_ITEMS = SERVER_BUILDER
                .comment("Allow currents to push item entities in water.")
                .define("currentsAffectItems", DEFAULT_CURRENTS_AFFECT_ITEMS);

        CURRENTS_AFFECT_ENTITIES = SERVER_BUILDER
                .comment("Allow currents to push non-player, non-item entities in water.")
                .define("currentsAffectEntities", DEFAULT_CURRENTS_AFFECT_ENTITIES);

        CURRENTS_AFFECT_GUARDIANS = SERVER_BUILDER
                .comment("Allow currents to push guardians. Disabled by default so ocean mobs keep normal movement.")
                .define("currentsAffectGuardians", DEFAULT_CURRENTS_AFFECT_GUARDIANS);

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

        WATER_DISPLACEMENT_ENABLED = SERVER_BUILDER
                .comment("Enable displacement-based buoyancy for Sable ships. This samples submerged hull volume and applies buoyant force at the centre of buoyancy.")
                .define("waterDisplacementEnabled", DEFAULT_WATER_DISPLACEMENT_ENABLED);

        SHIP_HYDRODYNAMICS_ENABLED = SERVER_BUILDER
                .comment("Enable ship bow waves, widening wakes, foam/spray particles, wave roll/pitch coupling, and lateral water displacement forces.")
                .define("shipHydrodynamicsEnabled", DEFAULT_SHIP_HYDRODYNAMICS_ENABLED);

        // The default 0.18 is a literal repeated as the fallback in currentsBaseSpeed().
        CURRENTS_BASE_SPEED = SERVER_BUILDER
                .comment("Base current speed in blocks/sec.")
                .defineInRange("currentsBaseSpeed", 0.18, 0.0, 8.0);

        // The default 6.0 is a literal repeated as the fallback in windBaseSpeed().
        WIND_BASE_SPEED = SERVER_BUILDER
                .comment("Base wind speed in blocks/sec. Higher values make full arcade sails target higher ship speeds.")
                .defineInRange("windBaseSpeed", 6.0, 0.0, 64.0);

        // The lower bound 0.05 keeps the spec from accepting zero acceleration.
        ARCADE_SAIL_ACCELERATION = SERVER_BUILDER
                .comment("How aggressively arcade sails accelerate ships toward wind speed. Higher values reach target speed faster.")
                .defineInRange("arcadeSailAcceleration", DEFAULT_ARCADE_SAIL_ACCELERATION, 0.05, 16.0);

        // defineEnum accepts the names of SailingMode constants. The getter falls back to ARCADE.
        SAILING_MODE = SERVER_BUILDER
                .comment("Sailing force model. SIMULATION uses apparent wind and boom trim. ARCADE uses true wind and sail hoist only.")
                .defineEnum("sailingMode", DEFAULT_SAILING_MODE);

        PRESSURE_DEPTH_SCALE = SERVER_BUILDER
                .comment("Extra pressure per block below sea level.")
                .defineInRange("pressureDepthScale", 0.08, 0.0, 2.0);

        // The spec accepts 0 to 0.18, but compartmentBuoyancyLift() floors the result at 0.052.
        // Configured values below that behave as 0.052.
        COMPARTMENT_BUOYANCY_LIFT = SERVER_BUILDER
                .comment("Maximum upward boost from sealed air compartments.")
                .defineInRange("compartmentBuoyancyLift", DEFAULT_COMPARTMENT_BUOYANCY_LIFT, 0.0, 0.18);

        // The spec accepts 0 to 96, but airPocketBuoyancyScale() floors the result at 28, so the
        // usable range is 28 to 96.
        AIR_POCKET_BUOYANCY_SCALE = SERVER_BUILDER
                .comment("Buoyancy multiplier for sealed air pockets in submarines and ships.")
                .defineInRange("airPocketBuoyancyScale", DEFAULT_AIR_POCKET_BUOYANCY_SCALE, 0.0, 96.0);

        BALLAST_SINK_SCALE = SERVER_BUILDER
                .comment("How much ballast strength affects submarine sinking and dive responsiveness.")
                .defineInRange("ballastSinkScale", DEFAULT_BALLAST_SINK_SCALE, 0.0, 10.0);

        WATER_DRAG_COEFFICIENT = SERVER_BUILDER
                .comment("Horizontal drag applied to Sable vehicles touching water. Higher values slow ships faster.")
                .defineInRange("waterDragCoefficient", DEFAULT_WATER_DRAG_COEFFICIENT, 0.0, 0.2);

        SHIP_WAKE_PARTICLE_SCALE = SERVER_BUILDER
                .comment("Scales bow wave, wake, foam, and spray particle emission. Particles are still capped per ship tick.")
                .defineInRange("shipWakeParticleScale", DEFAULT_SHIP_WAKE_PARTICLE_SCALE, 0.0, 4.0);

        SHIP_BOW_WAVE_FORCE = SERVER_BUILDER
                .comment("Forward hydrodynamic resistance from bow-wave formation. Scales with speed and displaced volume.")
                .defineInRange("shipBowWaveForce", DEFAULT_SHIP_BOW_WAVE_FORCE, 0.0, 1.0);

        SHIP_WATER_PUSH_FORCE = SERVER_BUILDER
                .comment("Side force used to push water outward around moving hulls and make broad ships disturb more water.")
                .defineInRange("shipWaterPushForce", DEFAULT_SHIP_WATER_PUSH_FORCE, 0.0, 1.0);

        SHIP_WAVE_ROLL_FORCE = SERVER_BUILDER
                .comment("How strongly sampled waves roll and pitch Sable ships. Larger values make vessels move more with swell.")
                .defineInRange("shipWaveRollForce", DEFAULT_SHIP_WAVE_ROLL_FORCE, 0.0, 1.0);

        // The lower bound 0.35 keeps the exponent between 0.35 and 1.0, never zero or negative.
        SHIP_INERTIA_EXPONENT = SERVER_BUILDER
                .comment("Mass exponent for hydrodynamic drag. Values below 1 make heavy ships accelerate/stop slower than light craft.")
                .defineInRange("shipInertiaExponent", DEFAULT_SHIP_INERTIA_EXPONENT, 0.35, 1.0);

        DISPLACEMENT_FORCE_PER_BLOCK = SERVER_BUILDER
                .comment("Upward force contributed by each fully submerged solid hull block sampled by displacement buoyancy.")
                .defineInRange("displacementForcePerBlock", DEFAULT_DISPLACEMENT_FORCE_PER_BLOCK, 0.0, 500.0);

        DISPLACEMENT_MAX_FORCE_PER_MASS = SERVER_BUILDER
                .comment("Caps total displacement force as a multiplier of Sable ship mass to keep physics stable.")
                .defineInRange("displacementMaxForcePerMass", DEFAULT_DISPLACEMENT_MAX_FORCE_PER_MASS, 0.0, 12.0);

        DISPLACEMENT_VERTICAL_DAMPING = SERVER_BUILDER
                .comment("Vertical damping applied through displacement buoyancy. Higher values reduce bobbing.")
                .defineInRange("displacementVerticalDamping", DEFAULT_DISPLACEMENT_VERTICAL_DAMPING, 0.0, 4.0);

        COASTAL_BIOME_SURFACE_MULTIPLIER = SERVER_BUILDER
                .comment("Multiplier applied to currents and waves in beach/coastal biomes.")
                .defineInRange("coastalBiomeSurfaceMultiplier", DEFAULT_COASTAL_BIOME_SURFACE_MULTIPLIER, 0.0, 8.0);

        RIVER_BIOME_SURFACE_MULTIPLIER = SERVER_BUILDER
                .comment("Multiplier applied to currents and waves in river biomes.")
                .defineInRange("riverBiomeSurfaceMultiplier", DEFAULT_RIVER_BIOME_SURFACE_MULTIPLIER, 0.0, 8.0);

        OCEAN_BIOME_PHYSICS_MULTIPLIER = SERVER_BUILDER
                .comment("Multiplier applied to currents, waves, and pressure in ocean biomes.")
                .defineInRange("oceanBiomePhysicsMultiplier", DEFAULT_OCEAN_BIOME_PHYSICS_MULTIPLIER, 0.0, 8.0);

        DEEP_OCEAN_BIOME_PHYSICS_MULTIPLIER = SERVER_BUILDER
                .comment("Multiplier applied to currents, waves, and pressure in deep ocean biomes.")
                .defineInRange("deepOceanBiomePhysicsMultiplier", DEFAULT_DEEP_OCEAN_BIOME_PHYSICS_MULTIPLIER, 0.0, 8.0);

        // The lower bound 1.0 keeps the failure threshold from being set below 1.
        COMPARTMENT_FAILURE_PRESSURE = SERVER_BUILDER
                .comment("Pressure threshold where sealed compartments start failing.")
                .defineInRange("compartmentFailurePressure", DEFAULT_COMPARTMENT_FAILURE_PRESSURE, 1.0, 16.0);

        COMPARTMENT_FAILURE_EXPLOSION_POWER = SERVER_BUILDER
                .comment("Base blast strength for compartment implosions.")
                .defineInRange("compartmentFailureExplosionPower", DEFAULT_COMPARTMENT_FAILURE_EXPLOSION_POWER, 0.0, 16.0);

        WAVE_HEIGHT = SERVER_BUILDER
                .comment("Base visual/sample wave height in blocks.")
                .defineInRange("waveHeight", DEFAULT_WAVE_HEIGHT, 0.0, 8.0);

        WAVE_HORIZONTAL_SCALE = SERVER_BUILDER
                .comment("Horizontal wave scale. Higher values make waves broader.")
                .defineInRange("waveHorizontalScale", DEFAULT_WAVE_HORIZONTAL_SCALE, 0.1, 12.0);

        WAVE_SPEED = SERVER_BUILDER
                .comment("Wave animation speed multiplier.")
                .defineInRange("waveSpeed", DEFAULT_WAVE_SPEED, 0.0, 8.0);

        // Ranges from 1 to 24, so at least one octave is always sampled.
        WAVE_ITERATIONS = SERVER_BUILDER
                .comment("Number of deterministic wave octaves to sample.")
                .defineInRange("waveIterations", DEFAULT_WAVE_ITERATIONS, 1, 24);

        COMPARTMENT_FAILURE_MIN_VOLUME = SERVER_BUILDER
                .comment("Minimum sealed compartment volume before pressure failures are considered.")
                .defineInRange("compartmentFailureMinVolume", DEFAULT_COMPARTMENT_FAILURE_MIN_VOLUME, 1, 4096);

        // The minimum is 20 ticks, so a compartment cannot fail on consecutive ticks.
        COMPARTMENT_FAILURE_COOLDOWN_TICKS = SERVER_BUILDER
                .comment("Cooldown between pressure failures in the same compartment.")
                .defineInRange("compartmentFailureCooldownTicks", DEFAULT_COMPARTMENT_FAILURE_COOLDOWN_TICKS, 20, 24000);

        // The full int range is allowed, so any integer is accepted as a seed.
        WAVE_SEED = SERVER_BUILDER
                .comment("Deterministic wave seed. Clients with the same seed see the same waves.")
                .defineInRange("waveSeed", DEFAULT_WAVE_SEED, Integer.MIN_VALUE, Integer.MAX_VALUE);

        COMPARTMENT_SCAN_INTERVAL_TICKS = SERVER_BUILDER
                .comment("Ticks between Sable ship compartment rescans. Lower values detect breaches faster but cost more CPU.")
                .defineInRange("compartmentScanIntervalTicks", DEFAULT_COMPARTMENT_SCAN_INTERVAL_TICKS, 1, 100);

        // Range 1024 to 96000. This is separate from MAX_COMPARTMENT_BLOCKS_CHECKED, which tops
        // out at 65535.
        COMPARTMENT_SCAN_MAX_BLOCKS = SERVER_BUILDER
                .comment("Maximum local blocks inspected per ship during a compartment scan. Lower values reduce lag but may miss very large interiors.")
                .defineInRange("compartmentScanMaxBlocks", DEFAULT_COMPARTMENT_SCAN_MAX_BLOCKS, 1024, 96000);

        DISPLACEMENT_SAMPLE_BUDGET = SERVER_BUILDER
                .comment("Maximum local hull cells sampled per Sable ship for displacement buoyancy each physics tick.")
                .defineInRange("displacementSampleBudget", DEFAULT_DISPLACEMENT_SAMPLE_BUDGET, 128, 32000);

        SHIP_EFFECT_INTERVAL_TICKS = SERVER_BUILDER
                .comment("Minimum ticks between ship wake/foam/spray particle emissions per vessel.")
                .defineInRange("shipEffectIntervalTicks", DEFAULT_SHIP_EFFECT_INTERVAL_TICKS, 1, 40);

        SHIP_MAX_PARTICLES_PER_TICK = SERVER_BUILDER
                .comment("Maximum wake/foam/spray particles emitted per ship effect tick.")
                .defineInRange("shipMaxParticlesPerTick", DEFAULT_SHIP_MAX_PARTICLES_PER_TICK, 0, 96);

        // This is read through maxCompartmentBlocksChecked(), whose fallback is
        // DEFAULT_MAX_COMPARTMENT_BLOCKS (4096).
        MAX_COMPARTMENT_BLOCKS_CHECKED = SERVER_BUILDER
                .comment("Max number of blocks to check for a seal. Anything larger than this will be considered open.")
                .defineInRange("maxCompartmentBlocksChecked", DEFAULT_MAX_COMPARTMENT_BLOCKS, 1024, 65535);

        // The lower bound 1.0 means the storm gain never drops below one.
        OCEAN_STORM_GAIN = SERVER_BUILDER.comment("Additional storm amplitude, shared by visuals and physics and bounded by oceanMaxHeight.").defineInRange("oceanStormGain", 1.8D, 1.0D, 3.0D);
        OCEAN_SLAM_STRENGTH = SERVER_BUILDER.comment("Entry-speed-based hull impact force; existing displacement force caps still apply.").defineInRange("oceanSlamStrength", 0.45D, 0.0D, 2.0D);
        // Defined without a description string, as are the swell, chop and transition entries that
        // follow. Range 0.1 to 16, default 6.
        OCEAN_MAX_HEIGHT = SERVER_BUILDER.defineInRange("oceanMaxHeight", 6.0D, 0.1D, 16.0D);
        OCEAN_SWELL_GAIN = SERVER_BUILDER.defineInRange("oceanSwellGain", 1.0D, 0.0D, 2.0D);
        OCEAN_CHOP_GAIN = SERVER_BUILDER.defineInRange("oceanChopGain", 1.0D, 0.0D, 2.0D);
        // The spec accepts 200 to 24000, and oceanTransitionTicks() falls back to the same 2400
        // default.
        OCEAN_TRANSITION_TICKS = SERVER_BUILDER.defineInRange("oceanTransitionTicks", 2400.0D, 200.0D, 24000.0D);
        // The default 0 means no tide offset until it is configured. The range is capped at 1.0.
        OCEAN_TIDE_RANGE = SERVER_BUILDER.comment("Peak-to-trough shared surface offset; does not move water blocks.").defineInRange("oceanTideRange", 0.0D, 0.0D, 1.0D);

        // Closes the "physicsApi" section opened above. It must come before SERVER_SPEC is built
        // so the path stack is balanced.
        SERVER_BUILDER.pop();
    }

    /**
     * A method's position does not affect initialization. It reads a handle assigned in the block
     * above and falls back to 4096.
     */
    public static int maxCompartmentBlocksChecked() { return safeGet(MAX_COMPARTMENT_BLOCKS_CHECKED, DEFAULT_MAX_COMPARTMENT_BLOCKS); }

    /**
     * This must stay after the server static block. Initializers run in textual order, and build()
     * has to see every defined entry.
     */
    public static final ModConfigSpec SERVER_SPEC = SERVER_BUILDER.build();

    /**
     * Created before the client static block further down, which fills it and then builds
     * CLIENT_SPEC.
     */
    public static final ModConfigSpec.Builder CLIENT_BUILDER = new ModConfigSpec.Builder();

    /**
     * The fallback is false, unlike DEFAULT_PHYSICS_API_ENABLED. Before the config loads, this
     * returns false, and so does every toggle gated on it.
     */
    public static boolean physicsApiEnabled() {
        return safeGet(PHYSICS_API_ENABLED, false);
    }

    /**
     * The && short-circuits, so when the master switch is off the waves handle is never read.
     */
    public static boolean wavesEnabled() {
        return physicsApiEnabled() && safeGet(WAVES_ENABLED, false);
    }

    /**
     * The fallback is DEFAULT_WIND_ENABLED (true), but before load the result is still false
     * because physicsApiEnabled() has already returned false.
     */
    public static boolean windEnabled() {
        return physicsApiEnabled() && safeGet(WIND_ENABLED, DEFAULT_WIND_ENABLED);
    }

    /**
     * Gated on the master switch. The four currentsAffect getters below are gated on this in turn.
     */
    public static boolean currentsEnabled() {
        return physicsApiEnabled() && safeGet(CURRENTS_ENABLED, DEFAULT_CURRENTS_ENABLED);
    }

    /**
     * Three levels must all be on. For example, enabled=true, currentsEnabled=false and
     * currentsAffectPlayers=true gives false.
     */
    public static boolean currentsAffectPlayers() {
        return currentsEnabled() && safeGet(CURRENTS_AFFECT_PLAYERS, DEFAULT_CURRENTS_AFFECT_PLAYERS);
    }

    public static boolean currentsAffectItems() {
        return currentsEnabled() && safeGet(CURRENTS_AFFECT_ITEMS, DEFAULT_CURRENTS_AFFECT_ITEMS);
    }

    public static boolean currentsAffectEntities() {
        return currentsEnabled() && safeGet(CURRENTS_AFFECT_ENTITIES, DEFAULT_CURRENTS_AFFECT_ENTITIES);
    }

    /**
     * Same chain as the other targets, but the per-target default is false, so a fresh config
     * leaves guardians unaffected.
     */
    public static boolean currentsAffectGuardians() {
        return currentsEnabled() && safeGet(CURRENTS_AFFECT_GUARDIANS, DEFAULT_CURRENTS_AFFECT_GUARDIANS);
    }

    /**
     * Not gated. It returns the configured speed even when currents are disabled.
     */
    public static double currentsBaseSpeed() {
        return safeGet(CURRENTS_BASE_SPEED, 0.18);
    }

    /**
     * Not gated on windEnabled(). The fallback 6.0 repeats the literal default.
     */
    public static double windBaseSpeed() {
        return safeGet(WIND_BASE_SPEED, 6.0);
    }

    /**
     * Returned whatever sailingMode() says. Whether it applies only in ARCADE mode is decided by
     * the caller.
     */
    public static double arcadeSailAcceleration() {
        return safeGet(ARCADE_SAIL_ACCELERATION, DEFAULT_ARCADE_SAIL_ACCELERATION);
    }

    /**
     * Uses the generic enum overload of safeGet and falls back to DEFAULT_SAILING_MODE.
     */
    public static SailingMode sailingMode() {
        return safeGet(SAILING_MODE, DEFAULT_SAILING_MODE);
    }

    /**
     * The fallback here is false, not the true default, so occlusion also stays off if this handle
     * alone cannot be read.
     */
    public static boolean waterOcclusionEnabled() {
        return physicsApiEnabled() && safeGet(WATER_OCCLUSION_ENABLED, false);
    }

    /**
     * The fallback is false, like the occlusion toggle.
     */
    public static boolean compartmentBuoyancyEnabled() {
        return physicsApiEnabled() && safeGet(COMPARTMENT_BUOYANCY_ENABLED, false);
    }

    /**
     * The fallback is the true default, but the master switch still decides first.
     */
    public static boolean waterDisplacementEnabled() {
        return physicsApiEnabled() && safeGet(WATER_DISPLACEMENT_ENABLED, DEFAULT_WATER_DISPLACEMENT_ENABLED);
    }

    public static boolean shipHydrodynamicsEnabled() {
        return physicsApiEnabled() && safeGet(SHIP_HYDRODYNAMICS_ENABLED, DEFAULT_SHIP_HYDRODYNAMICS_ENABLED);
    }

    /**
     * The fallback is false. Both this and the master switch must read true before failures are
     * enabled.
     */
    public static boolean compartmentFailureEnabled() {
        return physicsApiEnabled() && safeGet(COMPARTMENT_FAILURE_ENABLED, false);
    }

    /**
     * Not gated by wavesEnabled(), so it returns the configured height even when waves are off.
     */
    public static double waveHeight() {
        return safeGet(WAVE_HEIGHT, DEFAULT_WAVE_HEIGHT);
    }

    /**
     * Math.max floors the result at 0.052. A configured 0.02 returns 0.052, while 0.1 returns 0.1,
     * so the effective range is 0.052 to 0.18.
     */
    public static double compartmentBuoyancyLift() {
        return Math.max(0.052, safeGet(COMPARTMENT_BUOYANCY_LIFT, DEFAULT_COMPARTMENT_BUOYANCY_LIFT));
    }

    /**
     * Floors at 28. A configured 10 returns 28, while 40 returns 40.
     */
    public static double airPocketBuoyancyScale() {
        return Math.max(28.0, safeGet(AIR_POCKET_BUOYANCY_SCALE, DEFAULT_AIR_POCKET_BUOYANCY_SCALE));
    }

    public static double ballastSinkScale() {
        return safeGet(BALLAST_SINK_SCALE, DEFAULT_BALLAST_SINK_SCALE);
    }

    /**
     * A plain pass-through within 0 to 0.2, not gated on any toggle.
     */
    public static double waterDragCoefficient() {
        return safeGet(WATER_DRAG_COEFFICIENT, DEFAULT_WATER_DRAG_COEFFICIENT);
    }

    /**
     * Like the other ship getters, this is not gated by shipHydrodynamicsEnabled().
     */
    public static double shipWakeParticleScale() {
        return safeGet(SHIP_WAKE_PARTICLE_SCALE, DEFAULT_SHIP_WAKE_PARTICLE_SCALE);
    }

    public static double shipBowWaveForce() {
        return safeGet(SHIP_BOW_WAVE_FORCE, DEFAULT_SHIP_BOW_WAVE_FORCE);
    }

    public static double shipWaterPushForce() {
        return safeGet(SHIP_WATER_PUSH_FORCE, DEFAULT_SHIP_WATER_PUSH_FORCE);
    }

    public static double shipWaveRollForce() {
        return safeGet(SHIP_WAVE_ROLL_FORCE, DEFAULT_SHIP_WAVE_ROLL_FORCE);
    }

    /**
     * The value lies within 0.35 to 1.0 as bounded by the spec.
     */
    public static double shipInertiaExponent() {
        return safeGet(SHIP_INERTIA_EXPONENT, DEFAULT_SHIP_INERTIA_EXPONENT);
    }

    public static double displacementForcePerBlock() {
        return safeGet(DISPLACEMENT_FORCE_PER_BLOCK, DEFAULT_DISPLACEMENT_FORCE_PER_BLOCK);
    }

    /**
     * The spec bounds this to 0 to 12, so the cap can be zero.
     */
    public static double displacementMaxForcePerMass() {
        return safeGet(DISPLACEMENT_MAX_FORCE_PER_MASS, DEFAULT_DISPLACEMENT_MAX_FORCE_PER_MASS);
    }

    public static double displacementVerticalDamping() {
        return safeGet(DISPLACEMENT_VERTICAL_DAMPING, DEFAULT_DISPLACEMENT_VERTICAL_DAMPING);
    }

    /**
     * The biome multipliers are plain pass-throughs. Each lies in 0 to 8, so zero is accepted.
     */
    public static double coastalBiomeSurfaceMultiplier() {
        return safeGet(COASTAL_BIOME_SURFACE_MULTIPLIER, DEFAULT_COASTAL_BIOME_SURFACE_MULTIPLIER);
    }

    public static double riverBiomeSurfaceMultiplier() {
        return safeGet(RIVER_BIOME_SURFACE_MULTIPLIER, DEFAULT_RIVER_BIOME_SURFACE_MULTIPLIER);
    }

    public static double oceanBiomePhysicsMultiplier() {
        return safeGet(OCEAN_BIOME_PHYSICS_MULTIPLIER, DEFAULT_OCEAN_BIOME_PHYSICS_MULTIPLIER);
    }

    public static double deepOceanBiomePhysicsMultiplier() {
        return safeGet(DEEP_OCEAN_BIOME_PHYSICS_MULTIPLIER, DEFAULT_DEEP_OCEAN_BIOME_PHYSICS_MULTIPLIER);
    }

    /**
     * The spec guarantees at least 1.0.
     */
    public static double compartmentFailurePressure() {
        return safeGet(COMPARTMENT_FAILURE_PRESSURE, DEFAULT_COMPARTMENT_FAILURE_PRESSURE);
    }

    public static double compartmentFailureExplosionPower() {
        return safeGet(COMPARTMENT_FAILURE_EXPLOSION_POWER, DEFAULT_COMPARTMENT_FAILURE_EXPLOSION_POWER);
    }

    public static double waveHorizontalScale() {
        return safeGet(WAVE_HORIZONTAL_SCALE, DEFAULT_WAVE_HORIZONTAL_SCALE);
    }

    public static double waveSpeed() {
        return safeGet(WAVE_SPEED, DEFAULT_WAVE_SPEED);
    }

    /**
     * Within 1 to 24, so at least 1 once loaded, and the fallback is 13.
     */
    public static int waveIterations() {
        return safeGet(WAVE_ITERATIONS, DEFAULT_WAVE_ITERATIONS);
    }

    public static int compartmentFailureMinVolume() {
        return safeGet(COMPARTMENT_FAILURE_MIN_VOLUME, DEFAULT_COMPARTMENT_FAILURE_MIN_VOLUME);
    }

    public static int compartmentFailureCooldownTicks() {
        return safeGet(COMPARTMENT_FAILURE_COOLDOWN_TICKS, DEFAULT_COMPARTMENT_FAILURE_COOLDOWN_TICKS);
    }

    /**
     * Any int can come back, including negatives, since the spec allows the full range.
     */
    public static int waveSeed() {
        return safeGet(WAVE_SEED, DEFAULT_WAVE_SEED);
    }

    /**
     * Reads a client-spec handle declared further down. Methods run only after class
     * initialization has assigned it.
     */
    public static int waterOcclusionEdgeSubdivisions() {
        return safeGet(WATER_OCCLUSION_EDGE_SUBDIVISIONS, DEFAULT_WATER_OCCLUSION_EDGE_SUBDIVISIONS);
    }

    /**
     * At least 1 once loaded, so this interval is never zero.
     */
    public static int compartmentScanIntervalTicks() {
        return safeGet(COMPARTMENT_SCAN_INTERVAL_TICKS, DEFAULT_COMPARTMENT_SCAN_INTERVAL_TICKS);
    }

    /**
     * Within 1024 to 96000 once loaded.
     */
    public static int compartmentScanMaxBlocks() {
        return safeGet(COMPARTMENT_SCAN_MAX_BLOCKS, DEFAULT_COMPARTMENT_SCAN_MAX_BLOCKS);
    }

    /**
     * Within 128 to 32000 once loaded, with fallback 4096.
     */
    public static int displacementSampleBudget() {
        return safeGet(DISPLACEMENT_SAMPLE_BUDGET, DEFAULT_DISPLACEMENT_SAMPLE_BUDGET);
    }

    /**
     * At least 1 once loaded, with range 1 to 40.
     */
    public static int shipEffectIntervalTicks() {
        return safeGet(SHIP_EFFECT_INTERVAL_TICKS, DEFAULT_SHIP_EFFECT_INTERVAL_TICKS);
    }

    /**
     * Can be 0, which the spec allows.
     */
    public static int shipMaxParticlesPerTick() {
        return safeGet(SHIP_MAX_PARTICLES_PER_TICK, DEFAULT_SHIP_MAX_PARTICLES_PER_TICK);
    }

    /**
     * Declared after the server getters and assigned in the client block below, like the
     * client-side ocean handles declared near the top.
     */
    public static final ModConfigSpec.IntValue WATER_OCCLUSION_EDGE_SUBDIVISIONS;
    /**
     * Returned by maxChunkBuilderThreads(), not by a getter named after the field.
     */
    public static final ModConfigSpec.IntValue BUILDER_THREAD_CAP;
    /**
     * Assigned at the end of the client block, after the pop.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Every client entry until the pop below is nested under "rendering".
        CLIENT_BUILDER.push("rendering");

        // The spec accepts 4 to 32, and the default is 16.
        WATER_OCCLUSION_EDGE_SUBDIVISIONS = CLIENT_BUILDER
                .comment("Subdivisions per water quad edge when clipping against complex ship occlusion masks. " +
                        "Higher values reduce angled-edge gaps but emit more vertices. Recommended: 8-24.")
                .defineInRange("waterOcclusionEdgeSubdivisions", DEFAULT_WATER_OCCLUSION_EDGE_SUBDIVISIONS, 4, 32);

        // The default is half of availableProcessors(), clamped to 1 through 24. With 12
        // processors it is 6; with 1 it is 0, clamped to 1; with 64 it is 32, clamped to 24.
        BUILDER_THREAD_CAP = CLIENT_BUILDER
                .comment("Number of physical CPU threads to use for chunk rebuilding. Too low of a value will slow down chunk building, while too high of a value will take up threads used for other processes. Recommended: Default")
                .defineInRange("chunkBuilderThreadCount", Math.clamp(Runtime.getRuntime().availableProcessors() / 2, 1, 24), 1, 24);

        // The lower bound 0.65 means the client can never set opacity below that.
        OCEAN_OPACITY = CLIENT_BUILDER.defineInRange("oceanOpacity", 0.94D, 0.65D, 1.0D);
        OCEAN_DEPTH_VISIBILITY = CLIENT_BUILDER.defineInRange("oceanDepthVisibility", 12.0D, 4.0D, 64.0D);
        OCEAN_SOUND_INTENSITY = CLIENT_BUILDER.defineInRange("oceanSoundIntensity", 0.7D, 0.0D, 2.0D);
        // Range 0 to 256, so a budget of 0 is accepted.
        OCEAN_VFX_BUDGET = CLIENT_BUILDER.defineInRange("oceanVfxBudget", 48, 0, 256);
        // Range 2 to 16 chunks, so never below 2.
        OCEAN_RENDER_DISTANCE = CLIENT_BUILDER.defineInRange("oceanRenderDistance", 8, 2, 16);
        // Range 2 to 8, default 3. The getter falls back to the same 3.
        OCEAN_SHADER_RENDER_DISTANCE = CLIENT_BUILDER.comment("CPU displaced Iris water mesh radius in chunks. Higher values cost CPU time; uses the active pack's water material.").defineInRange("oceanShaderRenderDistance", 3, 2, 8);
        // Defaults true. oceanRendering() returns true before the client config loads.
        OCEAN_RENDERING = CLIENT_BUILDER.define("oceanRendering", true);
        OCEAN_DEBUG = CLIENT_BUILDER.define("oceanDebug", false);

        // Must pair with the push above and run before build() below.
        CLIENT_BUILDER.pop();
        // Built last, after every client entry has been defined.
        CLIENT_SPEC = CLIENT_BUILDER.build();
    }

    /**
     * The fallback is a fixed 4, not the processor-based default, so before load this can differ
     * from what a fresh config would hold.
     */
    public static int maxChunkBuilderThreads() {
        return safeGet(BUILDER_THREAD_CAP, 4);
    }

    /**
     * Catches only IllegalStateException, which get() throws when the config is not loaded. Any
     * other exception propagates to the caller.
     */
    private static boolean safeGet(ModConfigSpec.BooleanValue value, boolean fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Same pattern for doubles. Java picks the overload from the handle type.
     */
    private static double safeGet(ModConfigSpec.DoubleValue value, double fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Integer variant. The fallback is returned as-is, without checking the spec's range.
     */
    private static int safeGet(ModConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }

    /**
     * Generic over any enum, so sailingMode() and any future EnumValue share this one method.
     */
    private static <T extends Enum<T>> T safeGet(ModConfigSpec.EnumValue<T> value, T fallback) {
        try {
            return value.get();
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }
}
