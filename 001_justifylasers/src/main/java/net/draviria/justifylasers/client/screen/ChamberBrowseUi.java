/*
 * Static drawing helpers and a list-row button for the browse screens, all in fixed screen
 * coordinates. shell draws the framed page with its title band, and panel draws the right-hand
 * detail area. Row renders one selectable entry whose status text is coloured by color.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

final class ChamberBrowseUi {
    static final int INK = -14275536;
    static final int MUTED = -10919320;

    static void shell(GuiGraphicsExtractor graphics, String title) {
        ChamberOptionsScreen.panel(graphics, 40, 30, 880, 471);
        graphics.fill(40, 30, 920, 102, -2104862);
        graphics.fill(40, 30, 45, 102, -13288641);
        graphics.fill(64, 102, 896, 103, -5853775);
        graphics.fill(64, 463, 896, 464, -5853775);
        // Locale.ROOT keeps upper-casing independent of the user's locale.
        ChamberScreen.label(graphics, ChamberClient.text(title).getString().toUpperCase(Locale.ROOT),
                64, 53, 29, INK, 545);
    }

    static void panel(GuiGraphicsExtractor graphics) {
        graphics.fill(545, 151, 896, 455, -1710104);
        graphics.fill(545, 151, 546, 455, -5195845);
    }

    /**
     * Unknown statuses fall back to MUTED, and rejected and hidden share one colour.
     */
    static int color(String status) {
        return switch (status) {
            case "approved" -> -14128816;
            case "pending" -> -8366831;
            case "rejected", "hidden" -> -6537678;
            default -> MUTED;
        };
    }

    static String clipped(String value, int size, int width) {
        return ChamberLibraryUi.clipped(value, size, width);
    }

    static void lines(GuiGraphicsExtractor graphics, String value, int x, int y, int width,
                      int size, int count, int color) {
        ChamberLibraryUi.lines(graphics, value, x, y, width, size, count, color);
    }

    static void stars(GuiGraphicsExtractor graphics, int x, int y, int size, double rating) {
        // Always draws five stars in two fixed colours.
        ChamberStars.draw(graphics, x, y, size, rating, 5, -5787725, -6462436);
    }

    /**
     * Fills the list column at x = 64, 464 px wide; the selected state comes from the supplier
     * each frame instead of being stored.
     */
    static final class Row extends Button {
        private final String subtitle;
        private final String status;
        private final int color;
        private final BooleanSupplier chosen;
        /**
         * Whether the mouse was over the row last frame, so the focus sound plays once on entry
         * rather than every frame.
         */
        private boolean over;

        Row(int y, String title, String subtitle, String status, int color,
            BooleanSupplier chosen, Runnable action) {
            this(y, 46, title, subtitle, status, color, chosen, action);
        }

        Row(int y, int height, String title, String subtitle, String status, int color,
            BooleanSupplier chosen, Runnable action) {
            super(64, y, 464, height, Component.literal(title), b -> action.run(), DEFAULT_NARRATION);
            this.subtitle = subtitle;
            this.status = status;
            this.color = color;
            this.chosen = chosen;
        }

        @Override
        public void playDownSound(SoundManager manager) {
            ChamberMenuMedia.sound("accept");
        }

        public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        }

        @Override
        public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Recomputed every frame, so the row is inactive while ChamberClient.busy is set.
            active = !ChamberClient.busy;
            boolean selected = chosen.getAsBoolean();
            boolean focus = isHovered() || isFocused();
            if (isHovered() && !over && active) {
                ChamberMenuMedia.sound("focus");
            }
            over = isHovered();
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + width, y + height,
                    selected ? -13354433 : focus ? -4340794 : -2104605);
            // Selected rows get a 3 px accent stripe on the left; other rows get a 1 px divider
            // along the bottom.
            if (selected) {
                graphics.fill(x, y, x + 3, y + height, -9064000);
            } else {
                graphics.fill(x, y + height - 1, x + width, y + height, -4537915);
            }
            // Rows shorter than 40 px use the compact layout. The default 46 px row puts an 18 px
            // title at y+8 and 12 px text at y+31, while a 36 px row uses 16 px at y+5 and 11 px
            // at y+24.
            boolean compact = height < 40;
            int size = compact ? 16 : 18;
            int small = compact ? 11 : 12;
            int top = compact ? 5 : 8;
            int base = compact ? 24 : 31;
            ChamberScreen.label(graphics, ChamberBrowseUi.clipped(getMessage().getString(), size, 432),
                    x + 14, y + top, size, selected ? -723467 : INK, 432);
            // The subtitle ends by x+247 and the status spans x+255 to x+444, so the two columns
            // never overlap inside the 464 px row.
            ChamberScreen.label(graphics, ChamberBrowseUi.clipped(subtitle, small, 233), x + 14, y + base,
                    small, selected ? -4142128 : MUTED, 233);
            ChamberScreen.label(graphics, ChamberBrowseUi.clipped(status, small, 189), x + 255, y + base,
                    small, selected ? -2169369 : color, 189);
        }
    }

    private ChamberBrowseUi() {
    }
}
