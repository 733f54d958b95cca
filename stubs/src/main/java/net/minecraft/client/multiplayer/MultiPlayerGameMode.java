// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's actions sent to the server.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** A menu button was clicked: the server's menu acts on it. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.getServerPlayer().handleContainerButtonClick(containerId, buttonId);
    }
}
