// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client end of a player's
// connection in the in-process stand-in host; applies what the server sends and sends the client's packets back.
// It also plays the server's chunk tracking for the player: the chunks around the player arrive and leave.
package net.minecraft.client.multiplayer;

import java.util.List;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements Connection {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** The server-side player this client plays as. */
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** A packet from the server arrives. */
    @Override
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.handle(custom.payload(), true, minecraft.player);
        } else if (packet instanceof ClientboundBlockUpdatePacket update) {
            // A change in a chunk the client does not hold yet: the server sends that chunk first, if in view.
            if (minecraft.level.hasChunkAt(update.pos())) {
                minecraft.level.syncBlockState(update.pos(), update.blockState(), minecraft.player.position());
            } else if (inView(new ChunkPos(update.pos()))) {
                receiveChunk(serverPlayer.serverLevel().getChunkAt(update.pos()));
            }
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity blockEntity = minecraft.level.getBlockEntity(data.pos());
            if (blockEntity != null) {
                blockEntity.onDataPacket(data, HolderLookup.Provider.EMPTY);
            }
        } else if (packet instanceof ClientboundOpenScreenPacket open) {
            AbstractContainerMenu menu = open.type().constructor() instanceof IContainerFactory<?> factory
                    ? factory.create(open.containerId(), minecraft.player.getInventory(), open.extraData())
                    : open.type().create(open.containerId(), minecraft.player.getInventory());
            minecraft.player.containerMenu = menu;
            minecraft.openMenuScreen(menu, open.title());
        } else if (packet instanceof ClientboundContainerSetDataPacket data) {
            AbstractContainerMenu menu = minecraft.player.containerMenu;
            if (menu != null && menu.containerId == data.containerId()) {
                menu.setData(data.id(), data.value());
            }
        }
    }

    /**
     * The server's chunk tracking for this player: a chunk within the client's render distance of the player (and a
     * Sable plot, which Sable sends wherever it is) arrives; one that falls out of it is forgotten, after
     * ChunkEvent.Unload.
     */
    public void trackChunks() {
        ClientLevel level = minecraft.level;
        for (LevelChunk chunk : List.copyOf(level.getLoadedChunks())) {
            if (!inView(chunk.getPos())) {
                NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
                level.dropChunk(chunk.getPos());
            }
        }
        for (LevelChunk chunk : List.copyOf(serverPlayer.serverLevel().getLoadedChunks())) {
            if (!level.hasChunk(chunk.getPos().x, chunk.getPos().z) && inView(chunk.getPos())) {
                receiveChunk(chunk);
            }
        }
    }

    private boolean inView(ChunkPos pos) {
        ChunkPos center = new ChunkPos(minecraft.player.blockPosition());
        return SubLevelContainer.getContainer(minecraft.level).getPlot(pos) != null
                || Math.max(Math.abs(pos.x - center.x), Math.abs(pos.z - center.z)) <= minecraft.options.getEffectiveRenderDistance();
    }

    /** A chunk arrives: the client copies its blocks and block entities, then ChunkEvent.Load is posted. */
    private void receiveChunk(LevelChunk chunk) {
        ClientLevel level = minecraft.level;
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
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunk(chunk.getPos().x, chunk.getPos().z), level));
    }

    /** The client sends a payload to the server: it is encoded, decoded and handled there as sent by this player. */
    public void sendPayload(CustomPacketPayload payload) {
        NetworkRegistry.handle(NetworkRegistry.encodeAndDecode(payload, false), false, serverPlayer);
    }
}
