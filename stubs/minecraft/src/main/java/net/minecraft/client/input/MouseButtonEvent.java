// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: only the members the program calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A mouse button event at a position in GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }

    public boolean hasShiftDown() {
        return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
    }
}
