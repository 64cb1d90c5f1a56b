/*
 * Records where and when a portal shot struck. impact builds a burst from a shot, and matches
 * pairs a burst back to a shot. The constructor rejects a null owner or hand, non-finite values,
 * any coordinate beyond 30,000,000, and colors with top-byte bits set.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** Validated impact burst of a portal shot. */
public record PortalBurst(
        UUID owner,
        InteractionHand hand,
        long shotBorn,
        Vec3 position,
        int color,
        double born
) {
    public static final int MAX_BURSTS = 128;
    public static final int LIFETIME = 4;

    public PortalBurst {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(hand);
        // Summing the coordinates with born lets one finiteness test catch NaN or infinity in any
        // of them.
        if (!Double.isFinite(position.x + position.y + position.z + born)
                || Math.max(Math.abs(position.x),
                        Math.max(Math.abs(position.y), Math.abs(position.z))) > 30_000_000.0
                || (color & 0xff000000) != 0)
            throw new IllegalArgumentException("Invalid portal burst");
    }

    /**
     * born is the shot's born plus its travel distance divided by 3.2, so a hit 16 blocks from the
     * start arrives 5 later.
     */
    public static PortalBurst impact(PortalShot shot, Vec3 position) {
        return new PortalBurst(
                shot.owner(),
                shot.hand(),
                shot.born(),
                position,
                shot.color(),
                shot.born() + shot.start().distanceTo(position) / 3.2);
    }

    /**
     * Owner, hand and color must be equal, while the born values may differ by up to 3.
     */
    public boolean matches(PortalShot shot) {
        return owner.equals(shot.owner())
                && hand == shot.hand()
                && Math.abs(shotBorn - shot.born()) <= 3
                && color == shot.color();
    }
}
