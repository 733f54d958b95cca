// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: literal or translatable text with a
// style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // Only colour codes change the style here; Minecraft also applies bold, italic and the
        // other flags, and RESET clears the style.
        if (formatting.isColor()) {
            style = new Style(formatting);
        }
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : Language.getInstance().format(key, args));
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Style is left out of equality here, though Minecraft's components compare it.
        return o instanceof MutableComponent other && java.util.Objects.equals(other.literal, literal)
                && java.util.Objects.equals(other.key, key) && Arrays.equals(other.args, args) && other.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
