// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player on the client; in the stand-in host it
// follows its server player's position and look.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player implements CommandSource {
    private int underWaterTicks;

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** How far the eyes have got used to water: 0 on going under, 1 after 30 seconds under water. */
    public float getWaterVision() {
        return Math.min(1.0F, underWaterTicks / 600.0F);
    }

    @Override
    public void tick() {
        super.tick();
        underWaterTicks = isEyeInFluid(FluidTags.WATER) ? underWaterTicks + 1 : 0;
    }
}
