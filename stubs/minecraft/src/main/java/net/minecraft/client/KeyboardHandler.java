// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: only the members the program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Keyboard input from the window, and the clipboard (kept here, as there is no window). With no native window,
 * whoever runs the client (the launcher, a test) hands key presses and releases to keyPress.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * A key goes down (GLFW_PRESS, GLFW_REPEAT) or up (GLFW_RELEASE): the window's key state follows. A press goes to
     * the open screen if there is one, otherwise to the key's bindings (held, and one click); a release lets go of
     * the key's bindings.
     */
    public void keyPress(long window, int action, KeyEvent event) {
        boolean down = action != GLFW.GLFW_RELEASE;
        InputConstants.setKeyDown(event.key(), down);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        Screen screen = minecraft.gui.screen();
        if (!down) {
            KeyMapping.set(key, false);
        } else if (screen != null) {
            screen.keyPressed(event);
        } else {
            KeyMapping.set(key, true);
            if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
        }
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
