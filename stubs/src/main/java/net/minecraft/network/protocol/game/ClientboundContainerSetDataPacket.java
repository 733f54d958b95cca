// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket: one synced menu value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
}
