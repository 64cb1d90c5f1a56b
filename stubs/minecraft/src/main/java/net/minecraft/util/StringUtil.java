// Stand-in for Minecraft's net.minecraft.util.StringUtil: only the members the program calls.
package net.minecraft.util;

/** Text helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    /** The text without the characters chat does not allow: control characters, delete and the section sign. */
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') out.append(c);
        return out.toString();
    }
}
