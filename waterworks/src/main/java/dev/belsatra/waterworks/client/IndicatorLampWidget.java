/*
 * Draws a 12×12 round lamp: a dark disc of radius 6, an inner disc of radius 4 in the given colour
 * when lit or a dim grey when unlit, and a 1-pixel highlight offset up and left while lit. The
 * owning screen sets colour and lit state through setState. The constructor's component serves as
 * both the tooltip and the narrated message.
 */
package dev.belsatra.waterworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class IndicatorLampWidget extends AbstractWidget {
    private int color = 0xFF9FD18B;
    private boolean lit;

    IndicatorLampWidget(int x, int y, Component tooltip) {
        super(x, y, 12, 12, tooltip);
        this.setTooltip(Tooltip.create(tooltip));
    }

    void setState(int color, boolean lit) {
        this.color = color;
        this.lit = lit;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        WaterworksGuiTheme.fillCircle(graphics, this.getX() + 6, this.getY() + 6, 6, 0xFF151515);
        WaterworksGuiTheme.fillCircle(graphics, this.getX() + 6, this.getY() + 6, 4, this.lit ? this.color : 0xFF34342E);
        if (this.lit) {
            WaterworksGuiTheme.fillCircle(graphics, this.getX() + 5, this.getY() + 5, 1, 0xCCF8E8A8);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
