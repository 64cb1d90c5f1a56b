/*
 * Takes over an entity's self-driven movement while the entity is in a tube flow or a funnel span,
 * steering its velocity toward the flow with bounded acceleration. Each entity's State, reached by
 * casting the entity to Carrier, records the last tick handled and the velocity produced. That
 * lets each entity be driven at most once per tick and lets velocity carry over between ticks.
 * Near ready portals, the centering pull shifts from the span axis to the portal center, and
 * constrainExit keeps exiting bodies inside the opening. crossed turns the stored velocity when
 * the entity passes through a portal.
 */
package net.draviria.justifylasers.loader.forge.funnel;

import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.portal.PortalAperture;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.draviria.justifylasers.loader.forge.tube.TubeNetwork;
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
     * move and crossed cast entities to this type without a check, so any entity they receive must
     * implement it.
     */
    public interface Carrier { State justifylasers$funnelState(); }

    public static final class State {
        /**
         * Long.MIN_VALUE never matches a tick, so the first driven tick starts from the entity's
         * own motion.
         */
        public long tick = Long.MIN_VALUE;
        public Vec3 velocity = Vec3.ZERO;
        public final TubeNetwork.State tube = new TubeNetwork.State();
    }

    /**
     * A replaceable hook that supplies a player's steering input, which is added to the funnel
     * target each tick. The default adds nothing.
     */
    public static Function<Player, Vec3> controls = player -> Vec3.ZERO;

    /**
     * Only free-moving bodies pass: living non-spectators that neither ride nor carry riders, that
     * no one holds, and that are not flying players or hanging entities.
     */
    public static boolean eligible(Entity e) {
        return e.isAlive() && !e.isSpectator() && !e.isPassenger() && !e.isVehicle()
                && !PortalCarry.isHeld(e) && !(e instanceof PhysicalCubeEntity cube
                && cube.holder() != null)
                && !(e instanceof Player player && player.getAbilities().flying)
                && !(e instanceof HangingEntity);
    }

    public static boolean supported(Entity e) {
        return eligible(e) && (FunnelNetwork.at(e) != null || TubeNetwork.flow(e) != null);
    }

    public static Vec3 move(Entity e, MoverType type, Vec3 original) {
        // Only self-driven movement is replaced. Server players and movement during portal
        // traversal pass through unchanged, and on the client only the locally controlled player
        // is driven.
        if (type != MoverType.SELF || PortalTraversal.moving() || !eligible(e)
                || e instanceof ServerPlayer) return original;
        if (e.level().isClientSide && e instanceof Player
                && !PortalTraversal.locallyControlled.test(e)) return original;
        TubeNetwork.Flow tube = TubeNetwork.flow(e);
        if (tube != null) {
            State state = ((Carrier) e).justifylasers$funnelState();
            // A second call in the same tick returns the original movement, so velocity is never
            // stepped twice.
            if (state.tick == e.tickCount) return original;
            // Following straight on from last tick, the stored velocity is reused. After a gap,
            // the entity's own motion is used instead, capped at 0.35.
            Vec3 before = state.tick == e.tickCount - 1
                    ? state.velocity : limit(original, 0.35);
            // Acceleration scales with the square of speed/20 and is floored at 0.14. Speed 20
            // gives 0.75, while speed 8 gives 0.12 and is raised to 0.14.
            double speed = tube.tube().speed() / 20.0;
            Vec3 velocity = approach(before, tube.velocity(e),
                    Math.max(0.14, speed * speed * 0.75));
            state.tick = e.tickCount;
            state.velocity = velocity;
            e.setDeltaMovement(velocity);
            // Resetting fall distance means carried entities take no fall damage from time spent
            // in the flow. On the server, hasImpulse flags the changed velocity for syncing.
            e.fallDistance = 0;
            if (!e.level().isClientSide) e.hasImpulse = true;
            return velocity;
        }
        FunnelSpan span = FunnelNetwork.at(e);
        if (span == null) return original;
        State state = ((Carrier) e).justifylasers$funnelState();
        long tick = e.tickCount;
        if (state.tick == tick) return original;
        Vec3 before = state.tick == tick - 1 ? state.velocity : limit(original, 0.35);
        boolean gel = e instanceof GelBlobEntity;
        // Gel blobs keep their speed along the axis but lose 60% of their sideways speed at once,
        // and they accelerate at 0.10 instead of 0.045.
        if (gel) {
            Vec3 axial = span.axis().scale(before.dot(span.axis()));
            before = axial.add(before.subtract(axial).scale(0.4));
        }
        Vec3 input = e instanceof Player player ? controls.apply(player) : Vec3.ZERO;
        Vec3 center = e.getBoundingBox().getCenter();
        Vec3 target = span.flow().add(centering(e, span, center)).add(input);
        Vec3 velocity = constrainExit(e, approach(before, target, gel ? 0.10 : 0.045));
        state.tick = tick;
        state.velocity = velocity;
        e.setDeltaMovement(velocity);
        e.fallDistance = 0;
        if (!e.level().isClientSide) e.hasImpulse = true;
        return velocity;
    }

    /**
     * Moves previous toward target by at most the acceleration. For example, starting from zero
     * toward (0,0,1) with 0.045 gives (0,0,0.045).
     */
    public static Vec3 approach(Vec3 previous, Vec3 target, double acceleration) {
        return previous.add(limit(target.subtract(previous), acceleration));
    }

    /**
     * Returns the sideways pull added to the flow. The first loop applies to a body that has just
     * emerged from a ready portal lying on the span's upstream plane and facing along the flow.
     */
    private static Vec3 centering(Entity e, FunnelSpan span, Vec3 center) {
        Vec3 flow = span.flow().normalize();
        Vec3 start = span.reversed() ? span.end() : span.start();
        for (PortalNetwork.Link link : PortalNetwork.links(e.level())) {
            PortalFrame portal = link.entry();
            double distance = portal.distance(center);
            double clearance = PortalAperture.radius(e.getBoundingBox(), portal.normal()) + 0.08;
            if (flow.dot(portal.normal()) >= 0.999
                    && Math.abs(portal.distance(start)) <= 0.03
                    && distance >= -0.01 && distance <= clearance + 1.5
                    && FunnelRouting.overlaps(portal, start, span.radius())
                    && PortalNetwork.ready(e.level(), link)) {
                // blend is 1 within clearance of the portal and falls to 0 at clearance + 1.5, so
                // halfway through gives 0.5. It fades the pull from the portal center back to the
                // span axis, and the total is capped at 0.08.
                double blend = 1 - Mth.clamp((distance - clearance) / 1.5, 0, 1);
                Vec3 radial = center.subtract(portal.center());
                radial = radial.subtract(span.axis().scale(radial.dot(span.axis())));
                return limit(span.radial(center).scale(-0.055 * (1 - blend))
                        .add(radial.scale(-0.12 * blend)), 0.08);
            }
        }
        // Measures the distance left to the downstream end. Within 3 blocks of it, a ready portal
        // facing against the flow at that end draws the body toward its own center.
        double remaining = span.reversed() ? span.axial(center) : span.length() - span.axial(center);
        if (remaining < 3.0) {
            Vec3 end = span.reversed() ? span.start() : span.end();
            for (PortalNetwork.Link link : PortalNetwork.links(e.level())) {
                PortalFrame portal = link.entry();
                if (flow.dot(portal.normal()) > -0.999
                        || Math.abs(portal.distance(end)) > 0.03
                        || !FunnelRouting.overlaps(portal, end, span.radius())
                        || !PortalNetwork.ready(e.level(), link)) continue;
                Vec3 radial = center.subtract(portal.center());
                radial = radial.subtract(span.axis().scale(radial.dot(span.axis())));
                // With 2 blocks remaining the blend is 0.5; with 1 or fewer, the pull goes
                // entirely toward the portal.
                double blend = Mth.clamp((3.0 - remaining) / 2.0, 0, 1);
                return limit(span.radial(center).scale(-0.055 * (1 - blend))
                        .add(radial.scale(-0.12 * blend)), 0.08);
            }
        }
        // With no portal involved, only the pull toward the span axis applies, capped at 0.06.
        return limit(span.radial(center).scale(-0.055), 0.06);
    }

    /**
     * For each portal the entity is exiting that it will be near after this step, clamps the step
     * along the portal's right and vertical axes so that the box stays inside the aperture.
     */
    private static Vec3 constrainExit(Entity e, Vec3 velocity) {
        AABB box = e.getBoundingBox();
        Vec3 center = box.getCenter();
        for (PortalNetwork.Link link : PortalNetwork.links(e.level())) {
            PortalFrame portal = link.entry();
            if (!PortalAperture.exiting(e, portal)
                    || portal.distance(center) + velocity.dot(portal.normal())
                    > PortalAperture.radius(box, portal.normal()) + 0.02) continue;
            for (Vec3 axis : new Vec3[] {portal.right(), portal.vertical()}) {
                double half = axis.equals(portal.right()) ? portal.apertureWidth()
                        : portal.apertureHeight();
                // Example: aperture 1.0 with body radius 0.3 gives room 0.7. Offset 0.6 plus
                // motion 0.3 clamps to 0.7, so the motion along that axis becomes 0.1.
                double room = Math.max(0, half - PortalAperture.radius(box, axis) - 1.0E-5);
                double offset = center.subtract(portal.center()).dot(axis);
                double motion = velocity.dot(axis);
                velocity = velocity.add(axis.scale(Mth.clamp(offset + motion, -room, room)
                        - offset - motion));
            }
        }
        return velocity;
    }

    /**
     * Scales v down to length max while keeping its direction; shorter vectors are returned
     * unchanged.
     */
    private static Vec3 limit(Vec3 v, double max) {
        double size = v.length();
        return size > max ? v.scale(max / size) : v;
    }

    /**
     * Rotates the stored velocity into the exit portal's frame so the next move continues the
     * carried motion in its new direction.
     */
    public static void crossed(Entity e, PortalFrame entry, PortalFrame exit) {
        State state = ((Carrier) e).justifylasers$funnelState();
        // Only velocity from this tick or the last is rotated, because move ignores older state
        // anyway.
        if (state.tick >= e.tickCount - 1)
            state.velocity = entry.transformVector(exit, state.velocity);
    }

    private FunnelMotion() {
    }
}
