package net.draviria.justifylasers.portal;

import net.draviria.justifylasers.funnel.FunnelMotion;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side steering that nudges a walking player approaching a wall portal so that their hitbox lines up with the
 * portal opening instead of grinding against its edge.
 */
public final class PortalEntryAssist {
    // Clearance kept between the hitbox and the edge of the opening.
    private static final double MARGIN = 0.015D;
    // Largest sideways correction that still counts as approaching the portal.
    private static final double SIDE = 0.35D;
    // Largest upward correction that still counts as approaching the portal.
    private static final double RISE = 1.1D;
    // Largest downward correction that still counts as approaching the portal.
    private static final double DROP = 0.6D;
    private static final double STEP = 0.12D;
    // Guards against re-entering the assist from the nested move call.
    private static final ThreadLocal<Boolean> MOVING = ThreadLocal.withInitial(() -> false);

    /** Returns the correction that moves the supplied hitbox inside one portal's usable opening. */
    public static Vec3 alignment(AABB box, PortalFrame frame) {
        // Offset of the hitbox center from the portal center. Only its right and vertical parts
        // matter here, so depth along the normal is never corrected.
        Vec3 relative = box.getCenter().subtract(frame.center());
        // Room the hitbox center has along each portal axis while the whole box still fits in the opening.
        double maxRight = Math.max(0.0D, frame.apertureWidth() - PortalAperture.radius(box, frame.right()) - MARGIN);
        // Clamped at zero, so a box that fits only within MARGIN is pulled to dead center.
        // Example: apertureWidth 1.0 and a radius of 0.3 give maxRight 0.685.
        double maxUp = Math.max(0.0D, frame.apertureHeight() - PortalAperture.radius(box, frame.vertical()) - MARGIN);
        double targetRight = Mth.clamp(relative.dot(frame.right()), -maxRight, maxRight);
        double targetUp = Mth.clamp(relative.dot(frame.vertical()), -maxUp, maxUp);
        // Per-axis correction is target minus current. Continuing the example, a center 0.9 to the
        // right gets -0.215 along right().
        return frame.right().scale(targetRight - relative.dot(frame.right()))
                .add(frame.vertical().scale(targetUp - relative.dot(frame.vertical())));
    }

    /** Whether the player fits through this wall portal and is close enough to its opening to be guided into it. */
    public static boolean approachable(Entity entity, PortalNetwork.Link link) {
        // Only players are guided, and only into wall portals; floor and ceiling portals are
        // rejected.
        if (!(entity instanceof Player) || !PortalAperture.eligible(entity) || link.entry().face().getAxis() == Direction.Axis.Y
                || !PortalNetwork.ready(entity.level(), link)) {
            return false;
        }
        AABB box = entity.getBoundingBox();
        PortalFrame entry = link.entry();
        // A hitbox whose radius exceeds the half opening can never fit, whatever the correction.
        if (PortalAperture.radius(box, entry.right()) > entry.apertureWidth()
                || PortalAperture.radius(box, entry.vertical()) > entry.apertureHeight()) {
            return false;
        }
        Vec3 alignment = alignment(box, entry);
        // The vertical limit uses world y. The player may be lifted up to RISE but lowered only by
        // DROP.
        return Math.abs(alignment.dot(entry.right())) <= SIDE
                && alignment.y >= -DROP && alignment.y <= RISE;
    }

