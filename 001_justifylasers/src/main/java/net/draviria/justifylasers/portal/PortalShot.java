/*
 * Holds one fired portal projectile: its owner, channel, palette, hand, whether it is the orange
 * shot, its start, its velocity, its up direction and the tick it was fired. The compact
 * constructor rejects invalid input. The shorter constructors fill in the palette colors, a size
 * of 1 by 2, the CLASSIC palette and the main hand. position(tick) gives linear motion that stops
 * at RANGE.
 */
package net.draviria.justifylasers.portal;

import java.util.Objects;
import java.util.UUID;

import net.draviria.justifylasers.item.PortalGunItem;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public record PortalShot(
        UUID owner, UUID channel, PortalPalette palette, InteractionHand hand, boolean orange, Vec3 start,
        Vec3 velocity, Direction up, long born, int firstColor, int secondColor,
        double width, double height) {
    public static final double SPEED = 3.2;
    public static final double RANGE = 128;
    public static final int MAX_SHOTS = 256;

    public PortalShot {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(channel);
        Objects.requireNonNull(palette);
        Objects.requireNonNull(hand);
        // The settings object is built and then discarded, so whatever checks its constructor
        // makes on the colors, width and height also apply to every shot.
        new PortalGunSettings(firstColor, secondColor, PortalGunItem.Mode.DUAL, width, height);
        // Summing the six components gives NaN or infinity if any one of them is not finite, so
        // one isFinite test covers all six. The speed must also equal SPEED within 0.001, and up
        // must be horizontal.
        if (!Double.isFinite(start.x + start.y + start.z + velocity.x + velocity.y + velocity.z)
                || Math.abs(start.x) > 30_000_000
                || Math.abs(start.z) > 30_000_000
                || Math.abs(start.y) > 30_000_000
                || Math.abs(velocity.length() - SPEED) > 1.0E-3
                || up.getAxis() == Direction.Axis.Y) {
            throw new IllegalArgumentException("Invalid portal shot");
        }
    }

    public PortalShot(UUID owner, UUID channel, PortalPalette palette, InteractionHand hand, boolean orange, Vec3 start,
            Vec3 velocity, Direction up, long born) {
        this(owner, channel, palette, hand, orange, start, velocity, up, born, palette.color(false),
                palette.color(true), 1, 2);
    }

    public PortalShot(UUID owner, boolean orange, Vec3 start, Vec3 velocity, Direction up, long born) {
        this(owner, owner, PortalPalette.CLASSIC, InteractionHand.MAIN_HAND, orange, start, velocity, up, born);
    }

    public int color() {
        return orange ? secondColor : firstColor;
    }

    public Vec3 position(double tick) {
        // Elapsed ticks are clamped to the range 0 to RANGE/SPEED, which is 40. For example, tick
        // born+50 still gives start plus velocity times 40, which is 128 blocks out.
        return start.add(velocity.scale(Math.max(0, Math.min(RANGE / SPEED, tick - born))));
    }
}
