// Stand-in for Minecraft's net.minecraft.network.Connection: the link from the server to one player's client; the
// in-process client of the stand-in host receives the packets sent through it.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

@FunctionalInterface
public interface Connection {
    void send(Packet<?> packet);
}
