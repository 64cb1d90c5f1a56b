/*
 * Tracks, for each carried entity, the chain of portal links between it and its holder, and uses
 * that chain to steer the entity toward the holder's aim point. crossed keeps the chain current
 * whenever the entity or its holder passes a portal. aim traces the view ray through up to eight
 * portals, and move reconciles the two chains before calling the entity's own movement. unfold
 * maps a point from the entity's space back into the holder's space, while direction maps a vector
 * the other way.
 */
package net.draviria.justifylasers.loader.forge.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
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

/** Moves a held entity in the player's unfolded view using real local geometry. */
public final class PortalCarryMotion {
    /**
     * Longest chain aim will follow, and longest stored route withinReach accepts.
     */
    private static final int MAX_HOPS = 8;
    /**
     * Per-entity carry state: owner is the holder's UUID, route lists links in crossing order from
     * the holder's space to the entity's space, and aligning is true while move is steering the
     * entity through a doorway.
     */
    private static final class Space {
        final UUID owner; final List<PortalNetwork.Link> route = new ArrayList<>();
        boolean aligning; Space(UUID owner) { this.owner = owner; }
    }
    /**
     * Result of a view trace: the end point in the space the ray finally reached, the links it
     * passed, and the block hit, which is null when the trace used up every hop.
     */
    private record Aim(Vec3 point, List<PortalNetwork.Link> route, BlockHitResult block) {}

    /**
     * Weak keys let an entity that nothing else references drop out without an explicit forget.
     */
    private static final Map<Entity, Space> SPACES = new WeakHashMap<>();
    /**
     * Set only around the entity.move call in move, so controlsMovement can recognise that
     * movement. The previous value is restored so nested calls unwind correctly.
     */
    private static final ThreadLocal<Entity> MOVING = new ThreadLocal<>();

    public static boolean controlsMovement(Entity entity) { return MOVING.get() == entity; }
    public static void start(Entity entity, Player owner) { SPACES.put(entity, new Space(owner.getUUID())); }
    public static void forget(Entity entity) { SPACES.remove(entity); }
    public static boolean aligning(Entity entity) { Space state = SPACES.get(entity); return state != null && state.aligning; }

    /**
     * If no state exists, or a different player now holds the entity, the state is replaced with a
     * fresh empty route, so a new holder never inherits another player's route.
     */
    private static Space space(Entity entity, Player owner) {
        Space state = SPACES.get(entity);
        if (state == null || !state.owner.equals(owner.getUUID())) { start(entity, owner); state = SPACES.get(entity); }
        return state;
    }

    /**
     * Scans the whole map on each call for a held cube in the player's level that is not removed
     * and is registered to this player.
     */
    public static boolean ownsCube(Player owner) {
        return SPACES.entrySet().stream().anyMatch(e -> e.getKey().level() == owner.level() && !e.getKey().isRemoved()
                && e.getValue().owner.equals(owner.getUUID()) && e.getKey() instanceof PhysicalCubeEntity cube && cube.isHeld());
    }

    /**
     * The same doorway walked backwards: entry and exit swap and the colour flag flips, so a link
     * followed by its inverse returns to the starting space.
     */
    private static PortalNetwork.Link inverse(PortalNetwork.Link link) {
        return new PortalNetwork.Link(link.owner(), !link.orange(), link.exit(), link.entry());
    }

    /**
     * Stepping back through the doorway just used cancels it instead of growing the route. For
     * example, [A] plus inverse(A) leaves [], while [A] plus B gives [A, B].
     */
    private static void append(List<PortalNetwork.Link> route, PortalNetwork.Link link) {
        if (!route.isEmpty() && route.get(route.size() - 1).equals(inverse(link))) route.remove(route.size() - 1);
        else route.add(link);
    }
/**
 * When the carried entity crosses, the link goes on the end of its route. When the holder crosses,
 * each entity they hold in the same level either loses a matching first link or gets the inverse
 * link prepended, because the holder's end of the chain moved. Runs on the server side only.
 */
public static void crossed(
         Entity entity, PortalNetwork.Link link) {
        if (entity.level().isClientSide) return;
        Space own = SPACES.get(entity);
        if (own != null) {
            append(own.route, link);
            PortalChunkTracking.keepCarried(entity);
        }
        if (entity instanceof Player player) {
            for (Map.Entry<Entity, Space> entry : SPACES.entrySet()) {
                Space state = entry.getValue();
                if (entry.getKey().level() != player.level() || !state.owner.equals(player.getUUID())) continue;
                // A player who crosses a held cube's portal has entered the cube's
                // space with that cube; the cube itself stays in its own coordinate system.
                if (!state.route.isEmpty() && state.route.get(0).equals(link)) state.route.remove(0);
                else state.route.add(0, inverse(link));
            }
        }
    }

