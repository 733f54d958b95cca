// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block's shape as boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private static final double EPSILON = 1.0E-7D;

    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Hands out the shape's own unmodifiable list; Minecraft builds a new mutable list on each
     * call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) {
            bounds = bounds.minmax(box);
        }
        return bounds;
    }

    /** The part of the shape lying on the given face of the block, flattened onto that face. */
    public VoxelShape getFaceShape(Direction face) {
        List<AABB> onFace = new ArrayList<>();
        for (AABB box : boxes) {
            boolean touches = switch (face) {
                case DOWN -> box.minY <= EPSILON;
                case UP -> box.maxY >= 1.0D - EPSILON;
                case NORTH -> box.minZ <= EPSILON;
                case SOUTH -> box.maxZ >= 1.0D - EPSILON;
                case WEST -> box.minX <= EPSILON;
                case EAST -> box.maxX >= 1.0D - EPSILON;
            };
            if (touches) {
                onFace.add(switch (face.getAxis()) {
                    case X -> new AABB(0.0D, box.minY, box.minZ, 1.0D, box.maxY, box.maxZ);
                    case Y -> new AABB(box.minX, 0.0D, box.minZ, box.maxX, 1.0D, box.maxZ);
                    case Z -> new AABB(box.minX, box.minY, 0.0D, box.maxX, box.maxY, 1.0D);
                });
            }
        }
        return new VoxelShape(onFace);
    }

    /** Whether the boxes fill the whole unit cube (checked by volume; the boxes do not overlap). */
    boolean isFullBlock() {
        // Judges fullness by summed volume inside the unit cube; Minecraft's
        // Block.isShapeFullBlock compares the shape with a full block instead.
        double volume = 0.0D;
        for (AABB box : boxes) {
            if (box.minX < -EPSILON || box.minY < -EPSILON || box.minZ < -EPSILON
                    || box.maxX > 1.0D + EPSILON || box.maxY > 1.0D + EPSILON || box.maxZ > 1.0D + EPSILON) {
                return false;
            }
            volume += box.getXsize() * box.getYsize() * box.getZsize();
        }
        return volume >= 1.0D - EPSILON;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
