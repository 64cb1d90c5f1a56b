package net.draviria.justifylasers.loader.neoforge.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.loader.neoforge.network.RigidBodyPushPacket;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps living entities and physical cube bodies from sinking into each other sideways, and turns
 * walking into a body into a bounded push step shared by client and server.
 */
public final class RigidBodyContact {

    /** Cap on the length of a single horizontal push step, in blocks per tick. */
    private static final double MAX_PUSH_SPEED = 0.18;

    /**
     * Vertical margin: a body only counts as beside the entity when their boxes overlap by more than this
     * vertically, so merely touching its top or bottom is not a side contact.
     */
    private static final double CONTACT_BAND = 0.05;

    /**
     * World plus game tick identify the one tick an intent belongs to; step is already capped and
     * horizontal.
     */
    private record Intent(Identifier world, long tick, Vec3 step) {}

    /** Last push intent per entity, for {@link #targetOffset}. Weak keys, so entries go away with the entity. */
    private static final Map<LivingEntity, Intent> INTENT = Collections.synchronizedMap(new WeakHashMap<>());

    /** Sends a push request from the client to the server; a no-op until something installs a sender. */
    public static Consumer<RigidBodyPushPacket> sender = p -> {};

    /**
     * Riders, spectators, no-physics and portal-carried entities neither push nor get separated.
     */
    private static boolean eligible(LivingEntity e) {
        return e.isAlive() && !e.noPhysics && !e.isSpectator() && !e.isPassenger() && !PortalCarry.isHeld(e);
    }

    /**
     * Limits a server player's step height to 0.6 while beside a body, so a larger step-up can't climb over it.
     */
    public static float stepHeight(Entity entity, float height) {
        // Heights at or below 0.6 pass through unchanged, so only larger step-ups are clipped.
        if (height <= 0.6f) return height;
        if (entity instanceof ServerPlayer && eligible((LivingEntity) entity)
                && RigidBodyWorld.bodyCount((ServerLevel) entity.level()) != 0) {
            AABB box = entity.getBoundingBox();
            for (PhysicalCubeEntity body : entity.level().getEntitiesOfClass(PhysicalCubeEntity.class, box.inflate(0.3, 0.0, 0.3), b -> !b.isRemoved())) {
                AABB bounds = body.getBoundingBox();
                // Same 0.05 vertical band as CONTACT_BAND: a body the player stands on or hangs
                // under does not clip its step height.
                if (box.minY < bounds.maxY - 0.05 && box.maxY > bounds.minY + 0.05) return 0.6f;
            }
        }
        return height;
    }

    // --- Shared -------------------------------------------------------

    /**
     * Called before an entity moves, on both sides: pushes it out of shallow side overlaps with bodies, then records
     * this tick's push intent. On the client the intent of a locally controlled entity is sent to the server; on the
     * server it is recorded directly for non-player entities.
     */
    public static void prepare(Entity entity, Vec3 movement) {
        if (!(entity instanceof LivingEntity e) || !eligible(e)) return;
        // The empty-world shortcut is server only; the client always checks.
        if (e.level() instanceof ServerLevel w && RigidBodyWorld.bodyCount(w) == 0) return;
        // Separation runs even when the entity is not moving horizontally.
        separateSide(e);
        if (movement.horizontalDistanceSqr() < 1e-8) return;
        if (!e.level().isClientSide() && e instanceof Player) {
            // Server-side players get their intent only through request().
        } else {
            Vec3 step = pressure(e, movement);
            if (step.lengthSqr() < 1e-8) return;
            if (e.level().isClientSide()) {
                // Only the client that controls the entity may send, so other clients' copies stay
                // silent.
                if (!PortalTraversal.locallyControlled.test(e)) return;
                // At most one request per entity and game tick.
                Intent old = INTENT.get(e);
                if (old != null && old.world.equals(e.level().dimension().identifier())
                        && old.tick == e.level().getGameTime()) return;
                INTENT.put(e, new Intent(e.level().dimension().identifier(), e.level().getGameTime(), step));
                // Only x and z travel; the server recomputes the step from them in request().
                sender.accept(new RigidBodyPushPacket((float) step.x, (float) step.z));
            } else {
                request(e, step);
            }
            return;
        }
    }

