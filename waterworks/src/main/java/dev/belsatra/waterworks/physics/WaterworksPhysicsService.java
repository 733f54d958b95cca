/*
 * Answers physics queries for the rest of the mod: surface currents, wind, depth pressure, wave
 * state, and whether a block is a dry interior. Every query first checks its config switch and
 * falls back to a neutral value (a zero vector, 1.0, a flat wave, or false). Currents use a seeded
 * value-noise field that drifts with the tick. Waves combine HighSeasWaveField with
 * OceanSwellState and OceanEnvironment, and biome exposure scales the result. The dry-interior
 * debug path asks CompartmentDetector first, then flood-fills passable blocks inside bounds taken
 * from the containing sub-level or a fixed cube. All helpers are static and keep no state between
 * calls.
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

public final class WaterworksPhysicsService implements WaterworksPhysicsApi {
    /**
     * Half-width of the fallback search cube, so the cube spans 25 blocks on each axis around the
     * queried block.
     */
    private static final int OCCLUSION_SEARCH_RADIUS = 12;
    /**
     * Cap on the number of distinct blocks the flood fill may visit before it gives up with
     * "visit_limit".
     */
    private static final int OCCLUSION_MAX_VISITED = 12000;
    /**
     * All six Direction values, vertical ones included, so the flood fill also spreads up and
     * down.
     */
    private static final Direction[] CARDINAL_DIRECTIONS = Direction.values();

    @Override
    public boolean isEnabled() {
        return WaterworksConfig.physicsApiEnabled();
    }

    @Override
    public Vector3d sampleCurrent(ServerLevel level, double x, double z, long tick) {
        Vector3d out = new Vector3d();
        if (!WaterworksConfig.currentsEnabled() || level == null) {
            return out;
        }

        long seed = level.getSeed();
        // Noise coordinates scroll at different rates on x and z, so the current pattern slowly
        // shifts over time instead of staying fixed.
        double nx = (x / 280.0) + (tick / 1600.0);
        double nz = (z / 280.0) - (tick / 1700.0);
        // Noise lies in [-1, 1), so the heading covers two full turns; any heading is possible.
        double angle = noise(seed, nx, nz) * Math.PI * 2.0;
        // The biome is read at sea level, so the current depends only on the surface biome at this
        // column.
        double biomeMultiplier = waterworks$surfaceBiomeMultiplier(level, BlockPos.containing(x, level.getSeaLevel(), z));
        // The second noise uses a different seed and swapped axes, which makes it independent of
        // the heading; with n = 0 the factor is 0.45 + 0.55 * 0.5 = 0.725, and over n in [-1, 1)
        // it ranges over [0.45, 1.0).
        double speed = WaterworksConfig.currentsBaseSpeed()
                * biomeMultiplier
                * (0.45 + 0.55 * (0.5 + 0.5 * noise(seed ^ 0x1FL, nz, nx)));

        // A heading of 0 gives (0, -speed), so the flow points toward negative z.
        out.x = Math.sin(angle) * speed;
        out.z = -Math.cos(angle) * speed;
        return out;
    }

    @Override
    public Vector3d sampleWind(ServerLevel level, double x, double z, long tick) {
        Vector3d out = new Vector3d();
        if (!WaterworksConfig.windEnabled() || level == null) {
            return out;
        }

        // Wind uses the same prepared time as the wave field, so gusts and waves advance together.
        HighSeasWindField.Sample wind = HighSeasWindField.sample(
                level,
                x,
                z,
                WaterworksWaveField.preparedTime(tick, WaterworksConfig.waveSpeed())
        );
        double speed = WaterworksConfig.windBaseSpeed() * wind.strength();
        out.x = wind.dirX() * speed;
        out.z = wind.dirZ() * speed;
        return out;
    }

    @Override
    public double samplePressure(Level level, BlockPos pos) {
        if (!isEnabled() || !WaterworksConfig.PRESSURE_ENABLED.get() || level == null || pos == null) {
            return 1.0;
        }

        int sea = level.getSeaLevel();
        // Depth is measured from the block centre and clamped at zero, so blocks above sea level
        // get exactly 1.0; with sea 63 and y 52, depth = 63 - 52.5 = 10.5.
        double depth = Math.max(0.0, sea - (pos.getY() + 0.5));
        double biomeMultiplier = waterworks$biomePhysicsMultiplier(level, pos);
        return 1.0 + (depth * WaterworksConfig.PRESSURE_DEPTH_SCALE.get() * biomeMultiplier);
    }

    @Override
    public WaveSample sampleWave(Level level, double x, double z, long tick) {
        if (!isEnabled() || !WaterworksConfig.wavesEnabled() || level == null) {
            return WaveSample.flat();
        }

        double time = WaterworksWaveField.preparedTime(tick, WaterworksConfig.waveSpeed());
        // All swell inputs are read from the level, so every point in a dimension shares one wind
        // climate and swell state.
        OceanSwellState.Climate wind = OceanSwellState.waveClimate(level);
        OceanEnvironment.WaterColumn column = OceanEnvironment.sample(level, x, z);
        // Exposure from the water column scales height, slope, flow and crest terms below; 0
        // flattens the wave completely.
        double biomeMultiplier = column.exposure();
        // Time is reduced by the column's travel delay, so sheltered or distant water lags behind
        // the open-sea swell.
        HighSeasWaveField.Sample sample = HighSeasWaveField.sample(
                x,
                z,
                time - column.travelDelay(),
                wind.windX(),
                wind.windZ(),
                OceanSwellState.strength(level) * OceanSwellState.height(level),
                WaterworksWaveField.preparedSeed(level, WaterworksConfig.waveSeed()),
                OceanSwellState.horizontalScale(level),
                OceanSwellState.sample(level),
                biomeMultiplier
        );
        Vector3d flow = sample.flow();
        // Converts the unit normal back to surface gradients dh/dx and dh/dz; the 1e-6 floor keeps
        // a near-horizontal normal from dividing by zero.
        double slopeX = -sample.normal().x / Math.max(1.0e-6, sample.normal().y);
        double slopeZ = -sample.normal().z / Math.max(1.0e-6, sample.normal().y);
        // Rebuilds the normal from the exposure-scaled slopes, so reduced exposure tilts the
        // surface less; a flat normal (0,1,0) stays unchanged.
        Vector3d normal = new Vector3d(
                -slopeX * biomeMultiplier,
                1.0,
                -slopeZ * biomeMultiplier
        ).normalize();
        // Energy comes from horizontal flow speed; flow (3, 4) with exposure 1 gives 5 * 0.08 =
        // 0.4, and the result is clamped to [0, 1].
        double energy = Mth.clamp(Math.sqrt(flow.x * flow.x + flow.z * flow.z) * 0.08 * biomeMultiplier, 0.0, 1.0);
        // The tide is added before scaling, so exposure also damps tidal height; the last field
        // adds shoreline breaking weighted by crest and swell energy, capped at 1.
        return new WaveSample(
                (sample.height() + OceanSwellState.tide(level, tick)) * biomeMultiplier,
                normal,
                flow.x * biomeMultiplier * 0.45 * WaterworksConfig.waveSpeed(),
                flow.z * biomeMultiplier * 0.45 * WaterworksConfig.waveSpeed(),
                energy,
                sample.verticalVelocity() * biomeMultiplier * 0.45 * WaterworksConfig.waveSpeed(),
                slopeX * biomeMultiplier,
                slopeZ * biomeMultiplier,
                sample.directionX(),
                sample.directionZ(),
                sample.steepness() * biomeMultiplier,
                sample.crestIntensity() * biomeMultiplier,
                Math.min(1.0, sample.breakingIntensity() * biomeMultiplier
                        + column.breaking() * sample.crestIntensity() * (0.25 + OceanSwellState.sample(level).energy()))
        );
    }

    @Override
    public boolean isDryInterior(Level level, BlockPos pos) {
        if (!isEnabled() || !WaterworksConfig.waterOcclusionEnabled() || level == null || pos == null) {
            return false;
        }

        return WaterworksShipTracker.isDryInterior(level, pos);
    }

    /**
     * Diagnostic path that runs the full compartment and flood-fill check and reports why it
     * reached its result; null input reports "invalid_input" without searching.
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
                check.bounds()
        );
    }

    /**
     * A sealed compartment answer short-circuits with zero visits and no bounds; otherwise the
     * flood fill decides.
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
     * Breadth-first fill over passable blocks. Reaching the search edge means the region is open,
     * exhausting the queue means it is enclosed, and hitting maxVisited is reported separately. A
     * start that is not passable is never sealed.
     */
    private static RegionSealCheck runSealedCheck(Level level, BlockPos start, SearchBounds bounds, int maxVisited) {
        if (!isCompartmentAir(level, start)) {
            return new RegionSealCheck(false, false, false, 0, "non_air_start", bounds);
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(start.immutable());

        // Blocks are marked visited only when polled, so one block can be queued more than once;
        // the visited.add test below drops the repeats.
        while (!queue.isEmpty() && visited.size() < maxVisited) {
            BlockPos current = queue.poll();
            if (current == null) {
                continue;
            }

            long key = current.asLong();
            // Passability is re-checked on poll because the start block is enqueued without the
            // neighbour filter.
            if (!visited.add(key) || !isCompartmentAir(level, current)) {
                continue;
            }

            // Coordinates equal to a horizontal min or max count as escape, so the outermost ring
            // is treated as outside.
            boolean horizontalEscape = current.getX() <= bounds.minX() || current.getX() >= bounds.maxX()
                    || current.getZ() <= bounds.minZ() || current.getZ() >= bounds.maxZ();
            boolean downwardEscape = current.getY() <= bounds.minY();
            // Upward escape needs y strictly above maxY, unlike the other faces.
            boolean upwardEscape = current.getY() > bounds.maxY();
            if (horizontalEscape || downwardEscape || upwardEscape) {
                return new RegionSealCheck(false, true, false, visited.size(), "boundary_escape", bounds);
            }

            for (Direction direction : CARDINAL_DIRECTIONS) {
                BlockPos next = current.relative(direction);
                if (visited.contains(next.asLong())) {
                    continue;
                }
                if (!isCompartmentAir(level, next)) {
                    continue;
                }
                queue.add(next.immutable());
            }
        }

        // Checked after the loop, so a fill that stops at the cap is reported as a limit hit even
        // if the queue also emptied at that moment.
        if (visited.size() >= maxVisited) {
            return new RegionSealCheck(false, false, true, visited.size(), "visit_limit", bounds);
        }

        return new RegionSealCheck(true, false, false, visited.size(), "sealed", bounds);
    }

    /**
     * Uses the bounding box of the sub-level containing pos when one is found, clipped to the
     * fixed cube around pos; any missing piece or thrown error yields the plain cube.
     */
    private static SearchBounds resolveSearchBounds(Level level, BlockPos pos) {
        SearchBounds fallback = new SearchBounds(
                pos.getX() - OCCLUSION_SEARCH_RADIUS,
                pos.getY() - OCCLUSION_SEARCH_RADIUS,
                pos.getZ() - OCCLUSION_SEARCH_RADIUS,
                pos.getX() + OCCLUSION_SEARCH_RADIUS,
                pos.getY() + OCCLUSION_SEARCH_RADIUS,
                pos.getZ() + OCCLUSION_SEARCH_RADIUS,
                false
        );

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

            // The box is padded by one block on every side except the top.
            SearchBounds plotBounds = new SearchBounds(
                    Mth.floor(box.minX()) - 1,
                    Mth.floor(box.minY()) - 1,
                    Mth.floor(box.minZ()) - 1,
                    Mth.ceil(box.maxX()) + 1,
                    Mth.ceil(box.maxY()),
                    Mth.ceil(box.maxZ()) + 1,
                    true
            );

            // Clipping to the fallback keeps the search within 12 blocks of pos even on large
            // sub-levels.
            return intersectBounds(plotBounds, fallback);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Per-axis overlap of two boxes; if the overlap is empty or flat on any axis, b is returned
     * unchanged rather than an empty box.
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

        return new SearchBounds(minX, minY, minZ, maxX, maxY, maxZ, a.fromSubLevel() || b.fromSubLevel());
    }

    /**
     * First tries the plot registered for the block's chunk; if its box does not contain the block
     * centre, it scans every sub-level and picks the one whose box contains the centre and whose
     * centre is nearest.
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
            // Strict less-than keeps the first sub-level found when distances tie.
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
     * 2D value noise: hashes the four surrounding lattice corners and blends them with smoothstep
     * weights, then maps [0, 1) to [-1, 1).
     */
    private static double noise(long seed, double x, double z) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        int x1 = x0 + 1;
        int z1 = z0 + 1;

        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep 3f² - 2f³ gives zero slope at lattice lines; f = 0.5 gives 0.5, f = 0.25
        // gives 0.15625.
        double u = fx * fx * (3.0 - 2.0 * fx);
        double v = fz * fz * (3.0 - 2.0 * fz);

        double v00 = hash(seed, x0, z0);
        double v10 = hash(seed, x1, z0);
        double v01 = hash(seed, x0, z1);
        double v11 = hash(seed, x1, z1);

        return lerp(lerp(v00, v10, u), lerp(v01, v11, u), v) * 2.0 - 1.0;
    }

    // Mixes seed and lattice coordinates into a uniform value in [0, 1).
    private static double hash(long seed, int x, int z) {
        long h = seed;
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 27)) * 4357703544722667091L;
        h = (h ^ (h >>> 33)) * 0x1C69B3F74AC4AE35L;
        h ^= (h >>> 27);
        long mantissa = (h >>> 11) & 0x1FFFFFFFFFFFFFL;
        return mantissa / 9007199254740992.0;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Depth-pressure multiplier by biome: deep ocean is checked first because its path also
     * contains "ocean". Fog-only water biomes get the ocean value clamped to [1.0, 1.15], and
     * other biomes get 1.0.
     */
    private static double waterworks$biomePhysicsMultiplier(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return 1.0;
        }

        Holder<Biome> biome = level.getBiome(pos);
        // Tag checks are paired with a path substring test so biomes outside the tags but named
        // like oceans still match.
        if (biome.is(BiomeTags.IS_DEEP_OCEAN) || waterworks$biomePathContains(biome, "deep_ocean")) {
            return WaterworksConfig.deepOceanBiomePhysicsMultiplier();
        }
        if (biome.is(BiomeTags.IS_OCEAN) || waterworks$biomePathContains(biome, "ocean")) {
            return WaterworksConfig.oceanBiomePhysicsMultiplier();
        }
        if (biome.is(BiomeTags.HAS_CLOSER_WATER_FOG)) {
            return Math.clamp(WaterworksConfig.oceanBiomePhysicsMultiplier(), 1.0, 1.15);
        }
        return 1.0;
    }

    /**
     * Surface-current multiplier: rivers, then beaches and shores, then oceans, which reuse the
     * pressure multiplier. Any other biome returns 0, so currents vanish away from water biomes.
     */
    private static double waterworks$surfaceBiomeMultiplier(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return 1.0;
        }

        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(BiomeTags.IS_RIVER) || waterworks$biomePathContains(biome, "river")) {
            return WaterworksConfig.riverBiomeSurfaceMultiplier();
        }
        if (biome.is(BiomeTags.IS_BEACH) || waterworks$biomePathContains(biome, "beach")
                || waterworks$biomePathContains(biome, "shore")) {
            return WaterworksConfig.coastalBiomeSurfaceMultiplier();
        }
        if (biome.is(BiomeTags.IS_DEEP_OCEAN) || biome.is(BiomeTags.IS_OCEAN)
                || waterworks$biomePathContains(biome, "ocean")) {
            return waterworks$biomePhysicsMultiplier(level, pos);
        }

        return 0.0;
    }

    /**
     * Tests only the path part of the biome key, ignoring the namespace; an unregistered holder
     * with no key yields false.
     */
    private static boolean waterworks$biomePathContains(Holder<Biome> biome, String token) {
        return biome.unwrapKey()
                .map(ResourceKey::location)
                .map(location -> location.getPath().contains(token))
                .orElse(false);
    }

    /**
     * Box limits for the flood fill; fromSubLevel records whether a sub-level box contributed.
     */
    public record SearchBounds(
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            boolean fromSubLevel
    ) {
    }

    /**
     * Internal flood-fill outcome; reason is a short tag such as "sealed", "boundary_escape",
     * "visit_limit" or "non_air_start".
     */
    private record RegionSealCheck(
            boolean sealed,
            boolean hitBoundary,
            boolean hitLimit,
            int visitedCount,
            String reason,
            SearchBounds bounds
    ) {
    }

    /**
     * Public copy of the seal check for debugging, with sealed exposed as dryInterior.
     */
    public record DryInteriorDebugResult(
            boolean dryInterior,
            boolean hitBoundary,
            boolean hitLimit,
            int visitedCount,
            String reason,
            SearchBounds bounds
    ) {
    }
}
