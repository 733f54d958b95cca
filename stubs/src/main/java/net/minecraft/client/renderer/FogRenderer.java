// Stand-in for Minecraft's net.minecraft.client.renderer.FogRenderer: picks the fog colour (also the colour the frame
// is cleared to) and the fog distances for the camera, asking NeoForge's fog event before the distances are used.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class FogRenderer {
    /** The default ocean biome's water fog colour, 0x050533. */
    private static final int WATER_FOG_COLOR = 0x050533;
    /** The default biome's sky colour, 0x78A7FF. */
    private static final int SKY_FOG_COLOR = 0x78A7FF;
    /** Under water, fog starts behind the camera and ends this far out. */
    private static final float WATER_FOG_START = -8.0F;
    private static final float WATER_FOG_END = 96.0F;

    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;

    /** The fog colour for what the camera is in: water fog under water, the sky colour otherwise. */
    public static void setupColor(Camera activeRenderInfo, float partialTicks, ClientLevel level, int renderDistanceChunks,
            float bossColorModifier) {
        int color = activeRenderInfo.getFluidInCamera() == FogType.WATER ? WATER_FOG_COLOR : SKY_FOG_COLOR;
        fogRed = (color >> 16 & 0xFF) / 255.0F;
        fogGreen = (color >> 8 & 0xFF) / 255.0F;
        fogBlue = (color & 0xFF) / 255.0F;
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    /**
     * Fog distances: under water from -8 to 96 blocks; in air the terrain fog thickens over the last tenth of the far
     * plane (the sky's over all of it). A listener that cancels the fog event has its distances used instead.
     */
    public static void setupFog(Camera camera, FogMode fogMode, float farPlaneDistance, boolean shouldCreateFog, float partialTick) {
        FogType type = camera.getFluidInCamera();
        float start;
        float end;
        if (type == FogType.WATER) {
            start = WATER_FOG_START;
            end = WATER_FOG_END;
        } else if (fogMode == FogMode.FOG_SKY) {
            start = 0.0F;
            end = farPlaneDistance;
        } else {
            start = farPlaneDistance * 0.9F;
            end = farPlaneDistance;
        }
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(fogMode, type, camera, partialTick, start, end);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            start = event.getNearPlaneDistance();
            end = event.getFarPlaneDistance();
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
