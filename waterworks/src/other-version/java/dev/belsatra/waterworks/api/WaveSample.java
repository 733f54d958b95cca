/*
 * Immutable wave reading: surface height, surface normal, horizontal components and energy.
 */
package dev.belsatra.waterworks.api;

import org.joml.Vector3d;

public record WaveSample(double height, Vector3d normal, double horizontalX, double horizontalZ, double energy) {
    public static WaveSample flat() {
        // Zero height and energy, a straight-up normal and no horizontal motion, with a new normal
        // vector on each call.
        return new WaveSample(0.0D, new Vector3d(0.0D, 1.0D, 0.0D), 0.0D, 0.0D, 0.0D);
    }
}
