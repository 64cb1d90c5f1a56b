// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only the members the program calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A component that more parts can be appended to. */
public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String part) {
        return append(Component.literal(part));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key != null ? key : text);
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }

    /**
     * The text as the stand-in client prints it, with no language file: like getString, but a translation's key is
     * followed by its arguments, if any, in brackets.
     */
    public String getPrintedString() {
        StringBuilder out = new StringBuilder(key != null ? key : text);
        if (key != null && args.length > 0) {
            out.append(" [");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) out.append(", ");
                out.append(args[i] instanceof MutableComponent arg ? arg.getPrintedString() : String.valueOf(args[i]));
            }
            out.append(']');
        }
        for (Component part : siblings) out.append(part instanceof MutableComponent sibling ? sibling.getPrintedString() : part.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Style is left out of equals and hashCode here, unlike Minecraft, whose components also
        // compare and hash their style, so two texts differing only in font are equal in this
        // stub.
        return other instanceof MutableComponent component && Objects.equals(text, component.text)
            && Objects.equals(key, component.key) && Arrays.equals(args, component.args)
            && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings);
    }

    @Override
    public String toString() {
        return key != null ? "translation{key='" + key + "', args=" + Arrays.toString(args) + "}" + siblings
            : "literal{" + text + "}" + siblings;
    }
}
