/*
 * Builds an analytic ocean surface from four trochoid-like wave components: two swell directions
 * from the swell spectrum, a wind sea and a cross-wind chop. Each component's phase offset comes
 * from the seed. The evaluate method sums, per component, the height, slope, horizontal orbit,
 * Jacobian, velocities and crest into one Accum. The sample method inverts the horizontal
 * displacement with Newton steps so that the result describes the surface seen at a fixed world
 * x,z. The surfacePoint method reports the displaced point for a given undisplaced x,z.
 */
package dev.belsatra.waterworks.physics;

import org.joml.Vector3d;

public final class HighSeasWaveField {
    public record SurfacePoint(double x, double y, double z, Vector3d tangentX, Vector3d tangentZ) {
    }

    private static final double GRAVITY = 9.81;

    private HighSeasWaveField() {
    }

    public static Sample sample(double x, double z, double time, double windX, double windZ, double strength) {
        return sample(x, z, time, windX, windZ, strength, 0L, 1.0);
    }

    public static Sample sample(double x, double z, double time, double windX, double windZ,
                                double strength, long seed) {
        return sample(x, z, time, windX, windZ, strength, seed, 1.0);
    }

    /**
     * Samples the Gerstner wave surface seen at a world position, solving for the
     * undisplaced point with a few Newton iterations.
     *
     * A larger {@code horizontalScale} stretches every wavelength, so the wave
     * field covers a larger surface area.
     */
    public static Sample sample(double x, double z, double time, double windX, double windZ,
                                double strength, long seed, double horizontalScale) {
        return sample(x, z, time, windX, windZ, strength, seed, horizontalScale, OceanSwellState.Spectrum.calm(seed));
    }

    public static Sample sample(
        double x, double z, double time, double windX, double windZ,
        double strength, long seed, double horizontalScale, OceanSwellState.Spectrum swell
    ) {
        return sample(x, z, time, windX, windZ, strength, seed, horizontalScale, swell, 1.0);
    }

    public static Sample sample(
        double x, double z, double time, double windX, double windZ,
        double strength, long seed, double horizontalScale, OceanSwellState.Spectrum swell,
        double exposure
    ) {
        // A near-zero wind vector falls back to +X so that the side vector and the wind-sea and
        // chop directions stay defined.
        double len = Math.sqrt(windX * windX + windZ * windZ);
        if (len < 1.0e-4) {
            windX = 1.0;
            windZ = 0.0;
        } else {
            windX /= len;
            windZ /= len;
        }
        double sideX = -windZ;
        double sideZ = windX;
        DirectionSet directions = DirectionSet.create(swell, windX, windZ, sideX, sideZ);

        // The scale is floored at 0.1, so the shortest chop wavelength is at least 2 blocks.
        double scale = Math.max(0.1, horizontalScale);

        double qx = x, qz = z;
        Accum a = null;
        // Solves q + exposure*orbit(q) = (x,z) for the undisplaced point q. Each step applies the
        // inverse of the 2x2 symmetric Jacobian I + exposure*J to the residual r.
        for (int i = 0; i < 4; i++) {
            a = evaluate(qx, qz, time, directions, Math.max(0.0, strength), seed, scale, swell);

            double jxx = 1.0 + exposure * a.jxx, jxz = exposure * a.jxz, jzz = 1.0 + exposure * a.jzz;
            double rx = qx + exposure * a.orbitX - x, rz = qz + exposure * a.orbitZ - z;
            double det = jxx * jzz - jxz * jxz;
            qx -= (jzz * rx - jxz * rz) / det;
            qz -= (jxx * rz - jxz * rx) / det;
        }
        a = evaluate(qx, qz, time, directions, Math.max(0.0, strength), seed, scale, swell);
        double jxx = 1.0 + exposure * a.jxx, jxz = exposure * a.jxz, jzz = 1.0 + exposure * a.jzz;
        double det = jxx * jzz - jxz * jxz;
        // Converts the height gradient with respect to q into a gradient with respect to world x,z
        // by multiplying it by the same inverse Jacobian.
        double dx = (a.dx * jzz - a.dz * jxz) / det, dz = (a.dz * jxx - a.dx * jxz) / det;

        Vector3d normal = new Vector3d(-dx, 1.0, -dz).normalize();
        Vector3d flow = new Vector3d(a.flowX, 0.0, a.flowZ);

        double steepness = Math.min(1.0, Math.sqrt(dx * dx + dz * dz));
        // The summed positive crest height is normalised by strength into 0..1.
        double crest = Math.min(1.0, Math.max(0.0, a.crest / Math.max(0.001, strength)));
        // For example, a steepness of 0.5 and a crest of 0.8 give 0.16*2.1 + 0.22*0.75 = 0.501.
        double breaking = Math.min(1.0, Math.max(0.0, (steepness - 0.34) * 2.1 + (crest - 0.58) * 0.75));
        // When the orbital flow is almost zero, the reported direction falls back to the
        // normalised wind.
        Vector3d direction = flow.lengthSquared() > 1e-8 ? new Vector3d(flow).normalize() : new Vector3d(windX, 0.0, windZ);
        return new Sample(a.height, normal, flow, a.verticalVelocity, direction.x, direction.z, steepness, crest, breaking);
    }

