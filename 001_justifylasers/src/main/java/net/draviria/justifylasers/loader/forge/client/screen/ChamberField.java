/*
 * Draws and hit-tests a borderless `EditBox` itself, using `ChamberScreen.textWidth` and `label`
 * at size 17. It keeps a scroll offset `start` so the caret stays visible, and draws the
 * selection, the text and a blinking caret relative to that offset. It also tracks the selection
 * anchor by intercepting `setHighlightPos`. `paper` and `secret` are chained flags that return the
 * field. `secret` masks text with asterisks for drawing and click mapping only; the stored value
 * stays unchanged.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ChamberField extends EditBox {

    /**
     * The index of the first visible character. It persists across frames so the view scrolls only
     * when the caret leaves it.
     */
    private int start;
    /**
     * Mirrors the highlight position, clamped to the text length, so drawing knows the selection's
     * other end.
     */
    private int selectionAnchor;

    private boolean secret;
    private boolean paper;

    ChamberField paper() {
        this.paper = true;
        return this;
    }

    ChamberField secret() {
        this.secret = true;
        return this;
    }

    ChamberField(final int x, final int y, final int w, final int h) {
        super(Minecraft.getInstance().font, x, y, w, h, Component.empty());

        this.setBordered(false);
    }

    @Override
    public void setHighlightPos(final int position) {
        this.selectionAnchor = Math.max(0, Math.min(position, this.getValue().length()));
        super.setHighlightPos(position);
    }

    public void renderButton(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        this.renderWidget(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        final String original = this.getValue();
        final String value = this.secret ? "*".repeat(original.length()) : original;
        final int cursor = Math.min(this.getCursorPosition(), value.length());

        // Scrolls back when the caret moves left of the view, then forward one character at a time
        // until the text from `start` to the caret fits in `width - 24`.
        this.start = Math.min(this.start, cursor);

        while (this.start < cursor && ChamberScreen.textWidth(value.substring(this.start, cursor), 17) > this.width - 24) {
            this.start++;
        }

        // Picks one of four fill colours by paper style and focus; the next line draws a one-pixel
        // underline chosen the same way.
        graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, this.paper ? this.isFocused() ? 0xFFF2F3F3 : 0xFFE3E6E7 : this.isFocused() ? 0xAE686A72 : 0x9A33363F);
        graphics.fill(this.getX(), this.getY() + this.height - 1, this.getX() + this.width, this.getY() + this.height, this.paper ? this.isFocused() ? 0xFF466B7A : 0xFF8D9BA3 : this.isFocused() ? 0xFFE4E7E9 : 0x88777985);

        final String selected = this.getHighlighted();
        // The selection spans from the anchor to the cursor, in either order.
        final int anchor = Math.min(this.selectionAnchor, value.length());
        final int endSelection = Math.max(cursor, anchor);
        final int beginSelection = Math.min(cursor, anchor);

        if (!selected.isEmpty()) {
            // Clips the selection to the visible part. The right edge is also capped 8 px inside
            // the box.
            final int from = Math.max(this.start, beginSelection);
            final int to = Math.max(this.start, endSelection);
            final float fromX = ChamberScreen.textWidth(value.substring(this.start, from), 17);
            final float toX = ChamberScreen.textWidth(value.substring(this.start, to), 17);

            graphics.fill(this.getX() + 8 + (int) fromX, this.getY() + 3, Math.min(this.getX() + this.width - 8, this.getX() + 8 + (int) toX), this.getY() + this.height - 3, 0x99874AB3);
        }

        ChamberScreen.label(graphics, value.substring(this.start), this.getX() + 8, this.getY() + 8, 17, this.active ? this.paper ? 0xFF252E34 : 0xFFF1F1F1 : 0xFF88888E, this.width - 16);

        // The caret blinks on for 500 ms and off for 500 ms, based on wall-clock time.
        if (this.isFocused() && System.currentTimeMillis() / 500L % 2L == 0L) {
            final int caret = this.getX() + 8 + (int) ChamberScreen.textWidth(value.substring(this.start, cursor), 17);

            graphics.fill(caret, this.getY() + 5, caret + 1, this.getY() + this.height - 5, this.paper ? 0xFF252E34 : 0xFFEEEEEE);
        }
    }

    @Override
    public void onClick(final double x, final double y) {
        final String text = this.secret ? "*".repeat(this.getValue().length()) : this.getValue();
        int i;

        // Advances i while the right edge of character i lies left of the click, so i stops at the
        // first character reaching past x, or at the text length when the click is beyond the
        // text.
        for (i = this.start; i < text.length() && this.getX() + 8 + ChamberScreen.textWidth(text.substring(this.start, i + 1), 17) < x; i++) {
        }

        this.setCursorPosition(i);

        // Without shift the anchor moves to the click and the selection collapses. With shift it
        // stays put, so the selection extends to the click.
        if (!Screen.hasShiftDown()) {
            this.setHighlightPos(i);
        }
    }
}
