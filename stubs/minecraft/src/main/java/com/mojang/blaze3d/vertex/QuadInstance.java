// Stand-in for Minecraft's com.mojang.blaze3d.vertex.QuadInstance: the per-quad colour, light and overlay.
package com.mojang.blaze3d.vertex;

public final class QuadInstance {
    private int color = -1;
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLightCoords(int lightCoords) {
        this.lightCoords = lightCoords;
    }

    public void setOverlayCoords(int overlayCoords) {
        this.overlayCoords = overlayCoords;
    }

    public int color() {
        return color;
    }

    public int lightCoords() {
        return lightCoords;
    }

    public int overlayCoords() {
        return overlayCoords;
    }
}
