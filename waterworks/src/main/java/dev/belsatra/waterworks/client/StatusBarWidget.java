/*
 * Provides the themed background strip for a row of instrument displays. setInstruments replaces
 * the held list with a copy of the given one, and renderWidget paints the panel across the
 * widget's bounds.
 */
package dev.belsatra.waterworks.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class StatusBarWidget extends AbstractWidget {
    private final List<InstrumentDisplayWidget> instruments = new ArrayList<>();

    StatusBarWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("screen.waterworks.status_strip"));
    }

    /**
     * The previous instruments are discarded and the new list is copied in, so the caller may
     * reuse its list afterwards.
     */
    void setInstruments(List<InstrumentDisplayWidget> newInstruments) {
        instruments.clear();
        instruments.addAll(newInstruments);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        WaterworksGuiTheme.panel(graphics, getX(), getY(), width, height);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // Narration reads the widget message built from the status_strip translation key.
        defaultButtonNarrationText(narrationElementOutput);
    }
}
