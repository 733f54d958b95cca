// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3dc: the read-only view of a box with
// double corners (both corners inclusive).
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    boolean contains(double x, double y, double z);

    /** Writes the box centre into dest and returns it. */
    Vector3d center(Vector3d dest);
}
