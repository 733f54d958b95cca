/*
 * Answers physics queries from procedural fields: surface current and wind vectors, depth
 * pressure, wave height/normal/flow, and whether a block sits in a dry enclosed interior. Current,
 * pressure and wave values are scaled by a biome multiplier chosen by biome tag or by a substring
 * of the biome's registry path. Waves and wind share one prepared time from WaterworksWaveField,
 * so they stay in step. Runtime dry-interior checks go to WaterworksShipTracker, while the debug
 * entry point runs a local test: CompartmentDetector first, then a bounded flood fill inside the
 * containing sub-level's box, clipped to a cube around the start. Each sampler returns a neutral
 * value (zero vector, pressure 1.0, flat wave, false) when its feature is off or its input is
 * null.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysicsApi;
import dev.belsatra.waterworks.api.WaveSample;
import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.belsatra.waterworks.util.WaterworksShipTracker;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.joml.Vector3d;

/**
 * Shared physics query surface backed by Waterworks' procedural fields.
 */
public final class WaterworksPhysicsService implements WaterworksPhysicsApi {
    /**
     * Half-width of the fallback search cube, so without a sub-level the fill spans at most 25
     * blocks on each axis around the start.
     */
    private static final int OCCLUSION_SEARCH_RADIUS = 12;
    /**
     * Cap on distinct cells the flood fill records before it stops and reports "visit_limit".
     */
    private static final int OCCLUSION_MAX_VISITED = 12_000;
    /**
     * Holds all six directions, including up and down, so the fill spreads vertically as well as
     * sideways.
     */
    private static final Direction[] CARDINAL_DIRECTIONS = Direction.values();

    @Override
    public boolean isEnabled() {
        return WaterworksConfig.physicsApiEnabled();
    }

    /**
     * Builds a horizontal current vector from two noise samples: a slowly drifting one picks the
     * heading, and a second one with a different seed picks a factor between 0.45 and 1.0. That
     * factor scales the configured base speed and the surface biome multiplier.
     */
    @Override
    public Vector3d sampleCurrent(ServerLevel level, double x, double z, long tick) {
        Vector3d out = new Vector3d();
        if (!WaterworksConfig.currentsEnabled() || level == null) {
            return out;
        }

        long seed = level.getSeed();
        // Position is divided by 280, and time by 1600 and 1700 with opposite signs, so the
        // pattern drifts as ticks pass; e.g. x=560 at tick 1600 gives nx = 2.0 + 1.0 = 3.0.
        double nx = x / 280.0 + tick / 1600.0;
        double nz = z / 280.0 - tick / 1700.0;
        // Noise lies in [-1, 1), so the heading can turn a full circle either way.
        double angle = noise(seed, nx, nz) * Math.PI * 2.0;
        double biomeMultiplier = waterworks$surfaceBiomeMultiplier(level, BlockPos.containing(x, level.getSeaLevel(), z));
        // e.g. a second noise of 0 gives 0.45 + 0.55 * 0.5 = 0.725 of the base speed, before the
        // biome factor is applied.
        double speed = WaterworksConfig.currentsBaseSpeed()
                * biomeMultiplier
                * (0.45 + 0.55 * (0.5 + 0.5 * noise(seed ^ 0x1FL, nz, nx)));
        // Heading 0 yields (0, -speed), a flow toward negative z; heading π/2 yields (+speed, 0).
        out.x = Math.sin(angle) * speed;
        out.z = -Math.cos(angle) * speed;
        return out;
    }

    /**
     * Wind is the high-seas wind direction scaled by its strength and the configured base speed,
     * sampled at the same prepared time as the waves.
     */
    @Override
    public Vector3d sampleWind(ServerLevel level, double x, double z, long tick) {
        Vector3d out = new Vector3d();
        if (!WaterworksConfig.windEnabled() || level == null) {
            return out;
        }

        HighSeasWindField.Sample wind = HighSeasWindField.sample(level, x, z,
                WaterworksWaveField.preparedTime(tick, WaterworksConfig.waveSpeed()));
        double speed = WaterworksConfig.windBaseSpeed() * wind.strength();
        out.x = wind.dirX() * speed;
        out.z = wind.dirZ() * speed;
        return out;
    }

    /**
     * Pressure grows linearly with depth below sea level, measured to the block centre; e.g. sea
     * 63 and y=40 give depth 22.5, which with scale 0.1 and multiplier 1.0 gives 3.25. Blocks at
     * or above sea level get 1.0.
     */
    @Override
    public double samplePressure(Level level, BlockPos pos) {
        if (!isEnabled() || !WaterworksConfig.PRESSURE_ENABLED.get() || level == null || pos == null) {
            return 1.0;
        }

        int sea = level.getSeaLevel();
        double depth = Math.max(0.0, sea - (pos.getY() + 0.5));
        double biomeMultiplier = waterworks$biomePhysicsMultiplier(level, pos);
        return 1.0 + depth * WaterworksConfig.PRESSURE_DEPTH_SCALE.get() * biomeMultiplier;
    }

