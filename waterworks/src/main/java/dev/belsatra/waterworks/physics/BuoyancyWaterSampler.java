/*
 * Answers water-surface queries for buoyancy within one game tick. The sample method combines a
 * base height per block column from OceanEnvironment with a wave sample from the WaterworksPhysics
 * API, but only when waves were enabled at construction. The game time and the waves flag are read
 * once in the constructor, so every cached entry belongs to that tick.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Caches water surface samples for a single tick: base heights per block
 * column and wave samples per exact position. Both maps are cleared once they
 * reach {@code MAX_NODES} entries so they cannot grow without limit.
 */
final class BuoyancyWaterSampler {
    private static final int MAX_NODES = 8192;

    private final ServerLevel level;
    private final long tick;
    private final boolean waves;
    private final Map<Position, WaveSample> nodes = new HashMap<>();
    private final Map<Long, Double> bases = new HashMap<>();

    BuoyancyWaterSampler(ServerLevel level) {
        this.level = level;
        this.tick = level.getGameTime();
        this.waves = WaterworksConfig.wavesEnabled();
    }

    Water sample(double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Puts bx in the high 32 bits and the masked bz in the low 32. For example, bx=1 and bz=-1
        // give 0x1_FFFFFFFF, so negative z values cannot collide with other columns.
        long key = (long) bx << 32 ^ bz & 0xFFFFFFFFL;
        Double base = bases.get(key);
        if (base == null) {
            if (bases.size() >= MAX_NODES) bases.clear();
            // The height is taken at the exact x,z of the first query in this column and is then
            // reused for every other point in the same block column.
            base = OceanEnvironment.surfaceHeight(level, x, z);
            bases.put(key, base);
        }
        // With waves off, the surface is flat and all three velocities are zero.
        if (!waves) return new Water(base, 0, 0, 0);
        WaveSample wave = node(x, z);
        return new Water(base + wave.height(), wave.horizontalX(), wave.horizontalZ(), wave.verticalVelocity());
    }

    private WaveSample node(double x, double z) {
        // Record equality compares the raw doubles, so only an exactly repeated x,z hits this
        // cache.
        Position key = new Position(x, z);
        WaveSample result = nodes.get(key);
        if (result == null) {
            if (nodes.size() >= MAX_NODES) nodes.clear();
            result = WaterworksPhysics.api().sampleWave(level, x, z, tick);
            nodes.put(key, result);
        }
        return result;
    }

    record Water(double surface, double horizontalX, double horizontalZ, double verticalVelocity) {
    }

    private record Position(double x, double z) {
    }
}
