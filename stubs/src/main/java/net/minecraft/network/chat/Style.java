// Stand-in for Minecraft's net.minecraft.network.chat.Style: the colour and flags of a piece of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color) {
    public static final Style EMPTY = new Style(null);
}
