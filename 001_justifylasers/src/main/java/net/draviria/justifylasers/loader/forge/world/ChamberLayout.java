/*
 * Holds the chamber's size and decides, per position, whether it is inside the room or holds a
 * light; construction rejects width or depth outside 8 to 512 and height outside 4 to 192.
 */
package net.draviria.justifylasers.loader.forge.world;

public record ChamberLayout(int width, int depth, int height) {
    public static final int FLOOR = 63;
    public static final ChamberLayout DEFAULT = new ChamberLayout(32, 32, 12);

    public ChamberLayout {
        if (width < 8 || width > 512 || depth < 8 || depth > 512 || height < 4 || height > 192) {
            throw new IllegalArgumentException("Invalid test chamber dimensions");
        }
    }

    public boolean interior(int x, int y, int z) {
        return x >= -width / 2 && x < width - width / 2
                && z >= -depth / 2 && z < depth - depth / 2
                && y > FLOOR && y <= FLOOR + height;
    }

    // Light blocks sit on a 4-block grid inside the chamber
    public boolean light(int x, int y, int z) {
        // floorMod keeps the grid regular across negative coordinates, so x = -2 counts like x =
        // 2; for height 12, lights sit at y = 65, 69 and 73.
        return interior(x, y, z)
                && Math.floorMod(x, 4) == 2
                && Math.floorMod(z, 4) == 2
                && (y - FLOOR - 2) % 4 == 0;
    }
}
