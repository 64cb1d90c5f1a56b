/*
 * Maps amplifier tiers 1 to MAX onto lumen and energy amounts that grow eightfold per tier,
 * through a left shift of three bits per step, and returns 0 for any tier outside that range.
 */
package net.draviria.justifylasers.loader.neoforge.energy;

import java.util.List;

/** Amplifier energy tiers: tier 1 is 32 000 lumens (34 energy); the sixth is ≈1.05 billion. */
public final class AmplifierTier {

    public static final int MAX = 6;

    public static final long MAX_LUMENS = 32_000L << (3 * (MAX - 1));

    public static final List<Integer> AVAILABLE = List.of(1, 2, 3, 4);

    public static long lumens(final int tier) {
        if (tier < 1 || tier > MAX) return 0L;
        // Example: tier 3 shifts by 6, giving 32 000 × 64 = 2 048 000 lumens.
        return 32_000L << (3 * (tier - 1));
    }

    public static long energy(final int tier) {
        if (tier < 1 || tier > MAX) return 0L;
        return 34L << (3 * (tier - 1));
    }

    private AmplifierTier() {}
}
