package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Greedy rectangle meshing of a face's 8x8 coverage bits, and per-rectangle outlines whose corners
 * are cut where no neighbouring cell is covered.
 */
final class GelPaintRectangles {
  record Rect(int x, int y, int width, int height) {}

  /**
   * Bit y * 8 + x is cell (x, y). Each pass takes the lowest set bit, widens it along its row,
   * grows it down while the full run is set, then clears what it covered. Zero input gives an
   * empty list. Bits 0, 1, 8 and 9 give one Rect(0, 0, 2, 2).
   */
  static List<Rect> mesh(long violet) {
    var result = new ArrayList<Rect>();
    while (violet != 0) {
      int first = Long.numberOfTrailingZeros(violet);
      // The x + width < 8 check keeps the run from wrapping into the next row.
      int x = first % 8, y = first / 8, width = 1, height = 1;
      while (x + width < 8 && (violet & 1L << first + width) != 0) width++;
      long run = (1L << width) - 1;
      while (y + height < 8 && (violet & run << (y + height) * 8 + x) == run << (y + height) * 8 + x) height++;
      for (int row = 0; row < height; row++) violet &= ~(run << (y + row) * 8 + x);
      result.add(new Rect(x, y, width, height));
    }
    return List.copyOf(result);
  }

  /**
   * The rectangle's outline as uv pairs (tile space 0..1): a corner whose two outside neighbours are
   * both uncovered is cut a quarter cell back along each side, other corners stay as they are.
   */
  static float[] outline(Rect r, long violet) {
    // At most four corners, each cut into two uv pairs: 16 floats.
    float[] result = new float[16];
    int count = 0;
    int x = r.x, y = r.y, x2 = x + r.width, y2 = y + r.height;
    boolean[] base = {
        !set(violet, x - 1, y) && !set(violet, x, y - 1),          // top-left
        !set(violet, x2, y) && !set(violet, x2 - 1, y - 1),        // top-right
        !set(violet, x2, y2 - 1) && !set(violet, x2 - 1, y2),      // bottom-right
        !set(violet, x - 1, y2 - 1) && !set(violet, x, y2)         // bottom-left
    };
    float[] corners = {x, y, x2, y, x2, y2, x, y2};
    for (int c = 0; c < 4; c++) {
      float cx = corners[c * 2], cy = corners[c * 2 + 1];
      if (base[c]) {
        int previous = (c + 3) % 4, next = (c + 1) % 4;   // adjacent vertices along the sides
        // A cut moves a quarter cell towards each adjacent corner, so a cut top-left corner at (0,
        // 0) yields (0, 0.03125) and (0.03125, 0).
        result[count++] = (cx + Math.signum(corners[previous * 2] - cx) * 0.25f) / 8;
        result[count++] = (cy + Math.signum(corners[previous * 2 + 1] - cy) * 0.25f) / 8;
        result[count++] = (cx + Math.signum(corners[next * 2] - cx) * 0.25f) / 8;
        result[count++] = (cy + Math.signum(corners[next * 2 + 1] - cy) * 0.25f) / 8;
      } else {
        result[count++] = cx / 8;
        result[count++] = cy / 8;
      }
    }
    return Arrays.copyOf(result, count);
  }

  private static boolean set(long violet, int x, int y) {
    // Coordinates off the face clamp to the nearest edge cell.
    x = Math.max(0, Math.min(7, x)); y = Math.max(0, Math.min(7, y));
    return (violet & 1L << x + 8 * y) != 0;
  }

  private GelPaintRectangles() {}
}
