// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: draws frames from the main camera.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final float FOV_DEGREES = 70.0F;

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /**
     * Host: one frame (the draw record starts anew). The camera goes to the client player's eyes, the fog colour and distances are set up, then the
     * level is drawn with the camera's view and a perspective projection out to the render distance.
     */
    public void render(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        RenderSystem.clearDraws();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.player, partialTick);
        int renderDistance = minecraft.options.getEffectiveRenderDistance();
        float farPlane = renderDistance * 16.0F;
        FogRenderer.setupColor(mainCamera, partialTick, minecraft.level, renderDistance, 0.0F);
        FogRenderer.setupFog(mainCamera, FogRenderer.FogMode.FOG_TERRAIN, farPlane, false, partialTick);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, farPlane * 4.0F);
        Matrix4f modelView = new Matrix4f()
                .rotationX((float) Math.toRadians(minecraft.player.getXRot()))
                .rotateY((float) Math.toRadians(minecraft.player.getYRot() + 180.0F));
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, modelView, projection);
    }
}
