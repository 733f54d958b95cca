package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;

/** Selects the native Iris water mesh when a pack is active and retains the core OpenGL ocean otherwise. */
public final class OceanRenderBackend {
    /**
     * Starts true, so custom() reports true before the first update().
     */
    private static boolean custom = true;
    private static boolean pack;
    private static String last = "";

    private OceanRenderBackend() {}

    public static boolean custom() {
        return custom;
    }

    public static boolean shaderPack() {
        return pack;
    }

    /** True only when a pack is active and Iris is rendering its shadow pass. */
    public static boolean shadowPass() {
        return pack && Iris.shadowPass();
    }

    public static String name() {
        // The Vulkan check comes first. With vulkanmod loaded, the name reports unsupported even
        // if a pack is active.
        return !custom ? "unsupported Vulkan backend" : pack ? "Iris native water mesh" : "OpenGL core ocean";
    }

    /** Re-evaluates the shader pack and backend state, logging the renderer whenever it changes. */
    public static void update() {
        // The isLoaded check short-circuits, so IrisApi is only called when Iris is loaded.
        pack = ModList.get().isLoaded("iris") && Iris.packActive();
        custom = !ModList.get().isLoaded("vulkanmod");
        // Logs only when the name changes. last starts as a value name() never returns, so the
        // first update always logs.
        if (!name().equals(last)) {
            last = name();
            LogUtils.getLogger().info("Waterworks ocean renderer: {}", last);
        }
    }

    /** Opens an Iris water block context on the given consumer. */
    public static void beginWater(VertexConsumer consumer) {
        Iris.beginWater(consumer);
    }

    public static void endWater(VertexConsumer consumer) {
        Iris.endWater(consumer);
    }

    private static final class Iris {
        static void beginWater(VertexConsumer consumer) {
            // There is no pack check here. Callers must pass a BlockSensitiveBufferBuilder, or the
            // cast throws ClassCastException.
            BlockSensitiveBufferBuilder builder = (BlockSensitiveBufferBuilder) consumer;
            var ids = WorldRenderingSettings.INSTANCE.getBlockStateIds();
            var water = Fluids.WATER.defaultFluidState().createLegacyBlock();
            // Tags the mesh with water's block-state id so pack shaders treat it as water. If
            // there is no id map, -1 is passed.
            builder.beginBlock(ids == null ? -1 : ids.getInt(water), (byte) 1, (byte) 0, 0, 0, 0);
            // Stays on until endWater resets it, so every beginWater must be paired with endWater.
            builder.ignoreMidBlock(true);
        }

        static void endWater(VertexConsumer consumer) {
            BlockSensitiveBufferBuilder builder = (BlockSensitiveBufferBuilder) consumer;
            builder.endBlock();
            builder.ignoreMidBlock(false);
        }

        static boolean packActive() {
            return IrisApi.getInstance().isShaderPackInUse();
        }

        static boolean shadowPass() {
            return IrisApi.getInstance().isRenderingShadowPass();
        }
    }
}
