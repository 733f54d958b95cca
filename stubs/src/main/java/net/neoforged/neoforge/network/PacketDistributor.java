// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads to players' clients (through
// each player's connection) or from the client to the server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload extra : payloads) {
            send(player, extra);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    /** From the client: the payload goes to the server as sent by the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send serverbound payloads while not connected");
        }
        connection.sendPayload(payload);
        for (CustomPacketPayload extra : payloads) {
            connection.sendPayload(extra);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Runs the payload through its codec and back at once and sends the copy; NeoForge sends
        // the payload itself and encodes it when the connection writes it.
        CustomPacketPayload decoded = NetworkRegistry.encodeAndDecode(payload, true);
        if (player.connection != null) {
            player.connection.send(new ClientboundCustomPayloadPacket(decoded));
        }
    }
}
