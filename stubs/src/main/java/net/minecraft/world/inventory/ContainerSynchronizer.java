// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerSynchronizer: carries a server menu's changes to
// the client's copy of the menu.
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
