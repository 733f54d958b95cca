// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: opens a menu on the
// client, with the extra data NeoForge adds for menu types built from a buffer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData)
        implements Packet<ClientGamePacketListener> {
}
