/*
 * Records one portal-gun projectile: who fired it, which portal pair (channel) it feeds, which
 * colour it paints, and a straight flight from `start` at a fixed speed. The compact constructor
 * rejects malformed shots. The shorter constructors fill in defaults: the palette's two colours
 * with a 1 by 2 size, or additionally the owner as channel, the classic palette and the main hand.
 * `position` turns a tick into a point on the flight path, clamped to the first 40 ticks after
 * `born`.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.Objects;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile fired by a portal gun. The channel identifies the portal pair independently from the
 * owner.
 */
public record PortalShot(
        UUID owner,
        UUID channel,
        PortalPalette palette,
        InteractionHand hand,
        boolean orange,
        Vec3 start,
        Vec3 velocity,
        Direction up,
        long born,
        int firstColor,
        int secondColor,
        double width,
        double height
) {
    public static final double SPEED = 3.2;
    public static final double RANGE = 128.0;
    public static final int MAX_SHOTS = 256;

    public PortalShot {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(channel);
        Objects.requireNonNull(palette);
        Objects.requireNonNull(hand);
        // The settings object is built and thrown away, so any checks its constructor makes on the
        // colours, width and height also apply to every shot.
        new PortalGunSettings(firstColor, secondColor, PortalGunItem.Mode.DUAL, width, height);
        // Summing the six components lets one finiteness check catch a NaN or infinity in any of
        // them. Each start axis must lie within 30,000,000. The velocity length must equal SPEED
        // to within 0.001. `up` must be a horizontal direction.
        if (!Double.isFinite(start.x + start.y + start.z + velocity.x + velocity.y + velocity.z)
                || Math.abs(start.x) > 30_000_000 || Math.abs(start.z) > 30_000_000 || Math.abs(start.y) > 30_000_000
                || Math.abs(velocity.length() - SPEED) > 1.0E-3 || up.getAxis() == Direction.Axis.Y) {
            throw new IllegalArgumentException("Invalid portal shot");
        }
    }

    public PortalShot(UUID owner, UUID channel, PortalPalette palette, InteractionHand hand,
                      boolean orange, Vec3 start, Vec3 velocity, Direction up, long born) {
        this(owner, channel, palette, hand, orange, start, velocity, up, born,
                palette.color(false), palette.color(true), 1.0, 2.0);
    }

    public PortalShot(UUID owner, boolean orange, Vec3 start, Vec3 velocity, Direction up, long born) {
        this(owner, owner, PortalPalette.CLASSIC, InteractionHand.MAIN_HAND, orange, start, velocity,
                up, born);
    }

    /**
     * `orange` selects `secondColor`; otherwise the shot uses `firstColor`.
     */
    public int color() {
        return orange ? secondColor : firstColor;
    }

    /**
     * Elapsed ticks are clamped to 0..40, so a query before `born` returns `start`. At tick
     * born+50 the result is start + velocity*40, which is 3.2*40 = 128 blocks away, the same as
     * RANGE.
     */
    public Vec3 position(double tick) {
        return start.add(velocity.scale(Math.max(0.0, Math.min(40.0, tick - born))));
    }
}
