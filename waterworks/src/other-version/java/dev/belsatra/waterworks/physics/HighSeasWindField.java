/*
 * Builds a wind sample for a position and time by layering noise over a base wind. sampleAlekiWind
 * supplies the base direction and intensity, which depend on the day count, day or night, and a
 * 5,000-block band in x. Rain and thunder scale that base. A large weather cell, a gust layer,
 * turbulence and a pressure trend then vary it, all built from seeded hash value noise. Terrain
 * upwind can reduce the speed. Wave, visual, foam and flow factors are derived from the sheltered
 * speed, and every derived value is clamped to a fixed range.
 */
package dev.belsatra.waterworks.physics;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HighSeasWindField {
    private static final long ALEKI_WIND_SALT = 129341623413L;
    private static final int ALEKI_WIND_SCALE = 5_000;
    private static final double WEATHER_CELL_SIZE = 2_048.0;
    private static final double TURBULENCE_CELL_SIZE = 96.0;
    private static final int WIND_SHADOW_STEPS = 10;
    private static final int WIND_SHADOW_STEP_BLOCKS = 8;

    private HighSeasWindField() {}

    public static Sample sample(Level level, double x, double z, double time) {
        // With no level, a fixed calm sample is returned: +X direction, zero strength and no
        // shadow.
        if (level == null) {
            return calmSample();
        }

        // weatherTime counts days of 24,000 ticks, so the weather layers drift slowly compared
        // with time.
        double weatherTime = level.getGameTime() / 24_000.0;
        double rain = level.isRaining() ? 1.0 : 0.0;
        double thunder = level.isThundering() ? 1.0 : 0.0;
        AlekiWindSample legacy = sampleAlekiWind(level, BlockPos.containing(x, 0.0, z));
        double baseAngle = Math.toRadians(legacy.angleDegrees());
        // Example: intensity 0.5 while raining and thundering gives 0.5 × 1.65 = 0.825, within the
        // 0.20–1.70 clamp.
        double baseSpeed = Mth.clamp(legacy.intensity() * (1.0 + rain * 0.20 + thunder * 0.45), 0.20, 1.70);

        long seed = levelSeed(level);
        WeatherCellSample cell = sampleWeatherCell(seed, x, z, weatherTime, baseAngle, baseSpeed);
        double gust = gustLayer(seed, x, z, time, weatherTime);
        double turbulence = turbulenceLayer(seed, x, z, time);
        double pressureTrend = pressureTrend(seed, x, z, weatherTime);
        double angle = cell.angleRadians() + gust * 0.10 + turbulence * 0.045 + thunder * 0.08 * Math.sin(time * 0.17);
        double speed = cell.speed() * (1.0 + gust * 0.32 + turbulence * 0.08) * (1.0 + pressureTrend * 0.12);
        speed = Mth.clamp(speed, 0.12, 2.25);

        // The direction vector is the negated cosine and sine of the final angle.
        double dirX = -Math.cos(angle);
        double dirZ = -Math.sin(angle);
        double shadow = terrainWindShadow(level, x, z, dirX, dirZ);
        double shelteredSpeed = speed * shadow;
        // Example: a sheltered speed of 1.0 without thunder gives 0.7 + 0.42 = 1.12.
        double waveStrength = Mth.clamp(0.7 + shelteredSpeed * 0.42 + thunder * 0.30, 0.55, 1.95);
        double visualAmplitude = Mth.clamp(0.72 + shelteredSpeed * 0.36 + thunder * 0.32, 0.55, 1.95);
        double visualAlpha = Mth.clamp(0.88 + rain * 0.10 + thunder * 0.18, 0.78, 1.35);
        double foamBoost = Mth.clamp(rain * 0.22 + thunder * 0.58 + shelteredSpeed * 0.13 + Math.max(0.0, gust) * 0.10, 0.0, 0.95);
        double flowMultiplier = Mth.clamp(0.70 + shelteredSpeed * 0.36 + thunder * 0.22, 0.55, 1.65);

        return new Sample(
                dirX,
                dirZ,
                shelteredSpeed,
                waveStrength,
                visualAmplitude,
                visualAlpha,
                foamBoost,
                flowMultiplier,
                rain,
                thunder,
                gust,
                turbulence,
                pressureTrend,
                shadow
        );
    }

    /**
     * Null level and position are both tolerated. The Random is seeded only by the whole-day
     * count, so within one day every position gets the same intensity draw and angle jitter. Only
     * band parity and day or night change the quadrant. Example: x = 7000 gives 7000 % 10000 >
     * 5000, so it is odd; x = -3000 gives 3000 < 5000, also odd; x = 3000 is even.
     */
    public static AlekiWindSample sampleAlekiWind(Level level, BlockPos pos) {
        long gameTime = level == null ? 0L : level.getGameTime();
        long dayTime = level == null ? gameTime : level.getDayTime();
        long days = gameTime / 24_000L;
        Random random = seededRandom(days, ALEKI_WIND_SALT);
        boolean isDay = dayTime % 24_000L < 12_000L;
        int x = pos == null ? 0 : pos.getX();
        boolean oddBand = x < 0 ? -x % (ALEKI_WIND_SCALE * 2) < ALEKI_WIND_SCALE : x % (ALEKI_WIND_SCALE * 2) > ALEKI_WIND_SCALE;
        float rainLevel = level == null ? 0.0F : level.getRainLevel(0.0F);
        // Intensity is 0.3 up to just under 0.6, plus up to 0.4 from the rain level.
        float intensity = random.nextFloat() * 0.3F + 0.3F + 0.4F * rainLevel;
        float angleRadians;
        if (isDay && oddBand) {
            angleRadians = (float) Math.toRadians(45.0);
        } else if (isDay) {
            angleRadians = (float) Math.toRadians(315.0);
        } else if (oddBand) {
            angleRadians = (float) Math.toRadians(225.0);
        } else {
            angleRadians = (float) Math.toRadians(135.0);
        }

        // Jitter of up to ±0.1 rad, about ±5.7 degrees.
        angleRadians += random.nextFloat() * 0.2F - 0.1F;
        return new AlekiWindSample(intensity, wrapDegrees((float) Math.toDegrees(angleRadians)), oddBand, isDay);
    }

    private static Sample calmSample() {
        return new Sample(1.0, 0.0, 0.0, 0.65, 0.70, 0.90, 0.0, 0.75, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0);
    }

    private static long levelSeed(Level level) {
        // Server levels use the world seed. Other levels derive a seed from the dimension id hash.
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getSeed();
        }

        return level == null ? 0L : (long) level.dimension().location().hashCode() * 0x9E3779B97F4A7C15L;
    }

    /**
     * Dividing by 2,048 makes the cell features span thousands of blocks. Because fbm lies in [0,
     * 0.9375), the angle offset lies in [-0.39, 0.341) rad and the speed factor in [0.68, 1.3925).
     */
    private static WeatherCellSample sampleWeatherCell(long seed, double x, double z, double weatherTime,
            double baseAngle, double baseSpeed) {
        double sx = x / WEATHER_CELL_SIZE;
        double sz = z / WEATHER_CELL_SIZE;
        double directionNoise = fbm(seed ^ 0x6413A2E9L, sx * 0.78 + weatherTime * 0.035, sz * 0.78 - weatherTime * 0.024);
        double speedNoise = fbm(seed ^ 0x91B25B77L, sx * 0.92 - weatherTime * 0.018, sz * 0.92 + weatherTime * 0.031);
        double angle = baseAngle + (directionNoise - 0.5) * 0.78;
        double speed = baseSpeed * (0.68 + speedNoise * 0.76);
        return new WeatherCellSample(angle, speed);
    }

    /**
     * The gust value combines slow noise with a sine pulse whose phase that noise shifts, then
     * clamps the result to [-0.38, 0.88].
     */
    private static double gustLayer(long seed, double x, double z, double time, double weatherTime) {
        double slow = fbm(seed ^ 0xA52B19CEL, x * 0.0018 + weatherTime * 0.55, z * 0.0018 - weatherTime * 0.44);
        double pulse = Math.sin(time * 0.018 + slow * Math.PI * 2.0) * 0.5 + 0.5;
        return Mth.clamp((slow - 0.42) * 1.35 + pulse * 0.22, -0.38, 0.88);
    }

    private static double turbulenceLayer(long seed, double x, double z, double time) {
        double nx = x / TURBULENCE_CELL_SIZE + time * 0.045;
        double nz = z / TURBULENCE_CELL_SIZE - time * 0.037;
        // Maps single-octave noise from [0,1) to [-1,1). The noise coordinates drift with time, so
        // the pattern moves across the sea.
        return Mth.clamp((noise(seed ^ 0xC71351A7L, nx, nz) - 0.5) * 2.0, -1.0, 1.0);
    }

    private static double pressureTrend(long seed, double x, double z, double weatherTime) {
        double trend = fbm(seed ^ 0xEC31A21DL, x * 0.00042 + weatherTime * 0.028, z * 0.00042 - weatherTime * 0.021);
        // Because fbm tops out below 0.9375, the upper clamp is never reached and the trend stays
        // below 0.875.
        return Mth.clamp((trend - 0.5) * 2.0, -1.0, 1.0);
    }

    /**
     * Walks 10 steps of 8 blocks against the wind direction (8 to 80 blocks away). Columns more
     * than 3 blocks above sea level add obstacle/42, capped at 1, weighted from 1.0 at the first
     * step down to 0.1 at the tenth. Example: a 21-block rise at the first step adds 0.5, giving 1
     * − 0.21 = 0.79. The result never drops below 0.28.
     */
    private static double terrainWindShadow(Level level, double x, double z, double dirX, double dirZ) {
        if (level == null) {
            return 1.0;
        }

        int sea = level.getSeaLevel();
        double block = 0.0;
        for (int i = 1; i <= WIND_SHADOW_STEPS; i++) {
            int sampleX = Mth.floor(x - dirX * i * WIND_SHADOW_STEP_BLOCKS);
            int sampleZ = Mth.floor(z - dirZ * i * WIND_SHADOW_STEP_BLOCKS);
            int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sampleX, sampleZ);
            int obstacle = height - sea;
            if (obstacle > 3) {
                double distanceFade = 1.0 - (i - 1) / (double) WIND_SHADOW_STEPS;
                block += Mth.clamp(obstacle / 42.0, 0.0, 1.0) * distanceFade;
            }
        }

        return Mth.clamp(1.0 - block * 0.42, 0.28, 1.0);
    }

    /**
     * Mixes the day and salt through lcg to seed java.util.Random, so equal inputs always replay
     * the same sequence.
     */
    private static Random seededRandom(long day, long salt) {
        long seed = lcg(ALEKI_WIND_SALT, day);
        seed = lcg(seed, salt);
        return new Random(seed);
    }

    private static long lcg(long seed, long salt) {
        // Long arithmetic wraps modulo 2^64, so overflow here is part of the mixing.
        return seed * seed * 6364136223846793005L + seed * 1442695040888963407L + salt;
    }

    /**
     * Maps to [-180, 180). Example: 350 becomes -10, and -200 becomes 160.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }

        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }

        return wrapped;
    }

    /**
     * Four octaves, each at 2.03 times the previous frequency and half the amplitude, with a
     * separate seed per octave. The sum lies in [0, 0.9375).
     */
    private static double fbm(long seed, double x, double z) {
        double value = 0.0;
        double amplitude = 0.50;
        double frequency = 1.0;
        for (int i = 0; i < 4; i++) {
            value += noise(seed + i * 31L, x * frequency, z * frequency) * amplitude;
            frequency *= 2.03;
            amplitude *= 0.50;
        }

        return value;
    }

    /**
     * Value noise: hashes the four surrounding lattice corners and blends them bilinearly with
     * smoothstep weights. The result lies in [0,1).
     */
    private static double noise(long seed, double x, double z) {
        int ix = fastFloor(x);
        int iz = fastFloor(z);
        double fx = x - ix;
        double fz = z - iz;
        double corner00 = hash(seed, ix, iz);
        double corner10 = hash(seed, ix + 1, iz);
        double corner01 = hash(seed, ix, iz + 1);
        double corner11 = hash(seed, ix + 1, iz + 1);
        double ux = smooth(fx);
        double uz = smooth(fz);
        return lerp(lerp(corner00, corner10, ux), lerp(corner01, corner11, ux), uz);
    }

    private static int fastFloor(double value) {
        // A cast truncates toward zero, so negatives need a correction: -0.5 casts to 0, and since
        // -0.5 < 0 the result is -1.
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Mixes the seed and both coordinates into 64 bits, then scales the top 53 bits by 2^-53. That
     * gives a double in [0,1) in which each of those values is exact.
     */
    private static double hash(long seed, int x, int z) {
        long h = seed;
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 27)) * 0x3C79AC492BA7B653L;
        h = (h ^ (h >>> 33)) * 0x1C69B3F74AC4AE35L;
        h ^= h >>> 27;
        long mantissa = (h >>> 11) & 0x1F_FF_FF_FF_FF_FF_FFL;
        return mantissa / (double) (1L << 53);
    }

    /**
     * strength holds the sheltered speed after the terrain shadow is applied. windShadow holds the
     * shadow factor itself.
     */
    public record Sample(
            double dirX,
            double dirZ,
            double strength,
            double waveStrength,
            double visualAmplitude,
            double visualAlpha,
            double foamBoost,
            double flowMultiplier,
            double rain,
            double thunder,
            double gust,
            double turbulence,
            double pressureTrend,
            double windShadow
    ) {}

    public record AlekiWindSample(float intensity, float angleDegrees, boolean oddBand, boolean day) {}

    private record WeatherCellSample(double angleRadians, double speed) {}
}
