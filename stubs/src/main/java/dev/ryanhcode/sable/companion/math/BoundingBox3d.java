// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3d: a mutable box with double corners.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public class BoundingBox3d implements BoundingBox3dc {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox3d() {
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public BoundingBox3d(BoundingBox3dc other) {
        set(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    public BoundingBox3d set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    @Override
    public double minX() {
        return minX;
    }

    @Override
    public double minY() {
        return minY;
    }

    @Override
    public double minZ() {
        return minZ;
    }

    @Override
    public double maxX() {
        return maxX;
    }

    @Override
    public double maxY() {
        return maxY;
    }

    @Override
    public double maxZ() {
        return maxZ;
    }

    @Override
    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    @Override
    public Vector3d center(Vector3d dest) {
        return dest.set((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
    }

    /** Replaces this box by the box around its eight corners taken from plot to world by the pose. */
    public BoundingBox3d transform(Pose3dc pose) {
        return transformCorners(pose, false);
    }

    /** Replaces this box by the box around its eight corners taken from world to plot by the pose. */
    public BoundingBox3d transformInverse(Pose3dc pose) {
        return transformCorners(pose, true);
    }

    private BoundingBox3d transformCorners(Pose3dc pose, boolean inverse) {
        double[] xs = {minX, maxX};
        double[] ys = {minY, maxY};
        double[] zs = {minZ, maxZ};
        double loX = Double.POSITIVE_INFINITY;
        double loY = Double.POSITIVE_INFINITY;
        double loZ = Double.POSITIVE_INFINITY;
        double hiX = Double.NEGATIVE_INFINITY;
        double hiY = Double.NEGATIVE_INFINITY;
        double hiZ = Double.NEGATIVE_INFINITY;
        Vector3d corner = new Vector3d();
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    corner.set(x, y, z);
                    if (inverse) {
                        pose.transformPositionInverse(corner);
                    } else {
                        pose.transformPosition(corner);
                    }
                    loX = Math.min(loX, corner.x);
                    loY = Math.min(loY, corner.y);
                    loZ = Math.min(loZ, corner.z);
                    hiX = Math.max(hiX, corner.x);
                    hiY = Math.max(hiY, corner.y);
                    hiZ = Math.max(hiZ, corner.z);
                }
            }
        }
        return set(loX, loY, loZ, hiX, hiY, hiZ);
    }

    @Override
    public String toString() {
        return "BoundingBox3d[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
