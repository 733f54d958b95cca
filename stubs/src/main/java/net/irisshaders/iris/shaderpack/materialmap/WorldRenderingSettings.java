// Stand-in for Iris's net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings: the active shader pack's
// settings; with no pack there is no block id map.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public final class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;

    private WorldRenderingSettings() {
    }

    /** The pack's id for each block state, or null with no pack. */
    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }
}
