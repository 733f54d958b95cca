/*
 * Exercises the public physics API that other mods reach through WaterworksPhysics.api(): wind,
 * wave and interior sampling with the mod's service installed, and the NOOP fallback after the
 * service is cleared. The installed service is put back in a finally block so later tests still
 * see it.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaterworksPhysicsApi;
import dev.belsatra.waterworks.api.WaveSample;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The public API other mods call, after the mod has installed its service. */
class PhysicsApiTest {
    @Test
    void apiSamplesTheOceanAndFallsBackWhenCleared() {
        TestHost host = new TestHost();
        WaterworksPhysicsApi api = WaterworksPhysics.api();
        assertTrue(api.isEnabled());
        Vector3d wind = api.sampleWind(host.level, 0.5, 0.5, host.level.getGameTime());
        // The wind must be non-zero and finite, which rules out both a missing sample and NaN or
        // infinite results.
        assertTrue(wind.length() > 0.0 && Double.isFinite(wind.length()));
        WaveSample wave = api.sampleWave(host.level, 0.5, 0.5, 0L);
        // sampleWaveHeight must agree with the height in the full sample taken at the same point
        // and tick.
        assertEquals(wave.height(), api.sampleWaveHeight(host.level, 0.5, 0.5, 0L));
        // No ship exists in this host, so no cell can be a dry interior.
        assertFalse(api.isDryInterior(host.level, new BlockPos(0, 50, 0)));

        // Clearing the API with null must fall back to NOOP rather than leave api() returning
        // null.
        try {
            WaterworksPhysics.setApi(null);
            assertSame(WaterworksPhysicsApi.NOOP, WaterworksPhysics.api());
            assertFalse(WaterworksPhysics.api().isEnabled());
        } finally {
            // The service is static, so it is reinstalled here even when an assertion above fails;
            // otherwise later tests would run against NOOP.
            WaterworksPhysics.setApi(api);
        }
    }
}
