/*
 * Produces a wind sample per world position and time. It starts from a day-seeded base wind that
 * is split into 5000-block bands along x and into day and night. A slowly drifting weather cell
 * perturbs that wind, and gust, turbulence and pressure noise layers perturb it further. Terrain
 * upwind of the point can then damp the speed. The sheltered speed, rain and thunder drive derived
 * multipliers for waves, visuals, foam and flow. All noise comes from a seed derived from the
 * level and the configured wave seed, so the result for a given position and time depends on that
 * seed.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HighSeasWindField {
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
    ) {
    }

    public record AlekiWindSample(
        float intensity,
        float angleDegrees,
        boolean oddBand,
        boolean day
    ) {
    }

    private static final long ALEKI_WIND_SALT = 129_341_623_413L;
    private static final int ALEKI_WIND_SCALE = 5_000;
    private static final double WEATHER_CELL_SIZE = 2048.0;
    private static final double TURBULENCE_CELL_SIZE = 96.0;
    private static final int WIND_SHADOW_STEPS = 10;
    private static final int WIND_SHADOW_STEP_BLOCKS = 8;

    private HighSeasWindField() {
    }

    public static Sample sample(Level level, double x, double z, double time) {
        // Without a level, a fixed calm sample is returned that blows along +X with full exposure.
        if (level == null) return calmSample();

        // Game time is measured in days of 24000 ticks, which makes the weather noise drift
        // slowly.
        double weatherTime = level.getGameTime() / 24_000.0;
        double rain = level.getRainLevel(0.0f);
        double thunder = level.getThunderLevel(0.0f);

        AlekiWindSample legacy = sampleAlekiWind(level, BlockPos.containing(x, 0.0, z));
        double baseAngle = Math.toRadians(legacy.angleDegrees());
        // For example, an intensity of 0.5 with full rain and full thunder gives 0.5*1.65 = 0.825,
        // which lies inside the 0.20..1.70 clamp.
        double baseSpeed = Mth.clamp(
            legacy.intensity() * (1.0 + rain * 0.20 + thunder * 0.45),
            0.20,
            1.70
        );

        long seed = levelSeed(level);
        WeatherCellSample cell = sampleWeatherCell(seed, x, z, weatherTime, baseAngle, baseSpeed);
        double gust = gustLayer(seed, x, z, time, weatherTime);
        double turbulence = turbulenceLayer(seed, x, z, time);
        double pressureTrend = pressureTrend(seed, x, z, weatherTime);

        double angle = cell.angleRadians()
            + gust * 0.10
            + turbulence * 0.045
            + thunder * 0.08 * Math.sin(time * 0.17);
        double speed = cell.speed()
            * (1.0 + gust * 0.32 + turbulence * 0.08)
            * (1.0 + pressureTrend * 0.12);
        speed = Mth.clamp(speed, 0.12, 2.25);

        // Both components are negated, so the wind vector points opposite the angle's unit vector.
        double dirX = -Math.cos(angle);
        double dirZ = -Math.sin(angle);
        double shadow = terrainWindShadow(level, x, z, dirX, dirZ);
        double shelteredSpeed = speed * shadow;

        // For example, a sheltered speed of 1.0 with no thunder gives a wave strength of 1.12.
        double waveStrength = Mth.clamp(0.70 + shelteredSpeed * 0.42 + thunder * 0.30, 0.55, 1.95);
        double visualAmplitude = Mth.clamp(0.72 + shelteredSpeed * 0.36 + thunder * 0.32, 0.55, 1.95);
        double visualAlpha = Mth.clamp(0.88 + rain * 0.10 + thunder * 0.18, 0.78, 1.35);
        double foamBoost = Mth.clamp(
            rain * 0.22
                + thunder * 0.58
                + shelteredSpeed * 0.13
                + Math.max(0.0, gust) * 0.10,
            0.0,
            0.95
        );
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

    public static AlekiWindSample sampleAlekiWind(Level level, BlockPos pos) {
        long gameTime = level == null ? 0L : level.getGameTime();
        long dayTime = level == null ? gameTime : level.getDayTime();
        // The random generator is seeded from the day index alone, so every position shares the
        // same intensity and jitter for a whole day.
        long days = gameTime / 24_000L;

        Random random = seededRandom(days, ALEKI_WIND_SALT);
        boolean isDay = (dayTime % 24_000L) < 12_000L;
        int x = pos == null ? 0 : pos.getX();
        // The sign-aware remainder alternates bands of 5000 blocks. For example, x = 7000 and x =
        // -7000 are in the odd band, and x = 12000 is not.
        boolean oddBand = x < 0
            ? x % (ALEKI_WIND_SCALE * 2) < -ALEKI_WIND_SCALE
            : x % (ALEKI_WIND_SCALE * 2) > ALEKI_WIND_SCALE;

        float rainLevel = level == null ? 0.0f : level.getRainLevel(0.0f);
        // Without rain the intensity spans 0.3 to 0.6, and full rain adds 0.4.
        float intensity = random.nextFloat() * 0.3f + 0.3f + 0.4f * rainLevel;
        float angleRadians = isDay && oddBand
            ? (float) Math.toRadians(45.0)
            : isDay
            ? (float) Math.toRadians(315.0)
            : oddBand
            ? (float) Math.toRadians(225.0)
            : (float) Math.toRadians(135.0);
        // Adds a jitter of up to ±0.1 radian around the quadrant angle chosen from day or night
        // and the band.
        angleRadians += random.nextFloat() * 0.2f - 0.1f;

        return new AlekiWindSample(intensity, wrapDegrees((float) Math.toDegrees(angleRadians)), oddBand, isDay);
    }

    private static Sample calmSample() {
        return new Sample(1.0, 0.0, 0.0, 0.65, 0.70, 0.90, 0.0, 0.75, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0);
    }

    private static long levelSeed(Level level) {
        return level == null ? 0L : WaterworksWaveField.preparedSeed(level, WaterworksConfig.waveSeed());
    }

    private static WeatherCellSample sampleWeatherCell(
        long seed,
        double x,
        double z,
        double weatherTime,
        double baseAngle,
        double baseSpeed
    ) {
        // Positions are measured in 2048-block cells. Since fbm lies in [0, 0.9375), the angle
        // offset spans about -0.39 to +0.34 radian, and the speed factor spans 0.68 to about 1.39.
        double sx = x / WEATHER_CELL_SIZE;
        double sz = z / WEATHER_CELL_SIZE;
        double directionNoise = fbm(seed ^ 0x6413a2e9L, sx * 0.78 + weatherTime * 0.035, sz * 0.78 - weatherTime * 0.024);
        double speedNoise = fbm(seed ^ 0x91b25b77L, sx * 0.92 - weatherTime * 0.018, sz * 0.92 + weatherTime * 0.031);
        double angle = baseAngle + (directionNoise - 0.5) * 0.78;
        double speed = baseSpeed * (0.68 + speedNoise * 0.76);
        return new WeatherCellSample(angle, speed);
    }

    private static double gustLayer(long seed, double x, double z, double time, double weatherTime) {
        double slow = fbm(seed ^ 0xa52b19ceL, x * 0.0018 + weatherTime * 0.55, z * 0.0018 - weatherTime * 0.44);
        double pulse = Math.sin(time * 0.018 + slow * Math.PI * 2.0) * 0.5 + 0.5;
        // The result is limited to -0.38..0.88, so gusts can strengthen the wind more than they
        // weaken it.
        return Mth.clamp((slow - 0.42) * 1.35 + pulse * 0.22, -0.38, 0.88);
    }

    private static double turbulenceLayer(long seed, double x, double z, double time) {
        double nx = x / TURBULENCE_CELL_SIZE + time * 0.045;
        double nz = z / TURBULENCE_CELL_SIZE - time * 0.037;
        return Mth.clamp((noise(seed ^ 0xc71351a7L, nx, nz) - 0.5) * 2.0, -1.0, 1.0);
    }

    private static double pressureTrend(long seed, double x, double z, double weatherTime) {
        double trend = fbm(seed ^ 0xec31a21dL, x * 0.00042 + weatherTime * 0.028, z * 0.00042 - weatherTime * 0.021);
        // Because fbm stays below 0.9375, the trend in practice reaches at most 0.875.
        return Mth.clamp((trend - 0.5) * 2.0, -1.0, 1.0);
    }

    private static double terrainWindShadow(Level level, double x, double z, double dirX, double dirZ) {
        if (level == null) return 1.0;

        int sea = level.getSeaLevel();
        double block = 0.0;

        // Samples 10 points upwind, 8 to 80 blocks away. Chunks that are not loaded are skipped
        // rather than loaded.
        for (int i = 1; i <= WIND_SHADOW_STEPS; i++) {
            int sampleX = Mth.floor(x - dirX * i * WIND_SHADOW_STEP_BLOCKS);
            int sampleZ = Mth.floor(z - dirZ * i * WIND_SHADOW_STEP_BLOCKS);

            if (!level.hasChunk(sampleX >> 4, sampleZ >> 4)) continue;

            int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sampleX, sampleZ);
            int obstacle = height - sea;
            if (obstacle <= 3) continue;

            // The weight falls from 1.0 at the nearest step to 0.1 at the farthest. For example, a
            // single obstacle 42 blocks above sea level at the first step gives block = 1, which
            // yields a factor of 0.58. The factor never drops below 0.28.
            double distanceFade = 1.0 - (i - 1) / (double) WIND_SHADOW_STEPS;
            block += Mth.clamp(obstacle / 42.0, 0.0, 1.0) * distanceFade;
        }

        return Mth.clamp(1.0 - block * 0.42, 0.28, 1.0);
    }

    private static Random seededRandom(long day, long salt) {
        long seed = lcg(ALEKI_WIND_SALT, day);
        seed = lcg(seed, salt);
        return new Random(seed);
    }

    private static long lcg(long seed, long salt) {
        // The arithmetic wraps on overflow, which makes this a deterministic scramble of seed and
        // salt.
        return seed * seed * 6364136223846793005L + seed * 1442695040888963407L + salt;
    }

    private static float wrapDegrees(float degrees) {
        // Brings the angle into [-180, 180). For example, 315 becomes -45.
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    /**
     * Sums four octaves in which the frequency grows by 2.03 and the amplitude halves, so the
     * result lies in [0, 0.9375).
     */
    private static double fbm(long seed, double x, double z) {
        double value = 0.0;
        double amplitude = 0.5;
        double frequency = 1.0;

        for (int i = 0; i < 4; i++) {
            value += noise(seed + i * 31L, x * frequency, z * frequency) * amplitude;
            frequency *= 2.03;
            amplitude *= 0.5;
        }

        return value;
    }

    /**
     * Bilinear value noise over a unit grid with smoothstep weights, giving values in [0,1).
     */
    private static double noise(long seed, double x, double z) {
        int ix = fastFloor(x);
        int iz = fastFloor(z);
        double fx = x - ix;
        double fz = z - iz;

        double a = hash(seed, ix, iz);
        double b = hash(seed, ix + 1, iz);
        double c = hash(seed, ix, iz + 1);
        double d = hash(seed, ix + 1, iz + 1);

        double ux = smooth(fx);
        double uz = smooth(fz);
        return lerp(lerp(a, b, ux), lerp(c, d, ux), uz);
    }

    private static int fastFloor(double value) {
        int i = (int) value;
        // The cast truncates toward zero, so -1.5 becomes -1 here and is then corrected to -2.
        return value < i ? i - 1 : i;
    }

    private static double smooth(double value) {
        // The curve 3t² - 2t³ has zero slope at 0 and 1, which hides the grid seams.
        return value * value * (3.0 - 2.0 * value);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double hash(long seed, int x, int z) {
        long h = seed;
        h ^= x * 0x9e3779b97f4a7c15L;
        h ^= z * 0xc2b2ae3d27d4eb4fL;
        h = (h ^ (h >>> 27)) * 0x3c79ac492ba7b653L;
        h = (h ^ (h >>> 33)) * 0x1c69b3f74ac4ae35L;
        h ^= (h >>> 27);
        long mantissa = h >>> 11 & ((1L << 53) - 1);
        // The top 53 bits of the hashed value give a double in [0,1) for each lattice corner.
        return mantissa / (double) (1L << 53);
    }

    private record WeatherCellSample(double angleRadians, double speed) {
    }
}
