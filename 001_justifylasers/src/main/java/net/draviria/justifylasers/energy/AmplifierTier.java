/*
 * Lumen and energy capacity per amplifier tier, growing eightfold per tier.
 */
package net.draviria.justifylasers.energy;

import java.util.List;

/** Capacity for Laser Amplifier tiers. */
public final class AmplifierTier {
    public static final int MAX = 6;
    public static final long MAX_LUMENS = 1_048_576_000L;
    public static final List<Integer> AVAILABLE = List.of(1, 2, 3, 4);

    /**
     * Tier 2 gives 32000 << 3 = 256000, tier 6 equals MAX_LUMENS, and tiers outside 1..MAX give 0.
     */
    public static long lumens(int tier) { return tier < 1 || tier > MAX ? 0 : 32_000L << 3 * (tier - 1); }
    public static long energy(int tier) { return tier < 1 || tier > MAX ? 0 : 34L << 3 * (tier - 1); }

    private AmplifierTier() {}
}
