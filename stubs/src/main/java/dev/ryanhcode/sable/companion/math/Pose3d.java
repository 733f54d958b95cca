// Stand-in for Sable's dev.ryanhcode.sable.companion.math.Pose3d: a mutable pose (position, orientation and
// rotation point) mapping plot coordinates to world coordinates.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    /** The identity pose: plot coordinates are world coordinates. */
    public Pose3d() {
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    public Pose3d set(Pose3dc other) {
        this.position.set(other.position());
        this.orientation.set(other.orientation());
        this.rotationPoint.set(other.rotationPoint());
        return this;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d transformPosition(Vector3d vector) {
        vector.sub(rotationPoint);
        orientation.transform(vector);
        return vector.add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3d vector) {
        vector.sub(position);
        orientation.transformInverse(vector);
        return vector.add(rotationPoint);
    }

    @Override
    public Vector3d transformNormalInverse(Vector3d vector) {
        return orientation.transformInverse(vector);
    }

    @Override
    public String toString() {
        return "Pose3d[position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint + "]";
    }
}
