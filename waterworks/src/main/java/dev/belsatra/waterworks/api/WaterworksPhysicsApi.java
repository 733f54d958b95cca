package dev.belsatra.waterworks.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Read-only environment queries.
 */
public interface WaterworksPhysicsApi {
    /**
     * No-op implementation.
     **/
    WaterworksPhysicsApi NOOP = new WaterworksPhysicsApi() {
        // Reports disabled, so callers can tell these neutral values apart from real samples.
        @Override
        public boolean isEnabled() {
            return false;
        }

        // A new zero vector on every call, so callers may mutate the result.
        @Override
        public Vector3d sampleCurrent(final ServerLevel level, final double x, final double z, final long tick) {
            return new Vector3d();
        }

        @Override
        public Vector3d sampleWind(final ServerLevel level, final double x, final double z, final long t) {
            return new Vector3d();
        }

        // Returns 1.0 for every position, whatever the level or block.
        @Override
        public double samplePressure(final Level level, final BlockPos pos) {
            return 1.0;
        }

        // Height 0, normal straight up and every other field 0.
        @Override
        public WaveSample sampleWave(final Level level, final double x, final double z, final long tick) {
            return WaveSample.flat();
        }

        // No position counts as a dry interior.
        @Override
        public boolean isDryInterior(final Level level, final BlockPos pos) {
            return false;
        }
    };

    /**
     * Whether the public physics API is enabled.
     *
     * @return true if the public physics API is enabled.
     */
    boolean isEnabled();

    /**
     * Sample global current.
     *
     * @param level The server level.
     * @param x     The x coordinate.
     * @param z     The z coordinate.
     * @param tick  The current tick.
     * @return The global current.
     */
    Vector3d sampleCurrent(ServerLevel level, double x, double z, long tick);

    /**
     * Sample global wind.
     *
     * @param level The server level.
     * @param x     The x coordinate.
     * @param z     The z coordinate.
     * @param tick  The current tick.
     * @return The global wind.
     */
    Vector3d sampleWind(ServerLevel level, double x, double z, long tick);

    /**
     * Sample pressure at a position.
     *
     * @param level The level.
     * @param pos   The position.
     * @return The pressure.
     */
    double samplePressure(Level level, BlockPos pos);

    /**
     * Sample global wave.
     *
     * @param level The level.
     * @param x     The x coordinate.
     * @param z     The z coordinate.
     * @param tick  The current tick.
     * @return The global wave.
     */
    WaveSample sampleWave(Level level, double x, double z, long tick);

    /**
     * Sample global wave height.
     *
     * @param level The level.
     * @param x     The x coordinate.
     * @param z     The z coordinate.
     * @param tick  The current tick.
     * @return The global wave height.
     */
    default double sampleWaveHeight(final Level level, final double x, final double z, final long tick) {
        // Builds a full sample just to read its height. Implementations with a cheaper height path
        // should override this.
        return sampleWave(level, x, z, tick).height();
    }

    /**
     * Sample global wave normal.
     *
     * @param level The level.
     * @param x     The x coordinate.
     * @param z     The z coordinate.
     * @param tick  The current tick.
     * @return The global wave normal.
     */
    default Vector3d sampleWaveNormal(final Level level, final double x, final double z, final long tick) {
        // Returns the sample's own normal vector, not a copy. Mutating it changes the sample.
        return sampleWave(level, x, z, tick).normal();
    }

    /**
     * Whether the block position is a dry interior.
     *
     * @param level The level.
     * @param pos   The block position.
     * @return Whether the block is dry.
     */
    boolean isDryInterior(Level level, BlockPos pos);
}
