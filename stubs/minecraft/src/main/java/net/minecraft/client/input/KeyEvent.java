// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: only the members the program calls.
package net.minecraft.client.input;

/** A key press: GLFW key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
