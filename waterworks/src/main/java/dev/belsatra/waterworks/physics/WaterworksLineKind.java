/*
 * Kinds of line, each with a fixed collision radius: 0.125 for mooring rope and 0.1 for anchor
 * chain.
 */
package dev.belsatra.waterworks.physics;

public enum WaterworksLineKind {
    MOORING_ROPE(0.125),
    ANCHOR_CHAIN(0.1);

    private final double collisionRadius;

    WaterworksLineKind(double collisionRadius) {
        this.collisionRadius = collisionRadius;
    }

    public double collisionRadius() {
        return this.collisionRadius;
    }
}
