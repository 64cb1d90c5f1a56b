/*
 * Draws a button in one of three looks, chosen by builder-style calls after construction. The
 * paper look is a flat light or dark fill, or a tab with an underline. The surface look is a
 * framed box with plain, primary or danger colours. The default look fills only when highlighted
 * and prints upper-case text. Paper is checked first, then surface, then the default. The label
 * and the enabled state come from suppliers that are read on every draw, so the button follows
 * screen state without being rebuilt. Chevron and arrow labels are drawn as pixel shapes, and a
 * second tooltip holder places tooltips using the pose-transformed pointer.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuMedia;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetTooltipHolder;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

final class ChamberButton extends Button {
    /**
     * Receives every tooltip and delay given to the base holder, and is the holder refreshed in
     * extractTooltipForNextRenderPass.
     */
    private final WidgetTooltipHolder canvasTooltip = new WidgetTooltipHolder();
    private final Supplier<Component> label;
    private final BooleanSupplier selected;
    private final BooleanSupplier available;
    private final int size;
    /**
     * Hover state from the previous draw, so the focus sound plays once as the pointer enters
     * rather than on every frame.
     */
    private boolean over;
    private boolean tile;
    private boolean paper;
    private boolean tab;
    private boolean refreshGlyph;
    private boolean choiceMark;
    /**
     * 0 for none, 1 for surface, 2 for primary and 3 for danger; any non-zero value picks the
     * framed look unless paper is also set.
     */
    private int surface;

    ChamberButton choiceMark() {
        this.choiceMark = true;
        return this;
    }

    ChamberButton paper() {
        paper = true;
        return this;
    }

    ChamberButton browseTab() {
        paper = true;
        tab = true;
        return this;
    }

    /**
     * The tooltip is built from the message at call time, which the constructor already took from
     * the label supplier; on screen, the glyph replaces the text.
     */
    ChamberButton refreshGlyph() {
        refreshGlyph = true;
        setTooltip(Tooltip.create(getMessage()));
        return this;
    }

    ChamberButton tile() {
        this.tile = true;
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

    ChamberButton(int x, int y, int w, int h, Supplier<Component> label, int size,
                  BooleanSupplier selected, BooleanSupplier available, Runnable action) {
        // The first label value becomes the initial message, and the click action ignores the
        // button argument.
        super(x, y, w, h, label.get(), button -> action.run(), DEFAULT_NARRATION);
        this.label = label;
        this.size = size;
        this.selected = selected;
        this.available = available;
        // Set here so the enabled state is right before the first draw; extractContents recomputes
        // it on every frame.
        active = available.getAsBoolean();
    }

    @Override
    public void playDownSound(SoundManager manager) {
        // Plays the menu's own accept sound instead of the SoundManager's default click.
        ChamberMenuMedia.sound("accept");
    }

    @Override
    public void setTooltip(Tooltip tooltip) {
        super.setTooltip(tooltip);
        canvasTooltip.set(tooltip);
    }

    @Override
    public void setTooltipDelay(Duration delay) {
        super.setTooltipDelay(delay);
        canvasTooltip.setDelay(delay);
    }

    @Override
    protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Maps the pointer through the current pose and uses the transformed bounds, so tooltips
        // line up when the button is drawn scaled or offset.
        var pointer = graphics.pose().transformPosition(mouseX, mouseY, new Vector2f());
        canvasTooltip.refreshTooltipForNextRenderPass(
                graphics, Math.round(pointer.x), Math.round(pointer.y), isHovered(),
                isFocused(), getRectangle().transformMaxBounds(graphics.pose()));
    }

    public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        setMessage(label.get());
        active = available.getAsBoolean();
        // Selection counts as highlight in the surface and default looks; the paper look uses
        // focus below, which leaves selection out.
        boolean highlight = active && (isHovered() || isFocused() || selected.getAsBoolean());
        if (isHovered() && !over && active) {
            ChamberMenuMedia.sound("focus");
        }
        over = isHovered();
        if (paper) {
            int x = getX();
            int y = getY();
            boolean chosen = selected.getAsBoolean();
            boolean focus = active && (isHovered() || isFocused());
            int color = active ? -14_275_536 : -8_748_152;
            if (tab) {
                if (focus) {
                    graphics.fill(x, y, x + width, y + height, -4_275_001);
                }
                if (chosen) {
                    graphics.fill(x, y + height - 2, x + width, y + height, -13_353_404);
                }
            } else {
                // A paper button is dark when it is primary or focused; otherwise it is light,
                // with a 1-pixel bottom rule.
                boolean dark = active && (surface == 2 || focus);
                graphics.fill(x, y, x + width, y + height, dark ? -13_354_433 : -3_748_914);
                color = dark ? -723_467 : color;
                if (!dark) {
                    graphics.fill(x, y + height - 1, x + width, y + height, -5_655_880);
                }
            }
            String text = getMessage().getString();
            if (refreshGlyph) {
                // circular arrow: an arc of dots plus a small arrowhead
                int cx = x + width / 2;
                int cy = y + height / 2;
                // 29 dots spaced 10 degrees apart, from 55 to 335 degrees at radius 7, leave an
                // 80-degree gap on the right side.
                for (int i = 0; i < 29; i++) {
                    double a = Math.toRadians(55 + i * 10);
                    int px = cx + (int) Math.round(Math.cos(a) * 7);
                    int py = cy + (int) Math.round(Math.sin(a) * 7);
                    graphics.fill(px, py, px + 2, py + 2, color);
                }
                for (int i = 0; i < 5; i++) {
                    // Each of the five fills grows one pixel further left and down from (cx+4,
                    // cy+3), which builds a small triangle.
                    graphics.fill(cx + 4 - i, cy + 3, cx + 5, cy + 4 + i, color);
                }
                return;
            }
            if (text.equals("‹") || text.equals("›") || text.equals("<") || text.equals(">")) {
                int cx = x + width / 2;
                int cy = y + height / 2;
                int dir = text.equals("›") || text.equals(">") ? 1 : -1;
                for (int i = -4; i <= 4; i++) {
                    // The middle row sits 2 pixels toward dir and the end rows 2 pixels back; for
                    // dir 1, row i=0 lands at cx+2 and rows i=±4 at cx-2.
                    int px = cx + dir * (2 - Math.abs(i));
                    graphics.fill(px, cy + i, px + 2, cy + i + 1, color);
                }
                return;
            }
            // The vertical offset is (height - size * 0.71875) / 2 + 1; for height 29 and size 18
            // this is about 9 pixels.
            ChamberScreen.label(graphics, text, x + 8, y + (height - size * 0.71875F) / 2 + 1, size, color, width - 16);
            return;
        }
        if (surface > 0) {
            int x = getX();
            int y = getY();
            // Danger keeps its edge colour even when highlighted; the inner fill is inset by one
            // pixel, so the edge shows as a frame.
            int edge = surface == 3 ? -8_826_801 : (highlight ? -9_052_951 : (surface == 2 ? -12_738_638 : -13_285_040));
            graphics.fill(x, y, x + width, y + height, edge);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, highlight ? -14_466_485 : (surface == 2 ? -15_251_115 : -15_260_370));
            if (selected.getAsBoolean()) {
                graphics.fill(x, y + height - 2, x + width, y + height, -7_805_715);
            }
            String text = getMessage().getString();
            if (text.equals("‹") || text.equals("›") || text.equals("<") || text.equals(">")) {
                int cx = x + width / 2;
                int cy = y + height / 2;
                int dir = text.equals("›") || text.equals(">") ? 1 : -1;
                int color = active ? -1_903_885 : -9_010_035;
                for (int i = -4; i <= 4; i++) {
                    int px = cx + dir * (2 - Math.abs(i));
                    graphics.fill(px, cy + i, px + 2, cy + i + 1, color);
                }
                return;
            }
            if (text.equals("↑") || text.equals("↓")) {
                int cx = x + width / 2;
                int cy = y + height / 2 - 2;
                int color = active ? -1_903_885 : -9_010_035;
                // Row i is 2i+1 pixels wide; for ↑ the widest row is at the bottom, which makes an
                // upward triangle, and ↓ reverses the rows.
                for (int i = 0; i < 5; i++) {
                    int yy = cy + (text.equals("↑") ? i : 4 - i);
                    graphics.fill(cx - i, yy, cx + i + 1, yy + 1, color);
                }
                return;
            }
            ChamberScreen.label(graphics, getMessage(), x + 10, y + (height - size * 0.71875F) / 2 + 1, size,
                    active ? (surface == 3 ? -18_780 : -1_903_885) : -9_010_035, width - 20);
            return;
        }
        if (highlight) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, tile ? -13_224_136 : -915_969_937);
        }
        if (getMessage().getString().equals("↑") || getMessage().getString().equals("↓")) {
            int cx = getX() + width / 2;
            int cy = getY() + height / 2 - 3;
            int dir = getMessage().getString().equals("↑") ? 1 : -1;
            int color = active ? (highlight ? -328_966 : -15_263_461) : -8_025_716;
            for (int i = 0; i < 5; i++) {
                int yy = cy + (dir == 1 ? i : 4 - i);
                graphics.fill(cx - i, yy, cx + i + 1, yy + 1, color);
            }
            return;
        }
        // Padding is at most 11 and shrinks on narrow buttons; for example, width 40 gives 8.
        int pad = Math.min(11, width / 5);
        // Locale.ROOT keeps upper-casing independent of the player's locale; 28 pixels on the
        // right are kept clear when a choice box is drawn.
        ChamberScreen.label(graphics, getMessage().getString().toUpperCase(Locale.ROOT), getX() + pad, getY() + (height - size * 0.71875F) / 2 + 1, size,
                active ? (highlight ? -328_966 : (tile ? -15_263_461 : -6_908_264)) : -9_407_624,
                width - pad * 2 - (choiceMark ? 28 : 0));
        if (choiceMark) {
            // Draws a 10-by-10 outline 25 pixels from the right edge, with a 4-by-4 centre fill
            // when selected.
            int x = getX() + width - 25;
            int y = getY() + height / 2 - 5;
            int color = active ? -2_236_961 : -9_407_624;
            graphics.fill(x, y, x + 10, y + 1, color);
            graphics.fill(x, y + 9, x + 10, y + 10, color);
            graphics.fill(x, y, x + 1, y + 10, color);
            graphics.fill(x + 9, y, x + 10, y + 10, color);
            if (selected.getAsBoolean()) {
                graphics.fill(x + 3, y + 3, x + 7, y + 7, color);
            }
        }
    }
}
