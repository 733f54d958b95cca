// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: what part of a GUI element a
// narration line tells.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    USAGE
}
