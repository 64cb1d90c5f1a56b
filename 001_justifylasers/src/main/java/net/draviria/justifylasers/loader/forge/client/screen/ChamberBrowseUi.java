/*
 * Static drawing helpers and the list-row widget shared by the browse screens. shell draws the
 * outer frame and title, panel draws the right-hand detail area, and Row draws one selectable list
 * entry. Clipping, wrapping and star drawing are passed on to ChamberLibraryUi and ChamberStars.
 * color maps a status string to the tint that Row uses for its status column.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.draviria.justifylasers.loader.forge.client.ChamberClient;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class ChamberBrowseUi {
    static final int INK = 0xFF262C30;
    static final int MUTED = 0xFF596268;

    static void shell(GuiGraphics g, String title) {
        ChamberOptionsScreen.panel(g, 40, 30, 880, 471);
        g.fill(40, 30, 920, 102, 0xFFDFE1E2);
        g.fill(40, 30, 45, 102, 0xFF353B3F);
        g.fill(64, 102, 896, 103, 0xFFA6ADB1);
        g.fill(64, 463, 896, 464, 0xFFA6ADB1);
        // Uppercases with Locale.ROOT so the title does not change with the player's system
        // locale, for example the Turkish dotted i.
        ChamberScreen.label(g, ChamberClient.text(title).getString().toUpperCase(Locale.ROOT), 64, 53, 29, INK, 545);
    }

    static void panel(GuiGraphics g) {
        g.fill(545, 151, 896, 455, 0xFFE5E7E8);
        g.fill(545, 151, 546, 455, 0xFFB0B7BB);
    }

    /**
     * Any status not listed falls back to MUTED. A null status would throw, as a switch on a
     * String does.
     */
    static int color(String status) {
        return switch (status) {
            case "approved" -> 0xFF286950;
            case "pending" -> 0xFF805511;
            case "rejected", "hidden" -> 0xFF9C3E32;
            default -> MUTED;
        };
    }

    static String clipped(String value, int size, int width) {
        return ChamberLibraryUi.clipped(value, size, width);
    }

    static void lines(GuiGraphics g, String text, int x, int y, int width, int size, int maxLines, int color) {
        ChamberLibraryUi.lines(g, text, x, y, width, size, maxLines, color);
    }

    static void stars(GuiGraphics g, int x, int y, int size, double value) {
        ChamberStars.draw(g, x, y, size, value, 5, 0xFFA7AFB3, 0xFF9D641C);
    }

    /**
     * Always placed at x 64 and 464 pixels wide. The action runs on click, and the chosen supplier
     * is polled every frame to draw the selection.
     */
    static final class Row extends Button {
        private final String subtitle;
        private final String status;
        private final int color;
        private final BooleanSupplier chosen;
        private boolean over;

        Row(int y, String title, String subtitle, String status, int color, BooleanSupplier chosen, Runnable action) {
            this(y, 46, title, subtitle, status, color, chosen, action);
        }

        Row(int y, int height, String title, String subtitle, String status, int color, BooleanSupplier chosen, Runnable action) {
            super(64, y, 464, height, Component.literal(title), button -> action.run(), DEFAULT_NARRATION);
            this.subtitle = subtitle;
            this.status = status;
            this.color = color;
            this.chosen = chosen;
        }

        @Override public void playDownSound(SoundManager sounds) { ChamberMenuMedia.sound("accept"); }
        public void renderButton(GuiGraphics g, int mx, int my, float partial) { renderWidget(g, mx, my, partial); }

        @Override public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            // Recomputed every frame, so rows turn off while ChamberClient.busy is set without the
            // screen having to track them.
            active = !ChamberClient.busy;
            boolean selected = chosen.getAsBoolean();
            boolean hot = isHovered() || isFocused();
            // over holds the previous frame's hover state, so the focus sound plays once on
            // entering the row rather than on every frame.
            if (isHovered() && !over && active) ChamberMenuMedia.sound("focus");
            over = isHovered();
            int x = getX(), y = getY();
            g.fill(x, y, x + width, y + height, selected ? 0xFF343A3F : hot ? 0xFFBDC3C6 : 0xFFDFE2E3);
            if (selected) g.fill(x, y, x + 3, y + height, 0xFF75B1C0);
            else g.fill(x, y + height - 1, x + width, y + height, 0xFFBAC1C5);
            // Rows shorter than 40 pixels, such as a height of 32, use 16 and 11 point text. The
            // default height of 46 uses 18 and 12.
            boolean compact = height < 40;
            int titleSize = compact ? 16 : 18;
            int subSize = compact ? 11 : 12;
            int titleY = compact ? 5 : 8;
            int subY = compact ? 24 : 31;
            ChamberScreen.label(g, clipped(getMessage().getString(), titleSize, 432), x + 14, y + titleY, titleSize, selected ? 0xFFF4F5F5 : INK, 432);
            // The subtitle spans x+14 to x+247 and the status starts at x+255, so the two columns
            // on the second line do not overlap.
            ChamberScreen.label(g, clipped(subtitle, subSize, 233), x + 14, y + subY, subSize, selected ? 0xFFC0CBD0 : MUTED, 233);
            ChamberScreen.label(g, clipped(status, subSize, 189), x + 255, y + subY, subSize, selected ? 0xFFDEE5E7 : color, 189);
        }
    }

    private ChamberBrowseUi() {}
}