    /** Accepts one bounded push request per tick on the server; the push itself is recomputed from the movement. */
    public static void request(LivingEntity e, Vec3 movement) {
        if (!(e.level() instanceof ServerLevel w) || !eligible(e)) return;
        // 0.0676 is 0.26 squared, so NaN, infinite or horizontal moves longer than 0.26 are
        // dropped.
        if (!Double.isFinite(movement.lengthSqr()) || movement.horizontalDistanceSqr() > 0.06760000000000001) return;
        Intent old = INTENT.get(e);
        if (old != null && old.world.equals(w.dimension().identifier()) && old.tick == w.getGameTime()) return;
        Vec3 step = pressure(e, movement);
        // A zero step is not stored, so an earlier intent stays until it ages out.
        if (step.lengthSqr() > 1.0e-8) INTENT.put(e, new Intent(w.dimension().identifier(), w.getGameTime(), step));
    }

    /**
     * The entity's current push step, re-validated against its present surroundings; zero if its recorded intent is
     * missing, from another dimension, or more than two ticks old.
     */
    public static Vec3 targetOffset(LivingEntity e) {
        Intent intent = INTENT.get(e);
        return intent != null
                && intent.world.equals(e.level().dimension().identifier())
                && e.level().getGameTime() - intent.tick <= 2L
                && eligible(e)
                ? pressure(e, intent.step) : Vec3.ZERO;
    }

    /**
     * Moves the entity out of bodies it overlaps sideways by at most 0.04, along the shallowest horizontal axis,
     * when nothing else blocks that move.
     */
    private static void separateSide(LivingEntity entity) {
        AABB box = entity.getBoundingBox();
        for (PhysicalCubeEntity body : entity.level().getEntitiesOfClass(PhysicalCubeEntity.class, box,
                b -> !b.isRemoved())) {
            AABB obstacle = body.getBoundingBox();
            if (box.minY >= obstacle.maxY - 0.05 || box.maxY <= obstacle.minY + 0.05) continue;
            // Penetration past each side, e.g. box maxX 10.03 against obstacle minX 10.0 gives
            // 0.03, pushing -X by 0.030001.
            double[] depths = {
                    box.maxX - obstacle.minX, obstacle.maxX - box.minX,
                    box.maxZ - obstacle.minZ, obstacle.maxZ - box.minZ
            };
            int axis = 0;
            // Ties keep the lower index, so X wins over Z.
            for (int i = 1; i < 4; i++) if (depths[i] < depths[axis]) axis = i;
            double distance = depths[axis];
            // Deeper overlaps are left to the normal collision response.
            if (distance <= 0.0 || distance > 0.04) continue;
            Vec3 offset = switch (axis) {
                // The extra 1e-6 leaves the boxes apart instead of exactly touching.
                case 0 -> new Vec3(-distance - 1.0E-6, 0.0, 0.0);
                case 1 -> new Vec3(distance + 1.0E-6, 0.0, 0.0);
                case 2 -> new Vec3(0.0, 0.0, -distance - 1.0E-6);
                default -> new Vec3(0.0, 0.0, distance + 1.0E-6);
            };
            Vec3 allowed = ((GelCollisionAccessor) entity).justifylasers$resolveGelMovement(offset);
            // Applied only when the whole offset is free; a partial move is discarded.
            if (allowed.distanceToSqr(offset) < 1.0E-12) {
                entity.setPos(entity.position().add(offset));
                // Later bodies are measured against the moved box.
                box = entity.getBoundingBox();
            }
        }
    }

    /**
     * Sum of the push steps of all nearby entities walking into this body, capped at a length of 0.18.
     */
    public static Vec3 pressureOn(PhysicalCubeEntity body) {
        Vec3 push = Vec3.ZERO;
        for (LivingEntity entity : body.level().getEntitiesOfClass(LivingEntity.class,
                body.getBoundingBox().inflate(0.3, 0.0, 0.3), RigidBodyContact::eligible)) {
            Vec3 step = targetOffset(entity);
            if (step.lengthSqr() < 1e-8) continue;
            AABB box = entity.getBoundingBox();
            AABB obstacle = body.getBoundingBox();
            if (box.minY >= obstacle.maxY - 0.05 || box.maxY <= obstacle.minY + 0.05) continue;
            // Matches the 0.09 sideways margin pressure() uses to find bodies.
            double half = 0.09;
            // Only entities whose step actually reaches this body count.
            if (!box.expandTowards(step).inflate(half, 0.0, half).intersects(obstacle)) continue;
            if (obstacle.getCenter().subtract(box.getCenter()).dot(step) <= 0.0) continue; // moving away — no shove
            push = push.add(step);
        }
        // 0.0324 is 0.18 squared; a combined push longer than 0.18 is rescaled to length 0.18.
        if (push.horizontalDistanceSqr() > 0.0324) push = push.normalize().scale(0.18);
        return push;
    }

