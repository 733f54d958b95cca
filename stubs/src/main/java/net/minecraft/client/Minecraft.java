// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client. It starts with no world; the stand-in host
// joins it to a player on the in-process server, after which it mirrors that player's level and runs client ticks.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private ClientPacketListener connection;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private DeltaTracker timer = DeltaTracker.of(1.0F);

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Host: joins the client to a player on the in-process server. The client copies the player's level, block
     * entities included, and from then on receives what the server sends that player.
     */
    public void joinServer(ServerPlayer serverPlayer) {
        ServerLevel serverLevel = serverPlayer.serverLevel();
        level = new ClientLevel(serverLevel.dimension());
        level.setGameTime(serverLevel.getGameTime());
        for (LevelChunk chunk : serverLevel.getLoadedChunks()) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int index = 0; index < sections.length; index++) {
                if (sections[index].hasOnlyAir()) {
                    continue;
                }
                int baseY = chunk.getSectionYFromSectionIndex(index) << 4;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            var state = sections[index].getBlockState(x, y, z);
                            if (!state.isAir()) {
                                level.setBlock(new BlockPos(chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z), state, 0);
                            }
                        }
                    }
                }
            }
            for (BlockEntity serverBlockEntity : chunk.getBlockEntities().values()) {
                BlockEntity clientBlockEntity = level.getBlockEntity(serverBlockEntity.getBlockPos());
                if (clientBlockEntity != null) {
                    clientBlockEntity.handleUpdateTag(serverBlockEntity.getUpdateTag(HolderLookup.Provider.EMPTY), HolderLookup.Provider.EMPTY);
                }
            }
        }
        player = new LocalPlayer(level, serverPlayer.getScoreboardName());
        followServerPlayer(serverPlayer);
        level.addFreshEntity(player);
        connection = new ClientPacketListener(this, serverPlayer);
        gameMode = new MultiPlayerGameMode(connection);
        serverPlayer.connection = connection;
        ClientCommandHandler.init();
    }

    private void followServerPlayer(ServerPlayer serverPlayer) {
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
    }

    /** Opens the screen of a menu the server opened; screens come with the client GUI. */
    public void openMenuScreen(AbstractContainerMenu menu, Component title) {
    }

    /** One client tick: the clock and the player follow the server, then the client level ticks. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null && connection != null) {
            level.setGameTime(connection.getServerPlayer().level().getGameTime());
            followServerPlayer(connection.getServerPlayer());
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