    /**
     * Undoes links from last to first, so with route [A, B] the point is taken back through B and
     * then through A.
     */
    private static Vec3 unfold(List<PortalNetwork.Link> route, Vec3 point) {
        for (int i = route.size() - 1; i >= 0; i--) {
            PortalNetwork.Link link = route.get(i); point = link.exit().transformPoint(link.entry(), point);
        }
        return point;
    }
    /**
     * Applies the route's links in order, which is the opposite direction of unfold.
     */
    public static Vec3 direction(Entity entity, Player owner, Vec3 vector) {
        for (PortalNetwork.Link link : space(entity, owner).route) vector = link.entry().transformVector(link.exit(), vector);
        return vector;
    }
    public static boolean sameSpace(Entity entity, Player owner) { return space(entity, owner).route.isEmpty(); }
    public static boolean withinReach(Entity entity, Player owner, double squaredReach) {
        List<PortalNetwork.Link> route = space(entity, owner).route;
        // Routes longer than MAX_HOPS, or routes using a link that is no longer listed or not
        // ready, count as out of reach. Otherwise the entity's centre is unfolded into the
        // holder's space and compared by squared distance.
        if (route.size() > MAX_HOPS || route.stream().anyMatch(link -> !PortalNetwork.links(entity.level()).contains(link) || !PortalNetwork.ready(entity.level(), link))) return false;
        return unfold(route, entity.getBoundingBox().getCenter()).distanceToSqr(owner.getEyePosition()) <= squaredReach;
    }

