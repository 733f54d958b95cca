// Stand-in for Minecraft's net.minecraft.commands.CommandSource: who reads a command's feedback.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
