// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: a block getter renderers read.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
