/*
 * Takes over an eligible entity's self-driven movement while it is inside a tube flow or a funnel
 * span, steering it toward a target velocity. Tube flow is checked first, so it wins over a
 * funnel. A per-entity State, reached through Carrier and stamped with tickCount, makes the
 * steering run at most once per tick and lets it continue from last tick's velocity; after a gap
 * it starts from the incoming motion clipped to 0.35. Inside a funnel the target is the span's
 * flow plus a centering pull, which eases toward a portal aperture near either end, plus player
 * input; constrainExit then keeps the step inside an exit aperture. crossed rotates the stored
 * velocity into the exit portal's frame.
 */
package net.draviria.justifylasers.loader.neoforge.funnel;

import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAperture;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.draviria.justifylasers.loader.neoforge.tube.TubeNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FunnelMotion {
    /** Per-entity velocity carried from one tick to the next while inside a funnel or tube. */
    public static final class State {
        /**
         * Long.MIN_VALUE matches neither the "this tick" nor the "last tick" check, so first use
         * starts from the clipped incoming motion.
         */
        public long tick = Long.MIN_VALUE;
        public Vec3 velocity = Vec3.ZERO;
        public final TubeNetwork.State tube = new TubeNetwork.State();
    }

    /**
     * move and crossed cast entities to this type, so every entity that reaches those paths must
     * implement it.
     */
    public interface Carrier {
        State justifylasers$funnelState();
    }
    /**
     * Replaceable hook that gives a player's steering input; the default adds none.
     */
    public static Function<Player, Vec3> controls = player -> Vec3.ZERO;

    public static boolean eligible(Entity entity) {
        return entity.isAlive()
                && !entity.isSpectator()
                && !entity.isPassenger()
                && !entity.isVehicle()
                && !PortalCarry.isHeld(entity)
                && !(entity instanceof PhysicalCubeEntity cube && cube.holder() != null)
                && !(entity instanceof Player player && player.getAbilities().flying)
                && !(entity instanceof HangingEntity);
    }

    public static boolean supported(Entity entity) {
        return eligible(entity) && (FunnelNetwork.at(entity) != null || TubeNetwork.flow(entity) != null);
    }

    /**
     * Only MoverType.SELF movement is redirected. Server-side players, movement during portal
     * traversal and ineligible entities keep their original motion.
     */
    public static Vec3 move(Entity entity, MoverType type, Vec3 original) {
        if (type != MoverType.SELF
                || PortalTraversal.moving()
                || !eligible(entity)
                || entity instanceof ServerPlayer) {
            return original;
        }
        if (entity.level().isClientSide()
                && entity instanceof Player
                && !PortalTraversal.locallyControlled.test(entity)) {
            return original; // Remote clients replay server packets; they must not diverge here.
        }
        TubeNetwork.Flow tube = TubeNetwork.flow(entity);
        if (tube != null) {
            State state = ((Carrier) entity).justifylasers$funnelState();
            // A second call in the same tick passes the motion through, so steering is not applied
            // twice.
            if (state.tick == entity.tickCount) {
                return original;
            }

            Vec3 before = state.tick == entity.tickCount - 1
                    ? state.velocity
                    : limit(original, 0.35);
            // Tube speed is per second, so dividing by 20 gives a per-tick speed. Acceleration is
            // max(0.14, s²·0.75): speed 10 gives s = 0.5 and 0.1875, while speed 4 gives 0.03,
            // which is raised to 0.14.
            double speed = tube.tube().speed() / 20.0;
            Vec3 velocity = approach(before, tube.velocity(entity), Math.max(0.14, speed * speed * 0.75));
            state.tick = entity.tickCount;
            state.velocity = velocity;
            entity.setDeltaMovement(velocity);
            entity.fallDistance = 0.0;
            // The sync flag is set only on the server side.
            if (!entity.level().isClientSide()) {
                entity.needsSync = true;
            }
            return velocity;
        }
        FunnelSpan span = FunnelNetwork.at(entity);
        if (span == null) {
            return original;
        }

        State state = ((Carrier) entity).justifylasers$funnelState();
        long tick = entity.tickCount;
        if (state.tick == tick) {
            return original;
        }

        Vec3 before = state.tick == tick - 1 ? state.velocity : limit(original, 0.35);
        boolean gel = entity instanceof GelBlobEntity;
        if (gel) {
            // For gel, the component along the axis is kept and the sideways part is cut to 40%;
            // gel also accelerates faster (0.10 against 0.045).
            Vec3 axial = span.axis().scale(before.dot(span.axis()));
            before = axial.add(before.subtract(axial).scale(0.4));
        }

        Vec3 input = entity instanceof Player player ? controls.apply(player) : Vec3.ZERO;
        Vec3 center = entity.getBoundingBox().getCenter();
        Vec3 target = span.flow().add(centering(entity, span, center)).add(input);
        Vec3 velocity = constrainExit(entity, approach(before, target, gel ? 0.10 : 0.045));
        state.tick = tick;
        state.velocity = velocity;
        entity.setDeltaMovement(velocity);
        entity.fallDistance = 0.0;
        if (!entity.level().isClientSide()) {
            entity.needsSync = true;
        }
        return velocity;
    }

    /**
     * Moves at most `acceleration` toward the target per call. For example, previous (0,0,0),
     * target (0.3,0,0) and acceleration 0.045 give (0.045,0,0).
     */
    public static Vec3 approach(Vec3 previous, Vec3 target, double acceleration) {
        return previous.add(limit(target.subtract(previous), acceleration));
    }

    /**
     * Returns a sideways correction. By default it pulls toward the span axis, but it blends
     * toward a portal's center when a ready portal sits at the upstream start or the downstream
     * end of the span.
     */
    private static Vec3 centering(Entity entity, FunnelSpan span, Vec3 center) {
        Vec3 flow = span.flow().normalize();
        Vec3 start = span.reversed() ? span.end() : span.start();
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            PortalFrame portal = link.entry();
            double distance = portal.distance(center);
            double clearance = PortalAperture.radius(entity.getBoundingBox(), portal.normal()) + 0.08;
            // The entry portal must face the same way as the flow, lie within 0.03 of the start
            // point, and have the entity in front of it within clearance + 1.5.
            if (flow.dot(portal.normal()) >= 0.999
                    && Math.abs(portal.distance(start)) <= 0.03
                    && distance >= -0.01
                    && distance <= clearance + 1.5
                    && FunnelRouting.overlaps(portal, start, span.radius())
                    && PortalNetwork.ready(entity.level(), link)) {
                // At distance == clearance, blend is 1 and the pull is fully toward the portal
                // center; at clearance + 1.5 it is 0. With clearance 0.4 and distance 1.15, blend
                // = 1 − 0.75/1.5 = 0.5.
                double blend = 1.0 - Mth.clamp((distance - clearance) / 1.5, 0.0, 1.0);
                Vec3 radial = center.subtract(portal.center());
                // Strips the axial part so only the sideways offset from the portal center is
                // corrected.
                radial = radial.subtract(span.axis().scale(radial.dot(span.axis())));
                return limit(span.radial(center).scale(-0.055 * (1.0 - blend)).add(radial.scale(-0.12 * blend)), 0.08);
            }
        }

        // Distance left to the downstream end, which is the start when the flow is reversed.
        double remaining = span.reversed() ? span.axial(center) : span.length() - span.axial(center);
        if (remaining < 3.0) {
            Vec3 end = span.reversed() ? span.start() : span.end();
            for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
                PortalFrame portal = link.entry();
                // An exit-side portal must face against the flow and lie on the downstream end's
                // plane.
                if (flow.dot(portal.normal()) <= -0.999
                        && Math.abs(portal.distance(end)) <= 0.03
                        && FunnelRouting.overlaps(portal, end, span.radius())
                        && PortalNetwork.ready(entity.level(), link)) {
                    Vec3 radial = center.subtract(portal.center());
                    radial = radial.subtract(span.axis().scale(radial.dot(span.axis())));
                    // The portal pull ramps in over the last 3 blocks: remaining 3 gives 0,
                    // remaining 2 gives 0.5, and 1 or less gives 1.
                    double blend = Mth.clamp((3.0 - remaining) / 2.0, 0.0, 1.0);
                    return limit(span.radial(center).scale(-0.055 * (1.0 - blend)).add(radial.scale(-0.12 * blend)), 0.08);
                }
            }
        }
        // With no portal involved, the pull toward the axis is capped at 0.06 rather than 0.08.
        return limit(span.radial(center).scale(-0.055), 0.06);
    }

    private static Vec3 constrainExit(Entity entity, Vec3 velocity) {
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            PortalFrame portal = link.entry();
            // Skips portals the entity is not exiting, and portals where this step would carry its
            // center more than its radius + 0.02 past the plane.
            if (!PortalAperture.exiting(entity, portal)
                    || portal.distance(center) + velocity.dot(portal.normal())
                            > PortalAperture.radius(box, portal.normal()) + 0.02) {
                continue;
            }
            for (Vec3 axis : new Vec3[] {portal.right(), portal.vertical()}) {
                double half = axis.equals(portal.right()) ? portal.apertureWidth() : portal.apertureHeight();
                // Half-extent of the aperture minus the entity's own extent on that axis, never
                // negative.
                double room = Math.max(0.0, half - PortalAperture.radius(box, axis) - 1.0E-5);
                double offset = center.subtract(portal.center()).dot(axis);
                double motion = velocity.dot(axis);
                // Clamps the position after this step to ±room and adjusts the velocity by the
                // difference. With room 0.3, offset 0.25 and motion 0.1, 0.35 clamps to 0.3, so
                // 0.05 is removed.
                velocity = velocity.add(axis.scale(Mth.clamp(offset + motion, -room, room) - offset - motion));
            }
        }
        return velocity;
    }

    /**
     * Scales the vector down to the given length while keeping its direction, and leaves shorter
     * vectors unchanged.
     */
    private static Vec3 limit(Vec3 v, double max) {
        double size = v.length();
        return size > max ? v.scale(max / size) : v;
    }

    public static void crossed(Entity entity, PortalFrame entry, PortalFrame exit) {
        State state = ((Carrier) entity).justifylasers$funnelState();
        // Only velocity set this tick or last tick is rotated; older velocity is not reused by
        // move anyway.
        if (state.tick >= entity.tickCount - 1) {
            state.velocity = entry.transformVector(exit, state.velocity);
        }
    }

    private FunnelMotion() {}
}
