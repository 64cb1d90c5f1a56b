// Stand-in for Minecraft's net.minecraft.network.chat.Style: only the members the program calls.
package net.minecraft.network.chat;

/** How text is shown; the stand-in keeps the font. */
public record Style(FontDescription font) {
    public static final Style EMPTY = new Style(FontDescription.DEFAULT);

    public Style withFont(FontDescription font) {
        return new Style(font);
    }
}
