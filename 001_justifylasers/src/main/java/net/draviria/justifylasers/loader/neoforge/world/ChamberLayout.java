/*
 * Describes the chamber box and where its light blocks go. The constructor rejects any size
 * outside 8–512 for width and depth, or 4–192 for height. The open interval uses width - width / 2
 * as its upper bound, so odd widths still give exactly width columns: width 33 gives -16..16.
 */
package net.draviria.justifylasers.loader.neoforge.world;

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
				&& y > FLOOR
				&& y <= FLOOR + height;
	}

	/**
	 * Lights sit on every fourth x and z (floorMod makes negative coordinates work, e.g. -2, 2,
	 * 6). On y they sit at FLOOR+2, FLOOR+6 and so on; with the default height 12 that gives Y 65,
	 * 69 and 73.
	 */
	public boolean light(int x, int y, int z) {
		return interior(x, y, z)
				&& Math.floorMod(x, 4) == 2
				&& Math.floorMod(z, 4) == 2
				&& (y - FLOOR - 2) % 4 == 0;
	}
}
