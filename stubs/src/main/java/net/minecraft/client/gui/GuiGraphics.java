// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws the GUI (fills, lines, text) onto a
// java.awt.image.BufferedImage, GUI pixels scaled up by the window's GUI scale, so what a screen shows can be saved
// as a PNG. The image starts black, as a cleared frame.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final BufferedImage image;
    private final Graphics2D target;
    private final Deque<int[]> origins = new ArrayDeque<>();
    private int originX;
    private int originY;

    public GuiGraphics(Window window) {
        this(window.getGuiScaledWidth(), window.getGuiScaledHeight(), (int) window.getGuiScale());
    }

    public GuiGraphics(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.target = image.createGraphics();
        target.scale(scale, scale);
        target.setColor(Color.BLACK);
        target.fillRect(0, 0, guiWidth, guiHeight);
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** What has been drawn so far. */
    public BufferedImage image() {
        return image;
    }

    /** Host: moves the origin of what is drawn next by (x, y) GUI pixels, until {@link #popOrigin()}. */
    public void pushOrigin(int x, int y) {
        origins.push(new int[] {originX, originY});
        originX += x;
        originY += y;
    }

    public void popOrigin() {
        int[] previous = origins.pop();
        originX = previous[0];
        originY = previous[1];
    }

    /** Fills the rectangle between the corners (x1, y1) and (x2, y2), the far edges excluded; the colour is ARGB. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int width = Math.abs(x2 - x1);
        int height = Math.abs(y2 - y1);
        if (width == 0 || height == 0) {
            return;
        }
        target.setColor(new Color(argb, true));
        target.fillRect(originX + minX, originY + minY, width, height);
    }

    /** A one-pixel row from minX to maxX, both included. */
    public void hLine(int minX, int maxX, int y, int argb) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, argb);
    }

    /** A one-pixel column from minY to maxY, both included. */
    public void vLine(int x, int minY, int maxY, int argb) {
        fill(x, Math.min(minY, maxY), x + 1, Math.max(minY, maxY) + 1, argb);
    }

    /** Text with a shadow; answers the x where the text ends. */
    public int drawString(Font font, String text, int x, int y, int argb) {
        return drawString(font, text, x, y, argb, true);
    }

    public int drawString(Font font, Component text, int x, int y, int argb, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, argb, dropShadow);
    }

    /** Text whose top-left corner is (x, y); a shadow is the text again, a quarter as bright, one pixel down-right. */
    public int drawString(Font font, String text, int x, int y, int argb, boolean dropShadow) {
        if (dropShadow) {
            int shadow = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            font.draw(target, text, originX + x + 1, originY + y + 1, shadow);
        }
        font.draw(target, text, originX + x, originY + y, argb);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    /** Text with a shadow, centred on x. */
    public void drawCenteredString(Font font, Component text, int x, int y, int argb) {
        String string = text.getString();
        drawString(font, string, x - font.width(string) / 2, y, argb, true);
    }
}
