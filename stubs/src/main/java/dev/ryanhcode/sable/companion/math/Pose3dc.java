// Stand-in for Sable's dev.ryanhcode.sable.companion.math.Pose3dc: the read-only view of a pose that maps
// plot (sub-level) coordinates to world coordinates.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** World position of the rotation point. */
    Vector3dc position();

    /** Rotation from the plot frame to the world frame. */
    Quaterniondc orientation();

    /** Plot point that the pose turns about and places at {@link #position()}. */
    Vector3dc rotationPoint();

    /** Plot to world, in place: {@code orientation * (v - rotationPoint) + position}. */
    Vector3d transformPosition(Vector3d vector);

    /** World to plot, in place. */
    Vector3d transformPositionInverse(Vector3d vector);

    /** Rotates a direction from the world frame into the plot frame, in place. */
    Vector3d transformNormalInverse(Vector3d vector);
}
