/*
 * Draws a themed panel with a label on the top row, a value line beneath it, and a small status
 * lamp in the top-right corner. setDisplay replaces all four values at once, and the value shows
 * "--" until it is first set. Narration uses the widget message given at construction, which
 * setDisplay does not change.
 */
package dev.belsatra.waterworks.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class InstrumentDisplayWidget extends AbstractWidget {
    private Component label;
    private Component value;
    private int lampColor;
    private boolean lampLit;

    InstrumentDisplayWidget(int x, int y, int width, int height, Component label) {
        super(x, y, width, height, label);
        this.label = label;
        this.value = Component.literal("--");
        this.lampColor = 0xFF9FD18B;
    }

    void setDisplay(Component label, Component value, int lampColor, boolean lampLit) {
        this.label = label;
        this.value = value;
        this.lampColor = lampColor;
        this.lampLit = lampLit;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        WaterworksGuiTheme.panel(graphics, this.getX(), this.getY(), this.width, this.height);
        graphics.drawString(font, this.label, this.getX() + 5, this.getY() + 4, 0xFFB7C3BE, false);
        graphics.drawString(font, this.value, this.getX() + 5, this.getY() + 15, 0xFFF2F5EF, false);
        // The lamp is centred 8 pixels in from the right and top edges with radius 3, and is drawn
        // dark grey when unlit.
        WaterworksGuiTheme.fillCircle(graphics, this.getX() + this.width - 8, this.getY() + 8, 3, this.lampLit ? this.lampColor : 0xFF303030);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
