package net.draviria.justifylasers.loader.neoforge.redstone;

import java.util.Collection;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

// Bitmask over Direction.values() (bit i = ordinal i)
public record RedstoneSides(int mask) {

    /**
     * Only the low six bits count, one per Direction; higher bits are ignored. For example, mask
     * 0b1000101 gives 2.
     */
    public int count() { return Integer.bitCount(mask & 0b111111); }

    /**
     * True when at least one side is powered.
     */
    public boolean enable() { return count() > 0; }

    /**
     * True only when two or more sides are powered at once.
     */
    public boolean mode() { return count() > 1; }

    // Keeps one bit per side on which at least one cell of the body receives a redstone signal from outside.
    // Neighbours that belong to the body itself are skipped so a powered sibling does not count.
    public static RedstoneSides sample(Level world, Collection<BlockPos> cells) {
        // A null world gives an empty mask, so enable() and mode() are both false.
        if (world == null) return new RedstoneSides(0);
        // The set drops duplicate cells, and contains() below is a hash lookup instead of a list
        // scan.
        HashSet<BlockPos> parts = new HashSet<>(cells);
        int mask = 0;
        for (Direction side : Direction.values()) {
            for (BlockPos cell : parts) {
                BlockPos source = cell.relative(side);
                if (parts.contains(source)) continue;
                // Positions in unloaded chunks count as unpowered, because getSignal is only
                // reached after hasChunkAt.
                if (world.hasChunkAt(source) && world.getSignal(source, side) > 0) {
                    mask |= 1 << side.ordinal();
                    // One powered cell settles this side, so the search moves on to the next
                    // Direction.
                    break;
                }
            }
        }
        return new RedstoneSides(mask);
    }
}
