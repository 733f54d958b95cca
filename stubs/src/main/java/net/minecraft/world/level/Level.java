// Stand-in for Minecraft's net.minecraft.world.level.Level: a world of chunks, block entities and entities that
// records the sounds, particles and explosions it is asked for.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /**
     * Every dimension here spans -64 to 320; Minecraft takes the range from the dimension type.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private Holder<Biome> biome = Biomes.holder(Biomes.OCEAN);

    /** What the world was asked to play, spawn and blow up; the stand-in host's record of effects. */
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    public final List<SpawnedParticle> spawnedParticles = new ArrayList<>();
    public final List<Vec3> explosions = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public int getMinBuildHeight() {
        return MIN_Y;
    }

    @Override
    public int getMaxBuildHeight() {
        return MIN_Y + HEIGHT;
    }

    public int getSectionsCount() {
        return HEIGHT >> 4;
    }

    public int getMinSection() {
        return MIN_Y >> 4;
    }

    public int getMaxSection() {
        return getMinSection() + getSectionsCount();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    /** The chunk at chunk coordinates, loaded (created empty) on first access. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // Unlike Minecraft, a chunk not yet known is made empty on the spot rather than loaded or
        // generated.
        return chunks.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ),
                key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** Forgets a loaded chunk (the client drops one that left its view). */
    public void dropChunk(ChunkPos pos) {
        chunks.remove(ChunkPos.asLong(pos.x, pos.z));
    }

    public java.util.Collection<LevelChunk> getLoadedChunks() {
        return chunks.values();
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // An absent chunk reads as air without being created, where Minecraft's Level would load
        // it.
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState old = getChunkAt(pos).setBlockState(pos, state, false);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        // Sable's hook: a change in a ship's plot updates that ship.
        LevelPlot plot = SubLevelContainer.getContainer(this).getPlot(new ChunkPos(pos));
        if (plot != null) {
            plot.onBlockChange(pos.immutable(), now);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, now, flags);
        }
        // Only NeoForge's neighbour-notify event is posted; unlike Minecraft, no neighbour is
        // updated and no shapes are updated.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) {
            NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos.immutable(), now));
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // Minecraft fires a break level event and can drop loot; here only a sound is recorded and
        // dropBlock is ignored.
        playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Tells viewers that a block changed; the stand-in base world has none. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each call scans the column from the top, where Minecraft reads a stored heightmap.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public boolean canSeeSky(BlockPos pos) {
        // Minecraft decides this by whether sky light is at full strength.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public float getTimeOfDay(float partialTick) {
        // A straight fraction of the day here, 0.25 at day time 6000; Minecraft bends it along the
        // dimension type's curve and ignores partialTick.
        return ((dayTime % 24000L) + partialTick) / 24000.0F;
    }

    /** How bright the sky is, 0.2 at midnight to 1.0 at noon (day time 6000), dimmed by rain. */
    public float getSkyDarken(float partialTick) {
        float daylight = 0.5F + 0.5F * Mth.cos((getTimeOfDay(partialTick) - 0.25F) * (float) (Math.PI * 2.0D));
        return (0.2F + 0.8F * daylight) * (1.0F - 0.3F * getRainLevel(partialTick));
    }

    public int getBrightness(net.minecraft.world.level.LightLayer layer, BlockPos pos) {
        // Light is all or nothing here and block light is always 0; Minecraft reads both layers
        // from its light engine.
        return layer == net.minecraft.world.level.LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The player argument is ignored; on a server Minecraft leaves that player out of those
        // who hear the sound.
        playedSounds.add(new PlayedSound(new Vec3(x, y, z), sound, source, volume, pitch));
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        spawnedParticles.add(new SpawnedParticle(particle, new Vec3(x, y, z), new Vec3(dx, dy, dz), 1));
    }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay));
    }

    /** Fluid ticks still waiting; the stand-in fluids do not spread, so a due tick is dropped. */
    public List<ScheduledTick> getScheduledTicks() {
        return scheduledTicks;
    }

    /**
     * A plain explosion: a block within the radius is removed when the blast reaches it with more power than half
     * its blast resistance. The blast starts with the radius as its power and, along the line from the centre,
     * loses half the resistance of every other block or fluid it passes (water: 100).
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explosions.add(new Vec3(x, y, z));
        // Any interaction but NONE breaks blocks alike; Minecraft also uses game rules, random
        // rays, item drops and entity damage.
        if (interaction != ExplosionInteraction.NONE) {
            int r = Mth.ceil(radius);
            BlockPos center = BlockPos.containing(x, y, z);
            List<BlockPos> reached = new ArrayList<>();
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                BlockState state = getBlockState(pos);
                if (!state.isAir() && state.getFluidState().isEmpty() && Vec3.atCenterOf(pos).distanceToSqr(x, y, z) <= radius * radius
                        && blastResistance(pos) < 2.0F * (radius - blastLoss(x, y, z, pos))) {
                    reached.add(pos.immutable());
                }
            }
            reached.forEach(pos -> setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
        }
        playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4.0F, 1.0F);
    }

    /** Half the resistance of every block the line from the point to the target's centre passes before the target. */
    private float blastLoss(double x, double y, double z, BlockPos target) {
        Vec3 to = Vec3.atCenterOf(target);
        int steps = Math.max(1, Mth.ceil(Math.sqrt(to.distanceToSqr(x, y, z)) * 4.0D));
        Set<BlockPos> passed = new HashSet<>();
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            passed.add(BlockPos.containing(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t));
        }
        passed.remove(target);
        float loss = 0.0F;
        for (BlockPos pos : passed) {
            loss += blastResistance(pos) / 2.0F;
        }
        return loss;
    }

    /** A block's blast resistance, or water's where the block holds water. */
    private float blastResistance(BlockPos pos) {
        BlockState state = getBlockState(pos);
        float resistance = state.getBlock().getExplosionResistance();
        return state.getFluidState().isEmpty() ? resistance : Math.max(resistance, Blocks.WATER.getExplosionResistance());
    }

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public abstract List<? extends Player> players();

    /** Advances time, then ticks what is in the world. */
    protected void tickWorld() {
        gameTime++;
        // Day time always advances here; Minecraft holds it when the daylight cycle game rule is
        // off.
        dayTime++;
        tickContents();
    }

    /** Drops due fluid ticks (the stand-in fluids do not spread), then ticks entities and block entities. */
    protected void tickContents() {
        scheduledTicks.removeIf(tick -> tick.dueTick() <= gameTime);
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state,
                    (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    public record PlayedSound(Vec3 position, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public record SpawnedParticle(ParticleOptions particle, Vec3 position, Vec3 delta, int count) {
    }

    public record ScheduledTick(BlockPos pos, Fluid fluid, long dueTick) {
    }
}
