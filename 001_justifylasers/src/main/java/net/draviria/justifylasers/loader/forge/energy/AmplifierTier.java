package net.draviria.justifylasers.loader.forge.energy;

import java.util.List;

/** Six amplifier tiers: 1x, 8x, 64x, 512x, 4096x and 32768x lumens. */
public final class AmplifierTier {
    public static final int MAX = 6;
    public static final List<Integer> AVAILABLE = List.of(1, 2, 3, 4);
    public static final long MAX_LUMENS = 32_000L << ((MAX - 1) * 3);

    public static long lumens(int tier) {
        // Each tier shifts 3 more bits, a factor of 8: tier 1 gives 32,000, tier 2 gives 256,000.
        // Tiers outside 1..MAX give 0.
        return tier < 1 || tier > MAX ? 0 : 32_000L << ((tier - 1) * 3);
    }

    /** Energy draw per tick for the given tier; 0 outside the valid range. */
    public static long energy(int tier) {
        return tier < 1 || tier > MAX ? 0 : 34L << ((tier - 1) * 3);
    }

    private AmplifierTier() {}
}
