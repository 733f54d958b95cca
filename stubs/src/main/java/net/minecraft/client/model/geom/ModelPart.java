// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a baked model part: its boxes, its pose and its
// children. A part not visible is drawn with none of its children.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ModelPart {
    public boolean visible = true;
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void setPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    /** Draws the visible boxes of this part and its children, six quads a box. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        if (!visible) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        Matrix4f pose = poseStack.last().pose();
        for (Cube cube : cubes) {
            cube.render(pose, consumer, packedLight, packedOverlay, color);
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, consumer, packedLight, packedOverlay, color);
        }
        poseStack.popPose();
    }

    /** A box in 1/16 block, with its texture corner. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float u, float v, boolean mirror) {
        void render(Matrix4f pose, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
            float x0 = minX / 16.0F;
            float y0 = minY / 16.0F;
            float z0 = minZ / 16.0F;
            float x1 = maxX / 16.0F;
            float y1 = maxY / 16.0F;
            float z1 = maxZ / 16.0F;
            for (Direction side : Direction.values()) {
                float[][] corners = switch (side) {
                    case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                    case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                    case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                    case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                    case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                    case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                };
                for (float[] corner : corners) {
                    // Every vertex of a box gets the same texture corner, and the normal is the
                    // face direction without the pose applied in this stub. Minecraft instead maps
                    // each face to its own area of the texture and turns the normals by the pose.
                    consumer.addVertex(pose, corner[0], corner[1], corner[2])
                            .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
                            .setUv(mirror ? -u : u, v)
                            .setOverlay(packedOverlay)
                            .setLight(packedLight)
                            .setNormal(side.getStepX(), side.getStepY(), side.getStepZ());
                }
            }
        }
    }
}
