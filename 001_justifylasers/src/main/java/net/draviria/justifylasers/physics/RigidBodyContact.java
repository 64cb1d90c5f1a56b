/*
 * Records one horizontal push step per living entity per world tick toward a rigid cube beside it,
 * and turns those steps into the push each cube receives. On the client, prepare computes the step
 * from the entity's own movement, stores it and hands a packet to sender. On the server, players'
 * steps arrive through request, while other entities compute theirs in prepare. targetOffset reads
 * a stored step back and re-checks it against current geometry, pressureOn sums these per cube,
 * and validationCollisions uses the same intent to relax a pushing player's move checks. Pushes
 * only count cubes that overlap the entity vertically by more than 0.05.
 */
package net.draviria.justifylasers.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.network.RigidBodyPushPacket;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalTraversal;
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
 * Horizontal contact between living entities and rigid cubes.
 * A single push intent per entity is recorded for each tick.
 */
public final class RigidBodyContact {
    /**
     * Caps a single step's length; its square, 0.0324, is the threshold pressureOn uses on the
     * summed push.
     */
    private static final double MAX_PUSH_PER_TICK = 0.18;
    /**
     * The dimension and game time let readers reject a step left over from another tick or
     * dimension.
     */
    private record Intent(Identifier world, long tick, Vec3 step) {}
    /**
     * Weak keys let an entry go once its entity is otherwise unreferenced, and the synchronized
     * wrapper guards access from separate threads.
     */
    private static final Map<LivingEntity, Intent> INTENT = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Until assigned, client intents are still recorded locally but nothing is sent.
     */
    public static Consumer<RigidBodyPushPacket> sender = packet -> {};

    private static boolean eligible(LivingEntity e) {
        return e.isAlive() && !e.noPhysics && !e.isSpectator() && !e.isPassenger()
                && !PortalCarry.isHeld(e);
    }

    /**
     * Limits a server player's step height to 0.6 while a cube beside them
     * overlaps them vertically, so a larger step can't lift them onto it.
     */
    public static float stepHeight(net.minecraft.world.entity.Entity entity, float pose) {
        if (pose <= 0.6F || !(entity instanceof ServerPlayer player)
                || !eligible(player) || RigidBodyWorld.bodyCount(player.level()) == 0) return pose;
        AABB pushable = player.getBoundingBox();
        for (PhysicalCubeEntity body : player.level().getEntitiesOfClass(PhysicalCubeEntity.class,
                pushable.inflate(0.3, 0.0, 0.3),
                cube -> !cube.isRemoved())) {
            AABB bounds = body.getBoundingBox();
            // Only counts a cube overlapping the player vertically by more than 0.05 at each end;
            // a cube whose top sits 0.04 above the player's feet does not limit the step.
            if (pushable.minY < bounds.maxY - 0.05 && pushable.maxY > bounds.minY + 0.05) return 0.6F;
        }
        return pose;
    }

    public static void prepare(net.minecraft.world.entity.Entity entity, Vec3 movement) {
        if (!(entity instanceof LivingEntity e) || !eligible(e)) return;
        // Only server levels skip early when no bodies exist; the client always continues.
        if (e.level() instanceof ServerLevel rigidWorld && RigidBodyWorld.bodyCount(rigidWorld) == 0) return;
        separateSide(e);
        if (movement.horizontalDistanceSqr() < 1e-8) return;
        // Server-side players get their push intent from the client's packet.
        if (!e.level().isClientSide() && e instanceof net.minecraft.world.entity.player.Player) return;
        Vec3 step = pressure(e, movement);
        if (step.lengthSqr() < 1e-8) return;
        if (e.level().isClientSide()) {
            if (!PortalTraversal.locallyControlled.test(e)) return;
            Intent inherited = INTENT.get(e);
            // The first step recorded in a tick wins, so later movement calls in the same tick
            // send nothing more.
            if (inherited != null && inherited.world.equals(e.level().dimension().identifier())
                    && inherited.tick == e.level().getGameTime()) return;
            INTENT.put(e, new Intent(e.level().dimension().identifier(), e.level().getGameTime(), step));
            sender.accept(new RigidBodyPushPacket((float) step.x, (float) step.z));
        } else request(e, step);
    }

