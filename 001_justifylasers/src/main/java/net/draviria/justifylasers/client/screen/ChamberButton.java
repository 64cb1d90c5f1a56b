/*
 * A button whose label, selected flag and enabled flag are read again from suppliers on every
 * frame, drawn in one of three looks chosen by chained setters that return this. The paper look
 * (with a tab variant) is checked first, then the surface looks (plain, primary, danger), then the
 * default look with an upper-cased label and an optional check box. Some single-character labels
 * are drawn as pixel glyphs instead of text, and which glyphs are handled depends on the look.
 * Tooltips are mirrored into a second holder that is positioned through the current pose.
 */
package net.draviria.justifylasers.client.screen;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.draviria.justifylasers.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetTooltipHolder;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

final class ChamberButton extends Button {
    /**
     * Gets the same tooltip as the base button, but is refreshed with pointer and bounds mapped
     * through the pose.
     */
    private final WidgetTooltipHolder canvasTooltip = new WidgetTooltipHolder();
    private final Supplier<Component> label;
    private final BooleanSupplier selected, available;
    private final int size;
    /**
     * over holds last frame's hover state, so the focus sound plays once when the pointer enters
     * and not on every frame.
     */
    private boolean over, tile, paper, tab, refreshGlyph, choiceMark;
    /**
     * 0 means no surface look, 1 plain surface, 2 primary, 3 danger; the values are compared
     * directly in extractContents.
     */
    private int surface;

    ChamberButton choiceMark() { choiceMark = true; return this; }

    ChamberButton paper() {
        paper = true;
        return this;
    }

    /**
     * A tab is a paper button that draws only a hover fill and an underline when selected.
     */
    ChamberButton browseTab() {
        paper = true;
        tab = true;
        return this;
    }

    /**
     * The glyph replaces the text, so the label at call time becomes the tooltip; later label
     * changes do not update it.
     */
    ChamberButton refreshGlyph() {
        refreshGlyph = true;
        setTooltip(Tooltip.create(getMessage()));
        return this;
    }

    ChamberButton tile() {
        tile = true;
        return this;
    }

    ChamberButton surface() {
        surface = 1;
        return this;
    }

    ChamberButton primary() {
        surface = 2;
        return this;
    }

    ChamberButton danger() {
        surface = 3;
        return this;
    }

