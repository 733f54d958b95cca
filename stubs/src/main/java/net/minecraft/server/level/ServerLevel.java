// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a dimension run by the server; tick(...) is the
// world's tick (the mod's mixin hooks its end).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(server.getSaveFiles(dimension));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        tickWorld();
    }

    /** Sends particles to the players of this level; answers how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        spawnedParticles.add(new SpawnedParticle(particle, new Vec3(x, y, z), new Vec3(xDist, yDist, zDist), count));
        return players().size();
    }

    /** The players' clients get the new state, and the block entity's update packet if it has one. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<ClientGamePacketListener> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
        for (ServerPlayer player : players()) {
            if (player.connection != null) {
                player.connection.send(new ClientboundBlockUpdatePacket(pos.immutable(), newState));
                if (data != null) {
                    player.connection.send(data);
                }
            }
        }
    }

    /** Saves the dimension's data (the world's "files" are kept by the server). */
    public void save() {
        dataStorage.save();
    }
}
