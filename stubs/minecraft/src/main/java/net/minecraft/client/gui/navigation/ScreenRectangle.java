// Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle: only the members the program calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** An axis-aligned rectangle on the screen. */
public record ScreenRectangle(int left, int top, int width, int height) {
    /** The overlap of both rectangles, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int x0 = Math.max(left, other.left), y0 = Math.max(top, other.top);
        int x1 = Math.min(left + width, other.left + other.width), y1 = Math.min(top + height, other.top + other.height);
        return x0 < x1 && y0 < y1 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** The smallest rectangle holding all four corners moved by the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f transform) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector2f corner = new Vector2f();
        for (int i = 0; i < 4; i++) {
            transform.transformPosition(left + (i & 1) * width, top + (i >> 1) * height, corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
        }
        int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY);
        return new ScreenRectangle(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }
}
