// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only the members the program calls.
package net.minecraft.util;

/** Text laid out for display, as a font splits or prepares it. */
public interface FormattedCharSequence {
    String text();
}
