/*
 * Turns an 8x8 bitmap, indexed row*8+column, into rectangles and their outlines. mesh takes the
 * lowest set bit and extends it right while bits stay set. It then extends down while the whole
 * span is set, clears that block, and repeats until no bits remain. outline lists a rectangle's
 * four corners and swaps each exposed corner for two points a quarter cell along its edges, all
 * scaled to 0..1.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits an 8x8 coverage bitmap into rectangles and outlines them with cut corners.
 */
final class GelPaintRectangles {
    record Rect(int x, int y, int width, int height) {}

    static List<Rect> mesh(long bits) {
        ArrayList<Rect> strips = new ArrayList<>();
        while (bits != 0) {
            int first = Long.numberOfTrailingZeros(bits);
            int x = first % 8, y = first / 8;
            int w = 1, h = 1;
            while (x + w < 8 && (bits & 1L << first + w) != 0) w++;
            long row = (1L << w) - 1;
            while (y + h < 8 && (bits & row << (y + h) * 8 + x) == row << (y + h) * 8 + x) h++;
            // Clearing the covered bits ensures progress and no overlap. For example, bits 0x303
            // yield a single Rect(0,0,2,2).
            for (int j = 0; j < h; j++) bits &= ~(row << (y + j) * 8 + x);
            strips.add(new Rect(x, y, w, h));
        }
        return List.copyOf(strips);
    }

    /**
     * The rectangle's boundary with exposed corners cut back, in bitmap UV space.
     */
    static float[] outline(Rect r, long mask) {
        // Each corner adds at most two points, so 16 floats is the maximum, and the array is
        // trimmed to what was written.
        float[] s = new float[16];
        int at = 0;
        int x = r.x, y = r.y, X = r.x + r.width, Y = r.y + r.height;
        // a corner is cut only when neither neighbouring cell beside it is set
        boolean[] cut = {
        !set(mask, x - 1, y)     && !set(mask, x, y - 1),
        !set(mask, X, y)         && !set(mask, X - 1, y - 1),
        !set(mask, X, Y - 1)     && !set(mask, X - 1, Y),
        !set(mask, x - 1, Y - 1) && !set(mask, x, Y)
        };
        float[] c = {x, y, X, y, X, Y, x, Y};
        for (int i = 0; i < 4; i++) {
            float cx = c[i * 2], cy = c[i * 2 + 1];
            if (cut[i]) {
                // p and q are the previous and next corners, so the two cut points move a quarter
                // cell toward each of them.
                int p = (i + 3) % 4, q = (i + 1) % 4;
                s[at++] = (cx + Math.signum(c[p * 2] - cx) * 0.25f) / 8f;
                s[at++] = (cy + Math.signum(c[p * 2 + 1] - cy) * 0.25f) / 8f;
                s[at++] = (cx + Math.signum(c[q * 2] - cx) * 0.25f) / 8f;
                s[at++] = (cy + Math.signum(c[q * 2 + 1] - cy) * 0.25f) / 8f;
            } else { s[at++] = cx / 8f; s[at++] = cy / 8f; }
        }
        return Arrays.copyOf(s, at);
    }

    private static boolean set(long mask, int x, int y) {
        // Off-bitmap coordinates clamp onto the rectangle's own edge cells, so corners on the
        // bitmap border are never cut.
        x = Math.max(0, Math.min(7, x)); y = Math.max(0, Math.min(7, y));
        return (mask & 1L << x + 8 * y) != 0;
    }

    private GelPaintRectangles() {}
}
