// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a packet for a listener of one side.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
