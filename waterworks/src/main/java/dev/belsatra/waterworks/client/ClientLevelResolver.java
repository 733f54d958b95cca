/*
 * Returns the client's loaded level, or null when there is no client instance or no world is
 * loaded.
 */
package dev.belsatra.waterworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ClientLevelResolver {
    private ClientLevelResolver() {
    }

    @Nullable
    public static Level currentLevel() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null ? minecraft.level : null;
    }
}
