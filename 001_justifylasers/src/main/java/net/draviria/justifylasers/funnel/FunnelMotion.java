/*
 * Steers entities inside a funnel span or tube flow by replacing the velocity of their own moves.
 * move() eases a remembered velocity toward the tube velocity, or toward the funnel flow plus a
 * centering pull and any player steering. It stores the result in the per-entity State reached
 * through Carrier. A State is trusted only if it was written on the previous tick, and crossed()
 * rotates that velocity through a portal so the easing continues at the exit.
 */
package net.draviria.justifylasers.funnel;

import java.util.function.Function;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.portal.PortalAperture;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.draviria.justifylasers.tube.TubeNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FunnelMotion {
    /**
     * move() and crossed() cast the entity to this, so every entity they receive must implement
     * it.
     */
    public interface Carrier {
        State justifylasers$funnelState();
    }

    public static final class State {
        /**
         * Long.MIN_VALUE never equals an int tick count or one less, so a fresh State starts with
         * no remembered velocity.
         */
        public long tick = Long.MIN_VALUE;
        public Vec3 velocity = Vec3.ZERO;
        public final TubeNetwork.State tube = new TubeNetwork.State();
    }

    /** Player steering input inside a funnel; none by default. */
    public static Function<Player, Vec3> controls = player -> Vec3.ZERO;

    /**
     * Riders, vehicles, held objects (including a cube with a holder), flying players and hanging
     * entities keep their own motion.
     */
    public static boolean eligible(Entity entity) {
        return entity.isAlive() && !entity.isSpectator() && !entity.isPassenger()
                && !entity.isVehicle()
                && !PortalCarry.isHeld(entity)
                && (!(entity instanceof PhysicalCubeEntity cube) || cube.holder() == null)
                && !(entity instanceof Player player
                && player.getAbilities().flying)
                && !(entity instanceof HangingEntity);
    }

    public static boolean supported(Entity entity) {
        return eligible(entity)
                && (FunnelNetwork.at(entity) != null || TubeNetwork.flow(entity) != null);
    }

    /**
     * Returns the velocity to use in place of authored. Only self-driven moves outside portal
     * traversal are redirected, and a tube flow takes priority over a funnel span.
     */
    public static Vec3 move(Entity entity, MoverType type, Vec3 authored) {
        if (type != MoverType.SELF || PortalTraversal.moving() || !eligible(entity))
            return authored;
        // Players are only steered on the client that controls them.
        if (entity instanceof ServerPlayer) return authored;
        if (entity.level().isClientSide() && entity instanceof Player
                && !PortalTraversal.locallyControlled.test(entity)) return authored;

        var tube = TubeNetwork.flow(entity);
        if (tube != null) {
            State state = ((Carrier) entity).justifylasers$funnelState();
            // A second self move in the same tick keeps authored, so the easing step is not
            // applied twice.
            if (state.tick == entity.tickCount) return authored;

            // If the State was written last tick, its remembered velocity is reused. Otherwise the
            // entity's own motion, capped at 0.35, is the starting point.
            Vec3 previous = state.tick == entity.tickCount - 1 ? state.velocity
                    : limit(authored, 0.35);
            double travel = tube.tube().speed() / 20.0;
            // Faster tubes respond harder. Speed 20 gives travel 1.0 and a response of 0.75. Speed
            // 4 gives travel 0.2, and its response of 0.03 is raised to the 0.14 floor.
            double response = Math.max(0.14, travel * travel * 0.75);
            Vec3 velocity = approach(previous, tube.velocity(entity), response);
            state.tick = entity.tickCount;
            state.velocity = velocity;
            entity.setDeltaMovement(velocity);
            entity.fallDistance = 0;
            if (!entity.level().isClientSide()) entity.needsSync = true;
            return velocity;
        }

        FunnelSpan span = FunnelNetwork.at(entity);
        if (span == null) return authored;

        State state = ((Carrier) entity).justifylasers$funnelState();
        long tick = entity.tickCount;
        if (state.tick == tick) return authored;

        Vec3 previous = state.tick == tick - 1L ? state.velocity : limit(authored, 0.35);
        boolean gel = entity instanceof GelBlobEntity;
        if (gel) {
            // Gel keeps its motion along the funnel but loses most of its sideways drift.
            Vec3 axial = span.axis().scale(previous.dot(span.axis()));
            previous = axial.add(previous.subtract(axial).scale(0.4));
        }
        Vec3 requested = entity instanceof Player player
                ? controls.apply(player) : Vec3.ZERO;
        Vec3 center = entity.getBoundingBox().getCenter();
        // The target is the span's flow plus a pull that centers the entity or lines it up with a
        // portal, plus the player's requested steering, which is zero for other entities.
        Vec3 desired = span.flow().add(centering(entity, span, center)).add(requested);

        // Ease toward the desired velocity; gel responds faster.
        Vec3 velocity = constrainExit(entity,
                approach(previous, desired, gel ? 0.1 : 0.045));
        // The value that was eased and then constrained is stored, so the next tick eases from the
        // velocity actually used.
        state.tick = tick;
        state.velocity = velocity;
        entity.setDeltaMovement(velocity);
        entity.fallDistance = 0;
        if (!entity.level().isClientSide()) entity.needsSync = true;
        return velocity;
    }

    /**
     * Moves previous toward desired by at most response. Easing from (0,0,0) toward (1,0,0) with
     * 0.045 gives (0.045,0,0), and a smaller gap lands exactly on desired.
     */
    public static Vec3 approach(Vec3 previous, Vec3 desired, double response) {
        return previous.add(limit(desired.subtract(previous), response));
    }

    /**
     * First looks for a portal on the entrance face and then for one on the far end; without
     * either, the entity is pulled toward the axis. The result is capped at 0.08, or at 0.06 in
     * the fallback.
     */
    private static Vec3 centering(Entity entity, FunnelSpan span, Vec3 center) {
        Vec3 flow = span.flow().normalize();
        Vec3 entrance = span.reversed() ? span.end() : span.start();
        for (var link : PortalNetwork.links(entity.level())) {
            var portal = link.entry();
            double distance = portal.distance(center);
            double carrier = PortalAperture.radius(entity.getBoundingBox(),
                    portal.normal()) + 0.08;
            // The portal must lie within 0.03 of the entrance plane, face along the flow (dot at
            // least 0.999), overlap the funnel radius and be ready. The entity center must be at
            // most 0.01 behind the portal and at most carrier + 1.5 in front of it.
            if (!(flow.dot(portal.normal()) < 0.999) && !(Math.abs(portal.distance(entrance)) > 0.03)
                    && !(distance < -0.01) && !(distance > carrier + 1.5)
                    && FunnelRouting.overlaps(portal, entrance, span.radius())
                    && PortalNetwork.ready(entity.level(), link)) {
                // Capture is 1 when the center is within carrier of the plane and 0 at carrier +
                // 1.5. At carrier + 0.75 it is 0.5.
                double capture = 1.0 - Mth.clamp((distance - carrier) / 1.5, 0.0, 1.0);
                Vec3 plane = center.subtract(portal.center());
                plane = plane.subtract(span.axis().scale(plane.dot(span.axis())));
                return limit(span.radial(center).scale(-0.055 * (1.0 - capture))
                        .add(plane.scale(-0.12 * capture)), 0.08);
            }
        }
        double downstream = span.reversed() ? span.axial(center)
                : span.length() - span.axial(center);
        if (downstream < 3.0) {
            Vec3 disk = span.reversed() ? span.start() : span.end();
            var rail = PortalNetwork.links(entity.level());
            for (var link : rail) {
                var portal = link.entry();
                // Here the portal must face against the flow (dot at most -0.999) and sit on the
                // downstream end disk.
                if (!(flow.dot(portal.normal()) > -0.999) && !(Math.abs(portal.distance(disk)) > 0.03)
                        && FunnelRouting.overlaps(portal, disk, span.radius())
                        && PortalNetwork.ready(entity.level(), link)) {
                    Vec3 plane = center.subtract(portal.center());
                    plane = plane.subtract(span.axis().scale(plane.dot(span.axis())));
                    // Capture grows from 0 at 3 blocks left to 1 at 1 block left, so downstream 2
                    // gives 0.5.
                    double capture = Mth.clamp((3.0 - downstream) / 2.0, 0.0, 1.0);
                    return limit(span.radial(center).scale(-0.055 * (1.0 - capture))
                            .add(plane.scale(-0.12 * capture)), 0.08);
                }
            }
        }
        // With no matching portal, the pull is 0.055 of the radial offset, pointing back toward
        // the axis and capped at 0.06.
        return limit(span.radial(center).scale(-0.055), 0.06);
    }

    /** Keeps an entity leaving a portal within the bounds of its aperture. */
    private static Vec3 constrainExit(Entity entity, Vec3 velocity) {
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        for (var link : PortalNetwork.links(entity.level())) {
            var portal = link.entry();
            // Only a portal the entity is exiting counts, and only while next tick's center stays
            // within the entity's radius plus 0.02 of its plane.
            if (!PortalAperture.exiting(entity, portal)
                    || portal.distance(center) + velocity.dot(portal.normal())
                    > PortalAperture.radius(box, portal.normal()) + 0.02) continue;
            for (Vec3 axis : new Vec3[] {portal.right(), portal.vertical()}) {
                double span = axis.equals(portal.right()) ? portal.apertureWidth()
                        : portal.apertureHeight();
                double carrier = PortalAperture.radius(box, axis);
                double room = Math.max(0.0, span - carrier - 1.0e-5);
                double offset = center.subtract(portal.center()).dot(axis);
                double speed = velocity.dot(axis);
                // Clamps the predicted offset instead of the velocity. With room 0.5, offset 0.4
                // and speed 0.3, the prediction is 0.7 and is clamped to 0.5, so 0.2 is removed
                // and the speed becomes 0.1.
                velocity = velocity.add(axis.scale(
                        Mth.clamp(offset + speed, -room, room) - offset - speed));
            }
        }
        return velocity;
    }

    private static Vec3 limit(Vec3 value, double maximum) {
        double length = value.length();
        return length > maximum ? value.scale(maximum / length) : value;
    }

    /** Carries the remembered funnel velocity through a portal. */
    public static void crossed(Entity entity, PortalFrame entry, PortalFrame exit) {
        State state = ((Carrier) entity).justifylasers$funnelState();
        // tick is left unchanged, so on the next tick move() still treats the rotated velocity as
        // last tick's result.
        if (state.tick < entity.tickCount - 1) return;
        state.velocity = entry.transformVector(exit, state.velocity);
    }

    private FunnelMotion() {}
}
