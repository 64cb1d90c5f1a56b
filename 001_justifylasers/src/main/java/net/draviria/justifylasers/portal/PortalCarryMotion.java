/*
 * Keeps, for each carried entity, the chain of portal links between it and the player holding it,
 * and uses that chain to steer the entity toward the point the player aims at, even with portals
 * in between. crossed updates the chain whenever the entity or its owner passes a portal. aim
 * traces the player's view ray through portals. move works out which portals the entity must pass
 * to reach that point and moves it by one capped step. start, or the first move, records the
 * owner; forget drops the entity.
 */
package net.draviria.justifylasers.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PortalCarryMotion {
    private static final int MAX_HOPS = 8;
    private PortalCarryMotion() {}
    /**
     * A route lists links in order from the owner's space out to the entity's space, so an empty
     * route means both share one space; aligning is set by move while the entity still has portals
     * to pass.
     */
    private static final class Space {
        final UUID owner;
        final List<PortalNetwork.Link> route = new ArrayList<>();
        boolean aligning;
        Space(UUID owner) { this.owner = owner; }
    }
    private record Aim(Vec3 point, List<PortalNetwork.Link> route, BlockHitResult block) {}
    /**
     * Weak keys let entities that are no longer referenced elsewhere drop out without a forget
     * call.
     */
    private static final Map<Entity, Space> SPACES = new WeakHashMap<>();
    /**
     * Holds the entity whose move call is running on this thread, so controlsMovement answers true
     * only during that call.
     */
    private static final ThreadLocal<Entity> MOVING = new ThreadLocal<>();
    public static boolean controlsMovement(Entity entity) { return MOVING.get() == entity; }
    public static void start(Entity entity, Player owner) { SPACES.put(entity, new Space(owner.getUUID())); }
    public static void forget(Entity entity) { SPACES.remove(entity); }
    public static boolean aligning(Entity entity) { Space space = SPACES.get(entity); return space != null && space.aligning; }
    private static Space space(Entity entity, Player owner) {
        Space space = SPACES.get(entity);
        // A missing record or a different owner starts over with an empty route, so a new carrier
        // never inherits the old route.
        if (space == null || !space.owner.equals(owner.getUUID())) { start(entity, owner); space = SPACES.get(entity); }
        return space;
    }
    public static boolean ownsCube(Player owner) {
        // True only for a cube in the owner's level that is still present and held, and whose
        // record names this owner.
        return SPACES.entrySet().stream().anyMatch(entry -> entry.getKey().level() == owner.level()
            && !entry.getKey().isRemoved() && entry.getValue().owner.equals(owner.getUUID())
            && entry.getKey() instanceof PhysicalCubeEntity cube && cube.isHeld());
    }
    private static PortalNetwork.Link inverse(PortalNetwork.Link link) {
        // The reverse of a link keeps its owner, flips the colour flag and swaps entry and exit.
        return new PortalNetwork.Link(link.owner(), !link.orange(), link.exit(), link.entry());
    }
    // Crossing back through the portal just passed cancels that hop instead of adding a new one.
    private static void append(List<PortalNetwork.Link> route, PortalNetwork.Link link) {
        if (!route.isEmpty() && route.get(route.size() - 1).equals(inverse(link))) route.remove(route.size() - 1);
        else route.add(link);
    }
    public static void crossed(Entity entity, PortalNetwork.Link link) {
        // Routes are only kept on the server side.
        if (entity.level().isClientSide()) return;
        Space own = SPACES.get(entity);
        if (own != null) {
            append(own.route, link);
            PortalChunkTracking.keepCarried(entity);
        }
        // When the owner crosses, the path to each of their entities in this level changes at its
        // start. Going back through the first link removes it; any other crossing prepends the
        // inverse link. For example, with route [A] and the owner crossing A, the route becomes
        // empty.
        if (entity instanceof Player owner) for (var entry : SPACES.entrySet()) {
            var space = entry.getValue();
            if (entry.getKey().level() == owner.level() && space.owner.equals(owner.getUUID())) {
                if (!space.route.isEmpty() && space.route.get(0).equals(link)) space.route.remove(0);
                else space.route.add(0, inverse(link));
            }
        }
    }
    // Maps a point from the end of the route back into the owner's space.
    private static Vec3 unfold(List<PortalNetwork.Link> route, Vec3 point) {
        for (int i = route.size() - 1; i >= 0; i--) point = route.get(i).exit().transformPoint(route.get(i).entry(), point);
        return point;
    }
    public static Vec3 direction(Entity entity, Player owner, Vec3 vector) {
        // Works the opposite way to unfold: carries a direction from the owner's space out to the
        // entity's space by applying each link in route order.
        for (PortalNetwork.Link link : space(entity, owner).route) vector = link.entry().transformVector(link.exit(), vector);
        return vector;
    }
    public static boolean sameSpace(Entity entity, Player owner) { return space(entity, owner).route.isEmpty(); }
    public static boolean withinReach(Entity entity, Player owner, double maxSquared) {
        List<PortalNetwork.Link> route = space(entity, owner).route;
        // Fails if the route is longer than MAX_HOPS, if any link no longer exists in the level's
        // network or is not ready, or if the entity's centre, mapped back to the owner's space,
        // lies farther from the eye than the square root of maxSquared.
        return route.size() <= MAX_HOPS && route.stream().allMatch(link -> PortalNetwork.links(entity.level()).contains(link)
            && PortalNetwork.ready(entity.level(), link))
            && unfold(route, entity.getBoundingBox().getCenter()).distanceToSqr(owner.getEyePosition()) <= maxSquared;
    }
    private static Aim aim(Player owner, double reach, double clearance) {
        Level world = owner.level();
        Vec3 start = owner.getEyePosition();
        Vec3 axis = owner.getViewVector(1);
        List<PortalNetwork.Link> route = new ArrayList<>();
        // Each pass casts one ray segment; a portal hit restarts the ray at the matching exit with
        // the remaining reach, so at most MAX_HOPS portals are followed.
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            BlockHitResult block = world.clip(new ClipContext(start, start.add(axis.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            double distance = block.getType() == HitResult.Type.BLOCK ? start.distanceTo(block.getLocation()) : reach;
            // The small allowance past the block hit lets a portal lying on the struck face still
            // count.
            PortalNetwork.Hit portal = PortalNetwork.intersect(world, start, axis, distance + 0.015);
            if (portal == null || portal.distance() > reach) {
                // When a block stops the ray, the point backs off by clearance so the entity is
                // not pushed into the wall; with no block the full reach is used.
                double travel = block.getType() == HitResult.Type.BLOCK ? Math.max(0, distance - clearance) : reach;
                return new Aim(start.add(axis.scale(travel)), route, block);
            }
            PortalNetwork.Link link = portal.link();
            append(route, link);
            reach = Math.max(0, reach - portal.distance());
            // The start is nudged 0.003 out along the exit normal so the next ray does not hit the
            // same portal again.
            start = link.entry().transformPoint(link.exit(), portal.point()).add(link.exit().normal().scale(0.003));
            axis = link.entry().transformVector(link.exit(), axis);
        }
        // Running out of hops yields the last exit point and no block hit.
        return new Aim(start, route, null);
    }
    public static BlockHitResult block(Player owner, double reach) { return aim(owner, reach, 0).block; }
    public static Vec3 move(Entity entity, Player owner, double reach, double drop) {
        Space state = space(entity, owner);
        // Clearance is half the entity's width plus 0.15.
        Aim target = aim(owner, reach, entity.getBbWidth() * 0.5 + 0.15);
        // Counts the leading links that the current and target routes share. With current [A, B]
        // and target [A, C], shared is 1 and travel becomes [inverse(B), C]: back out through B,
        // then in through C.
        int shared = 0;
        while (shared < state.route.size() && shared < target.route.size() && state.route.get(shared).equals(target.route.get(shared))) shared++;
        List<PortalNetwork.Link> travel = new ArrayList<>();
        for (int i = state.route.size() - 1; i >= shared; i--) travel.add(inverse(state.route.get(i)));
        travel.addAll(target.route.subList(shared, target.route.size()));
        state.aligning = !travel.isEmpty();
        Vec3 lowered = new Vec3(0, -drop, 0);
        // The drop is measured downward in the owner's space and turned through the target route,
        // so it points the right way on the far side of the portals.
        for (PortalNetwork.Link link : target.route) lowered = link.entry().transformVector(link.exit(), lowered);
        Vec3 destination = target.point.add(lowered);
        // While portals remain to pass, the entity is steered only toward the first gate. The
        // final destination is unfolded into the entity's current space, then clamped to a spot
        // before the gate that keeps the box inside both this gate's aperture and its exit's.
        if (!travel.isEmpty()) {
            Vec3 localTarget = unfold(travel, destination);
            PortalNetwork.Link link = travel.get(0);
            PortalFrame gate = link.entry();
            if (entity instanceof PhysicalCubeEntity cube) cube.alignForPortal(link);
            AABB box = entity.getBoundingBox();
            AABB outgoing = PortalAperture.exitBox(entity, link, gate.center());
            double xLimit = Math.min(gate.apertureWidth() - PortalAperture.radius(box, gate.right()),
                link.exit().apertureWidth() - PortalAperture.radius(outgoing, link.exit().right()));
            double yLimit = Math.min(gate.apertureHeight() - PortalAperture.radius(box, gate.vertical()),
                link.exit().apertureHeight() - PortalAperture.radius(outgoing, link.exit().vertical()));
            // If the box cannot fit either aperture, the method returns zero without moving the
            // entity.
            if (xLimit < -1e-07 || yLimit < -1e-07) return Vec3.ZERO;
            // A 0.01 margin keeps the box off the aperture edge.
            xLimit = Math.max(0, xLimit - 0.01);
            yLimit = Math.max(0, yLimit - 0.01);
            Vec3 offset = localTarget.subtract(gate.center());
            // The point sits off the gate plane, against its normal, by the box's extent along the
            // normal plus 0.15.
            destination = gate.point(
                Mth.clamp(offset.dot(gate.right()), -Math.max(0, xLimit), Math.max(0, xLimit)),
                Mth.clamp(offset.dot(gate.vertical()), -Math.max(0, yLimit), Math.max(0, yLimit)),
                -PortalAperture.radius(box, gate.normal()) - 0.15);
        }
        // The position before the move is taken in the owner's space, so the change can be
        // measured across a portal crossing.
        Vec3 before = unfold(state.route, entity.getBoundingBox().getCenter());
        Vec3 delta = destination.subtract(entity.getBoundingBox().getCenter());
        // A step is capped at 0.8 blocks; 0.64 is that length squared.
        if (delta.lengthSqr() > 0.64) delta = delta.normalize().scale(0.8);
        // Velocity is cleared so the entity moves only by the computed step.
        entity.setDeltaMovement(Vec3.ZERO);
        Entity previous = MOVING.get();
        MOVING.set(entity);
        // The previous value is restored afterwards, even if move throws, so an outer move keeps
        // its entity marked.
        try { entity.move(MoverType.SELF, delta); } finally { if (previous == null) MOVING.remove(); else MOVING.set(previous); }
        PortalChunkTracking.keepCarried(entity);
        // The route is read again after the move, so a route that changed meanwhile is honoured;
        // the movement measured in the owner's space is then turned into the entity's current
        // space.
        Vec3 actual = unfold(state.route, entity.getBoundingBox().getCenter()).subtract(before);
        return direction(entity, owner, actual);
    }
}
