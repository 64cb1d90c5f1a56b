/*
 * Holds shared drawing helpers for the library screens: a framed shell with title and subtitle, a
 * side panel, status colours, width-limited text, word-wrapped paragraphs, and the Row button used
 * for list entries. All text fitting goes through ChamberScreen.textWidth. clipped is reused by
 * lines and by Row, so a string wider than its slot ends with an ellipsis. The class has only
 * static members and a private constructor.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class ChamberLibraryUi {
    static void shell(GuiGraphics graphics, String key, String subtitle) {
        graphics.fill(40, 30, 920, 501, 0xF00C151E);
        graphics.fill(40, 30, 920, 32, 0xFF63CBDC);
        graphics.fill(40, 102, 920, 103, 0xFF283C47);
        ChamberScreen.label(graphics, ChamberClient.text(key), 64, 49, 29, 0xFFEFF8FA, 530);
        ChamberScreen.label(graphics, subtitle, 65, 86, 12, 0xFFA6BDC6, 545);
    }

    static void panel(GuiGraphics graphics) {
        graphics.fill(545, 151, 896, 462, 0xFF14222D);
        graphics.fill(545, 151, 547, 462, 0xFF355C69);
    }

    /**
     * Maps a status string to an ARGB text colour. "rejected" and "hidden" share one colour, and
     * any other string falls back to the default. A null status throws from the string switch.
     */
    static int color(String status) {
        return switch (status) {
            case "approved" -> 0xFF9CDEC8;
            case "pending" -> 0xFFEED193;
            case "rejected", "hidden" -> 0xFFFFB29F;
            default -> 0xFFA5BFCE;
        };
    }

    /**
     * Returns the text unchanged when it already fits. Otherwise it removes one code point at a
     * time from the end until the remainder plus an ellipsis fits. Stepping by code points keeps
     * surrogate pairs whole. If even the ellipsis alone is too wide, end reaches 0 and only the
     * ellipsis is returned.
     */
    static String clipped(String text, int size, int width) {
        if (ChamberScreen.textWidth(text, size) <= width) return text;
        int end = text.length();
        while (end > 0 && ChamberScreen.textWidth(text.substring(0, end) + "\u2026", size) > width) {
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end) + "\u2026";
    }

    /**
     * Wraps words greedily: words join the current line until the next one would exceed width,
     * then the line is drawn and a new line begins. Rows are size + 5 pixels apart, so with size
     * 12 the third row is drawn at y + 34. On the row numbered limit, the current line and every
     * remaining word are joined and clipped onto that row, so at most limit rows are drawn.
     */
    static void lines(GuiGraphics graphics, String text, int x, int y,
            int width, int size, int limit, int color) {
        // Newlines are turned into spaces, so wrapping ignores the text's own line breaks.
        String[] words = text.replace('\n', ' ').split("\\s+");
        String line = "";
        int shown = 0;
        for (int i = 0; i < words.length; i++) {
            String next = line.isEmpty() ? words[i] : line + " " + words[i];
            // A line breaks only when it already holds a word. A single word wider than width is
            // therefore never split; it is placed on a line by itself.
            if (!line.isEmpty() && ChamberScreen.textWidth(next, size) > width) {
                if (shown == limit - 1) {
                    ChamberScreen.label(graphics, clipped(line + " "
                            + String.join(" ", Arrays.copyOfRange(words, i,
                                    words.length)), size, width),
                            x, y + shown * (size + 5), size, color, width);
                    return;
                }
                ChamberScreen.label(graphics, line, x, y + shown++ * (size + 5), size, color, width);
                line = words[i];
            } else {
                line = next;
            }
        }
        // Draws whatever is left after the loop, clipped in case it is one overlong word.
        if (!line.isEmpty()) {
            ChamberScreen.label(graphics, clipped(line, size, width), x, y + shown * (size + 5), size, color, width);
        }
    }

    /**
     * List entry button of 464 by 46 at x 64 that shows a title, a subtitle and a coloured status,
     * and runs the given action when clicked. The chosen supplier marks the row as selected
     * independently of hover or focus.
     */
    static final class Row extends Button {
        private final String subtitle;
        private final String status;
        private final int color;
        private final BooleanSupplier chosen;
        private boolean over;

        Row(int y, String title, String subtitle, String status, int color,
                BooleanSupplier chosen, Runnable action) {
            super(64, y, 464, 46, Component.literal(title),
                    button -> action.run(), DEFAULT_NARRATION);
            this.subtitle = subtitle;
            this.status = status;
            this.color = color;
            this.chosen = chosen;
        }

        public void playDownSound(SoundManager sounds) {
            ChamberMenuMedia.sound("accept");
        }

        /**
         * Delegates to renderWidget so both render entry points draw the row the same way.
         */
        public void renderButton(GuiGraphics graphics, int mouseX, int mouseY,
                float partialTick) {
            renderWidget(graphics, mouseX, mouseY, partialTick);
        }

        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                float partialTick) {
            // The active flag is re-evaluated every frame, so the row is disabled whenever the
            // client reports busy.
            active = !ChamberClient.busy;
            boolean focus = chosen.getAsBoolean() || isHovered() || isFocused();
            // over holds the previous frame's hover state. The focus sound therefore plays once
            // when the pointer enters an active row, not on every frame it stays there.
            if (isHovered() && !over && active) ChamberMenuMedia.sound("focus");
            over = isHovered();
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + width, y + height, focus ? 0xFF284451 : 0xFF172731);
            // The left accent strip is brightest when the row is chosen, medium when it is only
            // hovered or focused, and dim otherwise.
            graphics.fill(x, y, x + 3, y + height,
                    chosen.getAsBoolean() ? 0xFF78E1EB : focus ? 0xFF4E9DAD : 0xFF294550);
            ChamberScreen.label(graphics, clipped(getMessage().getString(), 18, 432),
                    x + 14, y + 8, 18, 0xFFE7F0F4, 432);
            ChamberScreen.label(graphics, clipped(subtitle, 12, 233), x + 14, y + 31, 12, 0xFF9EB6C0, 233);
            ChamberScreen.label(graphics, clipped(status, 12, 189), x + 255, y + 31, 12, color, 189);
        }
    }

    private ChamberLibraryUi() {
    }
}
