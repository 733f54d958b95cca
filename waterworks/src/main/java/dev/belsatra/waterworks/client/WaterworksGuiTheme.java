package dev.belsatra.waterworks.client;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shared drawing for the instrument screens: dark sea-green plates with brass trim. Everything is
 * built from fills, so no texture is needed; lines and circles are drawn pixel by pixel and cover
 * each pixel once, so translucent colours blend evenly.
 */
final class WaterworksGuiTheme {
    static final int BRASS = 0xFF8F6B32;
    static final int BRASS_LIGHT = 0xFFE0BC70;
    static final int BRASS_DARK = 0xFF4A3519;
    static final int STEEL = 0xFF24424B;
    static final int FACE = 0xEE0B171D;
    static final int TEXT = 0xFFF2F5EF;
    static final int TEXT_DIM = 0xFFB7C3BE;
    static final int AMBER = 0xFFD0A85E;

    private WaterworksGuiTheme() {
    }

    /**
     * The outer plate of a screen: a dark frame, a brass edge, the hull-green body and a rivet in
     * each corner.
     */
    static void screen(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF05090B);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, BRASS_DARK);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, BRASS);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF16282D);
        graphics.fill(x + 3, y + 3, x + width - 3, y + 4, 0xFF2E4C54);
        drawRivet(graphics, x + 7, y + 7);
        drawRivet(graphics, x + width - 8, y + 7);
        drawRivet(graphics, x + 7, y + height - 8);
        drawRivet(graphics, x + width - 8, y + height - 8);
    }

    /**
     * An inset instrument panel: steel border, dark face, a brass line along the top and a shadow
     * along the bottom.
     */
    static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, STEEL);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, FACE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, BRASS);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0xFF050B0E);
    }

    /**
     * A lighter, translucent panel for grouping inside another panel.
     */
    static void softPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0x8824424B);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x55183038);
    }

    /**
     * A 20 px band: the title in amber at the left, the subtitle dimmed at the right, closed by a
     * brass rule with a rivet at each end.
     */
    static void header(GuiGraphics graphics, int x, int y, int width, Component title, Component subtitle) {
        Font font = Minecraft.getInstance().font;
        panel(graphics, x, y, width, 20);
        graphics.fill(x + 4, y + 17, x + width - 4, y + 18, BRASS);
        drawRivet(graphics, x + 4, y + 17);
        drawRivet(graphics, x + width - 5, y + 17);
        graphics.drawString(font, title, x + 8, y + 6, AMBER, false);
        graphics.drawString(font, subtitle, x + width - 8 - font.width(subtitle), y + 6, TEXT_DIM, false);
    }

    /**
     * A round brass bezel of radius r with a dark face; the face starts 5 px inside the rim.
     */
    static void bezel(GuiGraphics graphics, int centerX, int centerY, int radius) {
        fillCircle(graphics, centerX, centerY, radius, BRASS_DARK);
        fillCircle(graphics, centerX, centerY, radius - 1, BRASS);
        fillCircle(graphics, centerX, centerY, radius - 3, BRASS_LIGHT);
        fillCircle(graphics, centerX, centerY, radius - 4, BRASS_DARK);
        fillCircle(graphics, centerX, centerY, radius - 5, 0xFF0E1E24);
    }

    /**
     * Fills a disc row by row; radius 0 is one pixel and radius 1 a plus sign.
     */
    static void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        if (radius < 0) {
            return;
        }
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.round(Math.sqrt(radius * radius - dy * dy));
            graphics.fill(centerX - dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
        }
    }

    /**
     * A one-pixel line from (x0, y0) to (x1, y1), both ends included.
     */
    static void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        Set<Long> pixels = new LinkedHashSet<>();
        linePixels(x0, y0, x1, y1, pixels);
        fillPixels(graphics, pixels, color);
    }

    /**
     * A two-pixel line: the one-pixel line plus its neighbour across the line's main direction.
     */
    static void drawThickLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        Set<Long> line = new LinkedHashSet<>();
        linePixels(x0, y0, x1, y1, line);
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        Set<Long> pixels = new LinkedHashSet<>(line);
        for (long pixel : line) {
            int x = (int) (pixel >> 32);
            int y = (int) pixel;
            pixels.add(steep ? pack(x + 1, y) : pack(x, y + 1));
        }
        fillPixels(graphics, pixels, color);
    }

    /**
     * A brass rivet of radius 2 with a light spot up and to the left.
     */
    static void drawRivet(GuiGraphics graphics, int x, int y) {
        fillCircle(graphics, x, y, 2, BRASS_DARK);
        fillCircle(graphics, x, y, 1, BRASS);
        graphics.fill(x - 1, y - 1, x, y, BRASS_LIGHT);
    }

    /**
     * Bresenham's line, collecting pixels into the set.
     */
    private static void linePixels(int x0, int y0, int x1, int y1, Set<Long> pixels) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        int x = x0;
        int y = y0;
        while (true) {
            pixels.add(pack(x, y));
            if (x == x1 && y == y1) {
                return;
            }
            int doubled = 2 * error;
            if (doubled >= dy) {
                error += dy;
                x += stepX;
            }
            if (doubled <= dx) {
                error += dx;
                y += stepY;
            }
        }
    }

    private static void fillPixels(GuiGraphics graphics, Set<Long> pixels, int color) {
        for (long pixel : pixels) {
            int x = (int) (pixel >> 32);
            int y = (int) pixel;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static long pack(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }
}
