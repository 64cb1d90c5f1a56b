// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only the members the program calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field with a cursor and a selection (from the highlight position to the cursor). Every change of
 * the text is reported to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the length limit) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = highlightPos = value.length();
        changed();
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection by the text, filtered of control characters and cut to the room left. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + to - from;
        String typed = StringUtil.filterText(text);
        if (typed.length() > room) typed = typed.substring(0, Math.max(0, room));
        value = value.substring(0, from) + typed + value.substring(to);
        cursorPos = highlightPos = from + typed.length();
        changed();
    }

    /** Deletes from the cursor to the position, or the selection if there is one. */
    public void deleteCharsToPos(int position) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int from = Math.clamp(Math.min(position, cursorPos), 0, value.length());
        int to = Math.clamp(Math.max(position, cursorPos), 0, value.length());
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = highlightPos = from;
        changed();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        boolean shift = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (editable) deleteCharsToPos(cursorPos - 1);
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (editable) deleteCharsToPos(cursorPos + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void moveCursorTo(int position, boolean extendSelection) {
        setCursorPosition(position);
        if (!extendSelection) highlightPos = cursorPos;
    }

    /** Puts the cursor at the character nearest to the click, measured with the font past the 4-pixel inset. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int offset = (int) event.x() - getX() - (bordered ? 4 : 0);
        int position = 0;
        while (position < value.length() && font.width(value.substring(0, position + 1)) <= offset) position++;
        moveCursorTo(position, false);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int inset = bordered ? 4 : 0;
        if (bordered) graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.text(font, value, getX() + inset, getY() + (height - 8) / 2, textColor);
    }
}
