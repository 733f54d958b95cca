/*
 * Process-wide holder for the active physics API, starting as the no-op implementation.
 */
package dev.belsatra.waterworks.api;

public final class WaterworksPhysics {
    /**
     * volatile so a replacement set on one thread is seen by readers on other threads.
     */
    private static volatile WaterworksPhysicsApi instance = WaterworksPhysicsApi.NOOP;

    private WaterworksPhysics() {}

    public static WaterworksPhysicsApi api() {
        return instance;
    }

    public static void setApi(WaterworksPhysicsApi api) {
        // Null resets to NOOP, so api() never returns null.
        instance = api == null ? WaterworksPhysicsApi.NOOP : api;
    }
}