    private static Accum evaluate(
        double x, double z, double time, DirectionSet directions,
        double strength, long seed, double horizontalScale, OceanSwellState.Spectrum swell
    ) {
        Accum a = new Accum();
        // The wavelengths are 160, 94, 44 and 20 blocks times the scale. The gains from the swell
        // spectrum multiply each component's amplitude.
        addWave(a, x, z, time, directions.primaryX, directions.primaryZ, 160.0 * horizontalScale, 0.50 * strength * swell.primaryGain(), 1.0, phase(seed, 0, 0.0), 0.34);
        addWave(a, x, z, time, directions.secondaryX, directions.secondaryZ, 94.0 * horizontalScale, 0.28 * strength * swell.secondaryGain(), 1.0, phase(seed, 1, 1.35), 0.28);
        addWave(a, x, z, time, directions.windSeaX, directions.windSeaZ, 44.0 * horizontalScale, 0.24 * strength * swell.windSeaGain(), 1.0, phase(seed, 2, 3.25), 0.32);
        addWave(a, x, z, time, directions.chopX, directions.chopZ, 20.0 * horizontalScale, 0.075 * strength * swell.chopGain(), 1.0, phase(seed, 3, 5.1), 0.16);
        return a;
    }

    private static void addWave(Accum a, double x, double z, double time,
                                double dirX, double dirZ, double wavelength, double amplitude,
                                double speedMul, double phaseOffset, double sharpness) {
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // A zero direction adds nothing, which leaves the Accum unchanged for that component.
        if (len < 1.0e-4) return;
        dirX /= len;
        dirZ /= len;

        double k = 2.0 * Math.PI / wavelength;

        // Cap the amplitude so that k * amplitude never exceeds 0.2.
        amplitude = Math.min(Math.max(0.0, amplitude), 0.20 / k);

        // Uses the deep-water dispersion relation omega = sqrt(g*k). For k ≈ 0.0393 this gives
        // omega ≈ 0.62 radians per time unit.
        double omega = Math.sqrt(GRAVITY * k) * speedMul;
        double phase = k * (x * dirX + z * dirZ) - omega * time + phaseOffset;

        double sin = Math.sin(phase), cos = Math.cos(phase);
        double sin2 = Math.sin(2.0 * phase), cos2 = Math.cos(2.0 * phase);

        // The second harmonic sharpens crests and flattens troughs. The derivative holds
        // d(shaped)/d(phase), which is why its cos2 weight is twice 0.32.
        double shaped = sin + sin2 * sharpness * 0.32;
        double derivative = cos + cos2 * sharpness * 0.64;
        // The horizontal orbit shrinks as k*amplitude grows and is never more than 0.8 of the
        // amplitude.
        double steepness = Math.min(0.80, sharpness / Math.max(0.001, k * amplitude * 4.0));

        double orbit = steepness * amplitude;
        a.orbitX += orbit * dirX * cos;
        a.orbitZ += orbit * dirZ * cos;

        // This is the derivative of orbit*cos(phase) with respect to position. It is projected
        // onto the outer product dir·dirᵀ, so J stays symmetric.
        double jacobian = -orbit * k * sin;
        a.jxx += dirX * dirX * jacobian;
        a.jxz += dirX * dirZ * jacobian;
        a.jzz += dirZ * dirZ * jacobian;

        a.height += amplitude * shaped;
        a.dx += amplitude * k * dirX * derivative;
        a.dz += amplitude * k * dirZ * derivative;

        double horizontalOrbitalVelocity = steepness * amplitude * omega * sin;
        a.flowX += horizontalOrbitalVelocity * dirX;
        a.flowZ += horizontalOrbitalVelocity * dirZ;
        // Equals the time derivative of amplitude*shaped, because d(phase)/dt = -omega.
        a.verticalVelocity += -amplitude * omega * derivative;
        a.crest += Math.max(0.0, shaped) * amplitude;
    }

