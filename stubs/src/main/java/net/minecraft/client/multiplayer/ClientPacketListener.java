// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client end of a player's
// connection in the in-process stand-in host; applies what the server sends and sends the client's packets back.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.level.block.entity.BlockEntity;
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
            minecraft.level.syncBlockState(update.pos(), update.blockState(), minecraft.player.position());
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

    /** The client sends a payload to the server: it is encoded, decoded and handled there as sent by this player. */
    public void sendPayload(CustomPacketPayload payload) {
        NetworkRegistry.handle(NetworkRegistry.encodeAndDecode(payload, false), false, serverPlayer);
    }
}
