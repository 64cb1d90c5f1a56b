// Stand-in for Minecraft's net.minecraft.client.gui.Font: only the members the program calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a fixed advance of 6 pixels per character and 9-pixel lines; it holds no glyphs to draw. */
public class Font {
    private static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Breaks the text into lines no wider than maxWidth, at spaces where it can; a word wider than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                String line = rest.substring(0, cut > 0 ? cut : perLine);
                lines.add(() -> line);
                rest = rest.substring(cut > 0 ? cut + 1 : perLine);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }

    /** Lays the text out for drawing; the stand-in has no glyphs, so the result visits nothing. */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
            boolean includeEmpty, int backgroundColor) {
        return visitor -> {
        };
    }

    public enum DisplayMode {
        NORMAL
    }

    public interface GlyphVisitor {
        default void acceptRenderable(TextRenderable renderable) {
        }
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }
}