    /**
     * Adjusts the planned movement of a walking player heading into the nearest approachable portal so that it steers
     * toward the opening; returns the same instance when nothing changes.
     */
    public static Vec3 step(Entity entity, Vec3 movement) {
        // Flying players, and moves with more than 0.65 vertical motion, are left as planned.
        if (!(entity instanceof Player player) || player.getAbilities().flying || !PortalAperture.eligible(entity)
                || Math.abs(movement.y) > 0.65D) {
            return movement;
        }
        if (FunnelMotion.supported(entity)) {
            return movement;
        }
        AABB box = entity.getBoundingBox();
        PortalNetwork.Link choice = null;
        double closest = Double.POSITIVE_INFINITY;
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            PortalFrame frame = link.entry();
            // Positive depth is in front of the portal surface.
            double depth = frame.distance(box.getCenter());
            // Only portals in front of the player that the movement is heading toward, within reach of the hitbox.
            if (-movement.dot(frame.normal()) < 0.005D || depth < 0.0D
                    || depth > PortalAperture.radius(box, frame.normal()) + 1.25D || depth >= closest
                    || !approachable(entity, link)
                    || !PortalAperture.exitClear(entity, link, box.getCenter().add(alignment(box, frame)))) {
                continue;
            }
            // Because of the depth >= closest test, the kept link is always the nearest qualifying
            // one.
            closest = depth;
            choice = link;
        }
        if (choice == null) {
            return movement;
        }
        PortalFrame frame = choice.entry();
        Vec3 relative = box.getCenter().subtract(frame.center());
        double maxRight = Math.max(0.0D, frame.apertureWidth() - PortalAperture.radius(box, frame.right()) - MARGIN);
        double maxUp = Math.max(0.0D, frame.apertureHeight() - PortalAperture.radius(box, frame.vertical()) - MARGIN);
        double right = movement.dot(frame.right());
        // Sideways steering moves at least 0.08 toward the opening. Vertical steering uses world y
        // and at least 0.12.
        double preferredRight = guide(right, relative.dot(frame.right()), maxRight, 0.08D);
        double preferredUp = guide(movement.y, relative.y, maxUp, STEP);
        Vec3 adjusted = movement.add(frame.right().scale(preferredRight - right))
                .add(0.0D, preferredUp - movement.y, 0.0D);
        // Returns the original instance when nothing changed, because move() detects that case by
        // identity.
        return adjusted.distanceToSqr(movement) < 1.0E-16D ? movement : adjusted;
    }

    /**
     * Keeps one movement component within the allowed range. When the range lies entirely to one side, the component
     * moves toward it by at least {@code preference} without overshooting.
     */
    private static double guide(double current, double relative, double maxRelative, double preference) {
        // Range of movement that keeps the center within ±maxRelative. Example: relative 0.5,
        // maxRelative 0.2 gives min -0.7 and max -0.3, so a current of 0 becomes -0.08.
        double min = -maxRelative - relative;
        double max = maxRelative - relative;
        if (min > preference) {
            return Math.min(max, Math.max(preference, current));
        }
        if (max < -preference) {
            return Math.max(min, Math.min(-preference, current));
        }
        return Mth.clamp(current, min, max);
    }

    /**
     * Replaces a locally controlled player's own move on the client with the guided movement. Returns true when the
     * move was performed here.
     */
    public static boolean move(Entity entity, MoverType type, Vec3 planned) {
        // MOVING blocks re-entry from the nested entity.move below. Only the client's own SELF
        // moves of a locally controlled entity are guided.
        if (MOVING.get() || PortalTraversal.moving() || type != MoverType.SELF || !entity.level().isClientSide()
                || !PortalTraversal.locallyControlled.test(entity)) {
            return false;
        }
        Vec3 movement = step(entity, planned);
        // Identity check: step returns the same instance exactly when no steering applies.
        if (movement == planned) {
            return false;
        }
        Vec3 velocity = entity.getDeltaMovement();
        // When a falling player is lifted, downward velocity is cleared so the existing fall speed
        // does not fight the lift.
        if (movement.y > planned.y && movement.y >= 0.0D && velocity.y < 0.0D) {
            entity.setDeltaMovement(velocity.x, 0.0D, velocity.z);
        }
        // Set before the nested move and reset in finally, so an exception cannot leave guidance
        // disabled for this thread.
        MOVING.set(true);
        try {
            entity.move(type, movement);
        } finally {
            MOVING.set(false);
        }
        return true;
    }

    private PortalEntryAssist() {
    }
}
