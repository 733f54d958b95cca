/*
 * Sums four travelling sine waves into a water height, a surface normal and a horizontal flow
 * vector for one point and time. The wind direction is normalised first. Each wave then points
 * along a blend of the wind and its perpendicular, with wavelengths of 118, 68, 39 and 23 blocks
 * and amplitudes scaled by strength. addWave adds each wave's height, slope and flow into a shared
 * Accum. The normal is built from the summed slope.
 */
package dev.belsatra.waterworks.physics;

import org.joml.Vector3d;

public final class HighSeasWaveField {
    private static final double GRAVITY = 9.81;

    private HighSeasWaveField() {}

    public static Sample sample(double x, double z, double time, double windX, double windZ, double strength) {
        double height = 0.0;
        double dx = 0.0;
        double dz = 0.0;
        double flowX = 0.0;
        double flowZ = 0.0;

        double length = Math.sqrt(windX * windX + windZ * windZ);
        // A near-zero wind vector falls back to +X, which keeps the division below finite.
        if (length < 0.0001) {
            windX = 1.0;
            windZ = 0.0;
            length = 1.0;
        }
        windX /= length;
        windZ /= length;

        // Wind rotated by 90 degrees in the horizontal plane, used to turn the secondary waves off
        // the wind axis.
        double crossX = -windZ;
        double crossZ = windX;
        Accum acc = new Accum();
        addWave(acc, x, z, time, windX, windZ, 118.0, 0.62 * strength, 0.54, 0.0, 0.42);
        // These blended directions are not unit length; addWave normalises them.
        addWave(acc, x, z, time, windX * 0.88 + crossX * 0.22, windZ * 0.88 + crossZ * 0.22, 68.0, 0.46 * strength, 0.76, 1.35, 0.34);
        addWave(acc, x, z, time, windX * 0.63 - crossX * 0.44, windZ * 0.63 - crossZ * 0.44, 39.0, 0.25 * strength, 0.98, 3.25, 0.24);
        addWave(acc, x, z, time, windX * 0.25 + crossX * 0.97, windZ * 0.25 + crossZ * 0.97, 23.0, 0.08 * strength, 1.22, 5.1, 0.12);
        height = acc.height;
        dx = acc.dx;
        dz = acc.dz;
        flowX = acc.flowX;
        flowZ = acc.flowZ;

        // (-dx, 1, -dz) is the upward normal of the height field, where dx and dz are the height
        // slopes along x and z.
        Vector3d normal = new Vector3d(-dx, 1.0, -dz).normalize();
        Vector3d flow = new Vector3d(flowX, 0.0, flowZ);
        return new Sample(height, normal, flow);
    }

    /**
     * Frequency follows the deep-water relation omega = sqrt(g·k), scaled by speedMul. For the
     * 118-block wave, k ≈ 0.0532 and sqrt(9.81·0.0532) ≈ 0.723, which times 0.54 gives about 0.39
     * rad/s.
     */
    private static void addWave(Accum acc, double x, double z, double time, double dirX, double dirZ,
            double wavelength, double amplitude, double speedMul, double phaseOffset, double sharpness) {
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 0.0001) {
            return;
        }
        dirX /= len;
        dirZ /= len;

        double k = Math.PI * 2.0 / wavelength;
        double omega = Math.sqrt(GRAVITY * k) * speedMul;
        double phase = k * (x * dirX + z * dirZ) - omega * time + phaseOffset;
        double sin = Math.sin(phase);
        double cos = Math.cos(phase);
        double sin2 = Math.sin(phase * 2.0);
        double cos2 = Math.cos(phase * 2.0);

        // A second harmonic sharpens the crests. derivative is the exact phase derivative of
        // shaped (0.64 = 2·0.32), so the slopes match the height.
        double shaped = sin + sin2 * sharpness * 0.32;
        double derivative = cos + cos2 * sharpness * 0.64;
        acc.height += amplitude * shaped;
        acc.dx += amplitude * k * dirX * derivative;
        acc.dz += amplitude * k * dirZ * derivative;

        // Flow runs along the wave direction and scales with amplitude·omega, with the same sign
        // as the slope term.
        double orbital = amplitude * omega * derivative;
        acc.flowX += dirX * orbital;
        acc.flowZ += dirZ * orbital;
    }

    public record Sample(double height, Vector3d normal, Vector3d flow) {}

    private static final class Accum {
        double height;
        double dx;
        double dz;
        double flowX;
        double flowZ;
    }
}
