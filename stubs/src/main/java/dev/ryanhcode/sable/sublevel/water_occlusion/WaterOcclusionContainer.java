// Stand-in for Sable's dev.ryanhcode.sable.sublevel.water_occlusion.WaterOcclusionContainer: the water occlusion
// regions registered for one level (T is the level type). Block positions are as registered (the mod registers
// plot positions).
package dev.ryanhcode.sable.sublevel.water_occlusion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.util.BoundedBitVolume3i;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class WaterOcclusionContainer<T extends Level> {
    private static final Map<Level, WaterOcclusionContainer<?>> CONTAINERS = new WeakHashMap<>();

    private final T level;
    private final List<WaterOcclusionRegion> regions = new ArrayList<>();

    private WaterOcclusionContainer(T level) {
        this.level = level;
    }

    /** The level's container, created on first use. */
    public static WaterOcclusionContainer<?> getContainer(Level level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, WaterOcclusionContainer::new);
        }
    }

    public T getLevel() {
        return level;
    }

    public WaterOcclusionRegion addRegion(BoundedBitVolume3i volume) {
        WaterOcclusionRegion region = new WaterOcclusionRegion(volume);
        regions.add(region);
        return region;
    }

    public void removeRegion(WaterOcclusionRegion region) {
        regions.remove(region);
    }
}
