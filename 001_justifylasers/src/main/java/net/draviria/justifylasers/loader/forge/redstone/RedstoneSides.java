/*
 * Samples redstone power around a group of block positions, setting bit n of a six-bit mask when
 * the Direction with ordinal n carries a signal.
 */
package net.draviria.justifylasers.loader.forge.redstone;

import java.util.Collection;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public record RedstoneSides(int mask) {
    /**
     * Only the low six bits count; for mask 0b000101 this gives 2, so enable and mode are both
     * true.
     */
    public int count() {
        return Integer.bitCount(mask & 0x3F);
    }

    public boolean enable() {
        return count() > 0;
    }

    public boolean mode() {
        return count() > 1;
    }

    public static RedstoneSides sample(Level world, Collection<BlockPos> cells) {
        if (world == null) return new RedstoneSides(0);
        var parts = new HashSet<>(cells);
        var mask = 0;

        for (var side : Direction.values()) {
            for (var cell : parts) {
                var source = cell.relative(side);
                // Positions inside the group or in unloaded chunks are skipped; the first powered
                // cell found settles that side and the break moves to the next direction.
                if (
                        !parts.contains(source) &&
                                world.hasChunkAt(source) &&
                                world.getSignal(source, side) > 0
                ) {
                    mask |= 1 << side.ordinal();
                    break;
                }
            }
        }

        return new RedstoneSides(mask);
    }
}
