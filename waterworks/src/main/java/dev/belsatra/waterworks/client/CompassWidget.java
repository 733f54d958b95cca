/*
 * Draws a round compass for the GUI: a panel, a bezel, tick marks every 15 degrees, N/E/S/W
 * labels, a heading needle, arrows for wind and current, and a numeric heading readout. The owning
 * screen pushes values in through setData, and renderWidget reads those fields each frame. North
 * sits at the top. Heading turns clockwise from there, while the wind and current arrows use X as
 * screen right and Z as screen down.
 */
package dev.belsatra.waterworks.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class CompassWidget extends AbstractWidget {
    /**
     * Degrees clockwise from north, shown by the needle and the HDG text.
     */
    private float heading;
    /**
     * Wind and current components are integers. Only their direction affects the arrows, but a
     * vector with length 1 or less is not drawn.
     */
    private int windX;
    private int windZ;
    private int currentX;
    private int currentZ;

    CompassWidget(int x, int y, int size) {
        super(x, y, size, size, Component.translatable("screen.waterworks.compass"));
    }

    void setData(float heading, int windX, int windZ, int currentX, int currentZ) {
        this.heading = heading;
        this.windX = windX;
        this.windZ = windZ;
        this.currentX = currentX;
        this.currentZ = currentZ;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int cx = getX() + width / 2;
        // Centre raised 5 pixels to leave room for the heading text along the bottom edge.
        int cy = getY() + height / 2 - 5;
        // For a 100-pixel widget the radius is 44. Ticks then span 35 inward to 27 (major) or 31
        // (minor), cardinals sit at 20, and the needle, wind and current arrows are 26, 22 and 15
        // long.
        int radius = Math.min(width, height) / 2 - 6;

        WaterworksGuiTheme.panel(graphics, getX(), getY(), width, height);
        WaterworksGuiTheme.bezel(graphics, cx, cy, radius);
        WaterworksGuiTheme.fillCircle(graphics, cx, cy, radius - 7, 0xEE0B171D);
        for (int angle = 0; angle < 360; angle += 15) {
            // Subtracting 90 degrees moves angle 0 from screen right to the top, matching the
            // needle's convention.
            double radians = Math.toRadians(angle - 90.0D);
            int outerX = cx + (int) Math.round(Math.cos(radians) * (radius - 9));
            int outerY = cy + (int) Math.round(Math.sin(radians) * (radius - 9));
            // Every third tick (each 45 degrees) is longer and drawn gold.
            int innerRadius = radius - (angle % 45 == 0 ? 17 : 13);
            int innerX = cx + (int) Math.round(Math.cos(radians) * innerRadius);
            int innerY = cy + (int) Math.round(Math.sin(radians) * innerRadius);
            WaterworksGuiTheme.drawLine(graphics, innerX, innerY, outerX, outerY, angle % 45 == 0 ? 0xFFE0BC70 : 0xFF7F8E8B);
        }

        drawCardinal(graphics, font, cx, cy, radius, "N", 0, 0xFFD0A85E);
        drawCardinal(graphics, font, cx, cy, radius, "E", 90, 0xFFB7C3BE);
        drawCardinal(graphics, font, cx, cy, radius, "S", 180, 0xFFB7C3BE);
        drawCardinal(graphics, font, cx, cy, radius, "W", 270, 0xFFB7C3BE);

        drawNeedle(graphics, cx, cy, heading, radius - 18, 0xFFD0A85E, true);
        drawVector(graphics, cx, cy, windX, windZ, radius - 22, 0xFF9FD18B, "W");
        drawVector(graphics, cx, cy, currentX, currentZ, radius - 29, 0xFF69D2DF, "C");
        WaterworksGuiTheme.fillCircle(graphics, cx, cy, 4, 0xFF8F6B32);
        WaterworksGuiTheme.fillCircle(graphics, cx, cy, 2, 0xFFE0BC70);
        // Heading is rounded and zero-padded to three digits, so 7.4 shows as HDG 007. Locale.ROOT
        // keeps the digits independent of the user's locale.
        graphics.drawCenteredString(font, Component.literal("HDG " + String.format(Locale.ROOT, "%03.0f", heading)), cx, getY() + height - 17, 0xFFF2F5EF);
    }

    private static void drawCardinal(GuiGraphics graphics, Font font, int cx, int cy, int radius, String text, int angle, int color) {
        double radians = Math.toRadians(angle - 90.0D);
        int x = cx + (int) Math.round(Math.cos(radians) * (radius - 24));
        int y = cy + (int) Math.round(Math.sin(radians) * (radius - 24));
        graphics.drawCenteredString(font, Component.literal(text), x, y - 4, color);
    }

    private static void drawNeedle(GuiGraphics graphics, int cx, int cy, float degrees, int length, int color, boolean thick) {
        double radians = Math.toRadians(degrees);
        // sin drives X and minus cos drives Y, so 0 degrees points up and 90 points right. The
        // tail extends 10 pixels the opposite way.
        int tipX = cx + (int) Math.round(Math.sin(radians) * length);
        int tipY = cy - (int) Math.round(Math.cos(radians) * length);
        int tailX = cx - (int) Math.round(Math.sin(radians) * 10.0D);
        int tailY = cy + (int) Math.round(Math.cos(radians) * 10.0D);
        if (thick) {
            WaterworksGuiTheme.drawThickLine(graphics, tailX, tailY, tipX, tipY, color);
        } else {
            WaterworksGuiTheme.drawLine(graphics, tailX, tailY, tipX, tipY, color);
        }
        WaterworksGuiTheme.fillCircle(graphics, tipX, tipY, 2, color);
    }

    private static void drawVector(GuiGraphics graphics, int cx, int cy, int scaledX, int scaledZ, int length, int color, String label) {
        // Magnitude is used only to normalise, so each arrow has a fixed length whatever the
        // strength. (1, 0) has magnitude 1 and is skipped, while (2, 0) draws a full-length arrow
        // pointing right.
        double magnitude = Math.sqrt(scaledX * scaledX + scaledZ * scaledZ);
        if (magnitude <= 1.0D) {
            return;
        }
        double dx = scaledX / magnitude;
        double dz = scaledZ / magnitude;
        int tipX = cx + (int) Math.round(dx * length);
        int tipY = cy + (int) Math.round(dz * length);
        int tailX = cx - (int) Math.round(dx * 7.0D);
        int tailY = cy - (int) Math.round(dz * 7.0D);
        WaterworksGuiTheme.drawThickLine(graphics, tailX, tailY, tipX, tipY, color);
        WaterworksGuiTheme.fillCircle(graphics, tipX, tipY, 2, color);
        // The label sits just right of and above the arrow tip.
        graphics.drawString(Minecraft.getInstance().font, Component.literal(label), tipX + 3, tipY - 4, color, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }
}
