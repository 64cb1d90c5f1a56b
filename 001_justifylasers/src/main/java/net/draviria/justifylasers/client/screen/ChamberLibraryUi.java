/*
 * Static drawing helpers shared by the library screens: a framed shell with title and subtitle, a
 * side panel, status colours, width-limited text and a list Row button. Row and lines keep text
 * inside a pixel width through clipped, which measures text with ChamberScreen.textWidth and adds
 * an ellipsis. The class has a private constructor and is never instantiated.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class ChamberLibraryUi {
    static void shell(final GuiGraphicsExtractor c, final String title, final String subtitle) {
        c.fill(40, 30, 920, 501, 0xf00c151e);
        c.fill(40, 30, 920, 32, 0xff63cbdc);
        c.fill(40, 102, 920, 103, 0xff283c47);
        ChamberScreen.label(c, ChamberClient.text(title), 64, 49, 29, 0xffeff8fa, 530);
        ChamberScreen.label(c, subtitle, 65, 86, 12, 0xffa6bdc6, 545);
    }

    static void panel(final GuiGraphicsExtractor c) {
        c.fill(545, 151, 896, 462, 0xff14222d);
        c.fill(545, 151, 547, 462, 0xff355c69);
    }

    /**
     * Maps status strings to colours; any status not listed falls back to the default blue-grey.
     */
    static int color(final String status) {
        return switch (status) {
            case "approved" -> 0xff9cdec8;
            case "pending" -> 0xffeed193;
            case "rejected", "hidden" -> 0xffffb29f;
            default -> 0xffa5bfce;
        };
    }

    /**
     * Returns the value unchanged if it fits. Otherwise it drops one code point at a time from the
     * end until the text plus "…" fits, so surrogate pairs are never split. If nothing fits, end
     * reaches 0 and only "…" is returned.
     */
    static String clipped(final String value, final int size, final int width) {
        if (ChamberScreen.textWidth(value, size) <= width) return value;
        int end = value.length();
        while (end > 0 && ChamberScreen.textWidth(value.substring(0, end) + "…", size) > width)
            end = value.offsetByCodePoints(end, -1);
        return value.substring(0, end) + "…";
    }

    /**
     * Greedy word wrap: words join the current row while the row still fits the width, and an
     * overflowing word starts a new row. Rows are size+5 pixels apart, so size 12 puts rows at y,
     * y+17 and y+34. On the last allowed row (count-1), all remaining words are appended and
     * clipped with an ellipsis, and drawing stops.
     */
    static void lines(final GuiGraphicsExtractor c, final String value, final int x, final int y, final int width, final int size, final int count, final int color) {
        // Newlines become spaces and runs of whitespace are split. An empty value yields one empty
        // word, so nothing is drawn.
        String[] words = value.replace('\n', ' ').split("\\s+");
        String line = "";
        int row = 0;
        for (int i = 0; i < words.length; i++) {
            String next = line.isEmpty() ? words[i] : line + " " + words[i];
            // The !line.isEmpty() check always accepts the first word of a row, even if that word
            // alone is wider than width.
            if (!line.isEmpty() && ChamberScreen.textWidth(next, size) > width) {
                if (row == count - 1) {
                    ChamberScreen.label(c, clipped(line + " " + String.join(" ", Arrays.copyOfRange(words, i, words.length)), size, width), x, y + row * (size + 5), size, color, width);
                    return;
                }
                ChamberScreen.label(c, line, x, y + row++ * (size + 5), size, color, width);
                line = words[i];
            } else line = next;
        }
        if (!line.isEmpty()) ChamberScreen.label(c, clipped(line, size, width), x, y + row * (size + 5), size, color, width);
    }

    static final class Row extends Button {
        private final String subtitle, status;
        private final int color;
        private final BooleanSupplier chosen;
        /**
         * Holds the hover state from the previous frame, so the focus sound plays once when the
         * pointer enters instead of on every frame.
         */
        private boolean over;

        Row(final int y, final String title, final String subtitle, final String status, final int color,
            final BooleanSupplier chosen, final Runnable action) {
            super(64, y, 464, 46, Component.literal(title), b -> action.run(), DEFAULT_NARRATION);
            this.subtitle = subtitle;
            this.status = status;
            this.color = color;
            this.chosen = chosen;
        }

        /**
         * Replaces the default click sound with the menu's accept sound.
         */
        public void playDownSound(final SoundManager manager) {
            ChamberMenuMedia.sound("accept");
        }

        public void renderButton(final GuiGraphicsExtractor c, final int mx, final int my, final float delta) {
            extractWidgetRenderState(c, mx, my, delta);
        }

        public void extractContents(final GuiGraphicsExtractor c, final int mx, final int my, final float delta) {
            // Re-evaluated every frame, so the row is disabled while the client is busy and
            // enabled again afterwards.
            active = !ChamberClient.busy;
            boolean focus = chosen.getAsBoolean() || isHovered() || isFocused();
            if (isHovered() && !over && active) ChamberMenuMedia.sound("focus");
            over = isHovered();
            int x = getX(), y = getY();
            c.fill(x, y, x + width, y + height, focus ? 0xff284451 : 0xff172731); // surface
            // The accent strip is brightest when the row is chosen, mid-tone when hovered or
            // focused, and dim otherwise.
            c.fill(x, y, x + 3, y + height, chosen.getAsBoolean() ? 0xff78e1eb : focus ? 0xff4e9dad : 0xff294550); // accent
            ChamberScreen.label(c, clipped(getMessage().getString(), 18, 432), x + 14, y + 8, 18, 0xffe7f0f4, 432);
            ChamberScreen.label(c, clipped(subtitle, 12, 233), x + 14, y + 31, 12, 0xff9eb6c0, 233);
            // The status text goes in a right-hand column starting 255 pixels in, drawn in the
            // colour given to the constructor.
            ChamberScreen.label(c, clipped(status, 12, 189), x + 255, y + 31, 12, color, 189);
        }
    }

    private ChamberLibraryUi() {
    }
}
