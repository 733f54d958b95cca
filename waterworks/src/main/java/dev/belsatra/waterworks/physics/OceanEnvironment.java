/*
 * Estimates how open and how deep the water around a horizontal position is, so that waves can be
 * scaled to it. It samples a grid of columns 4 blocks apart and blends the four nearest ones
 * bilinearly. For each grid column, the code finds the top water source with nothing solid above
 * it, measures the water depth below that block, and checks how far level water reaches in four
 * directions. A per-level, access-ordered cache holds these grid results for up to 200 game ticks,
 * and invalidate drops the entries near a changed block.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

public final class OceanEnvironment {
    /**
     * Depth is in blocks and is capped at 32 by columnDepth. travelDelay adds 0.25 for each block
     * of depth below 12, so a depth of 4 gives 2.0, and any depth of 12 or more gives 0.
     */
    public record WaterColumn(double exposure, double depth, double breaking) {
        public double travelDelay() {
            return Math.max(0.0, 12.0 - depth) * 0.25;
        }
    }

    /**
     * The outer map has weak keys, so a level that is no longer referenced can drop out. Each
     * inner map is access-ordered (see sample), so its first key is always the entry used least
     * recently.
     */
    private static final Map<Level, LinkedHashMap<Long, Node>> CACHE = new WeakHashMap<>();

    private OceanEnvironment() {
    }

    /**
     * Integer.MIN_VALUE is the sentinel for "no open water surface here", and it is also returned
     * when the chunk is not loaded.
     */
    public static int surfaceBlockY(Level level, double x, double z) {
        int bx = (int) Math.floor(x); int bz = (int) Math.floor(z);
        if (!level.hasChunk(bx >> 4, bz >> 4)) {
            return Integer.MIN_VALUE;
        }
        LevelChunk chunk = level.getChunk(bx >> 4, bz >> 4);
        LevelChunkSection[] sections = chunk.getSections();
        // Scans the sections from highest to lowest and skips sections that hold only air.
        for (int si = sections.length - 1; si >= 0; si--) {
            LevelChunkSection section = sections[si];
            if (section.hasOnlyAir()) continue;
            for (int ly = 15; ly >= 0; ly--) {
                BlockState state = section.getBlockState(bx & 15, ly, bz & 15);
                if (state.isAir()) continue;
                FluidState fluid = state.getFluidState();
                if (fluid.is(FluidTags.WATER)) {
                    // Flowing water, or water held by a block that is not a LiquidBlock, does not
                    // count as a surface. The section index is turned into a world Y by shifting
                    // it left 4 places and adding the local Y.
                    return fluid.isSource() && state.getBlock() instanceof LiquidBlock
                            ? (chunk.getSectionYFromSectionIndex(si) << 4) + ly : Integer.MIN_VALUE;
                }
                // Non-blocking, fluid-free blocks such as plants are skipped over, but a solid
                // block or a non-water fluid above the water ends the search.
                if (state.blocksMotion() || !fluid.isEmpty()) return Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Counts downward from top while the block holds water and does not block motion, stopping at
     * 32 blocks or at the build floor. For example, with water from y 62 down to 58 and stone at
     * 57, the result is 5.
     */
    public static int columnDepth(Level level, int x, int top, int z) {
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        int depth = 0; BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= level.getMinBuildHeight() && depth < 32; y--, depth++) {
            pos.set(x, y, z); BlockState state = chunk.getBlockState(pos);
            if (!state.getFluidState().is(FluidTags.WATER) || state.blocksMotion()) break;
        }
        return depth;
    }
    /**
     * When there is no surface, it falls back to a fixed height just below the level's sea level.
     */
    public static double surfaceHeight(Level level, double x, double z) {
        int top = surfaceBlockY(level, x, z);
        if (top == Integer.MIN_VALUE) return level.getSeaLevel() - 0.1111111111111111;
        BlockPos pos = new BlockPos((int) Math.floor(x), top, (int) Math.floor(z));
        return top + level.getFluidState(pos).getHeight(level, pos);
    }

    public static double exposure(Level level, double x, double z) {
        return sample(level, x, z).exposure();
    }

    /**
     * Node keys are packed exactly as in node, because & binds tighter than ^, giving (x << 32) ^
     * (z & 0xFFFFFFFF). The 11×11 square of cells, up to 20 blocks away, covers every node whose
     * reach test (up to 16 blocks) could see the changed position.
     */
    public static synchronized void invalidate(Level level, BlockPos pos) {
        LinkedHashMap<Long, Node> cache = CACHE.get(level);
        if (cache == null) return;
        int gx = Math.floorDiv(pos.getX(), 4); int gz = Math.floorDiv(pos.getZ(), 4);
        for (int x = gx - 5; x <= gx + 5; x++) {
            for (int z = gz - 5; z <= gz + 5; z++) cache.remove(((long) x) << 32 ^ z & 4294967295L);
        }
    }

    public static synchronized void clear(Level level) {
        CACHE.remove(level);
    }

    /**
     * Grid cells are 4 blocks wide. For x = 10, gx = 2 and tx = 0.5. For x = -1, gx = -1 and tx =
     * 0.75.
     */
    public static synchronized WaterColumn sample(Level level, double x, double z) {
        int gx = (int) Math.floor(x / 4.0);
        int gz = (int) Math.floor(z / 4.0);
        double tx = x / 4.0 - gx;
        double tz = z / 4.0 - gz;
        LinkedHashMap<Long, Node> cache = CACHE.computeIfAbsent(level, ignored -> new LinkedHashMap<Long, Node>(256, 0.75f, true));
        Node a = node(level, cache, gx, gz);
        Node b = node(level, cache, gx + 1, gz);
        Node c = node(level, cache, gx, gz + 1);
        Node d = node(level, cache, gx + 1, gz + 1);
        double exposure = lerp(a.value, b.value, c.value, d.value, tx, tz);
        double depth = lerp(a.depth, b.depth, c.depth, d.depth, tx, tz);
        // The breaking factor is 0 at depths of 0.5 or less and 12 or more, is full between 2.5
        // and 4, and is scaled by exposure up to 0.2. For example, depth 3 with exposure 0.1 gives
        // 1 × 1 × 0.5 = 0.5.
        double breaking = Math.clamp((12.0 - depth) / 8.0, 0.0, 1.0)
                * Math.clamp((depth - 0.5) / 2.0, 0.0, 1.0) * Math.min(1.0, exposure * 5.0);
        return new WaterColumn(exposure, depth, breaking);
    }

    /**
     * Bilinear blend, where a sits at (0,0), b at x = 1, c at z = 1 and d at (1,1).
     */
    private static double lerp(double a, double b, double c, double d, double x, double z) {
        return (a + (b - a) * x) * (1.0 - z) + (c + (d - c) * x) * z;
    }

    private static Node node(Level level, LinkedHashMap<Long, Node> cache, int gx, int gz) {
        long key = ((long) gx) << 32 ^ gz & 4294967295L; Node old = cache.get(key); long tick = level.getGameTime();
        // A node is reused for under 200 ticks. If game time moves backwards, the node is
        // recomputed.
        if (old != null && tick >= old.tick && tick - old.tick < 200L) return old;
        int x = gx * 4;
        int z = gz * 4;
        int sea = surfaceBlockY(level, x, z);
        // A node with no surface gets zeros and is not cached, so it is retried on the next call.
        if (sea == Integer.MIN_VALUE) return new Node(tick, 0.0, 0.0);
        BlockPos pos = new BlockPos(x, sea, z);
        if (!level.hasChunkAt(pos)) return old == null ? new Node(tick, 0.0, 0.0) : old;
        double value = 0.0;
        double waterDepth = 0.0;
        if (level.getFluidState(pos).is(FluidTags.WATER)) {
            Holder<Biome> biome = level.getBiome(pos);
            double biomeGain = biome.is(BiomeTags.IS_DEEP_OCEAN) ? WaterworksConfig.deepOceanBiomePhysicsMultiplier() / 1.75
                    : biome.is(BiomeTags.IS_OCEAN) ? WaterworksConfig.oceanBiomePhysicsMultiplier() / 1.25
                    : biome.is(BiomeTags.IS_BEACH) ? WaterworksConfig.coastalBiomeSurfaceMultiplier()
                    : biome.is(BiomeTags.IS_RIVER) ? WaterworksConfig.riverBiomeSurfaceMultiplier() : 1.0;
            // The biome gain is held in 0..1, whatever the config values are.
            biomeGain = Math.clamp(biomeGain, 0.0, 1.0);
            waterDepth = columnDepth(level, x, sea, z);
            double depth = Math.clamp((waterDepth - 0.5) / 12.0, 0.0, 1.0);
            // Smoothstep of the normalized depth. For example, a water depth of 6.5 gives 0.5, and
            // the result is still 0.5.
            depth *= depth * (3.0 - 2.0 * depth);
            int wet = 0;
            // Samples 4, 8, 12 and 16 blocks out along each axis direction, counting at most 16.
            // Each direction stops at the first sample that is unloaded or whose surface is at a
            // different height.
            for (int i = 0; i < 4; i++) {
                int dx = i == 0 ? 1 : i == 1 ? -1 : 0;
                int dz = i == 2 ? 1 : i == 3 ? -1 : 0;
                for (int r = 4; r <= 16; r += 4) {
                    BlockPos check = pos.offset(dx * r, 0, dz * r);
                    if (!level.hasChunkAt(check) || surfaceBlockY(level, check.getX(), check.getZ()) != sea) break;
                    wet++;
                }
            }
            // The Gaussian term adds up to 20% near a depth of 6. Reach is squared, so wet = 8
            // gives a factor of 0.25.
            value = Math.min(1.0, biomeGain * depth * (1.0 + 0.2 * Math.exp(-Math.pow((waterDepth - 6.0) / 4.0, 2.0))) * Math.pow(wet / 16.0, 2.0));
        }
        Node result = new Node(tick, value, waterDepth); cache.put(key, result);
        // Evicts the entry accessed least recently once the cache holds more than 8192 entries.
        if (cache.size() > 8192) cache.remove(cache.keySet().iterator().next());
        return result;
    }

    private record Node(long tick, double value, double depth) {
    }
}
