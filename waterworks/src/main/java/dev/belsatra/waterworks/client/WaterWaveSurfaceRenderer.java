/*
 * Builds and draws a wave-animated water surface over still source-water cells near the camera
 * that have ocean exposure. Each chunk gets one static quad mesh, and the code tells the block
 * renderer which water cells that mesh has taken over. Client ticks pull chunks from a
 * deduplicated rebuild queue, fed by camera moves, chunk loads, block changes and bounds
 * invalidations. Each build stores a mesh and an owned-cell set in SURFACE_CHUNKS, and the nearby
 * vanilla sections are then marked dirty in bounded batches. Each frame either binds the custom
 * shader with per-chunk wave uniforms and draws the buffers, or, under a shader pack, streams each
 * chunk's compatibility mesh into the translucent buffer. The cached level, centre and radius are
 * shared by the queue filter and the ownership queries, and clearCache resets all of this state
 * together.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.client.render.ThreadedBuilder;
import dev.belsatra.waterworks.mixin.client.LightTextureAccessor;
import dev.belsatra.waterworks.physics.OceanEnvironment;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.physics.WaterworksWaveField;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Listens on the client event bus. Every handler and all cache state are static, so a client holds
 * a single surface cache.
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterWaveSurfaceRenderer {
    /**
     * Floor for the radius taken from the game's render distance. getRenderChunkRadius never uses
     * less than 4 chunks of it, though the configured ocean distance can still be smaller.
     */
    private static final int MIN_CHUNK_RADIUS = 4;
    private static final int SEA_VERTICAL_RANGE = 3;
    private static final int CAMERA_VERTICAL_RANGE = 4;
    /**
     * At most 8 chunk meshes are built per client tick, so a large requeue, for example after a
     * radius change, is spread over several ticks.
     */
    private static final int MAX_CHUNK_REBUILDS_PER_TICK = 8;
    /**
     * Caps how many vanilla sections are marked dirty per tick. The rest wait in
     * DIRTY_SECTION_QUEUE for later ticks.
     */
    private static final int MAX_DIRTY_SECTIONS_PER_TICK = 128;
    private static final int CACHE_TRIM_PADDING = 16;
    private static final int BOUNDARY_SUBDIVISIONS = 16;
    /**
     * Number of clip-volume slots uploaded to the shader. Each slot has its own uniforms, suffixed
     * _0 to _7.
     */
    private static final int MAX_CLIP_VOLUMES = 8;
    /**
     * Location of the shader that ModEvents registers with the block vertex format.
     */
    private static final ResourceLocation SHADER =
        ResourceLocation.fromNamespaceAndPath("waterworks", "waterworks_ocean");
    /**
     * Built chunks keyed by ChunkPos.asLong. Chunks that built with zero quads are kept too, so
     * queueMissingChunk skips them and only the periodic empty retry rebuilds them.
     */
    private static final Map<Long, SurfaceChunk> SURFACE_CHUNKS = new ConcurrentHashMap<>();
    /**
     * FIFO of chunks waiting for a rebuild. QUEUED_CHUNKS mirrors its keys, so a chunk sits in the
     * queue at most once.
     */
    private static final ArrayDeque<ChunkKey> REBUILD_QUEUE = new ArrayDeque<>();
    /**
     * FIFO of vanilla sections to mark dirty, deduplicated through QUEUED_DIRTY_SECTIONS by
     * sectionKey.
     */
    private static final ArrayDeque<SectionKey> DIRTY_SECTION_QUEUE = new ArrayDeque<>();
    private static final Set<Long> QUEUED_CHUNKS = new HashSet<>();
    private static final Set<Long> QUEUED_DIRTY_SECTIONS = new HashSet<>();
    /**
     * Flipped by the waves_surface command. It is one of the enable conditions checked by the
     * tick, the custom render path and the queueing entry points.
     */
    private static volatile boolean enabled = true;
    /**
     * Activity and shader-pack use as seen on the previous tick. A change in either drops the
     * cache and forces a full vanilla re-render.
     */
    private static boolean lastActive;
    private static boolean lastPack;
    /**
     * Tick at which a single status line is logged, 200 ticks after a reset. It is set to
     * Long.MAX_VALUE after logging, so it fires once per reset.
     */
    private static long nextStatusTick;
    /**
     * Next tick at which chunks that built with zero quads are requeued. It moves forward by 100
     * ticks each time it fires.
     */
    private static long nextEmptyRetryTick;
    /**
     * Tick of the next ownership repair pass and the number of passes left. Long.MAX_VALUE means
     * no pass is pending.
     */
    private static long ownershipRepairTick = Long.MAX_VALUE;
    private static int ownershipRepairPasses;
    /**
     * Per-frame statistics. Each render path resets them before its loop, and the status and debug
     * strings report them.
     */
    private static int draws;
    private static int vertices;
    /**
     * Counts owned-cell hits in shouldRenderCustomTopFace while ocean debug is on. A LongAdder
     * lets concurrent increments proceed without contending.
     */
    private static final LongAdder SUPPRESSED = new LongAdder();
    /**
     * Level the cache was built for. clearCache sets it to null, so the next tick treats the level
     * as changed.
     */
    private static ClientLevel cachedLevel;
    /**
     * Camera chunk and radius from the last recentre, or Integer.MIN_VALUE when unknown.
     * queueChunk and shouldRenderCustomTopFace use them as the ownership circle.
     */
    private static volatile int cachedCenterChunkX = Integer.MIN_VALUE;
    private static volatile int cachedCenterChunkZ = Integer.MIN_VALUE;
    private static volatile int cachedRenderChunkRadius = Integer.MIN_VALUE;
    private static volatile long lastClipRefreshTick = Long.MIN_VALUE;
    /**
     * Clip-volume state. clearCache resets the count to 0 and every slot to DISABLED, and
     * applyClipUniforms uploads the count together with all slots.
     */
    private static volatile int activeClipVolumeCount = 0;
    private static final ClipVolume[] ACTIVE_CLIP_VOLUMES = new ClipVolume[MAX_CLIP_VOLUMES];
    /**
     * Set by the shader-reload callback and null until the shader loads. The tick and the custom
     * render path both treat null as inactive.
     */
    private static ShaderInstance shader;

    static {
        // Every clip slot starts disabled.
        for (int i = 0; i < MAX_CLIP_VOLUMES; i++) {
            ACTIVE_CLIP_VOLUMES[i] = ClipVolume.DISABLED;
        }
    }

    private WaterWaveSurfaceRenderer() {
    }

    @SubscribeEvent
    public static void registerClientCommands(final RegisterClientCommandsEvent event) {
        // Client command tree under wwphysics. waves_status prints surfaceStatus, waves_surface
        // toggles the surface, chunkbuilder reports or switches the builder mode, and refresh
        // rebuilds the caches in place.
        event.getDispatcher().register(Commands.literal("wwphysics")
            .then(Commands.literal("waves_status").executes(c -> {
                c.getSource().sendSuccess(() -> Component.literal(surfaceStatus()), false);
                return 1;
            }))
            .then(Commands.literal("waves_surface").executes(c -> {
                enabled = !enabled || !WaterworksConfig.oceanRendering()
                    || !OceanRenderBackend.custom() || shader == null; clearCache();
                // Reports the value enabled holds after the assignment above. The command returns
                // 1 when enabled and 0 otherwise.
                c.getSource().sendSuccess(() -> Component.literal("Waterworks GPU wave surface " +
                    (enabled ? "enabled" : "disabled")), false);
                return enabled ? 1 : 0;
            }))
            .then(Commands.literal("chunkbuilder")
                .executes(c -> {
                    // With no argument, the command only reports the current builder mode and
                    // changes nothing.
                    c.getSource().sendSuccess(() -> Component.literal("Waterworks using " +
                        (threadedRendererEnable ? "\"threaded\"" : "\"blocking\"") + " chunk builder"), false);
                    return threadedRendererEnable ? 1 : 0;
                })
                .then(Commands.literal("blocking").executes(c -> {
                    // Switching modes drops both this cache and the threaded builder's cache, so
                    // no mesh built under the other mode stays in use.
                    threadedRendererEnable = false;
                    clearCache();
                    ThreadedBuilder.clearCache();
                    c.getSource().sendSuccess(() -> Component.literal("Using Waterworks \"blocking\" chunk builder"), false);
                    return threadedRendererEnable ? 1 : 0;
                }))
                .then(Commands.literal("threaded").executes(c -> {
                    threadedRendererEnable = true;
                    clearCache();
                    ThreadedBuilder.clearCache();
                    c.getSource().sendSuccess(() -> Component.literal("Using Waterworks \"threaded\" chunk builder"), false);
                    return threadedRendererEnable ? 1 : 0;
                }))
                .then(Commands.literal("refresh").executes(c -> {
                    // Clears both caches, then restores the level, centre and radius immediately
                    // instead of waiting for the next tick to recentre.
                    clearCache();
                    ThreadedBuilder.clearCache();
                    rebuildPositionCache();
                    c.getSource().sendSuccess(() -> Component.literal("Rebuilt Waterworks position cache"), false);
                    return 1;
                }))));
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // The backend is refreshed first, so the active and shader-pack checks below use this
        // tick's values.
        OceanRenderBackend.update();
        final boolean active = enabled && WaterworksConfig.oceanRendering()
            && WaterworksConfig.wavesEnabled() && shader != null && OceanRenderBackend.custom();
        // Any change of activity, level or shader-pack use invalidates every mesh. allChanged then
        // rebuilds all vanilla sections under the new state.
        if (active != lastActive || cachedLevel != level || lastPack != OceanRenderBackend.shaderPack()) {
            clearCache();
            if (level != null) {
                mc.levelRenderer.allChanged();
            }
            // These are assigned after clearCache, which nulls cachedLevel, so the next tick does
            // not see the same change again.
            cachedLevel = level;
            lastActive = active;
            lastPack = OceanRenderBackend.shaderPack();
            // The status line is scheduled 200 ticks after the reset. With no level loaded, the
            // tick stays at 0.
            nextStatusTick = level == null ? 0L : level.getGameTime() + 200L;
            nextEmptyRetryTick = 0L;
        }
        // Returns on the same conditions that make active false, plus a missing level. This keeps
        // the build pipeline idle while the surface is off.
        if (!enabled || !WaterworksConfig.oceanRendering() || !OceanRenderBackend.custom()
            || shader == null || !WaterworksConfig.wavesEnabled() || level == null) {
            return;
        }
        buildCompat(mc, level);
        // ThreadedBuilder ticks after the blocking pipeline, which still runs in both modes.
        if (threadedRendererEnable) ThreadedBuilder.tick(mc, level);
        if (level.getGameTime() >= nextStatusTick) {
            LogUtils.getLogger().info("Waterworks surface status: {}", surfaceStatus());
            nextStatusTick = Long.MAX_VALUE;
        }
    }

    /**
     * Stops the threaded builder before the GPU buffers are released on disconnect.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut logoutEvent) {
        ThreadedBuilder.shutdown();
        clearCache();
    }

    /**
     * Runs the blocking build pipeline for one tick, in order. It recentres, retries empty chunks,
     * rebuilds up to 8 chunks, runs pending repair passes, and finally marks dirty sections.
     */
    private static void buildCompat(final Minecraft mc, final ClientLevel level) {
        final Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        // Shifting the floored coordinate by 4 rounds toward negative infinity. So x = -0.5 floors
        // to -1 and lands in chunk -1, while x = 37.5 gives 37 >> 4 = 2.
        final int centerChunkX = Mth.floor(cameraPos.x) >> 4;
        final int centerChunkZ = Mth.floor(cameraPos.z) >> 4;
        final int renderChunkRadius = getRenderChunkRadius(mc);
        // Handles a level swap that reaches this method without the reset in onClientTick having
        // run.
        if (cachedLevel != level) {
            clearCache();
            cachedLevel = level;
        }

        // Nearby chunks are queued and far ones trimmed only when the camera chunk or the radius
        // changes, not on every tick.
        if (centerChunkX != cachedCenterChunkX || centerChunkZ != cachedCenterChunkZ
                || renderChunkRadius != cachedRenderChunkRadius) {
            cachedCenterChunkX = centerChunkX;
            cachedCenterChunkZ = centerChunkZ;
            cachedRenderChunkRadius = renderChunkRadius;
            // Only chunks with no entry yet are queued. Existing meshes stay until something
            // invalidates them.
            queueMissingNearbyChunks(level, centerChunkX, centerChunkZ, Mth.floor(cameraPos.y), renderChunkRadius);
            trimFarChunks(centerChunkX, centerChunkZ, renderChunkRadius);
        }

        // Every 100 ticks, chunks that built with zero quads are requeued, so an empty chunk gets
        // another chance to find surface cells.
        if (level.getGameTime() >= nextEmptyRetryTick) {
            nextEmptyRetryTick = level.getGameTime() + 100L;
            for (final SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
                if (chunk.quadCount == 0) {
                    queueChunk(level, chunk.chunkX, chunk.chunkZ, Mth.floor(cameraPos.y));
                }
            }
        }

        rebuildQueuedChunks(level, Mth.floor(cameraPos.y));
        // Repair passes wait until the rebuild queue has drained, and each pass re-marks the dirty
        // sections of every built chunk. After a rebuild, passes is 2 and the first pass runs 10
        // ticks later. There --passes leaves 1 and schedules another pass 30 ticks on. That second
        // pass leaves 0 and sets the tick to Long.MAX_VALUE.
        if (REBUILD_QUEUE.isEmpty() && level.getGameTime() >= ownershipRepairTick) {
            for (final SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
                queueDirtySections(level, chunk.chunkX, chunk.chunkZ, Mth.floor(cameraPos.y));
            }
            ownershipRepairTick = --ownershipRepairPasses > 0 ? level.getGameTime() + 30L : Long.MAX_VALUE;
        }
        // Runs last, so sections queued by this tick's rebuilds and repairs go out in the same
        // tick, up to 128 of them.
        markQueuedSectionsDirty(mc);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (OceanRenderBackend.shaderPack()) {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                    && !OceanRenderBackend.shadowPass()) {
                renderCompatibility(event);
            }
            return;
        }
        if (!enabled || !WaterworksConfig.oceanRendering() || !OceanRenderBackend.custom()
            || shader == null || !WaterworksConfig.wavesEnabled() || shader == null
            || event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // Nothing can be drawn before the first chunk has been built.
        if (level == null || SURFACE_CHUNKS.isEmpty()) {
            return;
        }

        final Vec3 cameraPos = event.getCamera().getPosition();
        final int centerChunkX = Mth.floor(cameraPos.x) >> 4;
        final int centerChunkZ = Mth.floor(cameraPos.z) >> 4;
        final int renderChunkRadius = getRenderChunkRadius(mc);
        // Chunks are kept inside a circle: a chunk counts when dx² + dz² ≤ radius². With radius 4,
        // chunk offset (3,3) at 18 is dropped, while (4,0) at 16 is kept.
        final int renderChunkRadiusSq = renderChunkRadius * renderChunkRadius;
        draws = 0;
        vertices = 0;

        // The previous shader and texture units 0 and 2 are captured, so the finally block can
        // restore them even if a draw throws.
        final ShaderInstance previousShader = RenderSystem.getShader();
        final int previousTexture0 = RenderSystem.getShaderTexture(0);
        final int previousTexture2 = RenderSystem.getShaderTexture(2);
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // Culling is turned off for the surface quads and turned back on in the finally block.
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            RenderSystem.bindTexture(Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_BLOCKS).getId());

            // The light map goes on texture unit 2, the unit the block vertex format's light
            // coordinates sample.
            mc.gameRenderer.lightTexture().turnOnLightLayer();
            RenderSystem.setShaderTexture(2, mc.getTextureManager().getTexture(((LightTextureAccessor)mc.gameRenderer.lightTexture()).waterworks$getLightTextureLocation()).getId());
            final Matrix4f frameView = new Matrix4f(event.getModelViewMatrix())
                .translate((float)-cameraPos.x, (float)-cameraPos.y, (float)-cameraPos.z);
            final Matrix4f projection = event.getProjectionMatrix();
            // Animation time in scaled game ticks, including the partial tick. At waveSpeed 1, 100
            // ticks give 100 × 0.0225 = 2.25.
            final double spectrumTime = (level.getGameTime()
                    + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.0225
                    * WaterworksConfig.waveSpeed();
            final OceanSwellState.Climate visualWind = OceanSwellState.waveClimate(level);
            final OceanSwellState.Spectrum swell = OceanSwellState.sample(level);
            // Each of the four component phases adds a hash-derived angle from this prepared seed
            // to its fixed base offset.
            final long spectrumSeed = WaterworksWaveField.preparedSeed(level,
                    WaterworksConfig.waveSeed());
            final float phase0 = wavePhase(spectrumSeed, 0, 0.0);
            final float phase1 = wavePhase(spectrumSeed, 1, 1.35);
            final float phase2 = wavePhase(spectrumSeed, 2, 3.25);
            final float phase3 = wavePhase(spectrumSeed, 3, 5.10);
            final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            final Vec3 sky = level.getSkyColor(cameraPos, partialTick);
            shader.getUniform("WwSkyColor").set((float)sky.x, (float)sky.y, (float)sky.z);
            // The sun direction turns in the XY plane with time of day. At 0 the vector is (0, 1,
            // 0.15), and at a quarter turn it is (-1, 0, 0.15).
            final double sunAngle = level.getTimeOfDay(partialTick) * Math.PI * 2.0;
            shader.getUniform("WwSunDirection").set((float)-Math.sin(sunAngle), (float)Math.cos(sunAngle), 0.15F);
            // Surface time in seconds. The tick count wraps every 40960 ticks (2048 seconds),
            // which keeps the float small.
            shader.getUniform("WwSurfaceTime").set((float)((level.getGameTime() % 40960L + partialTick) / 20.0));
            shader.getUniform("WwEnergy").set((float)swell.energy());

            // One draw per visible chunk. Its uniforms are set fresh each time because every chunk
            // has its own origin and phases.
            for (final SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
                final int dx = chunk.chunkX - centerChunkX;
                final int dz = chunk.chunkZ - centerChunkZ;
                // Chunks with no quads have no vertex buffer and are skipped, along with those
                // outside the circle.
                if ((dx * dx + dz * dz) > renderChunkRadiusSq || chunk.vertexBuffer == null || chunk.quadCount == 0) {
                    continue;
                }
                // The frustum box spans the owned cells' Y range, padded by oceanMaxHeight() + 1
                // on both sides.
                final double cullPadding = WaterworksConfig.oceanMaxHeight() + 1.0;
                if (!event.getFrustum().isVisible(new AABB(
                        chunk.chunkX * 16.0, chunk.minY - cullPadding, chunk.chunkZ * 16.0,
                        chunk.chunkX * 16.0 + 16.0, chunk.maxY + cullPadding, chunk.chunkZ * 16.0 + 16.0))) continue;
                // Vertices are chunk-local, so for this draw the model-view matrix is translated
                // by the chunk origin minus the camera.
                shader.setDefaultUniforms(VertexFormat.Mode.QUADS, new Matrix4f(event.getModelViewMatrix())
                    .translate((float)(chunk.chunkX * 16.0 - cameraPos.x), (float)-cameraPos.y,
                        (float)(chunk.chunkZ * 16.0 - cameraPos.z)), projection,
                    Minecraft.getInstance().getWindow());
                // Uniforms the shader may not declare are null-checked before they are set.
                if (shader.getUniform("WwTime") != null) {
                    shader.getUniform("WwTime").set(0.0F);
                }
                if (shader.getUniform("WwHeight") != null) {
                    shader.getUniform("WwHeight").set((float)OceanSwellState.height(level));
                }
                if (shader.getUniform("WwHorizontalScale") != null) {
                    shader.getUniform("WwHorizontalScale").set((float)OceanSwellState.horizontalScale(level));
                }
                if (shader.getUniform("WwWind") != null) {
                    shader.getUniform("WwWind").set((float)visualWind.windX(), 0.0F,
                        (float)visualWind.windZ(), (float)OceanSwellState.strength(level));
                }
                // Each wave component's phase is computed at this chunk's origin.
                if (shader.getUniform("WwPhases") != null) {
                    // A zero-length wind falls back to +X; otherwise the wind is normalised. The
                    // two wind-driven components are then rotated from this direction.
                    double wx = visualWind.windX();
                    double wz = visualWind.windZ();
                    final double windLength = Math.hypot(wx, wz);
                    if (windLength < 1.0e-4) {
                        wx = 1.0;
                        wz = 0.0;
                    } else {
                        wx /= windLength;
                        wz /= windLength;
                    }
                    final double localX = chunk.chunkX * 16.0;
                    final double localZ = chunk.chunkZ * 16.0;
                    final double horizontalScale = OceanSwellState.horizontalScale(level);
                    // Wavelengths of 160, 94, 44 and 20 blocks are scaled by horizontalScale.
                    // Phases are taken in double at the chunk origin and wrapped, so the float
                    // uniforms stay within about ±π at any distance from the world origin.
                    shader.getUniform("WwPhases").set(
                        localPhase(localX, localZ, swell.primaryX(), swell.primaryZ(),
                            160.0 * horizontalScale, spectrumTime, phase0),
                        localPhase(localX, localZ, swell.secondaryX(), swell.secondaryZ(),
                            94.0 * horizontalScale, spectrumTime, phase1),
                        localPhase(localX, localZ, wx * 0.96 - wz * 0.18, wz * 0.96 + wx * 0.18,
                            44.0 * horizontalScale, spectrumTime, phase2),
                        localPhase(localX, localZ, wx * 0.42 - wz * 0.90, wz * 0.42 + wx * 0.90,
                            20.0 * horizontalScale, spectrumTime, phase3));
                    // WwOrigin and WwTide are set only when the shader declares WwPhases.
                    shader.getUniform("WwOrigin").set((float)localX, 0.0F, (float)localZ);
                    shader.getUniform("WwTide").set((float)OceanSwellState.tide(level, level.getGameTime()));
                }
                if (shader.getUniform("WwSwellPrimary") != null) {
                    shader.getUniform("WwSwellPrimary").set((float)swell.primaryX(), 0.0F,
                        (float)swell.primaryZ(), (float)swell.primaryGain());
                }
                if (shader.getUniform("WwSwellSecondary") != null) {
                    shader.getUniform("WwSwellSecondary").set((float)swell.secondaryX(), 0.0F,
                        (float)swell.secondaryZ(), (float)swell.secondaryGain());
                }
                if (shader.getUniform("WwComponentGains") != null) {
                    shader.getUniform("WwComponentGains").set((float)swell.primaryGain(), (float)swell.secondaryGain(),
                        (float)swell.windSeaGain(), (float)swell.chopGain());
                }
                OceanFoam.upload(shader, chunk.chunkX * 16.0, chunk.chunkZ * 16.0);
                // The detail origin is the chunk's block origin wrapped into 0..4095. Chunk -1
                // gives floorMod(-16, 4096) = 4080.
                shader.getUniform("WwDetailOrigin").set(Math.floorMod(chunk.chunkX * 16, 4096), Math.floorMod(chunk.chunkZ * 16, 4096));
                shader.getUniform("WwOpacity").set((float)WaterworksConfig.oceanOpacity());
                if (shader.getUniform("WwDaylight") != null) {
                    float daylight = level.getSkyDarken(event.getPartialTick().getGameTimeDeltaPartialTick(false));
                    shader.getUniform("WwDaylight").set(daylight);
                }
                if (shader.getUniform("ColorModulator") != null) {
                    shader.getUniform("ColorModulator").set(1.0F, 1.0F, 1.0F, 1.0F);
                }
                if (shader.getUniform("WwCameraY") != null) {
                    shader.getUniform("WwCameraY").set((float)cameraPos.y);
                }
                // All clip slots are uploaded with every draw.
                applyClipUniforms(shader);
                // apply binds the shader with the uniforms set above, the buffer draws, and clear
                // unbinds the shader before the next chunk.
                shader.apply();
                chunk.vertexBuffer.bind();
                chunk.vertexBuffer.draw();
                draws++;
                // Counts 4 vertices per quad, so a chunk of 256 quads adds 1024.
                vertices += chunk.quadCount * 4;
                shader.clear();
            }
        } finally {
            // Restores the state changed above. Texture units 0 and 2 and the shader go back to
            // the captured values.
            VertexBuffer.unbind();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderTexture(0, previousTexture0);
            RenderSystem.setShaderTexture(2, previousTexture2);
            RenderSystem.setShader(() -> previousShader);
        }
    }

    /**
     * Shader-pack path. It streams each chunk's compatibility mesh through an immediate
     * translucent buffer instead of drawing the static vertex buffers.
     */
    private static void renderCompatibility(final RenderLevelStageEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        // Uses lastActive from the tick, so it draws only while the tick last found the surface
        // active.
        if (!lastActive || mc.level == null || SURFACE_CHUNKS.isEmpty()) {
            return;
        }

        final Vec3 cameraPos = event.getCamera().getPosition();
        final int renderChunkRadius = getRenderChunkRadius(mc);
        final int centerChunkX = Mth.floor(cameraPos.x) >> 4;
        final int centerChunkZ = Mth.floor(cameraPos.z) >> 4;
        final RenderType type = RenderType.translucent();
        // A 1 MiB backing store, closed by try-with-resources after the batch ends.
        try (final ByteBufferBuilder backing = new ByteBufferBuilder(1024 * 1024)) {
            final MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(backing);
            final VertexConsumer consumer = buffers.getBuffer(type);
            // beginWater and endWater bracket the batch. endWater runs in finally, even if a draw
            // throws.
            OceanRenderBackend.beginWater(consumer);
            try {
                draws = 0;
                vertices = 0;
                for (final SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
                    final int dx = chunk.chunkX - centerChunkX;
                    final int dz = chunk.chunkZ - centerChunkZ;
                    if ((dx * dx + dz * dz) > renderChunkRadius * renderChunkRadius || chunk.compatibility == null) continue;
                    final double cullPadding = WaterworksConfig.oceanMaxHeight() + 1.0;
                    if (!event.getFrustum().isVisible(new AABB(
                            chunk.chunkX * 16.0, chunk.minY - cullPadding, chunk.chunkZ * 16.0,
                            chunk.chunkX * 16.0 + 16.0, chunk.maxY + cullPadding, chunk.chunkZ * 16.0 + 16.0))) continue;
                    // The transform carries only the offset from the chunk origin to the camera,
                    // matching the chunk-local positions used by the static meshes.
                    final Matrix4f transform = new Matrix4f().translation(
                        (float)(chunk.chunkX * 16.0 - cameraPos.x), (float)-cameraPos.y, (float)(chunk.chunkZ * 16.0 - cameraPos.z));
                    // The count that draw returns is summed into the frame's vertex statistic.
                    vertices += chunk.compatibility.draw(mc.level, consumer, transform,
                        new Matrix3f(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
                    draws++;
                }
                // endBatch flushes the translucent buffer once, after all chunks have been
                // written.
                buffers.endBatch(type);
            } finally {
                OceanRenderBackend.endWater(consumer);
            }
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(final ChunkEvent.Load event) {
        // Ocean samples for the whole level are cleared before the enable check, so they are
        // dropped on every client chunk load whether or not the surface draws.
        if (event.getLevel() instanceof ClientLevel level) OceanEnvironment.clear(level);
        if (!enabled || !WaterworksConfig.oceanRendering() || !OceanRenderBackend.custom()
            || shader == null || !WaterworksConfig.wavesEnabled()
            || !(event.getLevel() instanceof ClientLevel level)) {
            return;
        }

        // The chunk is queued at the camera's Y. queueChunk ignores it if it lies beyond the
        // cached radius.
        final ChunkPos pos = event.getChunk().getPos();
        final int cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        queueChunk(level, pos.x, pos.z, cameraY);
    }

    @SubscribeEvent
    public static void onChunkUnload(final ChunkEvent.Unload event) {
        // Unloading also clears cached ocean samples. The chunk is removed regardless of the
        // enable flags, so its buffer is freed even while the surface is off.
        if (event.getLevel() instanceof ClientLevel level) OceanEnvironment.clear(level);
        if (!(event.getLevel() instanceof ClientLevel)) {
            return;
        }

        final ChunkPos pos = event.getChunk().getPos();
        removeChunk(pos.x, pos.z);
    }

    /** Invalidates the ocean samples at a changed block and requeues the surrounding chunks. */
    public static void onClientBlockChanged(final ClientLevel level, final BlockPos pos) {
        if (!enabled || !WaterworksConfig.oceanRendering() || !OceanRenderBackend.custom()
            || shader == null || !WaterworksConfig.wavesEnabled() || level == null || pos == null) {
            return;
        }
        OceanEnvironment.invalidate(level, pos);
        final int cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        final int chunkX = pos.getX() >> 4;
        final int chunkZ = pos.getZ() >> 4;
        // The 3x3 chunks around the block are requeued. Vertex exposure and depth are sampled at
        // cell corners, and for a column at the edge of a chunk those corners lie in the
        // neighbouring chunk.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            queueChunk(level, chunkX + dx, chunkZ + dz, cameraY);
        }
    }

    @EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void registerShaders(final RegisterShadersEvent event) throws IOException {
            // The callback runs on each shader load or reload. It stores the instance, drops the
            // meshes built so far and rebuilds all vanilla sections.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), SHADER, DefaultVertexFormat.BLOCK),
                instance -> {
                    shader = instance;
                    clearCache();
                    Minecraft.getInstance().levelRenderer.allChanged();
                });
        }
    }

    /**
     * Walks square rings outward from the centre, so nearer chunks enter the queue first. Ring r
     * visits the top and bottom rows (2r+1 each) and the side columns without corners (2r-1 each),
     * 8r chunks in total. Ring 0 visits the centre twice, and QUEUED_CHUNKS drops the repeat.
     * Square corners outside the circle are filtered by queueChunk.
     */
    private static void queueMissingNearbyChunks(final ClientLevel level, final int centerChunkX,
                                                 final int centerChunkZ, final int cameraY,
                                                 final int chunkRadius) {
        for (int radius = 0; radius <= chunkRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                queueMissingChunk(level, centerChunkX + dx, centerChunkZ - radius, cameraY);
                queueMissingChunk(level, centerChunkX + dx, centerChunkZ + radius, cameraY);
            }
            for (int dz = (-radius + 1); dz <= radius - 1; dz++) {
                queueMissingChunk(level, centerChunkX - radius, centerChunkZ + dz, cameraY);
                queueMissingChunk(level, centerChunkX + radius, centerChunkZ + dz, cameraY);
            }
        }
    }

    /**
     * Only chunks with no SURFACE_CHUNKS entry are queued. Built ones, empty ones included, wait
     * for an invalidation or the empty retry.
     */
    private static void queueMissingChunk(final ClientLevel level, final int chunkX,
                                          final int chunkZ, final int cameraY) {
        final long key = ChunkPos.asLong(chunkX, chunkZ);
        if (!SURFACE_CHUNKS.containsKey(key)) {
            queueChunk(level, chunkX, chunkZ, cameraY);
        }
    }

    /**
     * Admits a chunk only once: it must be loaded, lie within the cached radius when one is known,
     * and not already be queued.
     */
    private static void queueChunk(final ClientLevel level, final int chunkX, final int chunkZ, final int cameraY) {
        if (!level.hasChunk(chunkX, chunkZ)) {
            return;
        }
        // The radius test is skipped until a centre is cached. Long arithmetic keeps dx² + dz²
        // from overflowing.
        if (cachedCenterChunkX != Integer.MIN_VALUE && cachedRenderChunkRadius > 0) {
            final long dx = (long)chunkX - cachedCenterChunkX;
            final long dz = (long)chunkZ - cachedCenterChunkZ;
            if (dx * dx + dz * dz > (long)cachedRenderChunkRadius * cachedRenderChunkRadius) return;
        }
        final long key = ChunkPos.asLong(chunkX, chunkZ);
        // Set.add returns false for a duplicate, so a repeated request keeps the chunk at its
        // original place in the queue.
        if (QUEUED_CHUNKS.add(key)) {
            REBUILD_QUEUE.addLast(new ChunkKey(chunkX, chunkZ, key));
        }
    }

    /**
     * Frees the chunk's buffer and queues its vanilla sections, so they rebuild without its
     * ownership. It also drops any pending rebuild of the chunk.
     */
    private static void removeChunk(final int chunkX, final int chunkZ) {
        final long key = ChunkPos.asLong(chunkX, chunkZ);
        final SurfaceChunk chunk = SURFACE_CHUNKS.remove(key);
        if (chunk != null) {
            chunk.close();
            if (cachedLevel != null) {
                // Sea level is passed as the Y, so the dirty band is built around it rather than
                // around the camera.
                queueDirtySections(cachedLevel, chunkX, chunkZ, cachedLevel.getSeaLevel());
            }
        }
        QUEUED_CHUNKS.remove(key);
        // removeIf scans the whole queue, clearing the entry that QUEUED_CHUNKS was tracking.
        REBUILD_QUEUE.removeIf(queued -> queued.key == key);
    }

    /**
     * Builds up to 8 queued chunks in FIFO order. Each new mesh replaces the map entry first, and
     * the old buffer is closed after it leaves the map. The chunk's sections are then queued
     * dirty, and two repair passes are scheduled, the first 10 ticks from now.
     */
    private static void rebuildQueuedChunks(final ClientLevel level, final int cameraY) {
        // Two mutable positions, reused across every cell of every build in this call.
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (int i = 0; i < MAX_CHUNK_REBUILDS_PER_TICK && !REBUILD_QUEUE.isEmpty(); i++) {
            final ChunkKey queued = REBUILD_QUEUE.removeFirst();
            // The key leaves QUEUED_CHUNKS before the build, so any later request queues a fresh
            // rebuild.
            QUEUED_CHUNKS.remove(queued.key);
            final SurfaceChunk previous = SURFACE_CHUNKS.put(queued.key, buildChunk(level, queued.chunkX, queued.chunkZ, cameraY, pos, above));
            if (previous != null) {
                previous.close();
            }
            queueDirtySections(level, queued.chunkX, queued.chunkZ, cameraY);
            ownershipRepairTick = level.getGameTime() + 10L;
            ownershipRepairPasses = 2;
        }
    }

    /**
     * Builder mode set by the chunkbuilder command; off by default.
     */
    private static boolean threadedRendererEnable = false;

    /**
     * Posts the queue request to the client thread through Minecraft.execute, so the queue and its
     * set are updated there. The request is dropped if the level has changed by the time it runs.
     */
    public static void buildChunkThreaded(ClientLevel level, int chunkX, int chunkZ, int cameraY) {
        Minecraft.getInstance().execute(() -> {
            if (Minecraft.getInstance().level == level) {
                queueChunk(level, chunkX, chunkZ, cameraY);
            }
        });
    }

    /**
     * Builds one chunk's surface, trying at most one cell per column: the column's surface block
     * from OceanEnvironment, passed through tryAddSurfaceCell. Accepted cells join the owned set
     * as packed positions. A chunk with no accepted cell gets no vertex buffer, no compatibility
     * mesh and a Y range of 0..0.
     */
    private static SurfaceChunk buildChunk(final ClientLevel level, final int chunkX, final int chunkZ,
                                           final int cameraY,
                                           final BlockPos.MutableBlockPos pos,
                                           final BlockPos.MutableBlockPos above) {
        // Initial capacity is one quad per column, 256 in all. The builder grows it as needed, and
        // a subdivided boundary cell alone can add up to 256 quads.
        final int estimatedQuads = 16 * 16;
        final ByteBufferBuilder backing = new ByteBufferBuilder(estimatedQuads * DefaultVertexFormat.BLOCK.getVertexSize());
        final BufferBuilder builder = new BufferBuilder(backing, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        int quadCount = 0;
        final Set<Long> owned = new HashSet<>();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                final int x = (chunkX << 4) + lx;
                final int z = (chunkZ << 4) + lz;
                final int top = OceanEnvironment.surfaceBlockY(level, x, z);
                // Integer.MIN_VALUE marks a column with no water surface.
                if (top == Integer.MIN_VALUE) continue;
                pos.set(x, top, z);
                if (tryAddSurfaceCell(level, pos, above, builder)) {
                    quadCount++;
                    owned.add(pos.asLong());
                }
            }
        }

        VertexBuffer buffer = null;
        OceanCompatibilityMesh compatibility = null;
        if (quadCount > 0) {
            // Uploaded as a static buffer. The compatibility mesh is made from the same MeshData,
            // and only while a shader pack is in use.
            buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            final MeshData mesh = builder.buildOrThrow();
            if (OceanRenderBackend.shaderPack()) compatibility = new OceanCompatibilityMesh(mesh, chunkX, chunkZ);
            buffer.bind();
            buffer.upload(mesh);
            VertexBuffer.unbind();
        }
        // The backing memory is released after the upload, and also when nothing was built.
        backing.close();
        // The Y range spans the tops of owned blocks: cells at 62 and 63 give minY 62 and maxY 64.
        // Both render paths use this range for frustum culling.
        double minY = owned.stream().mapToInt(packed -> BlockPos.of(packed).getY()).min().orElse(0);
        double maxY = owned.stream().mapToInt(packed -> BlockPos.of(packed).getY() + 1).max().orElse(0);
        return new SurfaceChunk(chunkX, chunkZ, quadCount, buffer, Set.copyOf(owned), minY, maxY, compatibility);
    }

    /**
     * Column scan over an explicit Y band. Each column is searched from the top down between the
     * clamped bounds and stops at its first accepted cell, so the count rises by at most one per
     * column. Bounds outside the build height are clamped to its nearest limit.
     */
    private static int scanChunkBand(final ClientLevel level, final int chunkX, final int chunkZ,
                                     final int minY, final int maxY,
                                     final BlockPos.MutableBlockPos pos,
                                     final BlockPos.MutableBlockPos above,
                                     final BufferBuilder builder,
                                     final Set<Long> owned) {
        final int clampedMin = Mth.clamp(minY, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        final int clampedMax = Mth.clamp(maxY, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        final int minX = chunkX << 4;
        final int minZ = chunkZ << 4;
        int count = 0;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int y = clampedMax; y >= clampedMin; y--) {
                    pos.set(minX + lx, y, minZ + lz);
                    if (tryAddSurfaceCell(level, pos, above, builder)) {
                        count++;
                        owned.add(pos.asLong());
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Accepts a cell only when it is a still water source block at its column's surface, has ocean
     * exposure, has nothing above that is water or blocks motion, and is not inside a sealed
     * volume. It then writes the cell's quad or subquads and returns whether any geometry was
     * produced.
     */
    private static boolean tryAddSurfaceCell(final ClientLevel level, final BlockPos.MutableBlockPos pos,
                                     final BlockPos.MutableBlockPos above, final BufferBuilder builder) {
        final BlockState state = level.getBlockState(pos);
        final FluidState fluidState = state.getFluidState();
        // The surfaceBlockY comparison limits acceptance to the single surface cell of the column.
        if (!fluidState.is(FluidTags.WATER) || !fluidState.isSource() ||
            !(state.getBlock() instanceof LiquidBlock) || pos.getY() != OceanEnvironment.surfaceBlockY(level, pos.getX(), pos.getZ())) {
            return false;
        }
        // Cells without ocean exposure get no surface.
        if (OceanEnvironment.exposure(level, pos.getX() + 0.5, pos.getZ() + 0.5) <= 0.00001) return false;
        if (fluidState.getFlow(level, pos).horizontalDistanceSqr() > 0.0) {
            // Flowing water is skipped.
            return false;
        }
        above.set(pos.getX(), pos.getY() + 1, pos.getZ());
        final BlockState aboveState = level.getBlockState(above);
        // Water above means this cell is not the top, and a motion-blocking block above covers it.
        if (aboveState.getFluidState().is(FluidTags.WATER) || aboveState.blocksMotion()) {
            return false;
        }
        if (WaterworksConfig.waterOcclusionEnabled() && SealedVolumeTracker.isSealedInteriorCell(level, pos)) {
            // Cells inside a sealed volume get no surface quad.
            return false;
        }
        // Tint and light are fetched once per cell and shared by all of its vertices.
        final int color = IClientFluidTypeExtensions.of(fluidState).getTintColor(fluidState, level, pos);
        final int light = getLightColor(level, pos);
        // The quad sits just below the fluid's own top, at the block Y plus the fluid height.
        final float y = pos.getY() + fluidState.getHeight(level, pos) - 0.001F;
        // The first sprite of the fluid's sprite set supplies the UVs.
        final var sprite = FluidSpriteCache.getFluidSprites(level, pos, fluidState)[0];
        // Cells touching a sealed-volume boundary are split into subquads, so the parts inside the
        // volume can be dropped. If every subquad is dropped, this returns false and the cell is
        // not owned.
        if (WaterworksConfig.waterOcclusionEnabled() && hasBoundaryOcclusion(level, pos)) {
            return emitBoundarySubdividedCell(builder, level, pos.getX(), y, pos.getY(), pos.getZ(), color, light, sprite);
        }
        emitCell(builder, level, pos.getX(), y, pos.getZ(), color, light, sprite);
        return true;
    }

    /**
     * True when the cell itself or any of its six neighbours has boundary bounds.
     */
    private static boolean hasBoundaryOcclusion(final ClientLevel level, final BlockPos pos) {
        if (SealedVolumeTracker.getBoundaryBounds(level, pos) != null) {
            return true;
        }
        for (final Direction direction : Direction.values()) {
            if (SealedVolumeTracker.getBoundaryBounds(level, pos.relative(direction)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits the cell as 16x16 subquads, each 1/16 block wide. A subquad is skipped when its
     * centre, taken at mid-block height, lies inside a sealed volume. Returns true if at least one
     * subquad was written.
     */
    private static boolean emitBoundarySubdividedCell(final VertexConsumer consumer, final ClientLevel level,
                                                      final int x, final float y, final int blockY, final int z,
                                                      final int color, final int light,
                                                      final TextureAtlasSprite sprite) {
        final float r = colorComponent(color, 16) / 255.0F;
        final float g = colorComponent(color, 8) / 255.0F;
        final float b = colorComponent(color, 0) / 255.0F;
        final float a = colorComponent(color, 24) / 255.0F;
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        float u1 = sprite.getU1();
        float v1 = sprite.getV1();
        final float centerU = (u0 + u1) * 0.5F;
        final float centerV = (v0 + v1) * 0.5F;
        // UV bounds are pulled toward the sprite centre by uvShrinkRatio, as in emitCell, which
        // keeps sampling off neighbouring atlas texels.
        final float shrink = sprite.uvShrinkRatio();
        u0 = Mth.lerp(shrink, u0, centerU);
        u1 = Mth.lerp(shrink, u1, centerU);
        v0 = Mth.lerp(shrink, v0, centerV);
        v1 = Mth.lerp(shrink, v1, centerV);
        boolean emitted = false;

        final float step = 1.0F / 16.0F;
        for (int sx = 0; sx < 16; sx++) {
            // Positions are chunk-local: x & 15 is the column within the chunk and x & ~15 the
            // chunk origin. For x = -3 these give 13 and -16.
            final float fx0 = (x & 15) + sx * step;
            final float fx1 = (x & 15) + (sx + 1) * step;
            final float tu0 = Mth.lerp(sx * step, u0, u1);
            final float tu1 = Mth.lerp((sx + 1) * step, u0, u1);
            for (int sz = 0; sz < 16; sz++) {
                final float fz0 = (z & 15) + sz * step;
                final float fz1 = (z & 15) + (sz + 1) * step;
                final float tv0 = Mth.lerp(sz * step, v0, v1);
                final float tv1 = Mth.lerp((sz + 1) * step, v0, v1);
                // The sample point is the subquad centre in world space. For subquad 0 of column
                // 13, that is (13 + 13.0625) / 2 = 13.03125 plus the chunk origin.
                final double sampleX = (x & ~15) + (fx0 + fx1) * 0.5;
                final double sampleY = blockY + 0.5;
                final double sampleZ = (z & ~15) + (fz0 + fz1) * 0.5;
                if (SealedVolumeTracker.isSealedInteriorPoint(level, sampleX, sampleY, sampleZ)) {
                    continue;
                }
                // Each vertex carries exposure in alpha and depth/32 in the normal's X, both
                // sampled at that corner; the normal's Y stays 1.
                consumer.addVertex(fx0, y, fz0).setColor(r, g, b,
                        oceanExposure(level, (double)(x & ~15) + fx0, y, (double)(z & ~15) + fz0))
                    .setUv(tu0, tv0).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + fx0,
                        (double)(z & ~15) + fz0), 1.0F, 0.0F);
                consumer.addVertex(fx0, y, fz1).setColor(r, g, b,
                        oceanExposure(level, (double)(x & ~15) + fx0, y, (double)(z & ~15) + fz1))
                    .setUv(tu0, tv1).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + fx0,
                        (double)(z & ~15) + fz1), 1.0F, 0.0F);
                consumer.addVertex(fx1, y, fz1).setColor(r, g, b,
                        oceanExposure(level, (double)(x & ~15) + fx1, y, (double)(z & ~15) + fz1))
                    .setUv(tu1, tv1).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + fx1,
                        (double)(z & ~15) + fz1), 1.0F, 0.0F);
                consumer.addVertex(fx1, y, fz0).setColor(r, g, b,
                        oceanExposure(level, (double)(x & ~15) + fx1, y, (double)(z & ~15) + fz0))
                    .setUv(tu1, tv0).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + fx1,
                        (double)(z & ~15) + fz0), 1.0F, 0.0F);
                emitted = true;
            }
        }
        return emitted;
    }

    /**
     * Requeues every chunk the box touches, plus a margin of one chunk on each side. Bounds from x
     * 10 to 40 give chunks 0 to 2, widened to -1 to 3. In threaded mode each chunk goes to
     * ThreadedBuilder instead of the blocking queue.
     */
    public static void invalidateByBounds(final ClientLevel level, final AABB bounds) {
        if (level == null || bounds == null || !enabled || !WaterworksConfig.oceanRendering()
            || !OceanRenderBackend.custom() || shader == null || !WaterworksConfig.wavesEnabled()) {
            return;
        }
        final int cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        final int minChunkX = (Mth.floor(bounds.minX) >> 4) - 1;
        final int maxChunkX = (Mth.floor(bounds.maxX) >> 4) + 1;
        final int minChunkZ = (Mth.floor(bounds.minZ) >> 4) - 1;
        final int maxChunkZ = (Mth.floor(bounds.maxZ) >> 4) + 1;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (threadedRendererEnable) {
                    ThreadedBuilder.asyncAddChunkJob(chunkX, chunkZ);
                } else {
                    queueChunk(level, chunkX, chunkZ, cameraY);
                }
            }
        }
    }

    private static void refreshClipVolumes(final ClientLevel level, final Vec3 cameraPos) {
        activeClipVolumeCount = 0;
    }

    /**
     * Packs a boundary context into a ClipVolume. The three rows form a 3x4 matrix of the toLocal
     * mapping, recovered by mapping the origin and the three unit points. Each of the first three
     * columns is a unit point's image minus the origin's image, and the last column is the
     * origin's image. The local bounds are stored alongside, with their centre mapped to world
     * space by the pose.
     */
    private static ClipVolume buildClipVolume(final SealedVolumeTracker.BoundaryClipContext context) {
        final Vector3d origin = context.toLocal(0.0, 0.0, 0.0);
        final Vector3d xAxis = context.toLocal(1.0, 0.0, 0.0);
        final Vector3d yAxis = context.toLocal(0.0, 1.0, 0.0);
        final Vector3d zAxis = context.toLocal(0.0, 0.0, 1.0);
        final Vector3d edgeX = new Vector3d(xAxis).sub(origin);
        final Vector3d edgeY = new Vector3d(yAxis).sub(origin);
        final Vector3d edgeZ = new Vector3d(zAxis).sub(origin);

        final double centerLocalX = (context.localMinX() + context.localMaxX()) * 0.5;
        final double centerLocalY = (context.localMinY() + context.localMaxY()) * 0.5;
        final double centerLocalZ = (context.localMinZ() + context.localMaxZ()) * 0.5;
        final Vector3d centerWorld = context.pose().transformPosition(new Vector3d(centerLocalX, centerLocalY, centerLocalZ));

        return new ClipVolume(
            edgeX.x, edgeY.x, edgeZ.x, origin.x,
            edgeX.y, edgeY.y, edgeZ.y, origin.y,
            edgeX.z, edgeY.z, edgeZ.z, origin.z,
            context.localMinX(), context.localMinY(), context.localMinZ(),
            context.localMaxX(), context.localMaxY(), context.localMaxZ(),
            centerWorld.x, centerWorld.y, centerWorld.z
        );
    }

    /**
     * Uploads the count and all 8 slots, with any null slot uploaded as DISABLED, so the shader
     * gets a full set of slot uniforms on every draw.
     */
    private static void applyClipUniforms(final ShaderInstance shader) {
        if (shader.getUniform("WwClipCount") != null) {
            shader.getUniform("WwClipCount").set(activeClipVolumeCount);
        }
        for (int i = 0; i < MAX_CLIP_VOLUMES; i++) {
            ClipVolume volume = ACTIVE_CLIP_VOLUMES[i];
            if (volume == null) {
                volume = ClipVolume.DISABLED;
            }
            setVec4Uniform(shader, "WwClipRow0_" + i, volume.r0x, volume.r0y, volume.r0z, volume.r0w);
            setVec4Uniform(shader, "WwClipRow1_" + i, volume.r1x, volume.r1y, volume.r1z, volume.r1w);
            setVec4Uniform(shader, "WwClipRow2_" + i, volume.r2x, volume.r2y, volume.r2z, volume.r2w);
            setVec4Uniform(shader, "WwClipMin_" + i, volume.minX, volume.minY, volume.minZ, 0.0);
            setVec4Uniform(shader, "WwClipMax_" + i, volume.maxX, volume.maxY, volume.maxZ, 0.0);
        }
    }

    /**
     * Sets a vec4 uniform by name, narrowing each value to float, and skips names the shader does
     * not declare.
     */
    private static void setVec4Uniform(final ShaderInstance shader, final String name,
                                       final double x, final double y, final double z, final double w) {
        if (shader.getUniform(name) != null) {
            shader.getUniform(name).set((float)x, (float)y, (float)z, (float)w);
        }
    }

    /**
     * Writes one full-block quad at chunk-local coordinates, with corners in the order (x0,z0),
     * (x0,z1), (x1,z1), (x1,z0). Each corner carries exposure in alpha and depth/32 in the
     * normal's X.
     */
    private static void emitCell(final VertexConsumer consumer, final ClientLevel level, final int x,
                                 final float y, final int z, final int color, final int light,
                                 final TextureAtlasSprite sprite) {
        final float r = colorComponent(color, 16) / 255.0F;
        final float g = colorComponent(color, 8) / 255.0F;
        final float b = colorComponent(color, 0) / 255.0F;
        final float a = colorComponent(color, 24) / 255.0F;
        // For the column at local x 15 the far edge x1 is 16, so that side's corners sample at the
        // next chunk's origin.
        final float x0 = x & 15;
        final float x1 = (x & 15) + 1.0F;
        final float z0 = z & 15;
        final float z1 = (z & 15) + 1.0F;
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        float u1 = sprite.getU1();
        float v1 = sprite.getV1();
        final float centerU = (u0 + u1) * 0.5F;
        final float centerV = (v0 + v1) * 0.5F;
        final float shrink = sprite.uvShrinkRatio();
        u0 = Mth.lerp(shrink, u0, centerU);
        u1 = Mth.lerp(shrink, u1, centerU);
        v0 = Mth.lerp(shrink, v0, centerV);
        v1 = Mth.lerp(shrink, v1, centerV);

        consumer.addVertex(x0, y, z0).setColor(r, g, b, oceanExposure(level, (double)(x & ~15) + x0, y, (double)(z & ~15) + z0))
            .setUv(u0, v0).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + x0, (double)(z & ~15) + z0), 1.0F, 0.0F);
        consumer.addVertex(x0, y, z1).setColor(r, g, b, oceanExposure(level, (double)(x & ~15) + x0, y, (double)(z & ~15) + z1))
            .setUv(u0, v1).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + x0, (double)(z & ~15) + z1), 1.0F, 0.0F);
        consumer.addVertex(x1, y, z1).setColor(r, g, b, oceanExposure(level, (double)(x & ~15) + x1, y, (double)(z & ~15) + z1))
            .setUv(u1, v1).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + x1, (double)(z & ~15) + z1), 1.0F, 0.0F);
        consumer.addVertex(x1, y, z0).setColor(r, g, b, oceanExposure(level, (double)(x & ~15) + x1, y, (double)(z & ~15) + z0))
            .setUv(u1, v0).setLight(light).setNormal(oceanDepth(level, (double)(x & ~15) + x1, (double)(z & ~15) + z0), 1.0F, 0.0F);
    }

    /**
     * Closes and removes chunks outside the circle of the given radius, then queues their sections
     * around sea level so the vanilla renderer rebuilds them. The ConcurrentHashMap iterator
     * allows remove during iteration.
     */
    private static void trimFarChunks(final int centerChunkX, final int centerChunkZ, final int chunkRadius) {
        final int keepRadius = chunkRadius;
        final int keepRadiusSq = keepRadius * keepRadius;
        final Iterator<Map.Entry<Long, SurfaceChunk>> iterator = SURFACE_CHUNKS.entrySet().iterator();
        while (iterator.hasNext()) {
            final SurfaceChunk chunk = iterator.next().getValue();
            final int dx = chunk.chunkX - centerChunkX;
            final int dz = chunk.chunkZ - centerChunkZ;
            if ((dx * dx + dz * dz) > keepRadiusSq) {
                chunk.close();
                iterator.remove();
                if (cachedLevel != null) {
                    queueDirtySections(cachedLevel, chunk.chunkX, chunk.chunkZ, cachedLevel.getSeaLevel());
                }
            }
        }
    }

    /**
     * Queues the chunk's sections spanning both the sea surface and the camera, with one section
     * of margin each way, clamped to the level. A sea height of 62.9 gives section 3 and camera Y
     * 100 gives section 6, so sections 2 to 7 are queued.
     */
    private static void queueDirtySections(final ClientLevel level, final int chunkX, final int chunkZ, final int cameraY) {
        final int seaSection = Mth.floor(OceanEnvironment.surfaceHeight(level, (chunkX << 4) + 8, (chunkZ << 4) + 8)) >> 4;
        final int cameraSection = cameraY >> 4;
        final int minSectionY = Math.max(level.getMinSection(), Math.min(seaSection, cameraSection) - 1);
        final int maxSectionY = Math.min(level.getMaxSection(), Math.max(seaSection, cameraSection) + 1);
        for (int sy = minSectionY; sy <= maxSectionY; sy++) {
            final long key = sectionKey(chunkX, sy, chunkZ);
            if (QUEUED_DIRTY_SECTIONS.add(key)) {
                DIRTY_SECTION_QUEUE.addLast(new SectionKey(chunkX, sy, chunkZ, key));
            }
        }
    }

    /**
     * Marks up to 128 queued sections dirty in FIFO order. Each key leaves the dedup set first, so
     * the section can be queued again later.
     */
    private static void markQueuedSectionsDirty(final Minecraft mc) {
        for (int i = 0; i < MAX_DIRTY_SECTIONS_PER_TICK && !DIRTY_SECTION_QUEUE.isEmpty(); i++) {
            final SectionKey section = DIRTY_SECTION_QUEUE.removeFirst();
            QUEUED_DIRTY_SECTIONS.remove(section.key);
            mc.levelRenderer.setSectionDirty(section.x, section.y, section.z);
        }
    }

    /**
     * ChunkPos.asLong puts x in the low 32 bits and z in the high 32 bits. The section Y is XORed
     * in starting at bit 48.
     */
    private static long sectionKey(final int x, final int y, final int z) {
        final long key = ChunkPos.asLong(x, z);
        return key ^ ((long) y << 48);
    }

    /**
     * Closes every buffer and resets the queues, dedup sets, repair scheduling, cached level,
     * centre, radius and clip slots. With the centre reset, the next tick sees a move and requeues
     * the chunks nearby.
     */
    private static void clearCache() {
        for (final SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
            chunk.close();
        }
        SURFACE_CHUNKS.clear();
        REBUILD_QUEUE.clear();
        DIRTY_SECTION_QUEUE.clear();
        QUEUED_CHUNKS.clear();
        QUEUED_DIRTY_SECTIONS.clear();
        ownershipRepairTick = Long.MAX_VALUE;
        ownershipRepairPasses = 0;
        cachedLevel = null;
        cachedCenterChunkX = Integer.MIN_VALUE;
        cachedCenterChunkZ = Integer.MIN_VALUE;
        cachedRenderChunkRadius = Integer.MIN_VALUE;
        lastClipRefreshTick = Long.MIN_VALUE;
        activeClipVolumeCount = 0;
        for (int i = 0; i < MAX_CLIP_VOLUMES; i++) {
            ACTIVE_CLIP_VOLUMES[i] = ClipVolume.DISABLED;
        }
    }

    /**
     * Restores the level, centre and radius right after a clear, so ownership checks and the
     * queue's radius test work before the next tick. The restored centre no longer reads as moved,
     * so the chunks around the camera are queued here; in threaded mode ThreadedBuilder's sweep
     * queues them.
     */
    private static void rebuildPositionCache() {
        final Minecraft mc = Minecraft.getInstance();
        cachedLevel = mc.level;
        final Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        cachedCenterChunkX = Mth.floor(cameraPos.x) >> 4;
        cachedCenterChunkZ = Mth.floor(cameraPos.z) >> 4;
        cachedRenderChunkRadius = getRenderChunkRadius(mc);
        if (!threadedRendererEnable) {
            queueMissingNearbyChunks(mc.level, cachedCenterChunkX, cachedCenterChunkZ, Mth.floor(cameraPos.y), cachedRenderChunkRadius);
        }
    }

    /**
     * Reports whether a block is an owned surface cell. That requires the surface to be active,
     * the centre cached with a positive radius, the block's chunk inside that circle, and a built
     * chunk with a buffer that lists the position. Only the volatile cached centre and the
     * concurrent map are read.
     */
    public static boolean shouldRenderCustomTopFace(final BlockGetter level, final BlockPos pos) {
        if (!enabled || !WaterworksConfig.oceanRendering() || !OceanRenderBackend.custom()
            || shader == null || !WaterworksConfig.wavesEnabled()) {
            return false;
        }
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        final int centerChunkX = cachedCenterChunkX;
        final int centerChunkZ = cachedCenterChunkZ;
        final int chunkRadius = cachedRenderChunkRadius;
        if (centerChunkX == Integer.MIN_VALUE || centerChunkZ == Integer.MIN_VALUE || chunkRadius <= 0) {
            return false;
        }
        final int chunkX = pos.getX() >> 4;
        final int chunkZ = pos.getZ() >> 4;
        final int dx = chunkX - centerChunkX;
        final int dz = chunkZ - centerChunkZ;
        if ((dx * dx + dz * dz) > chunkRadius * chunkRadius) {
            return false;
        }
        final SurfaceChunk surfaceChunk = SURFACE_CHUNKS.get(ChunkPos.asLong(chunkX, chunkZ));
        final boolean owned = surfaceChunk != null
            && surfaceChunk.vertexBuffer != null
            && surfaceChunk.owned.contains(pos.asLong());
        if (owned && WaterworksConfig.oceanDebug()) SUPPRESSED.increment();
        return owned;
    }

    /**
     * Extends suppression to the whole fluid block, but only for owned water whose five non-up
     * neighbours are all water. Any side that is not water keeps the block drawn.
     */
    public static boolean shouldSuppressOwnedFluidBlock(final BlockGetter level, final BlockPos pos) {
        if (!shouldRenderCustomTopFace(level, pos) || !level.getFluidState(pos).is(FluidTags.WATER)) {
            return false;
        }
        for (final Direction side : Direction.values()) {
            if (side != Direction.UP && !level.getFluidState(pos.relative(side)).is(FluidTags.WATER)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The configured ocean distance, capped by the game's render distance raised to at least 4. A
     * config of 12 with render distance 2 gives min(12, max(4, 2)) = 4.
     */
    private static int getRenderChunkRadius(final Minecraft mc) {
        return Math.min(OceanRenderBackend.shaderPack()
                ? WaterworksConfig.oceanShaderRenderDistance()
                : WaterworksConfig.oceanRenderDistance(),
            Math.max(MIN_CHUNK_RADIUS, mc.options.getEffectiveRenderDistance()));
    }

    /**
     * One-line status for the command and the log. Ocean values are sampled at the camera's x/z.
     */
    public static String surfaceStatus() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return "No world loaded";
        final Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // Counts owned surface cells across all built chunks.
        final long cells = SURFACE_CHUNKS.values().stream().mapToLong(c -> c.owned.size()).sum();
        return "waves=" + WaterworksConfig.wavesEnabled() + " rendering=" + WaterworksConfig.oceanRendering()
            + " surfaceToggle=" + enabled + " shader=" + (shader != null) + " cells=" + cells
            + " draws=" + draws + " backend=" + OceanRenderBackend.name()
            + " waterFound=" + (OceanEnvironment.surfaceBlockY(mc.level, camera.x, camera.z) != Integer.MIN_VALUE)
            + " actualY=" + String.format(Locale.ROOT, "%.2f",
                OceanEnvironment.surfaceHeight(mc.level, camera.x, camera.z))
            + " depth=" + String.format(Locale.ROOT, "%.1f",
                OceanEnvironment.sample(mc.level, camera.x, camera.z).depth())
            + " nominalSea=" + mc.level.getSeaLevel()
            + " exposure=" + String.format(Locale.ROOT, "%.2f",
                OceanEnvironment.exposure(mc.level, camera.x, camera.z));
    }

    /**
     * "owned sections" reports the number of built chunks, empty ones included.
     */
    public static String debugStats() {
        return "owned sections=" + SURFACE_CHUNKS.size() + " draws=" + draws + " vertices=" + vertices
            + " top suppressions=" + SUPPRESSED.sum();
    }

    /**
     * Depth is divided by 32 before it goes into the normal's X, so a depth of 16 gives 0.5.
     */
    private static float oceanDepth(final ClientLevel level, final double x, final double z) {
        return (float)(OceanEnvironment.sample(level, x, z).depth()
            / 32.0);
    }

    /** Ocean exposure at the given x/z, written into the vertex alpha channel. */
    private static float oceanExposure(final ClientLevel level, final double x, final double y,
                                       final double z) {
        return (float) OceanEnvironment.exposure(level, x, z);
    }

    /**
     * Phase at (x, z) of a wave travelling along (dirX, dirZ): k·(unit direction · position) −
     * sqrt(9.81·k)·t + phase, wrapped by IEEEremainder into [-π, π]. The direction is normalised
     * here. With wavelength 160, direction (1,0), x = 160, time 0 and phase 0, k·x = 2π wraps to
     * 0. The time term grows with sqrt(k), so the 20-block component advances about 2.8 times
     * faster than the 160-block one.
     */
    private static float localPhase(final double x, final double z, final double dirX,
                                    final double dirZ, final double wavelength,
                                    final double time, final double phase) {
        final double length = Math.hypot(dirX, dirZ);
        final double k = 2.0 * Math.PI / wavelength;
        return (float)Math.IEEEremainder(k * (x * dirX / length + z * dirZ / length)
            - Math.sqrt(9.81 * k) * time + phase, 2.0 * Math.PI);
    }

    /**
     * Mixes the seed and component index through multiply and xor-shift rounds. It keeps the top
     * 53 bits as a fraction in [0, 1) and returns the base plus that fraction of a full turn, so
     * the result lies in [base, base + 2π).
     */
    private static float wavePhase(final long seed, final int component, final double base) {
        long mixed = seed + component * -7046029254386353131L;
        mixed ^= mixed >>> 30;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 27;
        mixed *= -7723592293110705685L;
        mixed ^= mixed >>> 31;
        final double unit = ((mixed >>> 11) & ((1L << 53) - 1)) / (double)(1L << 53);
        return (float)(base + unit * Math.PI * 2.0);
    }

    /**
     * Extracts one 8-bit channel of a packed ARGB int: shift 24 gives alpha, 16 red, 8 green and 0
     * blue. For 0x80FF0000 this yields alpha 128 and red 255.
     */
    private static int colorComponent(final int color, final int shift) {
        return (color >> shift) & 255;
    }

    /**
     * Takes block light and sky light separately, each as the larger value of this block and the
     * one above it. In the packed form, block light sits in the low 16 bits and sky light in the
     * high 16. A cell with sky 0 under air with sky 240 gets sky 240.
     */
    private static int getLightColor(final ClientLevel level, final BlockPos pos) {
        final int current = LevelRenderer.getLightColor(level, pos);
        final int above = LevelRenderer.getLightColor(level, pos.above());
        final int block = Math.max(current & 255, above & 255);
        final int sky = Math.max((current >> 16) & 255, (above >> 16) & 255);
        return block | (sky << 16);
    }

    /**
     * Rebuild-queue entry carrying the chunk coordinates with their packed key.
     */
    private record ChunkKey(int chunkX, int chunkZ, long key) {
    }

    /**
     * Dirty-section queue entry carrying its sectionKey.
     */
    private record SectionKey(int x, int y, int z, long key) {
    }

    /**
     * Shader clip slot made of three rows of a 3x4 matrix, an axis box in that matrix's space, and
     * a world-space centre.
     */
    private record ClipVolume(
        double r0x, double r0y, double r0z, double r0w,
        double r1x, double r1y, double r1z, double r1w,
        double r2x, double r2y, double r2z, double r2w,
        double minX, double minY, double minZ,
        double maxX, double maxY, double maxZ,
        double centerX, double centerY, double centerZ
    ) {
        /**
         * Min is 1 and max is -1 on every axis, so no point can lie inside this box.
         */
        private static final ClipVolume DISABLED = new ClipVolume(
            0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0.0,
            0.0, 0.0, 0.0, 0.0,
            1.0, 1.0, 1.0, -1.0, -1.0, -1.0,
            0.0, 0.0, 0.0
        );

        /**
         * Squared distance to the volume's world-space centre, which compares distances without a
         * square root.
         */
        private double distanceSquaredTo(final double x, final double y, final double z) {
            final double dx = centerX - x;
            final double dy = centerY - y;
            final double dz = centerZ - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * One built chunk: its quad count, its GPU buffer (null when empty), an immutable set of owned
     * packed positions, the owned Y range, and the compatibility mesh when built under a shader
     * pack.
     */
    private record SurfaceChunk(int chunkX, int chunkZ, int quadCount, VertexBuffer vertexBuffer,
                                 Set<Long> owned, double minY, double maxY,
                                 OceanCompatibilityMesh compatibility) implements AutoCloseable {
        /**
         * Releases only the vertex buffer. Callers close a chunk when they remove or replace its
         * map entry.
         */
        @Override
        public void close() {
            if (this.vertexBuffer != null) {
                this.vertexBuffer.close();
            }
        }
    }
}
