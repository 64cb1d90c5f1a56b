/*
 * Holds the chamber's size and tests any block coordinate for whether it lies in the hollow and
 * whether a light belongs there.
 */
package net.draviria.justifylasers.world;

public record ChamberLayout(int width, int depth, int height) {
    public static final int FLOOR = 63;
    public static final ChamberLayout DEFAULT = new ChamberLayout(32, 32, 12);

    public ChamberLayout {
        // These limits match the codec ranges, so decoded values always pass, while direct
        // construction with other sizes throws.
        if (width < 8 || width > 512 || depth < 8 || depth > 512 || height < 4 || height > 192) {
            throw new IllegalArgumentException("Invalid test chamber dimensions");
        }
    }

    public boolean interior(int x, int y, int z) {
        // The half-open ranges split odd sizes unevenly: width 33 gives x -16..16.
        return x >= -width / 2 && x < width - width / 2
            && z >= -depth / 2 && z < depth - depth / 2
            && y > FLOOR && y <= FLOOR + height;
    }

    // Lights sit on a 4-block grid inside the chamber
    public boolean light(int x, int y, int z) {
        // With height 12, lights sit at y 65, 69 and 73. floorMod keeps negative x on the grid, so
        // lights fall at x = -14, -10, …, 14.
        return interior(x, y, z)
            && Math.floorMod(x, 4) == 2
            && Math.floorMod(z, 4) == 2
            && (y - FLOOR - 2) % 4 == 0;
    }
}
