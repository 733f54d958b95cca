// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field. While focused it takes
// typed characters and the editing keys (Backspace, Delete, arrows, Home, End); every change of its text goes to
// its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xFFE0E0E0;
    /** The text colour of a box that cannot be edited; the boxes here always can. */
    private int textColorUneditable = 0xFF707070;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text, cut to the maximum length, and puts the cursor at its end. */
    public void setValue(String text) {
        String cut = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = cut.length();
        changeValue(cut);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            changeValue(value.substring(0, maxLength));
            cursor = Math.min(cursor, maxLength);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextColorUneditable(int textColorUneditable) {
        this.textColorUneditable = textColorUneditable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    /** A box that cannot lose focus stays focused. */
    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    /** A click inside focuses the box and moves the cursor to the clicked character. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive() || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        setFocused(true);
        int column = (int) Math.round((mouseX - textX()) / font.width("_"));
        cursor = Math.max(0, Math.min(value.length(), column));
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint) || codePoint == '\u00A7') {
            return false;
        }
        if (value.length() < maxLength) {
            String text = value.substring(0, cursor) + codePoint + value.substring(cursor);
            cursor++;
            changeValue(text);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // There is no selection, Shift, Ctrl shortcut, copy or paste handling here, unlike
        // Minecraft's EditBox.
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    String text = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changeValue(text);
                }
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) {
                    changeValue(value.substring(0, cursor) + value.substring(cursor + 1));
                }
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void changeValue(String text) {
        // The responder hears only an actual change here; Minecraft's setValue calls it every
        // time.
        boolean changed = !text.equals(value);
        value = text;
        if (changed && responder != null) {
            responder.accept(text);
        }
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        if (bordered) {
            guiGraphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            guiGraphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int textY = bordered ? y + (height - 8) / 2 : y;
        // The whole value is drawn without scrolling or clipping, unlike Minecraft, which draws
        // only the part that fits the box.
        guiGraphics.drawString(font, value, textX(), textY, textColor, true);
        // The cursor here is a steady bar; Minecraft's blinks and is an underscore at the end of
        // the text.
        if (isFocused()) {
            int cursorX = textX() + font.width(value.substring(0, cursor));
            guiGraphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        narrationElementOutput.add(NarratedElementType.TITLE, Component.literal(getMessage().getString() + ": " + value));
    }
}
