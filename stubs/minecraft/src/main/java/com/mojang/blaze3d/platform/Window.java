// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: a window's sizes, with no native window behind it.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private int width;
    private int height;
    /**
     * Nothing here changes the scale, so GUI-scaled sizes equal width and height; Minecraft's
     * Window takes its scale from the GUI scale setting.
     */
    private int guiScale = 1;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
