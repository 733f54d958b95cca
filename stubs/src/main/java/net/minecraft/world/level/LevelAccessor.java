// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: a world that can be read and written.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
