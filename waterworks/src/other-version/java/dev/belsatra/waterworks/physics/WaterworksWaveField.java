/*
 * Computes a procedural water height field as a seeded sum of exp-sine octaves, and derives a
 * normal, slope-based flow and energy from finite differences. The seed is an int wave seed xored
 * with a salt from the dimension id, so each dimension gets its own pattern. Ticks become time
 * through BASE_TIME_SCALE and a speed scale. preparedSeed and preparedTime compute those two
 * values once, so callers can sample many points through samplePreparedHeight; sample and
 * sampleHeight redo that work on every call.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.api.WaveSample;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public final class WaterworksWaveField {
    private static final double BASE_XZ_SCALE = 0.035;
    private static final double BASE_TIME_SCALE = 0.0225;
    private static final double BASE_FREQUENCY = 6.0;
    private static final double BASE_SPEED = 2.0;
    private static final double FREQUENCY_MULT = 1.18;
    private static final double SPEED_MULT = 1.07;
    private static final double WEIGHT_MULT = 0.8;
    private static final double DRAG_MULT = 0.048;
    private static final double NORMAL_EPSILON = 0.35;

    private WaterworksWaveField() {
    }

    /**
     * Returns flat for a null level or for non-positive iterations, height scale or horizontal
     * scale. Otherwise it samples height at the point and 0.35 blocks to each side.
     */
    public static WaveSample sample(Level level, double x, double z, long tick, int iterations, double heightScale,
                                    double horizontalScale, double speedScale, int waveSeed) {
        if (level == null || iterations <= 0 || heightScale <= 0.0 || horizontalScale <= 0.0) {
            return WaveSample.flat();
        }

        long seed = waveSeed ^ dimensionSalt(level);
        double seconds = tick * BASE_TIME_SCALE * speedScale;

        double height = sampleHeight(seed, x, z, seconds, iterations, heightScale, horizontalScale);
        double east = sampleHeight(seed, x + NORMAL_EPSILON, z, seconds, iterations, heightScale, horizontalScale);
        double west = sampleHeight(seed, x - NORMAL_EPSILON, z, seconds, iterations, heightScale, horizontalScale);
        double south = sampleHeight(seed, x, z + NORMAL_EPSILON, seconds, iterations, heightScale, horizontalScale);
        double north = sampleHeight(seed, x, z - NORMAL_EPSILON, seconds, iterations, heightScale, horizontalScale);

        // The Y of 0.7 sets how far slope tilts the normal; equal neighbours give a normal that
        // points straight up.
        Vector3d normal = new Vector3d(west - east, 0.7, north - south).normalize();
        // Central difference over 0.7 blocks; e.g. east - west = 0.35 gives slopeX = 0.5.
        double slopeX = (east - west) / (NORMAL_EPSILON * 2.0);
        double slopeZ = (south - north) / (NORMAL_EPSILON * 2.0);
        // e.g. slope (0.5, 0) gives energy 0.325, and slopes of about 1.54 or more saturate at 1.
        double energy = Mth.clamp(Math.sqrt(slopeX * slopeX + slopeZ * slopeZ) * 0.65, 0.0, 1.0);

        // Flow is derived from the slope direction.
        return new WaveSample(height, normal, -slopeX * heightScale * 0.12, -slopeZ * heightScale * 0.12, energy);
    }

    public static double sampleHeight(Level level, double x, double z, long tick, int iterations, double heightScale,
                                      double horizontalScale, double speedScale, int waveSeed) {
        if (level == null || iterations <= 0 || heightScale <= 0.0 || horizontalScale <= 0.0) {
            return 0.0;
        }

        long seed = waveSeed ^ dimensionSalt(level);
        double seconds = tick * BASE_TIME_SCALE * speedScale;
        return sampleHeight(seed, x, z, seconds, iterations, heightScale, horizontalScale);
    }

    public static long preparedSeed(Level level, int waveSeed) {
        return waveSeed ^ dimensionSalt(level);
    }

    /**
     * e.g. tick 400 at speed scale 1 gives time 9.0.
     */
    public static double preparedTime(long tick, double speedScale) {
        return tick * BASE_TIME_SCALE * speedScale;
    }

    public static double samplePreparedHeight(long seed, double x, double z, double time, int iterations,
                                              double heightScale, double horizontalScale) {
        if (iterations <= 0 || heightScale <= 0.0 || horizontalScale <= 0.0) {
            return 0.0;
        }
        return sampleHeight(seed, x, z, time, iterations, heightScale, horizontalScale);
    }

    /**
     * Each octave's direction, phase and travel sign come from its own mixed seed. Per octave the
     * weight falls by 0.8, frequency rises by 1.18 and speed by 1.07; e.g. 3 octaves weigh 1 + 0.8
     * + 0.64 = 2.44.
     */
    private static double sampleHeight(long seed, double x, double z, double time, int iterations, double heightScale,
                                       double horizontalScale) {
        double px = x * BASE_XZ_SCALE / horizontalScale;
        double pz = z * BASE_XZ_SCALE / horizontalScale;
        double frequency = BASE_FREQUENCY;
        double speed = BASE_SPEED;
        double weight = 1.0;
        double height = 0.0;
        double weightSum = 0.0;

        for (int i = 0; i < iterations; i++) {
            long octaveSeed = mix(seed + i * 0x9E3779B97F4A7C15L);
            double angle = unit(octaveSeed) * Math.PI * 2.0;
            double phase = unit(octaveSeed ^ 0xC2B2AE3D27D4EB4FL) * Math.PI * 2.0;
            double dirX = Math.sin(angle);
            double dirZ = Math.cos(angle);
            double signedSpeed = speed * (unit(octaveSeed ^ 0x165667B19E3779F9L) < 0.5 ? -1.0 : 1.0);

            // Sum of exponentiated sine waves; each octave drags the sample point along its direction.
            double waveX = (dirX * px + dirZ * pz) * frequency + time * signedSpeed + phase;
            // exp(sin - 1) lies in (e^-2, 1], which gives sharp crests and wide flat troughs.
            double wave = Math.exp(Math.sin(waveX) - 1.0);
            double force = wave * Math.cos(waveX) * weight * DRAG_MULT;
            // The shift only moves the point for later octaves, since this octave's wave is
            // already computed.
            px -= dirX * force;
            pz -= dirZ * force;

            height += wave * weight;
            weightSum += weight;
            weight *= WEIGHT_MULT;
            frequency *= FREQUENCY_MULT;
            speed *= SPEED_MULT;
        }

        if (weightSum <= 0.0) {
            return 0.0;
        }
        // The weighted mean lies in about (0.135, 1], so subtracting 0.5 gives heights from about
        // -0.365 to 0.5 times heightScale.
        return ((height / weightSum) - 0.5) * heightScale;
    }

    /**
     * Hashes the full dimension id string and spreads it over 64 bits; waveSeed is sign-extended
     * to long before the xor.
     */
    private static long dimensionSalt(Level level) {
        return level.dimension().location().toString().hashCode() * 0x9E3779B97F4A7C15L;
    }

    /**
     * Xor-shift and multiply rounds that spread every input bit across the result, so nearby seeds
     * give unrelated values.
     */
    private static long mix(long value) {
        value ^= (value >>> 30);
        value *= 0xbf58476d1ce4e5b9L;
        value ^= (value >>> 27);
        value *= 0x94d049bb133111ebL;
        value ^= (value >>> 31);
        return value;
    }

    /**
     * Re-mixes the value and scales its high bits into [0, 1).
     */
    private static double unit(long value) {
        return ((mix(value) >>> 11) & 0x1FFFFFFFFFFFFFL) / 9007199254740992.0;
    }
}
