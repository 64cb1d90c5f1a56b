package net.draviria.justifylasers.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The painted cells of an 8x8 coverage mask, as rectangles and their outlines.
 */
final class GelPaintRectangles {
    record Rect(int x, int y, int width, int height) {}

    /**
     * The coverage as disjoint rectangles, grown greedily from the lowest set bit first. Not minimal.
     */
    static List<Rect> mesh(long bits) {
        ArrayList<Rect> result = new ArrayList<>();
        while (bits != 0) {
            int first = Long.numberOfTrailingZeros(bits);
            // Bit index is y * 8 + x.
            int x = first % 8, y = first / 8;
            int w = 1, h = 1;

            // Shift binds looser than +, so this tests bit first + w; the run stops at column 8.
            while (x + w < 8 && (bits & 1L << first + w) != 0) { w++; }

            long row = (1L << w) - 1;

            // Grows down while the next row has the full w-wide run set; e.g. bits 0x0303 give one
            // Rect(0, 0, 2, 2).
            while (y + h < 8 && (bits & row << ((y + h) * 8 + x)) == row << ((y + h) * 8 + x)) { h++; }

            // Clearing the covered cells guarantees the loop ends and keeps rectangles disjoint.
            for (int j = 0; j < h; j++) { bits &= ~(row << ((y + j) * 8 + x)); }
            result.add(new Rect(x, y, w, h));
        }
        return List.copyOf(result);
    }

    /**
     * The rectangle's outline as x, y pairs in 0..1. A corner whose two outer neighbouring cells are
     * both unpainted is cut off, a quarter cell along each edge.
     */
    static float[] outline(Rect rect, long mask) {
        // Four corners, each at most two points of two floats, is 16.
        float[] result = new float[16];
        int count = 0;
        int x = rect.x(), y = rect.y(), X = x + rect.width(), Y = y + rect.height();

        // Per corner, in the order of corners below: true when neither neighbour beside it is painted.
        boolean[] cut = { !set(mask, x - 1, y) && !set(mask, x, y - 1), !set(mask, X, y) && !set(mask, X - 1, y - 1),
                !set(mask, X, Y - 1) && !set(mask, X - 1, Y), !set(mask, x - 1, Y - 1) && !set(mask, x, Y) };
        float[] corners = { x, y, X, y, X, Y, x, Y };
        for (int i = 0; i < 4; i++) {
            float px = corners[i * 2], py = corners[i * 2 + 1];

            if (cut[i]) {
                int prev = (i + 3) % 4, next = (i + 1) % 4;

                // Moves a quarter cell toward the neighbouring corner; e.g. corner (0, 0) of a 2x2
                // rect becomes (0, 0.03125) and (0.03125, 0).
                result[count++] = (px + Math.signum(corners[prev * 2] - px) * 0.25f) / 8.0f;
                result[count++] = (py + Math.signum(corners[prev * 2 + 1] - py) * 0.25f) / 8.0f;
                result[count++] = (px + Math.signum(corners[next * 2] - px) * 0.25f) / 8.0f;
                result[count++] = (py + Math.signum(corners[next * 2 + 1] - py) * 0.25f) / 8.0f;
            } else {
                result[count++] = px / 8.0f;
                result[count++] = py / 8.0f;
            }
        }

        return Arrays.copyOf(result, count);
    }

    private static boolean set(long mask, int x, int y) {
        // Coordinates beyond the mask read the edge cell, which belongs to the rectangle, so
        // corners on the mask border are never cut.
        x = Math.max(0, Math.min(7, x));
        y = Math.max(0, Math.min(7, y));
        return (mask & 1L << x + 8 * y) != 0;
    }

    private GelPaintRectangles() {}
}
