// Stand-in for Minecraft's net.minecraft.client.Options: the client's settings and key bindings.
package net.minecraft.client;

public class Options {
}
