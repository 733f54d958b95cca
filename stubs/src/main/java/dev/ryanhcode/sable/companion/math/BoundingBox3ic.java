// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3ic: the read-only view of a box of whole
// blocks; both corners are inclusive block coordinates.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    boolean contains(int x, int y, int z);

    /** Number of blocks in the box. */
    int volume();
}
