// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the mouse.
package net.minecraft.client;

public class MouseHandler {
}
