// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only the members the program calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A full-window menu. init(width, height) sizes it and builds its widgets through init(); input goes to the child
 * under the mouse, which then takes the focus, and keys go to the focused child.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen and builds its widgets anew; it runs when the screen is shown and on every resize. */
    public final void init(int width, int height) {
        minecraft = Minecraft.getInstance();
        font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves the focus to the listener (or clears it with null). */
    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Unlike Minecraft's Screen, this stub has no keyboard focus navigation, so Tab and the
        // arrow keys do not move the focus between children.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // This stub offers the click to each child in turn, with no isMouseOver check. Minecraft
        // instead passes it only to the child under the mouse, and reports it as handled even when
        // that child declines.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return focused != null && dragging && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
            && focused.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        }
        return false;
    }

    /** Draws the backdrop under the widgets; the window shows it before extractRenderState. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
