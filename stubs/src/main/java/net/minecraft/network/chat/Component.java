// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text, literal or translated through the
// loaded language files.
package net.minecraft.network.chat;

public interface Component {
    /** The text as a player reads it: translation keys resolved, siblings appended. */
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
