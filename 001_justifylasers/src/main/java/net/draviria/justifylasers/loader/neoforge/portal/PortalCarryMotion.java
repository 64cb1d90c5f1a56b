/*
 * Moves a carried entity toward the point its owner looks at, even when that point lies behind
 * portals. Each carried entity keeps a route of links that separates its space from its owner's
 * space. crossed() keeps that route current when either one passes a link, and unfold() and
 * direction() map points and vectors between the two spaces. move() casts the owner's gaze with
 * aim(), compares that route with the stored one, and steers the entity either straight to the
 * target or to the next gate it still has to cross.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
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
    /**
     * Per-entity state: the carrying player's UUID, the links between that player's space and the
     * entity's in order from the player's side, and whether the last move() steered the entity
     * through a portal.
     */
    private static final class Space {
        final UUID owner;
        final List<PortalNetwork.Link> route = new ArrayList<>();
        boolean aligning;
        Space(UUID owner) { this.owner = owner; }
    }
    private record Aim(Vec3 point, List<PortalNetwork.Link> route, BlockHitResult block) {}
    private static final Map<Entity, Space> SPACES = new WeakHashMap<>();
    /**
     * Holds the entity only during the entity.move() call in move(), so controlsMovement() is true
     * just while this class drives it on the current thread.
     */
    private static final ThreadLocal<Entity> MOVING = new ThreadLocal<>();
    public static boolean controlsMovement(Entity entity) { return MOVING.get() == entity; }

    public static void start(Entity entity, Player owner) { SPACES.put(entity, new Space(owner.getUUID())); }
    public static void forget(Entity entity) { SPACES.remove(entity); }
    public static boolean aligning(Entity entity) { final Space state = SPACES.get(entity); return state != null && state.aligning; }
    /**
     * Starts a fresh state with an empty route when there is none or another player now carries
     * the entity, which treats the entity as being in the new owner's space.
     */
    private static Space space(Entity entity, Player owner) {
        Space state = SPACES.get(entity);
        if (state == null || !state.owner.equals(owner.getUUID())) { start(entity, owner); state = SPACES.get(entity); }
        return state;
    }
    public static boolean ownsCube(Player owner) {
        return SPACES.entrySet().stream().anyMatch(e -> e.getKey().level() == owner.level()
                && !e.getKey().isRemoved() && e.getValue().owner.equals(owner.getUUID())
                && e.getKey() instanceof PhysicalCubeEntity cube && cube.isHeld());
    }

    private static PortalNetwork.Link inverse(PortalNetwork.Link link) {
        return new PortalNetwork.Link(link.owner(), !link.orange(), link.exit(), link.entry());
    }

    /**
     * Passing back through the link just taken cancels it, so going through a portal and returning
     * leaves the route as it was instead of growing by two.
     */
    private static void append(List<PortalNetwork.Link> route, PortalNetwork.Link link) {
        if (!route.isEmpty() && route.get(route.size() - 1).equals(inverse(link))) route.remove(route.size() - 1);
        else route.add(link);
    }

    public static void crossed(Entity entity, PortalNetwork.Link link) {
        if (entity.level().isClientSide()) return;
        Space own = SPACES.get(entity);
        if (own != null) { append(own.route, link); PortalChunkTracking.keepCarried(entity); }
        // When the owner crosses, the link belongs at the owner's end of each of its routes. If a
        // route already starts with this link, the owner has followed the entity and the hop is
        // dropped; otherwise the way back is prepended.
        if (entity instanceof Player owner) for (Map.Entry<Entity, Space> entry : SPACES.entrySet()) {
            Space state = entry.getValue();
            if (entry.getKey().level() != owner.level() || !state.owner.equals(owner.getUUID())) continue;
            if (!state.route.isEmpty() && state.route.get(0).equals(link)) state.route.remove(0);
            else state.route.add(0, inverse(link));
        }
    }

    /**
     * Walks the route backwards, mapping the point from each link's exit side to its entry side,
     * so a point in the entity's space lands in the owner's space.
     */
    private static Vec3 unfold(List<PortalNetwork.Link> route, Vec3 point) {
        for (int i = route.size() - 1; i >= 0; i--) {
            PortalNetwork.Link link = route.get(i);
            point = link.exit().transformPoint(link.entry(), point);
        }
        return point;
    }

    public static Vec3 direction(Entity entity, Player owner, Vec3 vector) {
        for (PortalNetwork.Link link : space(entity, owner).route) vector = link.entry().transformVector(link.exit(), vector);
        return vector;
    }

    public static boolean sameSpace(Entity entity, Player owner) { return space(entity, owner).route.isEmpty(); }

    /**
     * True only if the route has at most MAX_HOPS links, each still registered and ready in the
     * level, and the entity's centre mapped to the owner's space is within the squared reach of
     * the owner's eyes.
     */
    public static boolean withinReach(Entity entity, Player owner, double squaredReach) {
        final List<PortalNetwork.Link> route = space(entity, owner).route;
        return route.size() <= MAX_HOPS && route.stream().allMatch(link -> PortalNetwork.links(entity.level()).contains(link) && PortalNetwork.ready(entity.level(), link))
                && unfold(route, entity.getBoundingBox().getCenter()).distanceToSqr(owner.getEyePosition()) <= squaredReach;
    }

    private static Aim aim(Player owner, double reach, double clearance) {
        final Level world = owner.level();
        Vec3 start = owner.getEyePosition();
        Vec3 axis = owner.getViewVector(1F);
        final var route = new ArrayList<PortalNetwork.Link>();
        // Each hop casts one ray, and a portal hit before the first block restarts the ray at that
        // portal's exit, so at most MAX_HOPS portals are followed; after that the last exit point
        // is returned with no block.
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            final BlockHitResult block = world.clip(new ClipContext(start, start.add(axis.scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            final double distance = block.getType() == HitResult.Type.BLOCK ? start.distanceTo(block.getLocation()) : reach;
            final PortalNetwork.Hit portal = PortalNetwork.intersect(world, start, axis, distance + 0.015);
            if (portal == null || portal.distance() > reach) {
                final double travel = block.getType() == HitResult.Type.BLOCK ? Math.max(0.0, distance - clearance) : reach;
                return new Aim(start.add(axis.scale(travel)), route, block);
            }
            final PortalNetwork.Link link = portal.link();
            append(route, link);
            // Reach shrinks by the distance used: with reach 5 and a portal 2 away, the next ray
            // is 3 long.
            reach = Math.max(0.0, reach - portal.distance());
            start = link.entry().transformPoint(link.exit(), portal.point()).add(link.exit().normal().scale(0.003));
            axis = link.entry().transformVector(link.exit(), axis);
        }
        return new Aim(start, route, null);
    }

    public static BlockHitResult block(Player owner, double reach) { return aim(owner, reach, 0.0).block; }

    public static Vec3 move(Entity entity, Player owner, double reach, double drop) {
        final Space state = space(entity, owner);
        // A clearance of half the entity's width plus 0.15 keeps the target point that far back
        // from any block face it hits.
        final Aim target = aim(owner, reach, entity.getBbWidth() * 0.5 + 0.15);
        int shared = 0;
        while (shared < state.route.size() && shared < target.route.size() && state.route.get(shared).equals(target.route.get(shared))) shared++;
        final var travel = new ArrayList<PortalNetwork.Link>();
        // Walks back out of the entity's unshared links, newest first and inverted, then forward
        // through the target's unshared ones. A stored route [A, B] and a target route [A, C] give
        // [inverse B, C].
        for (int i = state.route.size() - 1; i >= shared; i--) travel.add(inverse(state.route.get(i)));
        travel.addAll(target.route.subList(shared, target.route.size()));
        state.aligning = !travel.isEmpty();
        Vec3 lowered = new Vec3(0, -drop, 0);
        for (PortalNetwork.Link link : target.route) lowered = link.entry().transformVector(link.exit(), lowered);
        Vec3 destination = target.point.add(lowered);
        if (!travel.isEmpty()) {
            final Vec3 localTarget = unfold(travel, destination);
            final PortalNetwork.Link link = travel.get(0);
            final PortalFrame gate = link.entry();
            if (entity instanceof PhysicalCubeEntity cube) cube.alignForPortal(link);
            final AABB box = entity.getBoundingBox();
            final AABB outgoing = PortalAperture.exitBox(entity, link, gate.center());
            double xLimit = Math.min(gate.apertureWidth() - PortalAperture.radius(box, gate.right()),
                    link.exit().apertureWidth() - PortalAperture.radius(outgoing, link.exit().right()));
            double yLimit = Math.min(gate.apertureHeight() - PortalAperture.radius(box, gate.vertical()),
                    link.exit().apertureHeight() - PortalAperture.radius(outgoing, link.exit().vertical()));
            // If the box cannot fit through the opening on either axis, the entity does not move
            // this call.
            if (xLimit < -1.0E-7 || yLimit < -1.0E-7) return Vec3.ZERO;
            xLimit = Math.max(0.0, xLimit - 0.01);
            yLimit = Math.max(0.0, yLimit - 0.01);
            final Vec3 offset = localTarget.subtract(gate.center());
            // Picks the point on the gate nearest the target, kept 0.01 inside the room left, and
            // sets it back from the gate plane by the box's depth plus 0.15 so the entity lines up
            // in front of the opening.
            destination = gate.point(Mth.clamp(offset.dot(gate.right()), -Math.max(0, xLimit), Math.max(0, xLimit)),
                    Mth.clamp(offset.dot(gate.vertical()), -Math.max(0, yLimit), Math.max(0, yLimit)),
                    -PortalAperture.radius(box, gate.normal()) - 0.15);
        }
        final Vec3 before = unfold(state.route, entity.getBoundingBox().getCenter());
        Vec3 delta = destination.subtract(entity.getBoundingBox().getCenter());
        // Caps one step at 0.8 blocks; 0.64 is its square.
        if (delta.lengthSqr() > 0.64) delta = delta.normalize().scale(0.8);
        entity.setDeltaMovement(Vec3.ZERO);
        final Entity previous = MOVING.get();
        MOVING.set(entity);
        // The previous value is restored rather than cleared, so a move nested inside another
        // keeps the outer entity marked afterwards.
        try { entity.move(MoverType.SELF, delta); }
        finally { if (previous == null) MOVING.remove(); else MOVING.set(previous); }
        PortalChunkTracking.keepCarried(entity);
        // Returns the distance actually moved, with both positions mapped to the owner's space,
        // then turned by direction().
        return direction(entity, owner, unfold(state.route, entity.getBoundingBox().getCenter()).subtract(before));
    }

    private PortalCarryMotion() {}
}
