// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's item stacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>();

    public Inventory(Player player) {
        this.player = player;
    }

    /** Merges the stack into a stack of the same item, else keeps it as a new stack. */
    public void placeItemBackInInventory(ItemStack stack) {
        for (ItemStack held : items) {
            if (!stack.isEmpty() && held.getItem() == stack.getItem()) {
                held.grow(stack.getCount());
                stack.setCount(0);
                return;
            }
        }
        if (!stack.isEmpty()) {
            items.add(stack.copy());
            stack.setCount(0);
        }
    }

    public int countItem(net.minecraft.world.item.Item item) {
        return items.stream().filter(stack -> stack.getItem() == item).mapToInt(ItemStack::getCount).sum();
    }
}
