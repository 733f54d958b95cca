// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition: a model part being defined: its
// boxes, pose and named children.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) {
        this.cubes = List.copyOf(cubes);
        this.pose = pose;
    }

    /** Adds the named child, replacing (with its children) one of that name. */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.cubes(), pose);
        // The replaced part's children are dropped in this stub, unlike Minecraft, which moves
        // them onto the new part.
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        List<ModelPart.Cube> scaled = cubes.stream().map(cube -> new ModelPart.Cube(cube.minX(), cube.minY(), cube.minZ(),
                cube.maxX(), cube.maxY(), cube.maxZ(), cube.u() / textureWidth, cube.v() / textureHeight, cube.mirror())).toList();
        ModelPart part = new ModelPart(scaled, baked);
        part.setPose(pose);
        return part;
    }
}
