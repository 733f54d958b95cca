// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private int permissionLevel;
    private int containerCounter;
    /** The link to this player's client; null while no client is attached in this process. */
    public Connection connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Host setting: 2 lets the player run operator commands such as /wwphysics. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /**
     * NeoForge's openMenu: builds the server menu, then sends the client the menu type, title and the extra data the
     * writer puts in the buffer; the menu's data slots are synced to the client from then on.
     */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf();
        extraDataWriter.accept(extraData);
        containerMenu = menu;
        if (connection != null) {
            connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), extraData));
        }
        menu.setSynchronizer((changed, id, value) -> {
            if (connection != null) {
                connection.send(new ClientboundContainerSetDataPacket(changed.containerId, id, value));
            }
        });
        return OptionalInt.of(menu.containerId);
    }

    /** A menu button was clicked on the client (the game's container-button-click packet). */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (containerMenu != null && containerMenu.containerId == containerId && containerMenu.stillValid(this)
                && containerMenu.clickMenuButton(this, buttonId)) {
            containerMenu.broadcastChanges();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) {
            if (containerMenu.stillValid(this)) {
                containerMenu.broadcastChanges();
            } else {
                containerMenu.removed(this);
                containerMenu = null;
            }
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, this);
    }
}
