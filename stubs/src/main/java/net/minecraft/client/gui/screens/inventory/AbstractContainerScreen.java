// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: the screen of a menu.
// Its image (imageWidth x imageHeight) is centred in the GUI at (leftPos, topPos); the background comes from
// renderBg, the labels from renderLabels in coordinates relative to the image, and the inventory key closes it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The dimmed world, then the screen's own background. */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    /** The widgets, then the labels, drawn relative to (leftPos, topPos). */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pushOrigin(leftPos, topPos);
        renderLabels(guiGraphics, mouseX - leftPos, mouseY - topPos);
        guiGraphics.popOrigin();
    }

    protected abstract void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** The tooltip of the widget under the mouse, if it has one, above everything else. */
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (AbstractWidget widget : children()) {
            if (widget.getTooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                String text = widget.getTooltip().getMessage().getString();
                int boxWidth = font.width(text) + 6;
                int x = Math.min(mouseX + 12, width - boxWidth - 2);
                int y = Math.max(2, mouseY - 12);
                guiGraphics.fill(x - 1, y - 1, x + boxWidth + 1, y + 13, 0xF0100010);
                guiGraphics.fill(x, y, x + boxWidth, y + 12, 0xFF2A0B5C);
                guiGraphics.fill(x + 1, y + 1, x + boxWidth - 1, y + 11, 0xF0100010);
                guiGraphics.drawString(font, text, x + 3, y + 2, 0xFFFFFFFF, true);
                return;
            }
        }
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return false;
    }
}