    @Override
    public WaveSample sampleWave(Level level, double x, double z, long tick) {
        if (!isEnabled() || !WaterworksConfig.wavesEnabled() || level == null) {
            return WaveSample.flat();
        }

        // The wind at this point steers wave direction and strength, using the same time value
        // that the wave field uses.
        double time = WaterworksWaveField.preparedTime(tick, WaterworksConfig.waveSpeed());
        HighSeasWindField.Sample wind = HighSeasWindField.sample(level, x, z, time);
        // Coordinates are divided by the horizontal scale, so larger scales stretch the
        // wavelengths.
        HighSeasWaveField.Sample sample = HighSeasWaveField.sample(
                x / WaterworksConfig.waveHorizontalScale(),
                z / WaterworksConfig.waveHorizontalScale(),
                time,
                wind.dirX(),
                wind.dirZ(),
                wind.waveStrength());

        Vector3d flow = sample.flow();
        // Height and flow use the surface multiplier, so rivers and beaches can damp or boost
        // waves apart from the open-ocean factor.
        double biomeMultiplier = waterworks$surfaceBiomeMultiplier(level, BlockPos.containing(x, level.getSeaLevel(), z));
        // Energy is the horizontal flow magnitude times 0.08 and the biome factor, clamped to [0,
        // 1]; e.g. flow (3, 4) with factor 1 gives 0.4.
        double energy = Mth.clamp(Math.sqrt(flow.x * flow.x + flow.z * flow.z) * 0.08 * biomeMultiplier, 0.0, 1.0);
        return new WaveSample(
                sample.height() * WaterworksConfig.waveHeight() * biomeMultiplier,
                sample.normal(),
                flow.x * biomeMultiplier,
                flow.z * biomeMultiplier,
                energy);
    }

    /**
     * The runtime path defers to the ship tracker; the private flood fill below is reached only
     * through debugDryInterior.
     */
    @Override
    public boolean isDryInterior(Level level, BlockPos pos) {
        if (!isEnabled() || !WaterworksConfig.waterOcclusionEnabled() || level == null || pos == null) {
            return false;
        }
        return WaterworksShipTracker.isDryInterior(level, pos);
    }

