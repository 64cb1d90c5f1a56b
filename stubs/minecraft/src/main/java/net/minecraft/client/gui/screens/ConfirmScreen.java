// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: only the members the program calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Asks a yes/no question; the answer goes to the callback (Escape answers no). */
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton,
            Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 155, height / 6 + 96, 150, 20, yesButton,
            button -> callback.accept(true), Button.DEFAULT_NARRATION));
        addRenderableWidget(new Button(width / 2 + 5, height / 6 + 96, 150, 20, noButton,
            button -> callback.accept(false), Button.DEFAULT_NARRATION));
    }

    /** The title and the message, as a screen reader says them. */
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(message);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