    public static void request(LivingEntity e, Vec3 movement) {
        if (!(e.level() instanceof ServerLevel world) || !eligible(e) || !Double.isFinite(movement.lengthSqr())
                || movement.horizontalDistanceSqr() > 0.06760000000000001) return;
        Intent inherited = INTENT.get(e);
        // Keeps at most one intent per entity per tick, whichever of prepare or request stores it
        // first.
        if (inherited != null && inherited.world.equals(world.dimension().identifier()) && inherited.tick == world.getGameTime())
            return;
        Vec3 step = pressure(e, movement);
        if (step.lengthSqr() > 1e-8)
            INTENT.put(e, new Intent(world.dimension().identifier(), world.getGameTime(), step));
    }

    public static Vec3 targetOffset(LivingEntity e) {
        Intent i = INTENT.get(e);
        // A step stays usable for two ticks: recorded at tick 100, it applies through tick 102 and
        // not at 103. It is recomputed so a wall or a moved cube cancels it.
        return i == null || !i.world.equals(e.level().dimension().identifier())
                || e.level().getGameTime() - i.tick > 2 || !eligible(e) ? Vec3.ZERO : pressure(e, i.step);
    }

    /** Pushes the entity out of a shallow (up to 0.04) side overlap with a cube along
     * the shallowest axis, if gel collision admits the whole correction. */
    private static void separateSide(LivingEntity e) {
        AABB player = e.getBoundingBox();
        for (PhysicalCubeEntity cube : e.level().getEntitiesOfClass(PhysicalCubeEntity.class, player,
                p -> !p.isRemoved())) {
            AABB body = cube.getBoundingBox();
            if (player.minY >= body.maxY - 0.05 || player.maxY <= body.minY + 0.05) continue;
            // Overlap measured from each horizontal side; the smallest entry is the shallowest way
            // out. For example, player.maxX 5.03 against body.minX 5.0 gives d[0] = 0.03, a push
            // of about 0.03 toward negative X.
            double[] d = {player.maxX - body.minX, body.maxX - player.minX, player.maxZ - body.minZ, body.maxZ - player.minZ};
            int a = 0; for (int i = 1; i < 4; i++) if (d[i] < d[a]) a = i;
            double penetration = d[a]; if (penetration <= 0 || penetration > 0.04) continue;
            Vec3 correction = switch (a) {
                case 0 -> new Vec3(-penetration - 1e-6, 0, 0); case 1 -> new Vec3(penetration + 1e-6, 0, 0);
                case 2 -> new Vec3(0, 0, -penetration - 1e-6); default -> new Vec3(0, 0, penetration + 1e-6); };
            Vec3 allowed = ((GelCollisionAccessor) e).justifylasers$resolveGelMovement(correction);
            // Moves only if gel collision returns the full correction; a partial one is discarded.
            if (allowed.distanceToSqr(correction) < 1.0E-12) {
                // Refreshing the box makes later cubes in the loop test against the corrected
                // position.
                e.setPos(e.position().add(correction)); player = e.getBoundingBox();
            }
        }
    }

    public static Vec3 pressureOn(PhysicalCubeEntity body) {
        Vec3 sum = Vec3.ZERO;
        for (LivingEntity e : body.level().getEntitiesOfClass(LivingEntity.class,
                body.getBoundingBox().inflate(0.3, 0.0, 0.3),
                RigidBodyContact::eligible)) {
            Vec3 v = targetOffset(e); if (v.lengthSqr() < 1e-8) continue;
            AABB b = e.getBoundingBox(), c = body.getBoundingBox();
            // Skips entities not vertically overlapping, not reaching the cube within their step
            // plus 0.09, or stepping away from its center.
            if (b.minY >= c.maxY - 0.05 || b.maxY <= c.minY + 0.05
                    || !b.expandTowards(v).inflate(0.09, 0.0, 0.09).intersects(c)
                    || c.getCenter().subtract(b.getCenter()).dot(v) <= 0.0) continue;
            sum = sum.add(v);
        }
        // Two entities each pushing 0.18 along X sum to 0.36, which is scaled back to length 0.18.
        if (sum.horizontalDistanceSqr() > 0.0324) sum = sum.normalize().scale(MAX_PUSH_PER_TICK);
        return sum;
    }

