// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only the members the program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

/**
 * Mouse input from the window: the pointer position, buttons and scrolls, which go to the open screen if there is
 * one. With no native window, whoever runs the client hands the events in.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** With no screen open, moving the pointer turns the player by the movement. */
    public void onMove(long window, double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        if (minecraft.gui.screen() == null) turnPlayer(dx, dy);
    }

    private void turnPlayer(double dx, double dy) {
        if (minecraft.player != null) minecraft.player.turn(dx, dy);
    }

    /**
     * A button goes down (GLFW_PRESS) or up (GLFW_RELEASE) at the pointer: with a screen open it is clicked or
     * released there; otherwise the button's bindings are held (with one click) or let go. A release always lets go
     * of the bindings.
     */
    public void onButton(long window, MouseButtonInfo button, int action) {
        boolean down = action == GLFW.GLFW_PRESS;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button.button());
        MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, button);
        if (minecraft.gui.screen() != null) {
            if (down) minecraft.gui.screen().mouseClicked(event, false);
            else minecraft.gui.screen().mouseReleased(event);
        } else if (down) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        if (!down) KeyMapping.set(key, false);
    }

    /**
     * A scroll goes to the open screen; with none, the player's selected hotbar slot steps by the whole amount, up
     * the wheel towards slot 0, wrapping round the nine slots.
     */
    public void onScroll(long window, double horizontal, double vertical) {
        if (minecraft.gui.screen() != null) {
            minecraft.gui.screen().mouseScrolled(xpos, ypos, horizontal, vertical);
        } else if (minecraft.player != null) {
            Inventory inventory = minecraft.player.getInventory();
            inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) vertical, 9));
        }
    }

    /** The pointer's position in the window. */
    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
