// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: the render state of the frame (shader, textures,
// blending, culling, depth, fog, clear colour). The stand-in only holds that state; nothing is drawn, but each draw
// call is recorded with the shader in use and its uniform values.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static int boundTexture;
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static float fogStart;
    private static float fogEnd;
    private static final float[] CLEAR_COLOR = new float[4];
    private static final List<Draw> DRAWS = new ArrayList<>();

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int slot, ResourceLocation texture) {
        SHADER_TEXTURES[slot] = Minecraft.getInstance().getTextureManager().getTexture(texture).getId();
    }

    public static void setShaderTexture(int slot, int textureId) {
        SHADER_TEXTURES[slot] = textureId;
    }

    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }

    public static void bindTexture(int textureId) {
        boundTexture = textureId;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        CLEAR_COLOR[0] = red;
        CLEAR_COLOR[1] = green;
        CLEAR_COLOR[2] = blue;
        CLEAR_COLOR[3] = alpha;
    }

    /** The colour the next frame is cleared to: red, green, blue, alpha. */
    public static float[] getClearColor() {
        return CLEAR_COLOR.clone();
    }

    /** A draw call of so many vertices: records the shader in use and its uniforms as they are now. */
    public static void recordDraw(int vertexCount) {
        DRAWS.add(new Draw(shader == null ? null : shader.getName(), vertexCount,
                shader == null ? Map.of() : shader.uniformValues()));
    }

    /** The draws recorded since the last clear (the host clears them at the start of each frame). */
    public static List<Draw> draws() {
        return List.copyOf(DRAWS);
    }

    public static void clearDraws() {
        DRAWS.clear();
    }

    /** One draw call: the shader's name, the vertices drawn and the shader's uniform values (ints as floats). */
    public record Draw(String shader, int vertexCount, Map<String, float[]> uniforms) {
    }
}
