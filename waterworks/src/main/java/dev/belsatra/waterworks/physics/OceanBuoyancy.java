/*
 * Small pure helpers that turn a water-surface height and body motion into an immersion fraction,
 * a point's vertical speed and a clamped buoyancy force.
 */
package dev.belsatra.waterworks.physics;

public final class OceanBuoyancy {
    private OceanBuoyancy() {
    }

    public static double immersion(double surface, double centerY) {
        // Treats the body as one block tall around centerY. For example, a surface at 10.2 with
        // centerY 10 gives 0.7.
        return Math.clamp(surface - (centerY - 0.5), 0, 1);
    }

    public static double verticalPointSpeed(double vy, double omegaX, double omegaZ, double armX, double armZ) {
        return vy + omegaZ * armX - omegaX * armZ;
    }

    public static double force(double volume, double share, double mass, double entry, double buoyancy, double damping, double limit) {
        if (volume <= 0 || share <= 0 || mass <= 0) return 0;
        double cap = limit * mass * share;
        // The downward pull is limited to 15% of the upward cap. A non-positive volume, share or
        // mass yields no force.
        return Math.clamp(volume * buoyancy + entry * mass * damping * share, -cap * 0.15, cap);
    }
}
