/*
 * Stand-alone wave sampling on top of HighSeasWaveField, with no exposure, tide or travel delay
 * applied. The swell heading comes from the seed alone. It also holds the seed and time
 * preparation that WaterworksPhysicsService shares, so both produce the same wave phase for a
 * given tick.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.api.WaveSample;

import net.minecraft.world.level.Level;

/**
 * Wave field backed by the HighSeas analytic swell model.
 */
public final class WaterworksWaveField {
    private WaterworksWaveField() {
    }

    public static WaveSample sample(
            Level level,
            double x,
            double z,
            long tick,
            int iterations,
            double heightScale,
            double horizontalScale,
            double speedScale,
            int waveSeed
    ) {
        // iterations is only checked for being positive; non-positive scales return a flat sample.
        if (level == null || iterations <= 0 || heightScale <= 0.0 || horizontalScale <= 0.0) {
            return WaveSample.flat();
        }

        long seed = preparedSeed(level, waveSeed);
        // The heading depends only on the prepared seed, so it is fixed per dimension and seed.
        double angle = HighSeasWaveField.swellDirectionAngle(seed, 2);
        HighSeasWaveField.Sample s = HighSeasWaveField.sample(
            x, z, preparedTime(tick, speedScale),
            Math.cos(angle), Math.sin(angle),
            heightScale, seed, horizontalScale, OceanSwellState.sample(level)
        );
        // Same 0.45 velocity factor as WaterworksPhysicsService.sampleWave, so both paths report
        // matching flow speeds.
        double rate = 0.45 * speedScale;
        double sx = -s.normal().x / s.normal().y;
        double sz = -s.normal().z / s.normal().y;
        return new WaveSample(
            s.height(), s.normal(), s.flow().x * rate, s.flow().z * rate,
            s.steepness(), s.verticalVelocity() * rate,
            sx, sz, s.directionX(), s.directionZ(),
            s.steepness(), s.crestIntensity(), s.breakingIntensity()
        );
    }
    public static double sampleHeight(
            Level level,
            double x,
            double z,
            long tick,
            int iterations,
            double heightScale,
            double horizontalScale,
            double speedScale,
            int waveSeed
    ) {
        return sample(level, x, z, tick, iterations, heightScale, horizontalScale, speedScale, waveSeed).height();
    }

    /**
     * Mixes the configured seed with a hash of the dimension id, so each dimension gets a
     * different wave field from the same config seed.
     */
    public static long preparedSeed(Level level, int waveSeed) {
        return waveSeed ^ ((long) level.dimension().location().toString().hashCode() * -7046029254386353131L);
    }

    /**
     * Converts ticks to wave time; tick 1000 at speed 1 gives 22.5.
     */
    public static double preparedTime(long tick, double speedScale) {
        return tick * 0.0225 * speedScale;
    }

    /**
     * Height-only variant for callers that already hold a prepared seed and time; it skips the
     * swell-state argument and returns 0 for non-positive inputs.
     */
    public static double samplePreparedHeight(
            long seed,
            double x,
            double z,
            double time,
            int iterations,
            double heightScale,
            double horizontalScale
    ) {
        if (iterations <= 0 || heightScale <= 0.0 || horizontalScale <= 0.0) {
            return 0.0;
        }
        double angle = HighSeasWaveField.swellDirectionAngle(seed, 2);
        return HighSeasWaveField.sample(
                x,
                z,
                time,
                Math.cos(angle),
                Math.sin(angle),
                heightScale,
                seed,
                horizontalScale
        ).height();
    }
}