    private static Aim aim(Player owner, double reach, double clearance) {
        Level world = owner.level(); Vec3 start = owner.getEyePosition(); Vec3 axis = owner.getViewVector(1); double travel = reach;
        ArrayList<PortalNetwork.Link> route = new ArrayList<>();
        // Each hop casts against blocks for the remaining travel, then looks for a portal no
        // farther than the block hit. When a portal is found, the ray continues from the matching
        // exit point with the length it has left.
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            BlockHitResult block = world.clip(new ClipContext(start, start.add(axis.scale(travel)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            double distance = block.getType() == HitResult.Type.BLOCK ? start.distanceTo(block.getLocation()) : travel;
            // The extra 0.015 lets a portal lying on the hit block's face still be found, even
            // though the block hit comes first.
            PortalNetwork.Hit portal = PortalNetwork.intersect(world, start, axis, distance + 0.015);
            if (portal == null || portal.distance() > travel) {
                // Stops clearance short of a hit block so the held entity is not placed inside it,
                // but never goes behind the start.
                double limit = block.getType() == HitResult.Type.BLOCK ? Math.max(0, distance - clearance) : travel;
                return new Aim(start.add(axis.scale(limit)), route, block);
            }
            PortalNetwork.Link link = portal.link(); append(route, link);
            travel = Math.max(0, travel - portal.distance());
            // Nudged 0.003 past the exit plane so the next trace does not meet the exit portal
            // again at zero distance.
            start = link.entry().transformPoint(link.exit(), portal.point()).add(link.exit().normal().scale(0.003));
            axis = link.entry().transformVector(link.exit(), axis);
        }
        // After MAX_HOPS portals the trace ends where the last hop restarted, with no block hit.
        return new Aim(start, route, null);
    }
    public static BlockHitResult block(Player owner, double reach) { return aim(owner, reach, 0).block; }

    public static Vec3 move(Entity entity, Player owner, double reach, double drop) {
        // Clearance is half the entity's width plus 0.15, so a cube 1 wide stops 0.65 short of a
        // wall.
        Space state = space(entity, owner); Aim target = aim(owner, reach, entity.getBbWidth() * 0.5 + 0.15);
        // Both routes start in the holder's space, so this counts the leading links they share
        // before they diverge.
        int shared = 0; while (shared < state.route.size() && shared < target.route.size() && state.route.get(shared).equals(target.route.get(shared))) shared++;
        ArrayList<PortalNetwork.Link> travel = new ArrayList<>();
        // Return to the common local space through the exact doorway that previously
        // transported the hold.
        for (int i = state.route.size() - 1; i >= shared; i--) travel.add(inverse(state.route.get(i)));
        // travel leads from the entity's current space to the aim's final space. With route [A, B]
        // and aim [A, C], travel is [inverse(B), C].
        travel.addAll(target.route.subList(shared, target.route.size()));
        state.aligning = !travel.isEmpty();
        Vec3 lowered = new Vec3(0, -drop, 0);
        // Turns the downward drop into the aim's final space, so the hold hangs below the aim
        // point as seen through the portals.
        for (PortalNetwork.Link link : target.route) lowered = link.entry().transformVector(link.exit(), lowered);
        Vec3 destination = target.point.add(lowered);
        if (!travel.isEmpty()) {
            // Convert the requested hand position while still in the cube's logical
            // space, then resolve the cube inside the doorway through which it enters.
            Vec3 localTarget = unfold(travel, destination); PortalNetwork.Link link = travel.get(0); PortalFrame gate = link.entry();
            if (entity instanceof PhysicalCubeEntity cube) cube.alignForPortal(link);
            AABB box = entity.getBoundingBox();
            // The entity's half-extents must fit the entry aperture along right and vertical. The
            // box it would have after passing must also fit the exit aperture, and the tighter
            // limit wins.
            AABB outgoing = PortalAperture.exitBox(entity, link, gate.center());
            double xLimit = Math.min(gate.apertureWidth() - PortalAperture.radius(box, gate.right()),
                    link.exit().apertureWidth() - PortalAperture.radius(outgoing, link.exit().right()));
            double yLimit = Math.min(gate.apertureHeight() - PortalAperture.radius(box, gate.vertical()),
                    link.exit().apertureHeight() - PortalAperture.radius(outgoing, link.exit().vertical()));
            // A negative limit means the entity cannot fit through this doorway, so nothing moves
            // and the zero vector is returned.
            if (xLimit < -1e-7 || yLimit < -1e-7) { return Vec3.ZERO; }
            xLimit = Math.max(0, xLimit - 0.01); yLimit = Math.max(0, yLimit - 0.01);
            Vec3 offset = localTarget.subtract(gate.center());
            // The target becomes a point on the entry frame at the clamped lateral offsets. It is
            // offset along the gate normal by minus the box's extent along that normal and a
            // further 0.15.
            destination = gate.point(
                    Mth.clamp(offset.dot(gate.right()), -Math.max(0, xLimit), Math.max(0, xLimit)),
                    Mth.clamp(offset.dot(gate.vertical()), -Math.max(0, yLimit), Math.max(0, yLimit)),
                    -PortalAperture.radius(box, gate.normal()) - 0.15);
        }
        // Taken in the holder's space before moving, because crossed may change route while the
        // entity moves.
        Vec3 before = unfold(state.route, entity.getBoundingBox().getCenter());
        Vec3 delta = destination.subtract(entity.getBoundingBox().getCenter());
        // Caps each step at 0.8 blocks (0.64 squared), so a fixed target 2 blocks away takes three
        // calls: 0.8, 0.8 and 0.4.
        if (delta.lengthSqr() > .64) delta = delta.normalize().scale(.8);
        entity.setDeltaMovement(Vec3.ZERO); Entity previous = MOVING.get(); MOVING.set(entity);
        try { entity.move(MoverType.SELF, delta); } finally { if (previous == null) MOVING.remove(); else MOVING.set(previous); }
        PortalChunkTracking.keepCarried(entity);
        // The route object is the one crossed may have just updated, so before and after are both
        // in the holder's space even if the entity went through a portal. The displacement is then
        // returned in the entity's space.
        Vec3 actual = unfold(state.route, entity.getBoundingBox().getCenter()).subtract(before);
        return direction(entity, owner, actual);
    }

    private PortalCarryMotion() {}
}
