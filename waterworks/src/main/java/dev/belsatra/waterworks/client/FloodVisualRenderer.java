/*
 * Keeps a client-side cache of flood compartments received from the server and draws them as
 * translucent water. update stores or removes one FloodSurface per entry id and spawns leak
 * particles. The render handler runs at the after-particles stage: it drops stale surfaces, then
 * draws each surface within range, blending fill and slosh from the previous update to the latest.
 * A client command tree under wwphysics flood_visuals reads and flips the static switches and
 * limits. Both the update path and the render path check those switches and limits.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.belsatra.waterworks.network.FloodVisualPayload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class FloodVisualRenderer {
    /**
     * The vanilla still-water texture, drawn through an entity translucent render type so the
     * surfaces blend with what lies behind them.
     */
    private static final ResourceLocation WATER_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/water_still.png");
    private static final RenderType WATER_RENDER_TYPE = RenderType.entityTranslucent(WATER_TEXTURE);
    /**
     * Measured in game ticks against each surface's lastUpdateTick.
     */
    private static final long STALE_TICKS = 40L;
    /**
     * Holds one surface per compartment id. Entries are replaced whole on each update, and the
     * render handler removes them with removeIf while iterating.
     */
    private static final Map<String, FloodSurface> SURFACES = new ConcurrentHashMap<>();

    private static boolean enabled = true;
    private static boolean renderSkirts = true;
    private static boolean renderPuddles = true;
    private static boolean renderStreams = true;
    private static boolean renderParticles = true;
    private static boolean renderWetPatches = true;
    /**
     * The default equals the upper bound the quads command accepts, so by default no server quads
     * are skipped until a compartment sends more than 512.
     */
    private static int maxRenderedQuadsPerCompartment = 512;
    /**
     * Given in blocks and compared as a squared distance, both for drawing and for particles.
     */
    private static double renderRange = 96.0;

    /**
     * All state and behaviour is static, so no instance is ever made.
     */
    private FloodVisualRenderer() {
    }

    /**
     * While visuals are disabled or no level is loaded, each call empties the cache and ignores
     * the entries. Ids missing from a payload are not removed here; they expire through the
     * staleness check in render.
     */
    public static void update(List<FloodVisualPayload.Entry> entries) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled || minecraft.level == null) {
            SURFACES.clear();
            return;
        }

        // This game time becomes the surface's lastUpdateTick, which both the blend and the expiry
        // are measured from.
        long tick = minecraft.level.getGameTime();
        for (FloodVisualPayload.Entry entry : entries) {
            // An entry counts as empty only if fill is at most 0.001, all three point lists are
            // empty and the leak, drain and transfer counts are all zero or less. Such an entry is
            // dropped rather than cached.
            if (entry.fillPercent() <= 0.001F && entry.leakPoints().isEmpty() && entry.drainPoints().isEmpty()
                    && entry.transferPoints().isEmpty()
                    && entry.leakCount() <= 0 && entry.drainCount() <= 0 && entry.transferCount() <= 0) {
                SURFACES.remove(entry.id());
            } else {
                // The previous surface supplies the start values for the one-tick blend in
                // renderSurface.
                FloodSurface previous = SURFACES.get(entry.id());
                FloodSurface next = FloodSurface.from(entry, tick, previous);
                SURFACES.put(entry.id(), next);
                // Particles are spawned once per received update, not per frame, and
                // spawnLeakParticles further limits them to even game ticks.
                spawnLeakParticles(minecraft, next, tick);
            }
        }
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        // Brigadier rejects quads outside 8 to 512 and range outside 16 to 256 before the setters
        // run. Typing flood_visuals alone prints the status line.
        event.getDispatcher().register(Commands.literal("wwphysics")
                .then(Commands.literal("flood_visuals")
                        .executes(ctx -> floodVisualStatus(ctx.getSource()))
                        .then(Commands.literal("toggle").executes(ctx -> toggleFloodVisuals(ctx.getSource())))
                        .then(Commands.literal("quads")
                                .then(Commands.argument("value", IntegerArgumentType.integer(8, 512))
                                        .executes(ctx -> setFloodVisualQuads(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))))
                        .then(Commands.literal("range")
                                .then(Commands.argument("blocks", DoubleArgumentType.doubleArg(16.0, 256.0))
                                        .executes(ctx -> setFloodVisualRange(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "blocks")))))
                        .then(Commands.literal("skirts").executes(ctx -> toggleFloodVisualSkirts(ctx.getSource())))
                        .then(Commands.literal("puddles").executes(ctx -> toggleFloodVisualPuddles(ctx.getSource())))
                        .then(Commands.literal("streams").executes(ctx -> toggleFloodVisualStreams(ctx.getSource())))
                        .then(Commands.literal("particles").executes(ctx -> toggleFloodVisualParticles(ctx.getSource())))
                        .then(Commands.literal("wetness").executes(ctx -> toggleFloodVisualWetPatches(ctx.getSource())))
                        .then(Commands.literal("clear").executes(ctx -> clearFloodVisuals(ctx.getSource())))));
    }

    /**
     * The event fires once for every render stage, so everything except the AFTER_PARTICLES stage
     * returns at once.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!enabled || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SURFACES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // With no level there is nothing to draw against, so cached surfaces are discarded.
        if (minecraft.level == null) {
            SURFACES.clear();
            return;
        }

        long tick = minecraft.level.getGameTime();
        // Stale surfaces are dropped here, by game time, not in update. An entry that stops
        // arriving lingers for up to 40 ticks. A surface whose lastUpdateTick is ahead of the
        // current tick came from an earlier level and is dropped as well.
        SURFACES.entrySet().removeIf(entry -> tick - entry.getValue().lastUpdateTick > STALE_TICKS
                || tick < entry.getValue().lastUpdateTick);
        if (SURFACES.isEmpty()) {
            return;
        }

        // Vertices are emitted in world coordinates. Translating by the negative camera position
        // makes them camera-relative, and the pose is popped again after the loop.
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // One consumer serves all surfaces, so every compartment lands in a single batch, which is
        // flushed at the end of this method.
        VertexConsumer consumer = buffers.getBuffer(WATER_RENDER_TYPE);

        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();
        // This is the fraction of the current tick, used both for the blend and for the scrolling
        // texture time.
        float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);

        for (FloodSurface surface : SURFACES.values()) {
            // The range test uses only the centre of the bounds, so a large compartment whose
            // centre is beyond range is skipped even if an edge is near the camera.
            if (!isWithinRenderRange(surface, camera)) {
                continue;
            }
            renderSurface(matrix, consumer, surface, tick, partial);
        }

        poseStack.popPose();
        // The water render type is flushed after the pose is restored, so the batch is drawn in
        // this frame.
        buffers.endBatch(WATER_RENDER_TYPE);
    }

    private static void renderSurface(Matrix4f matrix, VertexConsumer consumer, FloodSurface surface, long tick, float partial) {
        // The values blend from the previous update toward the latest over the tick after the
        // update arrived, then hold at the latest until the next update.
        double blend = Mth.clamp(tick - surface.lastUpdateTick + partial, 0.0, 1.0);
        // For an update at tick 100 with previousFill 0.2 and fill 0.4: at tick 100 with partial
        // 0.5, blend is 0.5 and the drawn fill is 0.3. From tick 101 on, blend clamps to 1 and the
        // fill stays at 0.4.
        double fill = Mth.lerp(blend, surface.previousFill, surface.fill);
        double sloshX = Mth.lerp(blend, surface.previousSloshX, surface.sloshX);
        double sloshZ = Mth.lerp(blend, surface.previousSloshZ, surface.sloshZ);
        // Continuous time that drives the texture scrolling in waterU and waterV.
        double time = tick + partial;

        // An empty compartment still shows its leaks, transfers and drains.
        if (fill <= 0.00001) {
            renderPointEffects(matrix, consumer, surface, tick, partial);
            return;
        }

        AABB bounds = surface.bounds;
        // The surface is inset 0.08 on each horizontal side. Bounds narrower than 0.16 on either
        // axis leave nothing to draw, and the return below skips point effects too.
        double minX = bounds.minX + 0.08;
        double maxX = bounds.maxX - 0.08;
        double minZ = bounds.minZ + 0.08;
        double maxZ = bounds.maxZ - 0.08;
        if (maxX <= minX || maxZ <= minZ) {
            return;
        }

        // For bounds from Y 64 to 68 at fill 0.5, minY is 64.04, maxY is 67.92 and baseY is 65.98.
        double minY = bounds.minY + 0.04;
        double maxY = bounds.maxY - 0.08;
        double baseY = Mth.lerp(fill, minY, maxY);
        double centerX = (minX + maxX) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        // Width and depth are floored at 1. Corner offsets in waterY then stay within half a block
        // of normalised distance, even for very narrow compartments.
        double width = Math.max(1.0, maxX - minX);
        double depth = Math.max(1.0, maxZ - minZ);
        double tiltScale = 0.22;
        // The four corner heights form a plane tilted by the blended slosh, used only by the
        // box-shaped fallback surface.
        double y00 = waterY(minX, minZ, centerX, centerZ, width, depth, baseY, sloshX, sloshZ, tiltScale);
        double y10 = waterY(maxX, minZ, centerX, centerZ, width, depth, baseY, sloshX, sloshZ, tiltScale);
        double y11 = waterY(maxX, maxZ, centerX, centerZ, width, depth, baseY, sloshX, sloshZ, tiltScale);
        double y01 = waterY(minX, maxZ, centerX, centerZ, width, depth, baseY, sloshX, sloshZ, tiltScale);

        // Fills below 0.08 count as puddles. They are drawn fainter, and each mesh quad gets an
        // extra edge overlay.
        boolean puddleFill = fill < 0.08;
        // At puddle fill 0.05, alpha is 44 + 45 = 89. At fill 0.001 it is 44.9, clamped up to 46.
        // Turning puddles off gives alpha 0, which leaves only point effects. Deeper water uses
        // 150 while flooding and 108 otherwise.
        int alpha = puddleFill ? (renderPuddles ? (int) Mth.clamp(44.0 + fill * 900.0, 46.0, 104.0) : 0) : (surface.flooding ? 150 : 108);
        // Draining raises the red tint. Pumping sets green to 165, and transferring sets it to 145
        // when no pump is present.
        int red = surface.drainCount > 0 ? 70 : 42;
        int green = surface.pumpCount > 0 ? 165 : surface.transferCount > 0 ? 145 : 118;
        int blue = 210;

        boolean renderedSurfaceMesh = false;
        // Server quads take priority over the box fallback. Their vertices are drawn as sent, so
        // here the blended fill affects only the alpha and whether puddle edges appear.
        if (alpha > 0 && !surface.quads.isEmpty()) {
            // Skip quads evenly so at most maxRenderedQuadsPerCompartment are drawn
            int step = Math.max(1, (int) Math.ceil(surface.quads.size() / (double) maxRenderedQuadsPerCompartment));
            // With 1300 quads and a limit of 512, step is ceil(2.54) = 3, so indices 0, 3, 6 and
            // so on are drawn: 434 quads in all.
            for (int i = 0; i < surface.quads.size(); i += step) {
                FloodVisualPayload.Quad quad = surface.quads.get(i);
                waterQuad(consumer, matrix,
                        quad.x0(), quad.y0(), quad.z0(),
                        quad.x1(), quad.y1(), quad.z1(),
                        quad.x2(), quad.y2(), quad.z2(),
                        quad.x3(), quad.y3(), quad.z3(),
                        red, green, blue, alpha, time, 0.0F, 1.0F, 0.0F);
                if (puddleFill) {
                    renderPuddleEdge(consumer, matrix, quad, time);
                }
            }
            renderedSurfaceMesh = true;
        }

        // The fallback is one tilted top quad over the inset bounds, optionally closed by four
        // side skirts.
        if (alpha > 0 && !renderedSurfaceMesh) {
            waterQuad(consumer, matrix, minX, y00, minZ, maxX, y10, minZ, maxX, y11, maxZ, minX, y01, maxZ,
                    red, green, blue, alpha, time, 0.0F, 1.0F, 0.0F);

            if (renderSkirts) {
                // Skirts take a third of the surface alpha, floored at 36. An alpha of 150 gives
                // 50; alphas of 108 or 89 give 36.
                int sideAlpha = Math.max(36, alpha / 3);
                // Skirt bottoms sit 0.12 below baseY but never below minY. Their tops follow the
                // tilted corners, so each skirt is a thin band just under the surface edge.
                double skirtY = Math.max(minY, baseY - 0.12);
                // The four skirts lie on the -Z, +X, +Z and -X faces, in that order, each with the
                // matching outward normal.
                quad(consumer, matrix, minX, skirtY, minZ, maxX, skirtY, minZ, maxX, y10, minZ, minX, y00, minZ,
                        red, green, blue, sideAlpha, 0.0F, 0.0F, -1.0F);
                quad(consumer, matrix, maxX, skirtY, minZ, maxX, skirtY, maxZ, maxX, y11, maxZ, maxX, y10, minZ,
                        red, green, blue, sideAlpha, 1.0F, 0.0F, 0.0F);
                quad(consumer, matrix, maxX, skirtY, maxZ, minX, skirtY, maxZ, minX, y01, maxZ, maxX, y11, maxZ,
                        red, green, blue, sideAlpha, 0.0F, 0.0F, 1.0F);
                quad(consumer, matrix, minX, skirtY, maxZ, minX, skirtY, minZ, minX, y00, minZ, minX, y01, maxZ,
                        red, green, blue, sideAlpha, -1.0F, 0.0F, 0.0F);
            }
        }

        // Point effects are drawn after the surface, both for the mesh path and for the fallback
        // path.
        renderPointEffects(matrix, consumer, surface, tick, partial);
    }

    /**
     * Returns a height on a plane through baseY at the centre. With sloshX 1.0, a corner at maxX
     * of a 4-block width has nx 0.5 and rises 0.11 blocks, while the corner at minX drops 0.11.
     */
    private static double waterY(double x, double z, double centerX, double centerZ,
                                 double width, double depth, double baseY,
                                 double sloshX, double sloshZ, double tiltScale) {
        double nx = (x - centerX) / width;
        double nz = (z - centerZ) / depth;
        return baseY + nx * sloshX * tiltScale + nz * sloshZ * tiltScale;
    }

    /**
     * Comparing squared distances avoids a square root. A range of 96 compares against 9216.
     */
    private static boolean isWithinRenderRange(FloodSurface surface, Vec3 camera) {
        Vec3 center = surface.bounds.getCenter();
        double rangeSqr = renderRange * renderRange;
        return center.distanceToSqr(camera) <= rangeSqr;
    }

    /**
     * Leak and transfer points get wet patches; drain points do not. Streams are drawn for all
     * three kinds, and only leaks add drip beads.
     */
    private static void renderPointEffects(Matrix4f matrix, VertexConsumer consumer, FloodSurface surface, long tick, float partial) {
        double time = tick + partial;

        if (renderWetPatches) {
            for (FloodVisualPayload.Point point : surface.leakPoints) {
                renderWetPatch(consumer, matrix, point, time, 34, 80, 116);
            }
            for (FloodVisualPayload.Point point : surface.transferPoints) {
                renderWetPatch(consumer, matrix, point, time, 32, 72, 104);
            }
        }

        if (renderStreams) {
            for (FloodVisualPayload.Point point : surface.leakPoints) {
                // The pulse varies between 0.44 and 1.0. The x and z terms give each point its own
                // phase so leaks do not flicker in step.
                double pulse = 0.72 + 0.28 * Mth.sin((float) (time * 0.42 + point.x() * 0.31 + point.z() * 0.17));
                // Strength is clamped to 0.08 through 1, so even the weakest leak stays visible.
                // With it, length runs from about 0.39 to 1.2 blocks.
                double strength = Mth.clamp(point.strength(), 0.08F, 1.0F);
                double length = 0.32 + strength * 0.88;
                double size = 0.050 + strength * 0.085;
                // At strength 1 and full pulse, alpha reaches 220; weaker or dimmer leaks fall
                // toward about 109.
                int alpha = (int) Mth.clamp(105.0 + pulse * 115.0 * strength, 78.0, 220.0);
                // Starting half the length below the point centres the stream vertically on the
                // leak.
                renderCrossStream(consumer, matrix, point.x(), point.y() - length * 0.5, point.z(),
                        size, length, 116, 185, 235, alpha);
                renderDripBeads(consumer, matrix, point, time, strength);
            }
            for (FloodVisualPayload.Point point : surface.transferPoints) {
                double size = 0.052;
                // Transfer streams have a fixed shape, spanning from 0.18 below the point to 0.20
                // above it.
                renderCrossStream(consumer, matrix, point.x(), point.y() - 0.18, point.z(), size, 0.38, 84, 175, 220, 122);
            }
            for (FloodVisualPayload.Point point : surface.drainPoints) {
                double size = 0.044;
                // Drain streams span from 0.20 below the point to 0.22 above it, drawn narrower
                // and fainter.
                renderCrossStream(consumer, matrix, point.x(), point.y() - 0.20, point.z(), size, 0.42, 90, 150, 205, 104);
            }
        }
    }

    /**
     * Lifting the copy 0.006 keeps it from sharing a depth with the surface quad beneath. Its
     * alpha pulses between 18 and 38, and its texture scrolls 1.35 times faster than the surface.
     */
    private static void renderPuddleEdge(VertexConsumer consumer, Matrix4f matrix, FloodVisualPayload.Quad quad, double time) {
        double pulse = 0.5 + 0.5 * Mth.sin((float) (time * 0.24 + quad.x0() * 0.11 + quad.z0() * 0.07));
        int alpha = (int) (18.0 + pulse * 20.0);
        waterQuad(consumer, matrix,
                quad.x0(), quad.y0() + 0.006, quad.z0(),
                quad.x1(), quad.y1() + 0.006, quad.z1(),
                quad.x2(), quad.y2() + 0.006, quad.z2(),
                quad.x3(), quad.y3() + 0.006, quad.z3(),
                120, 198, 235, alpha, time * 1.35, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Draws two trapezoids offset 0.012 toward -Z and -X. Each is widest at the top and narrows to
     * 0.62 of that width at the bottom. At strength 1, half is 0.34 and drop is 0.6, and alpha
     * stays between 28 and 88.
     */
    private static void renderWetPatch(VertexConsumer consumer, Matrix4f matrix, FloodVisualPayload.Point point,
                                       double time, int red, int green, int blue) {
        double strength = Mth.clamp(point.strength(), 0.08F, 1.0F);
        double pulse = 0.72 + 0.28 * Mth.sin((float) (time * 0.18 + point.x() * 0.09));
        double half = 0.16 + strength * 0.18;
        double drop = 0.25 + strength * 0.35;
        int alpha = (int) Mth.clamp(34.0 + strength * 54.0 * pulse, 28.0, 88.0);
        quad(consumer, matrix,
                point.x() - half, point.y() + half * 0.55, point.z() - 0.012,
                point.x() + half, point.y() + half * 0.55, point.z() - 0.012,
                point.x() + half * 0.62, point.y() - drop, point.z() - 0.012,
                point.x() - half * 0.62, point.y() - drop, point.z() - 0.012,
                red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
        quad(consumer, matrix,
                point.x() - 0.012, point.y() + half * 0.55, point.z() - half,
                point.x() - 0.012, point.y() + half * 0.55, point.z() + half,
                point.x() - 0.012, point.y() - drop, point.z() + half * 0.62,
                point.x() - 0.012, point.y() - drop, point.z() - half * 0.62,
                red, green, blue, alpha, -1.0F, 0.0F, 0.0F);
    }

    /**
     * Strength above 0.55 gives three beads instead of two. Each bead's phase cycles through 0 to
     * 1 with time, offset by 0.37 per bead. A bead falls from 0.08 below the point over a span of
     * 0.34 + 0.56 × strength, fading from alpha 130 toward about 71.
     */
    private static void renderDripBeads(VertexConsumer consumer, Matrix4f matrix, FloodVisualPayload.Point point,
                                        double time, double strength) {
        int count = strength > 0.55 ? 3 : 2;
        for (int i = 0; i < count; i++) {
            double phase = (time * (0.07 + strength * 0.05) + i * 0.37) % 1.0;
            double y = point.y() - 0.08 - phase * (0.34 + strength * 0.56);
            double radius = 0.028 + strength * 0.018;
            int alpha = (int) (130.0 * (1.0 - phase * 0.45));
            renderBillboardDrop(consumer, matrix, point.x(), y, point.z(), radius, 136, 204, 242, alpha);
        }
    }

    /**
     * Two squares, crossed in the XY and ZY planes, make the drop visible from most horizontal
     * viewing angles.
     */
    private static void renderBillboardDrop(VertexConsumer consumer, Matrix4f matrix,
                                            double x, double y, double z,
                                            double radius, int red, int green, int blue, int alpha) {
        quad(consumer, matrix,
                x - radius, y - radius, z,
                x + radius, y - radius, z,
                x + radius, y + radius, z,
                x - radius, y + radius, z,
                red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        quad(consumer, matrix,
                x, y - radius, z - radius,
                x, y - radius, z + radius,
                x, y + radius, z + radius,
                x, y + radius, z - radius,
                red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Two crossed trapezoids in the XY and ZY planes, each narrowing from the given size at the
     * bottom to 0.45 of it at the top.
     */
    private static void renderCrossStream(VertexConsumer consumer, Matrix4f matrix,
                                          double x, double y, double z,
                                          double size, double height,
                                          int red, int green, int blue, int alpha) {
        double y0 = y;
        double y1 = y + height;
        quad(consumer, matrix,
                x - size, y0, z,
                x + size, y0, z,
                x + size * 0.45, y1, z,
                x - size * 0.45, y1, z,
                red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        quad(consumer, matrix,
                x, y0, z - size,
                x, y0, z + size,
                x, y1, z + size * 0.45,
                x, y1, z - size * 0.45,
                red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Runs only on even game ticks. The range is measured from the player's position, not the
     * camera. Strength above 0.55 gives two splashes per leak, and strength above 0.28 adds a
     * bubble on about half of those iterations.
     */
    private static void spawnLeakParticles(Minecraft minecraft, FloodSurface surface, long tick) {
        if (!renderParticles || minecraft.level == null || minecraft.player == null || surface.leakPoints.isEmpty() || tick % 2L != 0L) {
            return;
        }

        double rangeSqr = renderRange * renderRange;
        for (FloodVisualPayload.Point point : surface.leakPoints) {
            double dx = point.x() - minecraft.player.getX();
            double dy = point.y() - minecraft.player.getY();
            double dz = point.z() - minecraft.player.getZ();
            if (dx * dx + dy * dy + dz * dz > rangeSqr) {
                continue;
            }

            double strength = Mth.clamp(point.strength(), 0.08F, 1.0F);
            int count = strength > 0.55 ? 2 : 1;
            for (int i = 0; i < count; i++) {
                // The jitter stays within ±0.09 blocks. It also sets a small sideways velocity so
                // splashes drift outward from the leak.
                double jitterX = (minecraft.level.random.nextDouble() - 0.5) * 0.18;
                double jitterZ = (minecraft.level.random.nextDouble() - 0.5) * 0.18;
                double speedY = 0.020 + strength * 0.035;
                minecraft.level.addParticle(ParticleTypes.SPLASH,
                        point.x() + jitterX,
                        point.y() + (minecraft.level.random.nextDouble() - 0.5) * 0.12,
                        point.z() + jitterZ,
                        jitterX * 0.04,
                        speedY,
                        jitterZ * 0.04);
                if (strength > 0.28 && minecraft.level.random.nextBoolean()) {
                    minecraft.level.addParticle(ParticleTypes.BUBBLE,
                            point.x() + jitterX * 0.5,
                            point.y() - 0.12,
                            point.z() + jitterZ * 0.5,
                            jitterX * 0.02,
                            0.015 + strength * 0.02,
                            jitterZ * 0.02);
                }
            }
        }
    }

    /**
     * Prints every switch and limit plus the number of cached compartments, and always returns 1.
     */
    private static int floodVisualStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(String.format(
                "WW Flood visuals: %s, quads=%d, range=%.0f, skirts=%s, puddles=%s, streams=%s, particles=%s, wetness=%s, cached=%d",
                enabled ? "enabled" : "disabled", maxRenderedQuadsPerCompartment, renderRange,
                renderSkirts ? "enabled" : "disabled",
                renderPuddles ? "enabled" : "disabled",
                renderStreams ? "enabled" : "disabled",
                renderParticles ? "enabled" : "disabled",
                renderWetPatches ? "enabled" : "disabled",
                SURFACES.size())), false);
        return 1;
    }

    /**
     * Disabling also empties the cache. Since update keeps clearing while disabled, surfaces
     * reappear only as new updates arrive after re-enabling.
     */
    private static int toggleFloodVisuals(CommandSourceStack source) {
        enabled = !enabled;
        if (!enabled) {
            SURFACES.clear();
        }
        source.sendSuccess(() -> Component.literal("WW Flood visuals " + (enabled ? "enabled" : "disabled")), false);
        return enabled ? 1 : 0;
    }

    /**
     * The clamp repeats the bounds Brigadier enforces. The command result is the stored limit.
     */
    private static int setFloodVisualQuads(CommandSourceStack source, int value) {
        maxRenderedQuadsPerCompartment = Mth.clamp(value, 8, 512);
        source.sendSuccess(() -> Component.literal("WW Flood visual render quads set to "
                + maxRenderedQuadsPerCompartment + " per compartment"), false);
        return maxRenderedQuadsPerCompartment;
    }

    /**
     * The command result is the stored range rounded to whole blocks.
     */
    private static int setFloodVisualRange(CommandSourceStack source, double blocks) {
        renderRange = Mth.clamp(blocks, 16.0, 256.0);
        source.sendSuccess(() -> Component.literal(String.format("WW Flood visual render range set to %.0f blocks", renderRange)), false);
        return (int) Math.round(renderRange);
    }

    private static int toggleFloodVisualSkirts(CommandSourceStack source) {
        renderSkirts = !renderSkirts;
        source.sendSuccess(() -> Component.literal("WW Flood visual skirts " + (renderSkirts ? "enabled" : "disabled")), false);
        return renderSkirts ? 1 : 0;
    }

    private static int toggleFloodVisualPuddles(CommandSourceStack source) {
        renderPuddles = !renderPuddles;
        source.sendSuccess(() -> Component.literal("WW Flood visual puddles " + (renderPuddles ? "enabled" : "disabled")), false);
        return renderPuddles ? 1 : 0;
    }

    private static int toggleFloodVisualStreams(CommandSourceStack source) {
        renderStreams = !renderStreams;
        source.sendSuccess(() -> Component.literal("WW Flood visual streams " + (renderStreams ? "enabled" : "disabled")), false);
        return renderStreams ? 1 : 0;
    }

    private static int toggleFloodVisualParticles(CommandSourceStack source) {
        renderParticles = !renderParticles;
        source.sendSuccess(() -> Component.literal("WW Flood visual particles " + (renderParticles ? "enabled" : "disabled")), false);
        return renderParticles ? 1 : 0;
    }

    private static int toggleFloodVisualWetPatches(CommandSourceStack source) {
        renderWetPatches = !renderWetPatches;
        source.sendSuccess(() -> Component.literal("WW Flood visual wetness " + (renderWetPatches ? "enabled" : "disabled")), false);
        return renderWetPatches ? 1 : 0;
    }

    /**
     * The command result is the number of surfaces removed. Compartments the server still reports
     * come back on their next update.
     */
    private static int clearFloodVisuals(CommandSourceStack source) {
        int count = SURFACES.size();
        SURFACES.clear();
        source.sendSuccess(() -> Component.literal("WW Flood visual cache cleared (" + count + " compartment(s))"), false);
        return count;
    }

    /**
     * Emits four vertices in order, with texture corners (0,0), (1,0), (1,1) and (0,1), so the
     * whole texture is stretched over the quad.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix,
                             double x0, double y0, double z0,
                             double x1, double y1, double z1,
                             double x2, double y2, double z2,
                             double x3, double y3, double z3,
                             int red, int green, int blue, int alpha,
                             float normalX, float normalY, float normalZ) {
        vertex(consumer, matrix, x0, y0, z0, 0.0F, 0.0F, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(consumer, matrix, x1, y1, z1, 1.0F, 0.0F, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(consumer, matrix, x2, y2, z2, 1.0F, 1.0F, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(consumer, matrix, x3, y3, z3, 0.0F, 1.0F, red, green, blue, alpha, normalX, normalY, normalZ);
    }

    /**
     * Texture coordinates come from world position, so neighbouring quads tile without seams and
     * the pattern drifts with time.
     */
    private static void waterQuad(VertexConsumer consumer, Matrix4f matrix,
                                  double x0, double y0, double z0,
                                  double x1, double y1, double z1,
                                  double x2, double y2, double z2,
                                  double x3, double y3, double z3,
                                  int red, int green, int blue, int alpha,
                                  double time,
                                  float normalX, float normalY, float normalZ) {
        vertex(consumer, matrix, x0, y0, z0, waterU(x0, z0, time), waterV(x0, z0, time), red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(consumer, matrix, x1, y1, z1, waterU(x1, z1, time), waterV(x1, z1, time), red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(consumer, matrix, x2, y2, z2, waterU(x2, z2, time), waterV(x2, z2, time), red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(consumer, matrix, x3, y3, z3, waterU(x3, z3, time), waterV(x3, z3, time), red, green, blue, alpha, normalX, normalY, normalZ);
    }

    /**
     * At x 10, z 0 and time 100, u is 1.8 + 0 + 1.2 = 3.0. The slight z and x cross terms skew the
     * pattern off the block grid.
     */
    private static float waterU(double x, double z, double time) {
        return (float) (x * 0.18 + z * 0.035 + time * 0.012);
    }

    private static float waterV(double x, double z, double time) {
        return (float) (z * 0.18 - x * 0.035 + time * 0.009);
    }

    /**
     * Full-bright light and no overlay keep the water tint the same regardless of world lighting.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix,
                               double x, double y, double z,
                               float u, float v,
                               int red, int green, int blue, int alpha,
                               float normalX, float normalY, float normalZ) {
        consumer.addVertex(matrix, (float) x, (float) y, (float) z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normalX, normalY, normalZ);
    }

    /**
     * Holds the previous and latest fill and slosh so rendering can blend between them.
     * lastUpdateTick drives both the blend start and expiry.
     */
    private record FloodSurface(AABB bounds, double previousFill, double fill,
                                double previousSloshX, double sloshX,
                                double previousSloshZ, double sloshZ,
                                boolean flooding,
                                int leakCount, int drainCount, int transferCount, int pumpCount,
                                List<FloodVisualPayload.Point> leakPoints,
                                List<FloodVisualPayload.Point> drainPoints,
                                List<FloodVisualPayload.Point> transferPoints,
                                List<FloodVisualPayload.Quad> quads,
                                long lastUpdateTick) {
        /**
         * Without a previous surface, the previous values equal the new ones, so a new compartment
         * appears at its latest state with no blend. Bounds, counts, point lists and quads are
         * taken from the entry as given.
         */
        private static FloodSurface from(FloodVisualPayload.Entry entry, long tick, FloodSurface previous) {
            double previousFill = previous != null ? previous.fill : entry.fillPercent();
            double previousSloshX = previous != null ? previous.sloshX : entry.sloshX();
            double previousSloshZ = previous != null ? previous.sloshZ : entry.sloshZ();
            return new FloodSurface(new AABB(entry.minX(), entry.minY(), entry.minZ(), entry.maxX(), entry.maxY(), entry.maxZ()),
                    previousFill, entry.fillPercent(),
                    previousSloshX, entry.sloshX(),
                    previousSloshZ, entry.sloshZ(),
                    entry.flooding(),
                    entry.leakCount(), entry.drainCount(), entry.transferCount(), entry.pumpCount(),
                    entry.leakPoints(), entry.drainPoints(), entry.transferPoints(), entry.quads(), tick);
        }
    }

}
