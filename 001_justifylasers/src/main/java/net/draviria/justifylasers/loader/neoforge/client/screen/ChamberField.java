/*
 * A borderless `EditBox` that draws its own text, with horizontal scrolling, an optional asterisk
 * mask and an optional light "paper" colour scheme. It keeps its own copies of the length limit
 * and the selection anchor. `insertText` and `deleteCharsToPos` use them to build the text an edit
 * would produce and test it against the filter before calling the superclass. An edit the filter
 * rejects is dropped whole, and the value stays unchanged.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

final class ChamberField extends EditBox {
    /**
     * Index of the first visible character, moved during rendering so the caret stays in view.
     */
    private int start;
    /**
     * Kept in step with the superclass limit through `setMaxLength`, so `insertText` can work out
     * the remaining space.
     */
    private int inputLimit = 32;
    /**
     * The selection end opposite the caret, kept in step through `setHighlightPos` and clamped to
     * the text length.
     */
    private int selectionAnchor;
    private Predicate<String> filter = value -> true;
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

    ChamberField(int x, int y, int boxWidth, int boxHeight) {
        super(Minecraft.getInstance().font, x, y, boxWidth, boxHeight, Component.empty());
        setBordered(false);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = Objects.requireNonNull(filter);
    }

    @Override
    public void setMaxLength(int length) {
        inputLimit = length;
        super.setMaxLength(length);
    }

    @Override
    public void setHighlightPos(int position) {
        selectionAnchor = Math.clamp(position, 0, getValue().length());
        super.setHighlightPos(position);
    }

    @Override
    public void setValue(String value) {
        if (filter == null || filter.test(value)) {
            super.setValue(value);
        }
    }

    @Override
    public void insertText(String input) {
        int cursor = getCursorPosition();
        int from = Math.min(cursor, selectionAnchor);
        int to = Math.max(cursor, selectionAnchor);
        // The space left counts the selected text as freed, because it will be replaced. For
        // example, limit 32, length 30 and 3 selected characters give 5.
        int available = inputLimit - getValue().length() + (to - from);
        if (available <= 0) {
            return;
        }
        String text = StringUtil.filterText(input);
        if (text.length() > available) {
            // When the cut would end on a high surrogate, that character is dropped too, so a
            // surrogate pair is never split. With 5 available and a high surrogate at index 4,
            // only 4 characters are kept.
            if (Character.isHighSurrogate(text.charAt(available - 1))) {
                available--;
            }
            text = text.substring(0, available);
        }
        if (filter.test(new StringBuilder(getValue()).replace(from, to, text).toString())) {
            super.insertText(text);
        }
    }

    @Override
    public void deleteCharsToPos(int position) {
        int cursor = getCursorPosition();
        // With a selection, deleting means replacing it with empty text, which runs through the
        // same limit and filter checks in `insertText`.
        if (selectionAnchor != cursor) {
            insertText("");
            return;
        }
        int from = Math.min(position, cursor);
        int to = Math.max(position, cursor);
        if (filter.test(new StringBuilder(getValue()).delete(from, to).toString())) {
            super.deleteCharsToPos(position);
        }
    }

    public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTick) {
        extractWidgetRenderState(graphics, mouseX, mouseY, deltaTick);
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTick) {
        String original = getValue();
        String value = secret ? "*".repeat(original.length()) : original;
        int cursor = Math.min(getCursorPosition(), value.length());
        // The visible start moves left to the caret when the caret is before it. It then moves
        // right until the text from `start` to the caret fits within `width - 24` at size 17.
        start = Math.min(start, cursor);
        while (start < cursor && ChamberScreen.textWidth(value.substring(start, cursor), 17) > width - 24) {
            start++;
        }

        graphics.fill(getX(), getY(), getX() + width, getY() + height,
                paper
                        ? (isFocused() ? 0xFFF2F3F3 : 0xFFE3E6E7)
                        : (isFocused() ? 0xAE686A72 : 0x9A33363F));
        graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height,
                paper
                        ? (isFocused() ? 0xFF466B7A : 0xFF8D9BA3)
                        : (isFocused() ? 0xFFE4E7E9 : 0x88777985));

        // The highlight begins no earlier than `start`, so selected text scrolled off the left is
        // not drawn. The right end is capped at the inner edge of the box.
        String selected = getHighlighted();
        // The selection spans from the anchor to the caret, in either order.
        int anchor = Math.min(selectionAnchor, value.length());
        int endSelection = Math.max(cursor, anchor);
        int beginSelection = Math.min(cursor, anchor);
        if (!selected.isEmpty()) {
            int highlightStart = Math.max(start, beginSelection);
            int highlightEnd = Math.max(start, endSelection);
            float startOffset = ChamberScreen.textWidth(value.substring(start, highlightStart), 17);
            float endOffset = ChamberScreen.textWidth(value.substring(start, highlightEnd), 17);
            graphics.fill(getX() + 8 + (int) startOffset, getY() + 3,
                    Math.min(getX() + width - 8, getX() + 8 + (int) endOffset),
                    getY() + height - 3, 0x9987A4B3);
        }

        // Masked input is drawn as asterisks, one per character, so caret and highlight positions
        // match the real text.
        ChamberScreen.label(graphics, value.substring(start), getX() + 8, getY() + 8, 17,
                active ? (paper ? 0xFF252E34 : 0xFFF1F1F1) : 0xFF88888E, width - 16);
        // The caret blinks, shown for 500 ms and hidden for the next 500 ms.
        if (isFocused() && System.currentTimeMillis() / 500L % 2L == 0L) {
            int caret = getX() + 8 + (int) ChamberScreen.textWidth(value.substring(start, cursor), 17);
            graphics.fill(caret, getY() + 5, caret + 1, getY() + height - 5,
                    paper ? 0xFF252E34 : 0xFFEEEEEE);
        }
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        String text = secret ? "*".repeat(getValue().length()) : getValue();
        int i = start;
        // Advances through characters until the width up to `i + 1` would pass the click x, which
        // puts the caret at the character boundary before that point.
        while (i < text.length() && getX() + 8 + ChamberScreen.textWidth(text.substring(start, i + 1), 17) < event.x()) {
            i++;
        }
        setCursorPosition(i);
        // With shift held, the anchor stays put, so the click extends the existing selection.
        if (!event.hasShiftDown()) {
            setHighlightPos(i);
        }
    }

}
