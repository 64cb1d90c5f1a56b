/*
 * Shared drawing helpers and the list-row button for browse screens. The frame, detail panel and
 * status colours are drawn with fixed coordinates on the same layout, while text clipping,
 * wrapping and star ratings are forwarded to ChamberLibraryUi and ChamberStars. Row draws its own
 * background, accent and three text columns each frame, disables itself while ChamberClient.busy
 * is set, and plays menu sounds when it is clicked or first hovered.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class ChamberBrowseUi {
    static final int INK = 0xFF262C30;
    static final int MUTED = 0xFF596268;

    private ChamberBrowseUi() {}

    static void shell(GuiGraphicsExtractor graphics, String title) {
        ChamberOptionsScreen.panel(graphics, 40, 30, 880, 471);
        graphics.fill(40, 30, 920, 102, 0xFFDFE1E2);
        graphics.fill(40, 30, 45, 102, 0xFF353B3F);
        graphics.fill(64, 102, 896, 103, 0xFFA6ADB1);
        graphics.fill(64, 463, 896, 464, 0xFFA6ADB1);
        // Locale.ROOT keeps the uppercasing independent of the user's locale.
        ChamberScreen.label(graphics, ChamberClient.text(title).getString().toUpperCase(Locale.ROOT),
                64, 53, 29, INK, 545);
    }

    static void panel(GuiGraphicsExtractor graphics) {
        graphics.fill(545, 151, 896, 455, 0xFFE5E7E8);
        graphics.fill(545, 151, 546, 455, 0xFFB0B7BB);
    }

    static int color(String status) {
        // Any status not listed falls back to the MUTED value, and "rejected" and "hidden" share
        // one colour; a null status throws NullPointerException from the String switch.
        return switch (status) {
            case "approved" -> 0xFF286950;
            case "pending" -> 0xFF805511;
            case "rejected", "hidden" -> 0xFF9C3E32;
            default -> 0xFF596268;
        };
    }

    static String clipped(String value, int size, int width) {
        return ChamberLibraryUi.clipped(value, size, width);
    }

    static void lines(
            GuiGraphicsExtractor graphics, String value, int x, int y, int width,
            int size, int count, int color
    ) {
        ChamberLibraryUi.lines(graphics, value, x, y, width, size, count, color);
    }

    static void stars(GuiGraphicsExtractor graphics, int x, int y, int size, double rating) {
        // Always five stars; the rating is passed through unchanged.
        ChamberStars.draw(graphics, x, y, size, rating, 5, 0xFFA7AFB3, 0xFF9D641C);
    }

    static final class Row extends Button {
        private final String subtitle;
        private final String status;
        private final int color;
        private final BooleanSupplier chosen;
        /**
         * Hover state from the previous frame, so the focus sound plays only when the pointer
         * enters the row, not on every frame.
         */
        private boolean over;

        Row(int y, String title, String subtitle, String status, int color,
                BooleanSupplier chosen, Runnable action) {
            // The default height of 46 gives the non-compact layout.
            this(y, 46, title, subtitle, status, color, chosen, action);
        }

        Row(int y, int height, String title, String subtitle, String status, int color,
                BooleanSupplier chosen, Runnable action) {
            // Every row sits at x 64 with width 464, so only y and height vary.
            super(64, y, 464, height, Component.literal(title), b -> action.run(),
                    DEFAULT_NARRATION);
            this.subtitle = subtitle;
            this.status = status;
            this.color = color;
            this.chosen = chosen;
        }

        @Override
        public void playDownSound(SoundManager manager) {
            // Replaces the standard click sound with the menu's accept sound.
            ChamberMenuMedia.sound("accept");
        }

        public void renderButton(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
            extractWidgetRenderState(graphics, mx, my, delta);
        }

        @Override
        public void extractContents(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
            // Recomputed every frame, so rows stop accepting clicks as soon as busy is set.
            active = !ChamberClient.busy;
            var selected = chosen.getAsBoolean();
            var focus = isHovered() || isFocused();
            // Plays only on the first hovered frame and only while the row is active.
            if (isHovered() && !over && active) {
                ChamberMenuMedia.sound("focus");
            }
            over = isHovered();
            var x = getX();
            var y = getY();
            graphics.fill(x, y, x + width, y + height, selected ? 0xFF343A3F
                    : focus ? 0xFFBDC3C6 : 0xFFDFE2E3);
            // Selected rows get a 3 px left accent bar, and other rows a 1 px bottom divider.
            if (selected) {
                graphics.fill(x, y, x + 3, y + height, 0xFF75B1C0);
            } else {
                graphics.fill(x, y + height - 1, x + width, y + height, 0xFFBAC1C5);
            }
            // Rows shorter than 40 use the compact metrics; at the default 46, the title is drawn
            // at size 18 from top 8, and subtitle and status at size 12 from 31.
            var compact = height < 40;
            var size = compact ? 16 : 18;
            var small = compact ? 11 : 12;
            var top = compact ? 5 : 8;
            var base = compact ? 24 : 31;
            // Each text is clipped to the same width as its column: the title 432 wide, the
            // subtitle 233 wide at x+14, and the status 189 wide at x+255.
            ChamberScreen.label(graphics, clipped(getMessage().getString(), size, 432), x + 14, y + top, size,
                    selected ? 0xFFF4F5F5 : INK, 432);
            ChamberScreen.label(graphics, clipped(subtitle, small, 233), x + 14, y + base, small,
                    selected ? 0xFFC0CBD0 : MUTED, 233);
            ChamberScreen.label(graphics, clipped(status, small, 189), x + 255, y + base, small,
                    selected ? 0xFFDEE5E7 : color, 189);
        }
    }

}
