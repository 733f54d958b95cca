/*
 * Contract for sampling the environment at a position and game time: ocean current, wind,
 * pressure, waves, and whether a block is inside a dry interior. NOOP is the fallback used when no
 * real service is installed.
 */
package dev.belsatra.waterworks.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public interface WaterworksPhysicsApi {
    /**
     * False only in NOOP here, which lets callers tell the fallback apart from a live service.
     */
    boolean isEnabled();

    Vector3d sampleCurrent(ServerLevel level, double x, double z, long time);

    Vector3d sampleWind(ServerLevel level, double x, double z, long time);

    double samplePressure(Level level, BlockPos pos);

    WaveSample sampleWave(Level level, double x, double z, long time);

    boolean isDryInterior(Level level, BlockPos pos);

    /**
     * Neutral answers: disabled, zero current and wind, pressure 1.0, a flat wave, and no dry
     * interiors. Each vector is newly created, so a caller may modify it.
     */
    WaterworksPhysicsApi NOOP = new WaterworksPhysicsApi() {
        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public Vector3d sampleCurrent(ServerLevel level, double x, double z, long time) {
            return new Vector3d();
        }

        @Override
        public Vector3d sampleWind(ServerLevel level, double x, double z, long time) {
            return new Vector3d();
        }

        @Override
        public double samplePressure(Level level, BlockPos pos) {
            return 1.0D;
        }

        @Override
        public WaveSample sampleWave(Level level, double x, double z, long time) {
            return WaveSample.flat();
        }

        @Override
        public boolean isDryInterior(Level level, BlockPos pos) {
            return false;
        }
    };
}