    /**
     * Runs the local seal test without checking config flags and copies its result. Null input
     * reports not sealed, with hitLimit set and reason "invalid_input".
     */
    public static DryInteriorDebugResult debugDryInterior(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return new DryInteriorDebugResult(false, false, true, 0, "invalid_input", null);
        }
        RegionSealCheck check = evaluateDryInterior(level, pos);
        return new DryInteriorDebugResult(
                check.sealed(),
                check.hitBoundary(),
                check.hitLimit(),
                check.visitedCount(),
                check.reason(),
                check.bounds());
    }

    /**
     * When the detector already reports a sealed compartment, no flood fill runs, so that result
     * has zero visits and no bounds.
     */
    private static RegionSealCheck evaluateDryInterior(Level level, BlockPos pos) {
        CompartmentDetector.QueryResult compartment = CompartmentDetector.query(level, pos);
        if (compartment.sealed()) {
            return new RegionSealCheck(true, false, false, 0, "sealed_compartment", null);
        }

        SearchBounds bounds = resolveSearchBounds(level, pos);
        return runSealedCheck(level, pos, bounds, OCCLUSION_MAX_VISITED);
    }

    /**
     * Breadth-first flood fill over passable blocks. The region counts as sealed only if the queue
     * empties before the visit cap and no cell touches the bounds.
     */
    private static RegionSealCheck runSealedCheck(Level level, BlockPos start, SearchBounds bounds, int maxVisited) {
        // A non-passable start cannot be an interior, so the check fails at once with zero visits.
        if (!isCompartmentAir(level, start)) {
            return new RegionSealCheck(false, false, false, 0, "non_air_start", bounds);
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(start.immutable());

        while (!queue.isEmpty() && visited.size() < maxVisited) {
            BlockPos current = queue.poll();
            if (current == null) {
                continue;
            }

            long key = current.asLong();
            // A cell can be queued more than once, because visited is only updated on poll; this
            // skips the repeats.
            if (!visited.add(key)) {
                continue;
            }
            if (!isCompartmentAir(level, current)) {
                continue;
            }

            // Side and bottom limits count as escape as soon as a cell reaches them, but the top
            // only counts past maxY, so passable cells on the maxY layer stay inside.
            boolean horizontalEscape = current.getX() <= bounds.minX()
                    || current.getX() >= bounds.maxX()
                    || current.getZ() <= bounds.minZ()
                    || current.getZ() >= bounds.maxZ();
            boolean downwardEscape = current.getY() <= bounds.minY();
            boolean upwardEscape = current.getY() > bounds.maxY();
            if (horizontalEscape || downwardEscape || upwardEscape) {
                return new RegionSealCheck(false, true, false, visited.size(), "boundary_escape", bounds);
            }

            for (Direction direction : CARDINAL_DIRECTIONS) {
                BlockPos next = current.relative(direction);
                if (visited.contains(next.asLong())) {
                    continue;
                }
                if (isCompartmentAir(level, next)) {
                    queue.add(next.immutable());
                }
            }
        }

        // Reaching the cap counts as not sealed, since the region may go on beyond what was
        // explored.
        if (visited.size() >= maxVisited) {
            return new RegionSealCheck(false, false, true, visited.size(), "visit_limit", bounds);
        }

        return new RegionSealCheck(true, false, false, visited.size(), "sealed", bounds);
    }

    /**
     * Starts from a ±12 cube around pos. When pos lies in a sub-level, uses that sub-level's box,
     * widened by one block on every side except the top and clipped to the cube. A missing
     * container, plot or box, or any thrown error, falls back to the cube.
     */
    private static SearchBounds resolveSearchBounds(Level level, BlockPos pos) {
        SearchBounds fallback = new SearchBounds(
                pos.getX() - OCCLUSION_SEARCH_RADIUS,
                pos.getY() - OCCLUSION_SEARCH_RADIUS,
                pos.getZ() - OCCLUSION_SEARCH_RADIUS,
                pos.getX() + OCCLUSION_SEARCH_RADIUS,
                pos.getY() + OCCLUSION_SEARCH_RADIUS,
                pos.getZ() + OCCLUSION_SEARCH_RADIUS,
                false);

        try {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return fallback;
            }

            LevelPlot plot = resolveContainingPlot(container, pos);
            if (plot == null || plot.getSubLevel() == null) {
                return fallback;
            }

            BoundingBox3dc box = plot.getSubLevel().boundingBox();
            if (box == null) {
                return fallback;
            }

            // e.g. box X from 3.2 to 9.6 gives 2..11; the top is only ceiled because upward escape
            // already needs y > maxY.
            SearchBounds plotBounds = new SearchBounds(
                    Mth.floor(box.minX()) - 1,
                    Mth.floor(box.minY()) - 1,
                    Mth.floor(box.minZ()) - 1,
                    Mth.ceil(box.maxX()) + 1,
                    Mth.ceil(box.maxY()),
                    Mth.ceil(box.maxZ()) + 1,
                    true);
            // Clipping keeps the fill for a large ship within the fallback cube.
            return intersectBounds(plotBounds, fallback);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Overlaps the two boxes. If that leaves no room on any axis (min >= max), b is returned,
     * which at the call site is the fallback cube.
     */
    private static SearchBounds intersectBounds(SearchBounds a, SearchBounds b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }

        int minX = Math.max(a.minX(), b.minX());
        int minY = Math.max(a.minY(), b.minY());
        int minZ = Math.max(a.minZ(), b.minZ());
        int maxX = Math.min(a.maxX(), b.maxX());
        int maxY = Math.min(a.maxY(), b.maxY());
        int maxZ = Math.min(a.maxZ(), b.maxZ());
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) {
            return b;
        }
        // fromSubLevel stays true if either input came from a sub-level.
        return new SearchBounds(minX, minY, minZ, maxX, maxY, maxZ, a.fromSubLevel() || b.fromSubLevel());
    }

    /**
     * Finds a sub-level whose world box contains the block centre. Tries the plot for this chunk
     * first; otherwise scans all sub-levels and keeps the one whose box centre is nearest, with
     * the first found winning ties.
     */
    private static LevelPlot resolveContainingPlot(SubLevelContainer container, BlockPos pos) {
        if (container == null || pos == null) {
            return null;
        }

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;

        LevelPlot direct = container.getPlot(new ChunkPos(pos));
        if (direct != null && direct.getSubLevel() != null) {
            BoundingBox3dc directWorldBox = direct.getSubLevel().boundingBox();
            // Having a plot for the chunk is not enough; its box must actually contain the point.
            if (directWorldBox != null && directWorldBox.contains(x, y, z)) {
                return direct;
            }
        }

        SubLevel best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.getPlot() == null) {
                continue;
            }
            BoundingBox3dc worldBox = subLevel.boundingBox();
            if (worldBox == null || !worldBox.contains(x, y, z)) {
                continue;
            }
            Vector3d center = worldBox.center(new Vector3d());
            double dist = center.distanceSquared(x, y, z);
            if (best == null || dist < bestDist) {
                best = subLevel;
                bestDist = dist;
            }
        }
        return best != null ? best.getPlot() : null;
    }

    private static boolean isCompartmentAir(Level level, BlockPos pos) {
        return CompartmentDetector.isCompartmentPassable(level, pos);
    }

    /**
     * Integer block limits for the flood fill; fromSubLevel marks bounds derived from a sub-level
     * box.
     */
    public record SearchBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean fromSubLevel) {
    }

    /**
     * reason is one of "sealed_compartment", "non_air_start", "boundary_escape", "visit_limit" or
     * "sealed".
     */
    private record RegionSealCheck(boolean sealed,
                                   boolean hitBoundary,
                                   boolean hitLimit,
                                   int visitedCount,
                                   String reason,
                                   SearchBounds bounds) {
    }

    /**
     * Public mirror of RegionSealCheck, where dryInterior carries the sealed flag.
     */
    public record DryInteriorDebugResult(boolean dryInterior,
                                         boolean hitBoundary,
                                         boolean hitLimit,
                                         int visitedCount,
                                         String reason,
                                         SearchBounds bounds) {
    }

    /**
     * Deep ocean is tested before ocean because a "deep_ocean" path also contains "ocean". Biomes
     * with closer water fog get the ocean multiplier clamped into [1.0, 1.15]; e.g. 1.3 becomes
     * 1.15 and 0.8 becomes 1.0.
     */
    private static double waterworks$biomePhysicsMultiplier(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return 1.0;
        }
        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(BiomeTags.IS_DEEP_OCEAN)
                || waterworks$biomePathContains(biome, "deep_ocean")) {
            return WaterworksConfig.deepOceanBiomePhysicsMultiplier();
        }
        if (biome.is(BiomeTags.IS_OCEAN)
                || waterworks$biomePathContains(biome, "ocean")) {
            return WaterworksConfig.oceanBiomePhysicsMultiplier();
        }
        if (biome.is(BiomeTags.HAS_CLOSER_WATER_FOG)) {
            return Math.max(1.0, Math.min(WaterworksConfig.oceanBiomePhysicsMultiplier(), 1.15));
        }
        return 1.0;
    }

    /**
     * River wins over beach and shore; any other biome falls through to the depth multiplier, so
     * surface values reuse the ocean factors where no river or coast applies.
     */
    private static double waterworks$surfaceBiomeMultiplier(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return 1.0;
        }
        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(BiomeTags.IS_RIVER) || waterworks$biomePathContains(biome, "river")) {
            return WaterworksConfig.riverBiomeSurfaceMultiplier();
        }
        if (biome.is(BiomeTags.IS_BEACH)
                || waterworks$biomePathContains(biome, "beach")
                || waterworks$biomePathContains(biome, "shore")) {
            return WaterworksConfig.coastalBiomeSurfaceMultiplier();
        }
        return waterworks$biomePhysicsMultiplier(level, pos);
    }

    /**
     * Substring test on the registry key path only, ignoring the namespace; e.g. "river" matches
     * "frozen_river". A holder without a key gives false.
     */
    private static boolean waterworks$biomePathContains(Holder<Biome> biome, String token) {
        return biome.unwrapKey()
                .map(ResourceKey::location)
                .map(location -> location.getPath().contains(token))
                .orElse(false);
    }

    /**
     * Value noise: hashes the four surrounding integer lattice corners, blends them with
     * smoothstep weights, and maps [0, 1) to [-1, 1). e.g. x=2.25 gives x0=2, fx=0.25 and u =
     * 0.0625 * 2.5 = 0.15625.
     */
    private static double noise(long seed, double x, double z) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        int x1 = x0 + 1;
        int z1 = z0 + 1;

        double fx = x - x0;
        double fz = z - z0;

        double u = fx * fx * (3.0 - 2.0 * fx);
        double v = fz * fz * (3.0 - 2.0 * fz);

        double v00 = hash(seed, x0, z0);
        double v10 = hash(seed, x1, z0);
        double v01 = hash(seed, x0, z1);
        double v11 = hash(seed, x1, z1);

        return lerp(lerp(v00, v10, u), lerp(v01, v11, u), v) * 2.0 - 1.0;
    }

    /**
     * Mixes the seed with the lattice coordinates through multiply and xor-shift steps, then
     * scales the high bits into [0, 1), so each corner value repeats for the same seed.
     */
    private static double hash(long seed, int x, int z) {
        long h = seed;
        h ^= x * -7046029254386353131L;
        h ^= z * -4417276706812531889L;
        h = (h ^ (h >>> 27)) * 4357703544722667091L;
        h = (h ^ (h >>> 33)) * 2047365380309298741L;
        h ^= (h >>> 27);
        long mantissa = (h >>> 11) & 0x1FFFFFFFFFFFFFL;
        return mantissa / 9007199254740992.0;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
