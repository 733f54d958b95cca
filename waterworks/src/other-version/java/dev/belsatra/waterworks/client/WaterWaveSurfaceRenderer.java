/*
 * Draws animated water surfaces as a separate GPU pass, built per chunk from the client world.
 * Client ticks find chunks near the camera and queue them. One queued chunk per tick is scanned
 * into a static vertex buffer of flat top quads, and the covering render sections are marked dirty
 * a few at a time. Each tick also gathers up to eight nearby sealed volumes as clip boxes. After
 * particles, every cached chunk inside the render radius is drawn with the wave shader, and those
 * boxes are uploaded as uniforms. Chunk load and unload events, block changes and bounds
 * invalidation add chunks to the same rebuild queue or drop them from the cache.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.mixin.client.LightTextureAccessor;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
import dev.belsatra.waterworks.util.CompartmentDetector;
import dev.belsatra.waterworks.util.SealedVolumeTracker;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterWaveSurfaceRenderer {
    /**
     * Never lets the radius drop below two chunks, even when the effective render distance is
     * smaller.
     */
    private static final int MIN_CHUNK_RADIUS = 2;
    /**
     * Half-height of the Y band scanned around sea level. With sea level 63, the band runs from 60
     * to 66.
     */
    private static final int SEA_VERTICAL_RANGE = 3;
    /**
     * Half-height of the optional band around the camera, which gives a nine-block band.
     */
    private static final int CAMERA_VERTICAL_RANGE = 4;
    /**
     * Only one chunk is rebuilt per tick, so a large refill is spread over many ticks instead of
     * stalling one frame.
     */
    private static final int MAX_CHUNK_REBUILDS_PER_TICK = 1;
    /**
     * Caps how many render sections are marked dirty per tick. Each dirty mark forces vanilla to
     * remesh that section.
     */
    private static final int MAX_DIRTY_SECTIONS_PER_TICK = 8;
    /**
     * Chunks stay cached up to this many chunks beyond the render radius, so walking back and
     * forth does not rebuild them.
     */
    private static final int CACHE_TRIM_PADDING = 16;
    /**
     * A cell that touches a boundary is split into 64 × 64 sub-quads. Each step is 1/64 = 0.015625
     * blocks.
     */
    private static final int BOUNDARY_SUBDIVISIONS = 64;
    private static final int CLIP_REFRESH_INTERVAL_TICKS = 1;
    /**
     * Fixed number of clip slots. The uniform names run from suffix 0 to 7, and unused slots hold
     * the DISABLED volume.
     */
    private static final int MAX_CLIP_VOLUMES = 8;
    private static final ResourceLocation SHADER = ResourceLocation.fromNamespaceAndPath("waterworks", "waterworks_ocean");
    /**
     * Built surfaces keyed by ChunkPos.asLong. Chunks whose scan found nothing are stored too,
     * with a zero count, so they are not queued again as missing.
     */
    private static final Map<Long, SurfaceChunk> SURFACE_CHUNKS = new ConcurrentHashMap<>();
    /**
     * FIFO of chunks waiting to be rebuilt. QUEUED_CHUNKS mirrors its keys so that a chunk is
     * queued at most once at a time.
     */
    private static final ArrayDeque<ChunkKey> REBUILD_QUEUE = new ArrayDeque<>();
    /**
     * FIFO of render sections waiting for setSectionDirty, deduplicated through
     * QUEUED_DIRTY_SECTIONS in the same way.
     */
    private static final ArrayDeque<SectionKey> DIRTY_SECTION_QUEUE = new ArrayDeque<>();
    private static final java.util.Set<Long> QUEUED_CHUNKS = new java.util.HashSet<>();
    private static final java.util.Set<Long> QUEUED_DIRTY_SECTIONS = new java.util.HashSet<>();

    /**
     * Toggled by the client command and checked by every entry point. It is separate from the
     * config's waves switch.
     */
    private static boolean enabled = true;
    private static net.minecraft.client.multiplayer.ClientLevel cachedLevel;
    /**
     * The Integer.MIN_VALUE values mean nothing has been computed yet. They force a full queue
     * pass on the first tick and make shouldRenderCustomTopFace return false.
     */
    private static volatile int cachedCenterChunkX = Integer.MIN_VALUE;
    private static volatile int cachedCenterChunkZ = Integer.MIN_VALUE;
    private static volatile int cachedRenderChunkRadius = Integer.MIN_VALUE;
    private static volatile long lastClipRefreshTick = Long.MIN_VALUE;
    /**
     * Number of leading ACTIVE_CLIP_VOLUMES slots that hold real volumes. It is uploaded as
     * WwClipCount.
     */
    private static volatile int activeClipVolumeCount = 0;
    private static final ClipVolume[] ACTIVE_CLIP_VOLUMES = new ClipVolume[MAX_CLIP_VOLUMES];
    /**
     * Stays null until the resource reload registers it. render does nothing while it is null.
     */
    private static ShaderInstance shader;

    static {
        for (int i = 0; i < MAX_CLIP_VOLUMES; i++) {
            // Slots start as DISABLED rather than null, so every slot can be uploaded without a
            // gap.
            ACTIVE_CLIP_VOLUMES[i] = ClipVolume.DISABLED;
        }
    }

    private WaterWaveSurfaceRenderer() {
    }

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("wwphysics")
                .then(Commands.literal("waves_surface").executes(context -> {
                    // When the pass is turned off, the loop below dirties every section of each
                    // chunk that had cells. Vanilla then remeshes them, presumably so its own top
                    // faces come back through shouldRenderCustomTopFace. This runs before
                    // clearCache, because clearCache empties the map that the loop reads.
                    enabled = !enabled;
                    Minecraft mc = Minecraft.getInstance();
                    if (!enabled && mc.level != null) {
                        for (SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
                            if (chunk.quadCount() > 0) {
                                for (int sy = mc.level.getMinSection(); sy < mc.level.getMaxSection(); sy++) {
                                    mc.levelRenderer.setSectionDirty(chunk.chunkX(), sy, chunk.chunkZ());
                                }
                            }
                        }
                    }
                    // The cache is cleared in both directions. Turning the pass back on starts
                    // empty, and the next tick repopulates it, since the cached centre is reset.
                    clearCache();
                    context.getSource().sendSuccess(() -> Component.literal(
                            "Waterworks GPU wave surface " + (enabled ? "enabled" : "disabled")), false);
                    // The command result is 1 when the pass is now enabled and 0 when it is
                    // disabled.
                    return enabled ? 1 : 0;
                })));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (!enabled || !WaterworksConfig.wavesEnabled() || level == null) {
            return;
        }

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // Shifting by 4 divides by 16 with flooring, so negative coordinates land correctly. For
        // example, x = -1 gives chunk -1.
        int centerChunkX = Mth.floor(camera.x) >> 4;
        int centerChunkZ = Mth.floor(camera.z) >> 4;
        int renderChunkRadius = getRenderChunkRadius(mc);
        // A new level object, such as after a dimension change or reconnect, drops every buffer
        // and queue before anything is queued for the new level.
        if (cachedLevel != level) {
            clearCache();
            cachedLevel = level;
        }
        // The full nearby scan and the trim only run when the camera enters a new chunk or the
        // render distance changes. Otherwise only events feed the queue.
        if (centerChunkX != cachedCenterChunkX || centerChunkZ != cachedCenterChunkZ || renderChunkRadius != cachedRenderChunkRadius) {
            cachedCenterChunkX = centerChunkX;
            cachedCenterChunkZ = centerChunkZ;
            cachedRenderChunkRadius = renderChunkRadius;
            queueMissingNearbyChunks(level, centerChunkX, centerChunkZ, Mth.floor(camera.y), renderChunkRadius);
            trimFarChunks(centerChunkX, centerChunkZ, renderChunkRadius);
        }
        // Clip volumes are refreshed every tick, before rebuilding, so that the uniforms track
        // moving boundaries.
        refreshClipVolumes(level, camera);
        rebuildQueuedChunks(level, Mth.floor(camera.y));
        markQueuedSectionsDirty(mc);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only in the AFTER_PARTICLES stage, which comes after the vanilla terrain
        // passes have written depth. Depth writes are then switched off, so this translucent
        // surface does not hide what lies behind it.
        if (!enabled || !WaterworksConfig.wavesEnabled() || shader == null
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null || SURFACE_CHUNKS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        int centerChunkX = Mth.floor(camera.x) >> 4;
        int centerChunkZ = Mth.floor(camera.z) >> 4;
        int renderChunkRadius = getRenderChunkRadius(mc);
        // Compared against squared distance, so visibility is a circle of chunks. With radius 12
        // the limit is 144, and a chunk at (dx=10, dz=7) gives 149 and is skipped.
        int renderRadiusSqr = renderChunkRadius * renderChunkRadius;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        // The block atlas goes in sampler 0 because the stored UVs are atlas coordinates from the
        // fluid sprite. The lightmap goes in sampler 2 for the packed light values.
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        RenderSystem.bindTexture(Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getId());
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.setShaderTexture(2, mc.getTextureManager().getTexture(
                ((LightTextureAccessor) mc.gameRenderer.lightTexture()).waterworks$getLightTextureLocation()).getId());

        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());
        // Vertices are stored in absolute world coordinates. Translating by the negative camera
        // position turns them into camera-relative positions in the view matrix.
        modelView.translate((float) -camera.x, (float) -camera.y, (float) -camera.z);
        Matrix4f projection = event.getProjectionMatrix();

        for (SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
            int dx = chunk.chunkX - centerChunkX;
            int dz = chunk.chunkZ - centerChunkZ;
            if (dx * dx + dz * dz > renderRadiusSqr || chunk.vertexBuffer == null || chunk.quadCount == 0) {
                continue;
            }

            // The uniforms are set again for every chunk, because shader.clear() after each draw
            // ends that application.
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, Minecraft.getInstance().getWindow());
            if (shader.getUniform("WwTime") != null) {
                // Wave phase grows with game time. At game time 1000 and speed 1.0, WwTime is
                // 22.5. It pauses when game time pauses.
                shader.getUniform("WwTime").set((float) (level.getGameTime() * 0.0225 * WaterworksConfig.waveSpeed()));
            }
            if (shader.getUniform("WwHeight") != null) {
                shader.getUniform("WwHeight").set((float) WaterworksConfig.waveHeight());
            }
            if (shader.getUniform("WwHorizontalScale") != null) {
                shader.getUniform("WwHorizontalScale").set((float) WaterworksConfig.waveHorizontalScale());
            }
            if (shader.getUniform("WwIterations") != null) {
                shader.getUniform("WwIterations").set(WaterworksConfig.waveIterations());
            }
            if (shader.getUniform("WwDaylight") != null) {
                // getSkyDarken is 0 in full daylight, so the value passed is 1.0 in full daylight
                // and falls as the sky darkens.
                float daylight = 1.0F - level.getSkyDarken(1.0F);
                shader.getUniform("WwDaylight").set(daylight);
            }
            if (shader.getUniform("ColorModulator") != null) {
                shader.getUniform("ColorModulator").set(1.0F, 1.0F, 1.0F, 1.0F);
            }
            if (shader.getUniform("WwCameraY") != null) {
                shader.getUniform("WwCameraY").set((float) camera.y);
            }
            applyClipUniforms(shader);
            shader.apply();

            chunk.vertexBuffer.bind();
            chunk.vertexBuffer.draw();
            shader.clear();
        }
        // Unbinds once after the loop, then restores the depth-write and culling state that
        // vanilla expects.
        VertexBuffer.unbind();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // A chunk that loads while the pass is off is not queued. It is picked up later by the
        // nearby scan after the pass is turned back on.
        if (!enabled || !WaterworksConfig.wavesEnabled() || !(event.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel level)) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();
        int cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        queueChunk(level, pos.x, pos.z, cameraY);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel)) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();
        removeChunk(pos.x, pos.z);
    }

    public static void onClientBlockChanged(net.minecraft.client.multiplayer.ClientLevel level, BlockPos pos) {
        if (!enabled || !WaterworksConfig.wavesEnabled() || level == null || pos == null) {
            return;
        }
        int cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        // The 3 × 3 block of chunks around the change is queued. A cell's boundary test looks at
        // neighbouring blocks, so an edge block can affect the next chunk's mesh.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                queueChunk(level, chunkX + dx, chunkZ + dz, cameraY);
            }
        }
    }

    @EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void registerShaders(RegisterShadersEvent event) throws IOException {
            // The shader uses the BLOCK vertex format, which is the same format buildChunk writes,
            // so the buffers and the shader inputs line up.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), SHADER, DefaultVertexFormat.BLOCK), instance -> shader = instance);
        }
    }

    /**
     * Walks square rings outward from the centre, so nearer chunks enter the FIFO first. Ring r
     * visits 8r cells. For r = 0 the centre is offered twice, and the queued set drops the repeat.
     */
    private static void queueMissingNearbyChunks(net.minecraft.client.multiplayer.ClientLevel level, int centerChunkX, int centerChunkZ, int cameraY, int chunkRadius) {
        for (int radius = 0; radius <= chunkRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                queueMissingChunk(level, centerChunkX + dx, centerChunkZ - radius, cameraY);
                queueMissingChunk(level, centerChunkX + dx, centerChunkZ + radius, cameraY);
            }
            for (int dz = -radius + 1; dz <= radius - 1; dz++) {
                queueMissingChunk(level, centerChunkX - radius, centerChunkZ + dz, cameraY);
                queueMissingChunk(level, centerChunkX + radius, centerChunkZ + dz, cameraY);
            }
        }
    }

    /**
     * Only chunks with no cached surface are queued. Built chunks are refreshed only by events.
     */
    private static void queueMissingChunk(net.minecraft.client.multiplayer.ClientLevel level, int chunkX, int chunkZ, int cameraY) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (!SURFACE_CHUNKS.containsKey(key)) {
            queueChunk(level, chunkX, chunkZ, cameraY);
        }
    }

    private static void queueChunk(net.minecraft.client.multiplayer.ClientLevel level, int chunkX, int chunkZ, int cameraY) {
        // Unloaded chunks are skipped here rather than queued. Their later load event queues them.
        if (!level.hasChunk(chunkX, chunkZ)) {
            return;
        }
        long key = ChunkPos.asLong(chunkX, chunkZ);
        if (QUEUED_CHUNKS.add(key)) {
            REBUILD_QUEUE.addLast(new ChunkKey(chunkX, chunkZ, key));
            // Sections are dirtied once when the chunk is queued and again after it is rebuilt.
            queueDirtySections(level, chunkX, chunkZ, cameraY);
        }
    }

    private static void removeChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        SurfaceChunk chunk = SURFACE_CHUNKS.remove(key);
        if (chunk != null) {
            chunk.close();
        }
        QUEUED_CHUNKS.remove(key);
        // Also removes any pending rebuild, so that an unloaded chunk is not built again from a
        // missing chunk.
        REBUILD_QUEUE.removeIf(queued -> queued.key == key);
    }

    private static void rebuildQueuedChunks(net.minecraft.client.multiplayer.ClientLevel level, int cameraY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        for (int rebuilt = 0; rebuilt < MAX_CHUNK_REBUILDS_PER_TICK && !REBUILD_QUEUE.isEmpty(); rebuilt++) {
            ChunkKey key = REBUILD_QUEUE.removeFirst();
            // The key leaves the set before the build, so a change during or after this rebuild
            // can queue the chunk again.
            QUEUED_CHUNKS.remove(key.key);
            // The new surface replaces the old one first. Only then is the old GPU buffer closed,
            // so the map never holds a closed buffer.
            SurfaceChunk previous = SURFACE_CHUNKS.put(key.key, buildChunk(level, key.chunkX, key.chunkZ, cameraY, pos, above));
            if (previous != null) {
                previous.close();
            }
            queueDirtySections(level, key.chunkX, key.chunkZ, cameraY);
        }
    }

    private static SurfaceChunk buildChunk(net.minecraft.client.multiplayer.ClientLevel level, int chunkX, int chunkZ, int cameraY,
                                           BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos above) {
        // The initial capacity is 256 vertices, which is exactly 64 plain cells. The BufferBuilder
        // is given this ByteBufferBuilder as its backing.
        ByteBufferBuilder backing = new ByteBufferBuilder(256 * DefaultVertexFormat.BLOCK.getVertexSize());
        BufferBuilder builder = new BufferBuilder(backing, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        int quadCount = 0;

        int sea = level.getSeaLevel();
        quadCount += scanChunkBand(level, chunkX, chunkZ, sea - SEA_VERTICAL_RANGE, sea + SEA_VERTICAL_RANGE, pos, above, builder);

        // Scan a second band around the camera only when it does not overlap the sea-level band.
        int cameraMinY = cameraY - CAMERA_VERTICAL_RANGE;
        int cameraMaxY = cameraY + CAMERA_VERTICAL_RANGE;
        // The camera band is scanned only when it lies fully above or below the sea band. With sea
        // level 63 and camera Y 100, the camera band 96 to 104 is clear of 60 to 66 and is
        // scanned. At camera Y 68, the band 64 to 72 overlaps and is skipped.
        if (cameraMaxY < sea - SEA_VERTICAL_RANGE || cameraMinY > sea + SEA_VERTICAL_RANGE) {
            quadCount += scanChunkBand(level, chunkX, chunkZ, cameraMinY, cameraMaxY, pos, above, builder);
        }

        VertexBuffer buffer = null;
        // buildOrThrow is called only when cells were emitted. Once the mesh is uploaded, the
        // backing memory is closed on both paths.
        if (quadCount > 0) {
            buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            MeshData mesh = builder.buildOrThrow();
            buffer.bind();
            buffer.upload(mesh);
            VertexBuffer.unbind();
            backing.close();
        } else {
            backing.close();
        }
        // The count is of surface cells. A subdivided boundary cell adds one no matter how many
        // sub-quads it emitted.
        return new SurfaceChunk(chunkX, chunkZ, quadCount, buffer);
    }

    private static int scanChunkBand(net.minecraft.client.multiplayer.ClientLevel level, int chunkX, int chunkZ,
                                     int minY, int maxY, BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos above,
                                     BufferBuilder builder) {
        // Clamping keeps both ends inside the build height. A band that lies entirely above the
        // world collapses to the top layer.
        minY = Mth.clamp(minY, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        maxY = Mth.clamp(maxY, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        int count = 0;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // Scans each column from the top down and keeps only the first accepted cell. That
                // gives at most one cell per column per band, so at most 256 per band. If a
                // candidate is rejected, including a boundary cell whose sub-quads are all hidden,
                // the scan moves down the column.
                for (int y = maxY; y >= minY; y--) {
                    pos.set(minX + lx, y, minZ + lz);
                    if (tryAddSurfaceCell(level, pos, above, builder)) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    private static boolean tryAddSurfaceCell(net.minecraft.client.multiplayer.ClientLevel level, BlockPos.MutableBlockPos pos,
                                             BlockPos.MutableBlockPos above, BufferBuilder builder) {
        BlockState state = level.getBlockState(pos);
        FluidState fluidState = state.getFluidState();
        // The cell must hold water and must not block motion. Still water passes; a
        // motion-blocking waterlogged block does not.
        if (!fluidState.is(FluidTags.WATER) || state.blocksMotion()) {
            return false;
        }
        // Any horizontal flow excludes the cell, so only level water gets the wave surface.
        if (fluidState.getFlow(level, pos).horizontalDistanceSqr() > 0.0) {
            return false;
        }
        above.set(pos.getX(), pos.getY() + 1, pos.getZ());
        BlockState aboveState = level.getBlockState(above);
        // The cell must be the top of the water with open space above. Water above, or a
        // motion-blocking block above, rejects it.
        if (aboveState.getFluidState().is(FluidTags.WATER) || aboveState.blocksMotion()) {
            return false;
        }
        if (WaterworksConfig.waterOcclusionEnabled()
                && SealedVolumeTracker.isWaterVisuallyOccludedCell(level, pos)) {
            return false;
        }
        int color = net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(fluidState)
                .getTintColor(fluidState, level, pos);
        int light = getLightColor(level, pos);
        // The quad sits at the fluid's own height, lowered by 0.001 so it stays just under the
        // surface.
        float y = pos.getY() + fluidState.getHeight(level, pos) - 0.001F;
        TextureAtlasSprite sprite = FluidSpriteCache.getFluidSprites(level, pos, fluidState)[0];
        // Cells inside or next to a boundary volume are split into sub-quads so that the hidden
        // parts can be cut out. Every other cell gets a single quad.
        if (WaterworksConfig.waterOcclusionEnabled() && waterworks$hasBoundaryOcclusion(level, pos)) {
            return emitBoundarySubdividedCell(builder, level, pos.getX(), y, pos.getY(), pos.getZ(), color, light, sprite);
        }
        emitCell(builder, pos.getX(), y, pos.getZ(), color, light, sprite);
        return true;
    }

    /**
     * Checks the cell itself and then its six face neighbours, and stops at the first one that has
     * boundary bounds.
     */
    private static boolean waterworks$hasBoundaryOcclusion(net.minecraft.client.multiplayer.ClientLevel level, BlockPos pos) {
        if (SealedVolumeTracker.getBoundaryBounds(level, pos) != null) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            if (SealedVolumeTracker.getBoundaryBounds(level, pos.relative(direction)) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean emitBoundarySubdividedCell(
            com.mojang.blaze3d.vertex.VertexConsumer consumer,
            net.minecraft.client.multiplayer.ClientLevel level,
            int x,
            float y,
            int blockY,
            int z,
            int color,
            int light,
            TextureAtlasSprite sprite
    ) {
        // Unpacks ARGB into 0 to 1 floats. For example, 0x80FF0000 gives alpha 128/255 ≈ 0.502,
        // red 1.0, and green and blue 0.
        float red = colorComponent(color, 16) / 255.0F;
        float green = colorComponent(color, 8) / 255.0F;
        float blue = colorComponent(color, 0) / 255.0F;
        float alpha = colorComponent(color, 24) / 255.0F;
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        float u1 = sprite.getU1();
        float v1 = sprite.getV1();
        float centerU = (u0 + u1) * 0.5F;
        float centerV = (v0 + v1) * 0.5F;
        float shrink = sprite.uvShrinkRatio();
        // Each UV edge is pulled toward the sprite centre by the sprite's shrink ratio, so
        // sampling stays inside the sprite and not in the neighbouring atlas entries.
        u0 = Mth.lerp(shrink, u0, centerU);
        u1 = Mth.lerp(shrink, u1, centerU);
        v0 = Mth.lerp(shrink, v0, centerV);
        v1 = Mth.lerp(shrink, v1, centerV);
        boolean emitted = false;

        // Split the cell into a grid and drop sub-quads whose centre lies inside an occluding volume.
        float step = 1.0F / BOUNDARY_SUBDIVISIONS;
        for (int sx = 0; sx < BOUNDARY_SUBDIVISIONS; sx++) {
            float fx0 = x + (sx * step);
            float fx1 = x + ((sx + 1) * step);
            // Sub-quad UVs are interpolated across the inset range, so the full sprite still spans
            // exactly one block.
            float tu0 = Mth.lerp(sx * step, u0, u1);
            float tu1 = Mth.lerp((sx + 1) * step, u0, u1);
            for (int sz = 0; sz < BOUNDARY_SUBDIVISIONS; sz++) {
                float fz0 = z + (sz * step);
                float fz1 = z + ((sz + 1) * step);
                float tv0 = Mth.lerp(sz * step, v0, v1);
                float tv1 = Mth.lerp((sz + 1) * step, v0, v1);
                double sampleX = (fx0 + fx1) * 0.5D;
                // Occlusion is sampled at the centre of each sub-quad and at the middle of the
                // block's height, not at the surface height.
                double sampleY = blockY + 0.5D;
                double sampleZ = (fz0 + fz1) * 0.5D;
                if (SealedVolumeTracker.isWaterVisuallyOccludedPoint(level, sampleX, sampleY, sampleZ)) {
                    continue;
                }
                consumer.addVertex(fx0, y, fz0).setColor(red, green, blue, alpha).setUv(tu0, tv0).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
                consumer.addVertex(fx0, y, fz1).setColor(red, green, blue, alpha).setUv(tu0, tv1).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
                consumer.addVertex(fx1, y, fz1).setColor(red, green, blue, alpha).setUv(tu1, tv1).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
                consumer.addVertex(fx1, y, fz0).setColor(red, green, blue, alpha).setUv(tu1, tv0).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
                emitted = true;
            }
        }
        // Returns false when every sub-quad was hidden. scanChunkBand then treats the column as
        // having no accepted cell yet.
        return emitted;
    }

    public static void invalidateByBounds(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.world.phys.AABB bounds) {
        if (level == null || bounds == null || !enabled || !WaterworksConfig.wavesEnabled()) {
            return;
        }
        int cameraY = Mth.floor(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().y);
        // The chunk range is widened by one on each side. For bounds from x = 20 to x = 40, chunks
        // 1 to 2 become chunks 0 to 3.
        int minChunkX = (Mth.floor(bounds.minX) >> 4) - 1;
        int maxChunkX = (Mth.floor(bounds.maxX) >> 4) + 1;
        int minChunkZ = (Mth.floor(bounds.minZ) >> 4) - 1;
        int maxChunkZ = (Mth.floor(bounds.maxZ) >> 4) + 1;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                queueChunk(level, chunkX, chunkZ, cameraY);
            }
        }
    }

    private static void refreshClipVolumes(net.minecraft.client.multiplayer.ClientLevel level, Vec3 camera) {
        // The cached tracker is ticked first, then read. The detector is asked only when the cache
        // returns no contexts.
        CachedCompartmentTracker.tick(level);
        java.util.Set<SealedVolumeTracker.BoundaryClipContext> contexts = CachedCompartmentTracker.collectBoundaryClipContexts(level);
        if (contexts.isEmpty()) {
            contexts = CompartmentDetector.collectSealedBoundaryContexts(level);
        }
        if (contexts.isEmpty()) {
            // With no contexts, only the count is zeroed. The slots keep their old values, but the
            // shader is told to use none of them.
            activeClipVolumeCount = 0;
            return;
        }

        java.util.ArrayList<ClipVolume> volumes = new java.util.ArrayList<>(contexts.size());
        for (SealedVolumeTracker.BoundaryClipContext context : contexts) {
            volumes.add(buildClipVolume(context));
        }
        // Volumes are ordered by squared distance from their world-space centre to the camera, and
        // the nearest eight are kept.
        volumes.sort(java.util.Comparator.comparingDouble(volume -> volume.distanceSquaredTo(camera.x, camera.y, camera.z)));

        int count = Math.min(MAX_CLIP_VOLUMES, volumes.size());
        for (int i = 0; i < count; i++) {
            ACTIVE_CLIP_VOLUMES[i] = volumes.get(i);
        }
        for (int i = count; i < MAX_CLIP_VOLUMES; i++) {
            ACTIVE_CLIP_VOLUMES[i] = ClipVolume.DISABLED;
        }
        activeClipVolumeCount = count;
    }

    private static ClipVolume buildClipVolume(SealedVolumeTracker.BoundaryClipContext context) {
        // Maps the origin and the three unit axes through toLocal. The differences give the images
        // of the basis vectors.
        Vector3d o = context.toLocal(0.0, 0.0, 0.0);
        Vector3d x = context.toLocal(1.0, 0.0, 0.0);
        Vector3d y = context.toLocal(0.0, 1.0, 0.0);
        Vector3d z = context.toLocal(0.0, 0.0, 1.0);
        Vector3d ex = new Vector3d(x).sub(o);
        Vector3d ey = new Vector3d(y).sub(o);
        Vector3d ez = new Vector3d(z).sub(o);
        double centerLocalX = (context.localMinX() + context.localMaxX()) * 0.5D;
        double centerLocalY = (context.localMinY() + context.localMaxY()) * 0.5D;
        double centerLocalZ = (context.localMinZ() + context.localMaxZ()) * 0.5D;
        Vector3d centerWorld = context.pose().transformPosition(new Vector3d(centerLocalX, centerLocalY, centerLocalZ));
        // Rows are packed so that row i dotted with (x, y, z, 1) gives local component i. For an
        // affine toLocal, that reproduces the world-to-local transform in three vec4 uniforms.
        return new ClipVolume(
                ex.x, ey.x, ez.x, o.x,
                ex.y, ey.y, ez.y, o.y,
                ex.z, ey.z, ez.z, o.z,
                context.localMinX(), context.localMinY(), context.localMinZ(),
                context.localMaxX(), context.localMaxY(), context.localMaxZ(),
                centerWorld.x, centerWorld.y, centerWorld.z
        );
    }

    private static void applyClipUniforms(ShaderInstance shader) {
        if (shader.getUniform("WwClipCount") != null) {
            shader.getUniform("WwClipCount").set(activeClipVolumeCount);
        }
        for (int i = 0; i < MAX_CLIP_VOLUMES; i++) {
            // Every slot is uploaded each call, including those past the active count. Null slots
            // fall back to DISABLED.
            ClipVolume volume = ACTIVE_CLIP_VOLUMES[i] == null ? ClipVolume.DISABLED : ACTIVE_CLIP_VOLUMES[i];
            setVec4Uniform(shader, "WwClipRow0_" + i, volume.r0x(), volume.r0y(), volume.r0z(), volume.r0w());
            setVec4Uniform(shader, "WwClipRow1_" + i, volume.r1x(), volume.r1y(), volume.r1z(), volume.r1w());
            setVec4Uniform(shader, "WwClipRow2_" + i, volume.r2x(), volume.r2y(), volume.r2z(), volume.r2w());
            setVec4Uniform(shader, "WwClipMin_" + i, volume.minX(), volume.minY(), volume.minZ(), 0.0D);
            setVec4Uniform(shader, "WwClipMax_" + i, volume.maxX(), volume.maxY(), volume.maxZ(), 0.0D);
        }
    }

    private static void setVec4Uniform(ShaderInstance shader, String name, double x, double y, double z, double w) {
        if (shader.getUniform(name) != null) {
            // Doubles are narrowed to float here, which is the precision the uniforms take.
            shader.getUniform(name).set((float) x, (float) y, (float) z, (float) w);
        }
    }

    private static void emitCell(com.mojang.blaze3d.vertex.VertexConsumer consumer, int x, float y, int z, int color, int light, TextureAtlasSprite sprite) {
        float red = colorComponent(color, 16) / 255.0F;
        float green = colorComponent(color, 8) / 255.0F;
        float blue = colorComponent(color, 0) / 255.0F;
        float alpha = colorComponent(color, 24) / 255.0F;
        float x0 = x;
        float x1 = x + 1.0F;
        float z0 = z;
        float z1 = z + 1.0F;
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        float u1 = sprite.getU1();
        float v1 = sprite.getV1();
        float centerU = (u0 + u1) * 0.5F;
        float centerV = (v0 + v1) * 0.5F;
        float shrink = sprite.uvShrinkRatio();
        u0 = Mth.lerp(shrink, u0, centerU);
        u1 = Mth.lerp(shrink, u1, centerU);
        v0 = Mth.lerp(shrink, v0, centerV);
        v1 = Mth.lerp(shrink, v1, centerV);

        // The four corners are emitted in the order (x0, z0), (x0, z1), (x1, z1), (x1, z0). Each
        // has an upward normal and the same colour and light.
        consumer.addVertex(x0, y, z0).setColor(red, green, blue, alpha).setUv(u0, v0).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(x0, y, z1).setColor(red, green, blue, alpha).setUv(u0, v1).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(x1, y, z1).setColor(red, green, blue, alpha).setUv(u1, v1).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(x1, y, z0).setColor(red, green, blue, alpha).setUv(u1, v0).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
    }

    private static void trimFarChunks(int centerChunkX, int centerChunkZ, int chunkRadius) {
        // Chunks are removed only beyond the render radius plus padding. With radius 12, the limit
        // is 28 and its square is 784.
        int keepRadius = chunkRadius + CACHE_TRIM_PADDING;
        int keepRadiusSqr = keepRadius * keepRadius;
        Iterator<Map.Entry<Long, SurfaceChunk>> iterator = SURFACE_CHUNKS.entrySet().iterator();
        // Removal goes through the entry iterator, so each chunk is closed and removed while the
        // map is being walked.
        while (iterator.hasNext()) {
            SurfaceChunk chunk = iterator.next().getValue();
            int dx = chunk.chunkX - centerChunkX;
            int dz = chunk.chunkZ - centerChunkZ;
            if (dx * dx + dz * dz > keepRadiusSqr) {
                chunk.close();
                iterator.remove();
            }
        }
    }

    private static void queueDirtySections(net.minecraft.client.multiplayer.ClientLevel level, int chunkX, int chunkZ, int cameraY) {
        // The range spans from the lower to the higher of the sea and camera sections, plus one on
        // each side. With sea level 63 (section 3) and camera Y 100 (section 6), sections 2 to 7
        // are queued. The range is then clamped to the level's section limits.
        int seaSection = level.getSeaLevel() >> 4;
        int cameraSection = cameraY >> 4;
        int minSectionY = Math.max(level.getMinSection(), Math.min(seaSection, cameraSection) - 1);
        int maxSectionY = Math.min(level.getMaxSection(), Math.max(seaSection, cameraSection) + 1);
        for (int sy = minSectionY; sy <= maxSectionY; sy++) {
            long key = sectionKey(chunkX, sy, chunkZ);
            if (QUEUED_DIRTY_SECTIONS.add(key)) {
                DIRTY_SECTION_QUEUE.addLast(new SectionKey(chunkX, sy, chunkZ, key));
            }
        }
    }

    private static void markQueuedSectionsDirty(Minecraft mc) {
        for (int i = 0; i < MAX_DIRTY_SECTIONS_PER_TICK && !DIRTY_SECTION_QUEUE.isEmpty(); i++) {
            SectionKey section = DIRTY_SECTION_QUEUE.removeFirst();
            QUEUED_DIRTY_SECTIONS.remove(section.key);
            // Dirtying vanilla's sections lets them remesh and consult shouldRenderCustomTopFace
            // against the new surface data.
            mc.levelRenderer.setSectionDirty(section.x, section.y, section.z);
        }
    }

    private static long sectionKey(int x, int y, int z) {
        long key = ChunkPos.asLong(x, z);
        // Folds the section Y into the top 16 bits of the packed chunk key by XOR. Only the
        // dirty-section set uses this key.
        return key ^ ((long) y << 48);
    }

    /**
     * Resets the cache and queues and closes every GPU buffer. It also sets the cached centre back
     * to its sentinel, so the next tick runs a full scan.
     */
    private static void clearCache() {
        for (SurfaceChunk chunk : SURFACE_CHUNKS.values()) {
            chunk.close();
        }
        SURFACE_CHUNKS.clear();
        REBUILD_QUEUE.clear();
        DIRTY_SECTION_QUEUE.clear();
        QUEUED_CHUNKS.clear();
        QUEUED_DIRTY_SECTIONS.clear();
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
     * Answers from state that the tick has already cached, not by scanning the world. It returns
     * true only when the block's chunk lies within the cached radius circle and has a built
     * surface with at least one cell.
     */
    public static boolean shouldRenderCustomTopFace(BlockGetter level, BlockPos pos) {
        if (!enabled) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }

        int centerChunkX = cachedCenterChunkX;
        int centerChunkZ = cachedCenterChunkZ;
        int chunkRadius = cachedRenderChunkRadius;
        // Before the first tick has set a centre, the answer is always false.
        if (centerChunkX == Integer.MIN_VALUE || centerChunkZ == Integer.MIN_VALUE || chunkRadius <= 0) {
            return false;
        }

        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        int dx = chunkX - centerChunkX;
        int dz = chunkZ - centerChunkZ;
        if (dx * dx + dz * dz > chunkRadius * chunkRadius) {
            return false;
        }

        SurfaceChunk surfaceChunk = SURFACE_CHUNKS.get(ChunkPos.asLong(chunkX, chunkZ));
        return surfaceChunk != null && surfaceChunk.quadCount() > 0;
    }

    private static int getRenderChunkRadius(Minecraft mc) {
        if (mc.options == null) {
            return MIN_CHUNK_RADIUS;
        }
        // Uses the effective render distance, but never less than two chunks.
        return Math.max(MIN_CHUNK_RADIUS, mc.options.getEffectiveRenderDistance());
    }

    /**
     * Extracts one 8-bit channel. A shift of 24 gives alpha, 16 red, 8 green and 0 blue.
     */
    private static int colorComponent(int color, int shift) {
        return (color >> shift) & 0xFF;
    }

    private static int getLightColor(net.minecraft.client.multiplayer.ClientLevel level, BlockPos pos) {
        // Uses the packed lightmap form, with the block value in the low 16 bits and the sky value
        // in the high 16 bits.
        int current = LevelRenderer.getLightColor(level, pos);
        int above = LevelRenderer.getLightColor(level, pos.above());
        // Each channel takes the brighter of the cell and the block above it. A submerged cell
        // with less light of its own still picks up the light of the open block above.
        int block = Math.max(current & 0xFF, above & 0xFF);
        int sky = Math.max((current >> 16) & 0xFF, (above >> 16) & 0xFF);
        return block | (sky << 16);
    }

    /**
     * Owns the chunk's GPU buffer. The buffer is null when no cells were found, and close skips it
     * in that case.
     */
    private record SurfaceChunk(int chunkX, int chunkZ, int quadCount, VertexBuffer vertexBuffer) implements AutoCloseable {
        @Override
        public void close() {
            if (vertexBuffer != null) {
                vertexBuffer.close();
            }
        }
    }

    private record ChunkKey(int chunkX, int chunkZ, long key) {
    }

    private record SectionKey(int x, int y, int z, long key) {
    }

    private record ClipVolume(
            double r0x, double r0y, double r0z, double r0w,
            double r1x, double r1y, double r1z, double r1w,
            double r2x, double r2y, double r2z, double r2w,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            double centerX, double centerY, double centerZ
    ) {
        /**
         * Each minimum is 1 and each maximum is -1, so the box holds no point and the slot cannot
         * match anything. The zero rows map every point to the local origin.
         */
        private static final ClipVolume DISABLED = new ClipVolume(
                0.0D, 0.0D, 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, 0.0D,
                1.0D, 1.0D, 1.0D,
                -1.0D, -1.0D, -1.0D,
                0.0D, 0.0D, 0.0D
        );

        /**
         * Measured from the volume's world-space centre. DISABLED has no centre set and is never
         * sorted.
         */
        private double distanceSquaredTo(double x, double y, double z) {
            double dx = centerX - x;
            double dy = centerY - y;
            double dz = centerZ - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
