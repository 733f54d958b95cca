// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: the baked entity model layers.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
