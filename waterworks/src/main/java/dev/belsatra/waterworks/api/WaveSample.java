package dev.belsatra.waterworks.api;

import org.joml.Vector3d;

/**
 * A structured surface sample. The compact constructor takes the positional
 * fields and fills the richer fields (steepness, crest and breaking intensity)
 * with defaults.
 */
public record WaveSample(
        double height,
        Vector3d normal,
        double horizontalX,
        double horizontalZ,
        double energy,
        double verticalVelocity,
        double slopeX,
        double slopeZ,
        double directionX,
        double directionZ,
        double steepness,
        double crestIntensity,
        double breakingIntensity
) {
    /**
     * Vertical velocity, slopes and direction become 0 and breaking becomes 0. Steepness and crest
     * copy energy, so energy 0.4 gives steepness 0.4 and crest 0.4.
     */
    public WaveSample(final double height, final Vector3d normal, final double horizontalX, final double horizontalZ, final double energy) {
        this(height, normal, horizontalX, horizontalZ, energy, 0.0, 0.0, 0.0, 0.0, 0.0, energy, energy, 0.0);
    }

    /**
     * Allocates a new up-normal on each call, so the returned samples never share a vector.
     */
    public static WaveSample flat() {
        return new WaveSample(0.0, new Vector3d(0.0, 1.0, 0.0), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }
}
