/*
 * Describes one laser burst where a shot reaches a portal exit, tagged with the shot's owner,
 * hand, start tick and color. The constructor rejects bad coordinates or colors. impact builds a
 * burst from a shot and a hit point, and matches ties a burst back to the shot that made it.
 */
package net.draviria.justifylasers.portal;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * One visible laser burst at a portal.
 *
 * @param born the laser's wavefront instant reaching the exit
 */
public record PortalBurst(UUID owner, InteractionHand hand, long shotBorn, Vec3 position, int color,
                   double born) {
    public static final int MAX_BURSTS = 128;
    public static final int LIFETIME = 4;

    public PortalBurst {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(hand);
        // Adding the four doubles gives NaN or infinity if any one of them is, so a single
        // isFinite check covers all four. Each coordinate must stay within 3e7 on every axis, and
        // the color must have no bits above the low 24.
        if (!Double.isFinite(position.x + position.y + position.z + born)
                || Math.max(Math.abs(position.x), Math.max(Math.abs(position.y), Math.abs(position.z))) > 3e7
                || (color & 0xff00_0000) != 0) {
            throw new IllegalArgumentException("Invalid portal burst");
        }
    }

    /**
     * born is the shot's start plus travel time at PortalShot.SPEED; with a SPEED of 2 and a hit
     * 10 blocks from the start, born is shot.born() + 5.
     */
    public static PortalBurst impact(PortalShot shot, Vec3 position) {
        return new PortalBurst(shot.owner(), shot.hand(), shot.born(), position, shot.color(),
                shot.born() + shot.start().distanceTo(position) / PortalShot.SPEED);
    }

    /**
     * shotBorn may differ from the shot's born by up to 3 either way, so a shot stamped 100
     * matches bursts stamped 97 through 103.
     */
    public boolean matches(PortalShot shot) {
        return owner.equals(shot.owner()) && hand == shot.hand()
                && Math.abs(shotBorn - shot.born()) <= 3 && color == shot.color();
    }
}