    /**
     * Collisions used to validate a player's move. While the player is pushing, bodies it overlaps sideways by at
     * most 0.12 are left out of the entity collisions; otherwise the level's usual pre-move collisions are used.
     */
    public static Iterable<VoxelShape> validationCollisions(LevelReader world, Entity entity, AABB box, Vec3 previousPosition) {
        if (!(entity instanceof Player player) || targetOffset(player).lengthSqr() < 1e-8) {
            return world.getPreMoveCollisions(entity, box, previousPosition);
        }
        HashSet<AABB> shallow = new HashSet<>();
        for (PhysicalCubeEntity body : player.level().getEntitiesOfClass(PhysicalCubeEntity.class, box,
                b -> !b.isRemoved() && !b.isHeld() && !PortalCarry.isHeld(b))) {
            AABB bounds = body.getBoundingBox();
            // Shallowest horizontal penetration, in either axis.
            double overlap = Math.min(Math.min(box.maxX - bounds.minX, bounds.maxX - box.minX),
                    Math.min(box.maxZ - bounds.minZ, bounds.maxZ - box.minZ));
            // Bodies the player stands on top of stay solid.
            if (overlap > 0.0 && overlap <= 0.12 && box.minY < bounds.maxY - 0.05) shallow.add(bounds);
        }
        if (shallow.isEmpty()) return world.getPreMoveCollisions(entity, box, previousPosition);
        ArrayList<VoxelShape> collisions = new ArrayList<>();
        for (VoxelShape shape : world.getEntityCollisions(entity, box)) {
            // Shapes are matched to shallow bodies by equal bounds; empty shapes are always kept.
            if (shape.isEmpty() || !shallow.contains(shape.bounds())) collisions.add(shape);
        }
        // Block collisions use the previous y, as the pre-move check does.
        world.getBlockCollisionsFromContext(CollisionContext.withPosition(entity, previousPosition.y), box)
                .forEach(collisions::add);
        return collisions;
    }

    /**
     * Horizontal push step for the given movement, capped to {@link #MAX_PUSH_SPEED}: non-zero only when the
     * entity moves toward a free body beside it and no block is in the way of the step.
     */
    private static Vec3 pressure(LivingEntity e, Vec3 movement) {
        AABB box = e.getBoundingBox();
        // Horizontal only.
        Vec3 direction = new Vec3(movement.x, 0.0, movement.z);
        double length = direction.length();
        if (length < 1.0e-6) return Vec3.ZERO;
        // Caps the length, e.g. 0.3 becomes 0.18 while 0.1 is kept.
        direction = direction.scale(Math.min(MAX_PUSH_SPEED, length) / length);
        for (PhysicalCubeEntity pusher : e.level().getEntitiesOfClass(PhysicalCubeEntity.class, box.expandTowards(direction).inflate(0.09, 0.0, 0.09),
                b -> !b.isRemoved() && !b.isHeld() && !PortalCarry.isHeld(b))) {
            AABB bounds = pusher.getBoundingBox();
            if (box.minY >= bounds.maxY - CONTACT_BAND || box.maxY <= bounds.minY + CONTACT_BAND) continue;
            Vec3 toward = bounds.getCenter().subtract(box.getCenter()).multiply(1.0, 0.0, 1.0);
            // Moving away from this body.
            if (toward.dot(direction) <= 0.0) continue;
            // A block in the way of the step cancels the push.
            for (VoxelShape shape : e.level().getBlockCollisions(e, box.expandTowards(direction))) {
                // Only blocks the moved box would actually enter cancel the push.
                if (shape.isEmpty() || !shape.bounds().intersects(box.move(direction))) continue;
                return Vec3.ZERO;
            }
            // The first qualifying body decides; the returned step does not depend on which body
            // it was.
            return direction;
        }
        return Vec3.ZERO;
    }

    private RigidBodyContact() {}
}
