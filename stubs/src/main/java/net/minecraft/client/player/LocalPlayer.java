// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player on the client; in the stand-in host it
// follows its server player's position and look.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSource;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player implements CommandSource {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public ClientLevel clientLevel() {
        return (ClientLevel) level();
    }
}
