/*
 * Draws a themed panel that lists label and value rows of ship information. setRows replaces the
 * rows wholesale. Each render pass stacks the rows from the top at a fixed 23-pixel pitch, with no
 * scrolling or clipping of its own, so the widget height has to fit the rows it is given.
 */
package dev.belsatra.waterworks.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class ShipInfoPanelWidget extends AbstractWidget {
    private final List<Row> rows = new ArrayList<>();

    ShipInfoPanelWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("screen.waterworks.ship_info"));
    }

    /**
     * Copies the given rows into its own list, so later changes to the caller's list do not show
     * until setRows is called again.
     */
    void setRows(List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        WaterworksGuiTheme.panel(graphics, getX(), getY(), width, height);
        int y = getY() + 8;
        for (Row row : rows) {
            // Each row gets an 18-pixel dark band, a 6-by-6 icon square at its left, the label on
            // the upper line and the value 9 pixels below it.
            graphics.fill(getX() + 6, y - 2, getX() + width - 6, y + 16, 0xEE1B171D);
            graphics.fill(getX() + 8, y + 3, getX() + 14, y + 9, row.iconColor());
            graphics.drawString(font, row.label(), getX() + 19, y - 1, 0xFFB7C3BE, false);
            graphics.drawString(font, row.value(), getX() + 19, y + 8, row.valueColor(), false);
            y += 23;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }

    record Row(Component label, Component value, int iconColor, int valueColor) {
    }
}
