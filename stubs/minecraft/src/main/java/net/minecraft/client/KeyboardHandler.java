// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: only the members the program calls.
package net.minecraft.client;

/** Keyboard input and the clipboard; without a window the clipboard is kept here. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
