/*
 * Samples redstone around a group of cells into a six-bit mask of powered sides; count, enable and
 * mode all read that mask.
 */
package net.draviria.justifylasers.redstone;

import java.util.Collection;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

// One bit per Direction ordinal, set when a powered neighbour lies on that side.
public record RedstoneSides(int mask) {
	public int count() {
		return Integer.bitCount(mask & 0b111111);
	}

	public boolean enable() {
		return count() > 0;
	}

	public boolean mode() {
		// For example, mask 0b000101 gives count 2, so mode is true.
		return count() > 1;
	}

	public static RedstoneSides sample(Level world, Collection<BlockPos> cells) {
		if (world == null) {
			return new RedstoneSides(0);
		}

		HashSet<BlockPos> parts = new HashSet<>(cells);
		int mask = 0;

		for (Direction side : Direction.values()) {
			for (BlockPos cell : parts) {
				BlockPos source = cell.relative(side);

				// Neighbours inside the group are skipped, so only outside sources count.
				if (parts.contains(source)) {
					continue;
				}

				if (world.hasChunkAt(source) && world.getSignal(source, side) > 0) {
					mask |= 1 << side.ordinal();
					// One powered cell is enough to mark a side, so the rest are not checked.
					break;
				}
			}
		}

		return new RedstoneSides(mask);
	}
}
