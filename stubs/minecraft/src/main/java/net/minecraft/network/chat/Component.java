// Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members the program calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Chat text: a literal or a translation key with arguments, followed by appended parts. */
public interface Component {
    /** The plain text; a translation shows its key, as the game does for a key with no translation. */
    String getString();

    MutableComponent copy();

    Style getStyle();

    /** The text laid out for display. */
    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
