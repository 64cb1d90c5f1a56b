// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only the members the program calls.
package net.minecraft.client;

/** Mouse input from the window: the pointer position, and scrolls, which go to the open screen. */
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

    public void onScroll(long window, double horizontal, double vertical) {
        if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseScrolled(xpos, ypos, horizontal, vertical);
    }
}
