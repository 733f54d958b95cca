/*
 * A brass-styled GUI push button that keeps a Runnable and runs it from onPress, narrates with the
 * default button text, and paints itself in renderWidget with a dark frame, a face coloured by
 * state, a raised bevel and a centred label.
 */
package dev.belsatra.waterworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A brass push button that runs its action when pressed and shows its tooltip on hover. An
 * inactive button is drawn in dull grey and ignores presses.
 */
final class BrassButtonWidget extends AbstractButton {
    private final Runnable onPress;

    BrassButtonWidget(int x, int y, int width, int height, Component message, Runnable onPress, Component tooltip) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.setTooltip(Tooltip.create(tooltip));
    }

    @Override
    public void onPress() {
        this.onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        // Inactive wins over hover, so a hovered inactive button stays grey; a hovered active one
        // gets the lighter brass face.
        int face = !this.active ? 0xFF4A4C48 : this.isHovered ? 0xFFB08A48 : WaterworksGuiTheme.BRASS;
        // The whole rectangle is filled near-black first, and the inset face then leaves a
        // one-pixel dark border.
        graphics.fill(x, y, x + this.width, y + this.height, 0xFF05090B);
        graphics.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1, face);
        // Light top edge and dark bottom edge make the plate look raised.
        graphics.fill(x + 1, y + 1, x + this.width - 1, y + 2, this.active ? WaterworksGuiTheme.BRASS_LIGHT : 0xFF6A6C66);
        // The bottom bevel stays dark even when inactive.
        graphics.fill(x + 1, y + this.height - 2, x + this.width - 1, y + this.height - 1, WaterworksGuiTheme.BRASS_DARK);
        int textColor = this.active ? 0xFF1A1208 : 0xFF9A9C96;
        String text = this.getMessage().getString();
        int textWidth = Minecraft.getInstance().font.width(text);
        // Centring uses the measured width and a fixed 8-pixel text height: a 60×20 button with
        // 30-pixel text draws at x + 15, y + 6, without shadow.
        graphics.drawString(Minecraft.getInstance().font, text, x + (this.width - textWidth) / 2, y + (this.height - 8) / 2, textColor, false);
    }
}