    public static Iterable<VoxelShape> validationCollisions(LevelReader level, Entity entity, AABB movedBox, Vec3 previousPosition) {
        if (!(entity instanceof Player player) || targetOffset(player).lengthSqr() < 1e-8)
            return level.getPreMoveCollisions(entity, movedBox, previousPosition);
        // Cube boxes in shallow side contact, matched later against entity collision shapes by
        // equal bounds.
        HashSet<AABB> rigid = new HashSet<>();
        for (PhysicalCubeEntity body : player.level().getEntitiesOfClass(PhysicalCubeEntity.class,
                movedBox, body -> !body.isRemoved() && !body.isHeld() && !PortalCarry.isHeld(body))) {
            AABB bounds = body.getBoundingBox();
            double side = Math.min(Math.min(movedBox.maxX - bounds.minX, bounds.maxX - movedBox.minX),
                    Math.min(movedBox.maxZ - bounds.minZ, bounds.maxZ - movedBox.minZ));
            // Side contact must be no deeper than 0.12 on the shallowest horizontal axis, and the
            // box must sit below the cube's top.
            if (side > 0.0 && side <= 0.12 && movedBox.minY < bounds.maxY - 0.05) rigid.add(bounds);
        }
        if (rigid.isEmpty()) return level.getPreMoveCollisions(entity, movedBox, previousPosition);
        ArrayList<VoxelShape> shapes = new ArrayList<>();
        for (VoxelShape shape : level.getEntityCollisions(entity, movedBox)) {
            // Drops only shapes whose bounds equal a recorded cube box; empty and other shapes are
            // kept.
            if (shape.isEmpty() || !rigid.contains(shape.bounds())) shapes.add(shape);
        }
        // Block collisions are added using the entity's previous Y for the collision context.
        level.getBlockCollisionsFromContext(CollisionContext.withPosition(entity, previousPosition.y), movedBox).forEach(shapes::add);
        return shapes;
    }

    private static Vec3 pressure(LivingEntity e, Vec3 tangent) {
        AABB box = e.getBoundingBox(); Vec3 step = new Vec3(tangent.x, 0.0, tangent.z);
        double n = step.length(); if (n < 1e-6) return Vec3.ZERO;
        // Rescales to at most MAX_PUSH_PER_TICK: a tangent of (0.3, 0, 0.4) has length 0.5 and
        // becomes (0.108, 0, 0.144).
        step = step.scale(Math.min(MAX_PUSH_PER_TICK, n) / n);
        for (PhysicalCubeEntity body : e.level().getEntitiesOfClass(PhysicalCubeEntity.class,
                box.expandTowards(step).inflate(0.09, 0.0, 0.09), body -> !body.isRemoved()
                && !body.isHeld() && !PortalCarry.isHeld(body))) {
            AABB b = body.getBoundingBox();
            // Only side contact counts; cubes above or below the entity are skipped.
            if (box.minY >= b.maxY - 0.05 || box.maxY <= b.minY + 0.05) continue;
            Vec3 toward = b.getCenter().subtract(box.getCenter()).multiply(1, 0, 1);
            // The cube's center must lie ahead along the step.
            if (toward.dot(step) <= 0) continue;
            // Any solid block the stepped box would enter cancels the whole push.
            for (VoxelShape wall : e.level().getBlockCollisions(e, box.expandTowards(step)))
                if (!wall.isEmpty() && wall.bounds().intersects(box.move(step))) return Vec3.ZERO;
            // Returns on the first qualifying cube, so the step never exceeds the cap however many
            // cubes touch.
            return step;
        }
        return Vec3.ZERO;
    }

    private RigidBodyContact() {}
}