    /**
     * Evaluates the displacement forward without inverting it. It returns the displaced surface
     * point together with tangent vectors along the undisplaced x and z axes, which come from the
     * Jacobian and the slope.
     */
    public static SurfacePoint surfacePoint(
        double x, double z, double time, double windX, double windZ,
        double strength, long seed, double scale, OceanSwellState.Spectrum swell
    ) {
        double length = Math.hypot(windX, windZ);

        if (length < 1.0e-4) {
            windX = 1.0;
            windZ = 0.0;
        } else {
            windX /= length;
            windZ /= length;
        }

        Accum a = evaluate(
            x, z, time,
            DirectionSet.create(swell, windX, windZ, -windZ, windX),
            strength, seed, scale, swell
        );

        return new SurfacePoint(
            x + a.orbitX,
            a.height,
            z + a.orbitZ,
            new Vector3d(1 + a.jxx, a.dx, a.jxz),
            new Vector3d(a.jxz, a.dz, 1 + a.jzz)
        );
    }

    public static double swellDirectionAngle(long seed, int system) {
        // The constant is multiplied by system+1 before the xor, so each system index reads a
        // different mixed value from the same seed.
        long mixed = mix(seed ^ 0xD1B54A32D192ED03L * (system + 1L));
        // The top 53 bits of the mixed value form a double in [0,1), so the angle lies in [0, 2π).
        double unit = (mixed >>> 11 & ((1L << 53) - 1)) / (double) (1L << 53);
        return unit * Math.PI * 2.0;
    }

    private static double phase(long seed, int component, double base) {
        long mixed = mix(seed + component * 0x9E3779B97F4A7C15L);
        double unit = (mixed >>> 11 & ((1L << 53) - 1)) / (double) (1L << 53);
        // The result lies in [base, base + 2π).
        return base + unit * Math.PI * 2.0;
    }

    /**
     * Scrambles the bits with three xor-shifts and two multiplies, so seeds that differ by one
     * land far apart.
     */
    private static long mix(long mixed) {
        mixed ^= mixed >>> 30;
        mixed *= 0xBF58476D1CE4E5B9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return mixed;
    }

    /**
     * Running sums over all components. The j fields are the derivatives of the horizontal offset,
     * and dx and dz are the height slope.
     */
    private static final class Accum {
        double height, orbitX, orbitZ;
        double jxx, jxz, jzz, dx, dz;
        double flowX, flowZ, verticalVelocity, crest;
    }

    private record DirectionSet(
        double primaryX, double primaryZ,
        double secondaryX, double secondaryZ,
        double windSeaX, double windSeaZ,
        double chopX, double chopZ
    ) {
        /**
         * The wind-sea and chop directions are blends of wind and side vectors and are not unit
         * length. The addWave method normalises them.
         */
        private static DirectionSet create(OceanSwellState.Spectrum s, double wx, double wz, double sx, double sz) {
            return new DirectionSet(
                s.primaryX(), s.primaryZ(),
                s.secondaryX(), s.secondaryZ(),
                wx * 0.96 + sx * 0.18, wz * 0.96 + sz * 0.18,
                wx * 0.42 + sx * 0.90, wz * 0.42 + sz * 0.90
            );
        }
    }

    public record Sample(
        double height,
        Vector3d normal,
        Vector3d flow,
        double verticalVelocity,
        double directionX,
        double directionZ,
        double steepness,
        double crestIntensity,
        double breakingIntensity
    ) {
    }
}