    ChamberButton(int x, int y, int w, int h, Supplier<Component> label, int size, BooleanSupplier selected, BooleanSupplier available, Runnable action) {
        super(x, y, w, h, label.get(), b -> action.run(), Button.DEFAULT_NARRATION);
        this.label = label;
        this.size = size;
        this.selected = selected;
        this.available = available;
        // Set from the supplier straight away, so the enabled state is right before the first
        // frame redraws it.
        this.active = available.getAsBoolean();
    }
    public void playDownSound(SoundManager manager) { ChamberMenuMedia.sound("accept"); }
    @Override public void setTooltip(Tooltip tooltip) { super.setTooltip(tooltip); canvasTooltip.set(tooltip); }
    @Override public void setTooltipDelay(Duration delay) { super.setTooltipDelay(delay); canvasTooltip.setDelay(delay); }
    protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor c, int mx, int my) {
        // The pointer and the rectangle both go through the same pose, so the hover test compares
        // them in one coordinate space.
        var pointer = c.pose().transformPosition(mx, my, new Vector2f());
        canvasTooltip.refreshTooltipForNextRenderPass(c, Math.round(pointer.x), Math.round(pointer.y), isHovered(), isFocused(),
            getRectangle().transformMaxBounds(c.pose()));
    }
    public void renderButton(GuiGraphicsExtractor c, int mx, int my, float delta) {
        extractWidgetRenderState(c, mx, my, delta);
    }
    public void extractContents(GuiGraphicsExtractor c, int mx, int my, float delta) {
        // Reading the suppliers here lets a label or enabled change show on the next frame without
        // rebuilding the widget.
        setMessage(label.get());
        active = available.getAsBoolean();
        boolean highlight = active && (isHovered() || isFocused() || selected.getAsBoolean());
        // Sound only on the frame the pointer enters an active button.
        if (isHovered() && !over && active) ChamberMenuMedia.sound("focus");
        over = isHovered();
        // The paper look takes precedence, so surface values on a paper button only matter through
        // the primary check below.
        if (paper) {
            int x = getX(), y = getY();
            boolean chosen = selected.getAsBoolean(), focus = active && (isHovered() || isFocused());
            int color = active ? 0xFF262C30 : 0xFF7A8388;
            if (tab) {
                if (focus) c.fill(x, y, x + width, y + height, 0xFFBEC4C7);
                if (chosen) c.fill(x, y + height - 2, x + width, y + height, 0xFF343E44);
            } else {
                // A paper button turns dark when it is primary or focused, and the text switches
                // to light to stay readable.
                boolean dark = active && (surface == 2 || focus);
                c.fill(x, y, x + width, y + height, dark ? 0xFF343A3F : 0xFFC6CBCE);
                color = dark ? 0xFFF4F5F5 : color;
                if (!dark) c.fill(x, y + height - 1, x + width, y + height, 0xFFA9B2B8);
            }
            String text = getMessage().getString();
            if (refreshGlyph) {
                int cx = x + width / 2, cy = y + height / 2;
                // 29 dots at 10° steps from 55° to 335° on a radius of 7 form a broken circle; the
                // gap near the right gets the arrowhead below.
                for (int i = 0; i < 29; i++) {
                    double a = Math.toRadians(55 + i * 10);
                    int px = cx + (int)Math.round(Math.cos(a) * 7);
                    int py = cy + (int)Math.round(Math.sin(a) * 7);
                    c.fill(px, py, px + 2, py + 2, color);
                }
                // Five strips, each one column wider and one row taller, make a small triangle at
                // the end of the arc.
                for (int i = 0; i < 5; i++) c.fill(cx + 4 - i, cy + 3, cx + 5, cy + 4 + i, color);
                return;
            }
            if (!text.equals("‹") && !text.equals("›") && !text.equals("<") && !text.equals(">")) {
                // Centres text taken to be 0.71875 of the font size tall; with height 30 and size
                // 16 the text starts 10.25 px down.
                ChamberScreen.label(c, text, x + 8, y + (height - size * 0.71875f) / 2 + 1, size, color, width - 16);
                return;
            }
            // For row i the x offset is dir*(2-|i|), so the middle row sits 2 px toward dir and
            // the ends 2 px back, pointing the chevron that way.
            int cx = x + width / 2, cy = y + height / 2, dir = text.equals("›") || text.equals(">") ? 1 : -1;
            for (int i = -4; i <= 4; i++) {
                int px = cx + dir * (2 - Math.abs(i));
                c.fill(px, cy + i, px + 2, cy + i + 1, color);
            }
            return;
        }
        if (surface > 0) {
            int x = getX(), y = getY();
            // Edge colour priority: danger first, then highlight, then primary, then plain.
            int edge = surface == 3 ? 0xFF79504F : highlight ? 0xFF75DCE9 : surface == 2 ? 0xFF3D9FB2 : 0xFF354950;
            c.fill(x, y, x + width, y + height, edge);
            c.fill(x + 1, y + 1, x + width - 1, y + height - 1, highlight ? 0xFF23424B : surface == 2 ? 0xFF174955 : 0xFF17252E);
            // A 2 px underline marks the selected surface button.
            if (selected.getAsBoolean()) c.fill(x, y + height - 2, x + width, y + height, 0xFF88E4ED);
            String text = getMessage().getString();
            if (text.equals("‹") || text.equals("›") || text.equals("<") || text.equals(">")) {
                int cx = x + width / 2, cy = y + height / 2, dir = text.equals("›") || text.equals(">") ? 1 : -1, color = active ? 0xFFE2F2F3 : 0xFF76848D;
                for (int i = -4; i <= 4; i++) {
                    int px = cx + dir * (2 - Math.abs(i));
                    c.fill(px, cy + i, px + 2, cy + i + 1, color);
                }
                return;
            } else if (text.equals("↑") || text.equals("↓")) {
                int cx = x + width / 2, cy = y + height / 2 - 2, color = active ? 0xFFE2F2F3 : 0xFF76848D;
                for (int i = 0; i < 5; i++) {
                    // Rows widen from 1 px to 9 px; for ↑ the narrow row is on top, so the
                    // triangle points up.
                    int yy = cy + (text.equals("↑") ? i : 4 - i);
                    c.fill(cx - i, yy, cx + i + 1, yy + 1, color);
                }
                return;
            }
            ChamberScreen.label(c, getMessage(), x + 10, y + (height - size * 0.71875f) / 2 + 1, size,
                active ? (surface == 3 ? 0xFFFFB6A4 : 0xFFE2F2F3) : 0xFF76848D, width - 20);
            return;
        }
        // The default look only fills a background while highlighted; a tile uses an opaque fill.
        if (highlight) c.fill(getX(), getY(), getX() + width, getY() + height, tile ? 0xFF363738 : 0xC967686F);
        if (getMessage().getString().equals("↑") || getMessage().getString().equals("↓")) {
            int cx = getX() + width / 2, cy = getY() + height / 2 - 3;
            int dir = getMessage().getString().equals("↑") ? 1 : -1;
            int color = active ? (highlight ? 0xFFFAFAFA : 0xFF17191B) : 0xFF85898C;
            for (int i = 0; i < 5; i++) {
                int yy = cy + (dir == 1 ? i : 4 - i);
                c.fill(cx - i, yy, cx + i + 1, yy + 1, color);
            }
            return;
        }
        // Padding is at most 11 px and shrinks to a fifth of the width, so a 40 px button gets 8
        // px.
        int pad = Math.min(11, width / 5);
        ChamberScreen.label(c, getMessage().getString().toUpperCase(Locale.ROOT), getX() + pad, getY() + (height - size * 0.71875f) / 2 + 1,
            size, active ? (highlight ? 0xFFFAFAFA : tile ? 0xFF17191B : 0xFF969698) : 0xFF707378, width - pad * 2 - (choiceMark ? 28 : 0));
        if (choiceMark) {
            // A 10 by 10 outline at the right edge, with a 4 by 4 square filled inside when
            // selected.
            int x = getX() + width - 25, y = getY() + height / 2 - 5;
            int color = active ? 0xFFDDDDDF : 0xFF707378;
            c.fill(x, y, x + 10, y + 1, color); c.fill(x, y + 9, x + 10, y + 10, color);
            c.fill(x, y, x + 1, y + 10, color); c.fill(x + 9, y, x + 10, y + 10, color);
            if (selected.getAsBoolean()) c.fill(x + 3, y + 3, x + 7, y + 7, color);
        }
    }
}
