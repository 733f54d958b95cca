// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures and draws text.
package net.minecraft.client.gui;

public class Font {
}
