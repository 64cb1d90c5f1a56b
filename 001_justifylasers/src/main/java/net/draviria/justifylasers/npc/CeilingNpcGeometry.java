package net.draviria.justifylasers.npc;

/**
 * Collision boxes of the two ceiling NPCs, facing SOUTH, in blocks relative to the root cell's
 * corner: each row is {minX, minY, minZ, maxX, maxY, maxZ}. The root cell hangs from the ceiling
 * at y 1, and every box stays inside CeilingNpcBlock.bounds (x and z -2..3, y -11..1). Boxes
 * follow the scaled models: a ceiling mount, the hanging body and the head around the eye.
 */
public final class CeilingNpcGeometry {
	public static final double[][] GLADOS = {
			{-0.5, 0.4, -0.5, 1.5, 1.0, 1.5},
			{0.0, -3.0, -0.2, 1.0, 0.4, 0.8},
			{-0.1, -6.0, 0.0, 1.1, -3.0, 1.2},
			{0.0, -8.5, 0.5, 1.0, -6.0, 1.6},
			{-0.3, -10.2, 0.9, 1.3, -8.5, 2.5},
	};

	public static final double[][] WHEATLEY_BOSS = {
			{-1.0, 0.4, -1.0, 2.0, 1.0, 2.0},
			{0.1, -4.0, 0.1, 0.9, 0.4, 0.9},
			{0.1, -7.0, 0.4, 0.9, -4.0, 1.3},
			{-0.4, -9.3, 0.9, 1.4, -7.5, 2.6},
	};

	private CeilingNpcGeometry() {
	}
}
