// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures and draws GUI text. Glyphs sit in cells 6 GUI
// pixels wide on 9-pixel lines; they are drawn with a monospaced java.awt font.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int ADVANCE = 6;
    private static final int BASELINE = 7;

    public final int lineHeight = 9;
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(8.5F);

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Draws the text with its top-left corner at (x, y), in GUI pixels of the target. */
    void draw(Graphics2D target, String text, int x, int y, int argb) {
        target.setFont(awtFont);
        target.setColor(new Color(argb, true));
        target.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int cell = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            String glyph = new String(Character.toChars(codePoint));
            float glyphWidth = (float) awtFont.getStringBounds(glyph, target.getFontRenderContext()).getWidth();
            target.drawString(glyph, x + cell * ADVANCE + (ADVANCE - 1 - glyphWidth) / 2.0F, (float) (y + BASELINE));
            cell++;
            offset += Character.charCount(codePoint);
        }
    }
}
