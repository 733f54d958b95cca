/*
 * Adjusts client fog near the ocean, but only when the custom ocean renderer is active, waves and
 * ocean rendering are enabled, the camera is not in a dry interior and ocean exposure at the
 * camera reaches 0.20. Underwater fog is pulled in according to exposure. In open air within 32
 * blocks vertically of the ocean surface, fog is shortened by the swell climate's thunder
 * strength.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.physics.OceanEnvironment;
import dev.belsatra.waterworks.physics.OceanSwellState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class OceanFog {
    private OceanFog() {}

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !WaterworksConfig.wavesEnabled()
                || !WaterworksConfig.oceanRendering() || !OceanRenderBackend.custom()) return;
        Vec3 camera = event.getCamera().getPosition();
        if (WaterworksPhysics.api().isDryInterior(level, BlockPos.containing(camera))) return;
        double exposure = OceanEnvironment.exposure(level, camera.x, camera.z);
        if (exposure < 0.20) return;
        double storm = OceanSwellState.climate(level, level.getGameTime()).thunder();
        if (event.getType() == FogType.WATER) {
            // At exposure 1.0 the far plane is the configured depth visibility, and at 0.5 it is
            // 1.5 times that; the Math.min below means this can only shorten the existing fog.
            float far = (float) (WaterworksConfig.oceanDepthVisibility() * (2.0 - exposure));
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), far));
            event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), 0f));
            // NeoForge applies the changed fog distances only when the event is cancelled.
            event.setCanceled(true);
        } else if (event.getType() == FogType.NONE && storm > 0.05
                && Math.abs(camera.y - OceanEnvironment.surfaceHeight(level, camera.x, camera.z)) < 32) {
            // With thunder 1.0 and exposure 1.0 the far plane shrinks to 55%, while thunder 0.5
            // with exposure 0.5 keeps 88.75% of it.
            event.scaleFarPlaneDistance((float) (1.0 - storm * exposure * 0.45));
            event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), event.getFarPlaneDistance() * 0.35f));
            event.setCanceled(true);
        }
    }
}
