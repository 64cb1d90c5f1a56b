/*
 * Lets living entities push physical cubes sideways by recording a small horizontal push intent
 * per entity and tick, then summing nearby intents into a capped push on each cube. On the client,
 * prepare computes the push for the locally controlled entity and passes it to sender at most once
 * per game tick and dimension. On the server, request stores intents and keeps the first one in
 * each tick. targetOffset re-derives a stored push for up to two ticks after it was recorded;
 * pressureOn reads it, and so does validationCollisions, which drops the collision shape of a
 * barely overlapped cube so the pushing player is not stopped by it. stepHeight and separateSide
 * keep entities from stepping up or sinking into the side of a cube.
 */
package net.draviria.justifylasers.loader.forge.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.mixin.GelCollisionAccessor;
import net.draviria.justifylasers.loader.forge.network.RigidBodyPushPacket;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Horizontal pushing of physical cubes by living entities. */
public final class RigidBodyContact {
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced elsewhere; an entry
     * only counts for the dimension and game tick it records.
     */
    private static final Map<LivingEntity, Intent> INTENT = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Receives the client's push as x and z only; the default does nothing.
     */
    public static Consumer<RigidBodyPushPacket> sender = packet -> {};

    /**
     * step is the already clamped horizontal push, at most 0.18 long.
     */
    private record Intent(ResourceLocation world, long tick, Vec3 step) {}

    /**
     * Caps step height at 0.60 for a server player whose box, widened by 0.30 on X and Z, overlaps
     * a cube vertically by more than 0.05 at both ends, so a larger step-up is not applied beside
     * a cube. A base of 0.60 or less passes through unchanged, as does every entity while the
     * level has no bodies.
     */
    public static float stepHeight(Entity entity, float base) {
        if (base <= 0.60F || !(entity instanceof ServerPlayer) || !eligible((LivingEntity) entity)
                || RigidBodyWorld.bodyCount((ServerLevel) entity.level()) == 0) return base;

        AABB lifted = entity.getBoundingBox();
        List<PhysicalCubeEntity> cubes = entity.level().getEntitiesOfClass(
                PhysicalCubeEntity.class, lifted.inflate(0.30, 0.0, 0.30),
                cube -> !cube.isRemoved());
        for (PhysicalCubeEntity cube : cubes) {
            AABB body = cube.getBoundingBox();
            if (lifted.minY < body.maxY - 0.05 && lifted.maxY > body.minY + 0.05) return 0.60F;
        }
        return base;
    }

    /**
     * Runs before an entity moves: it first nudges the entity out of shallow side overlaps, even
     * with no horizontal motion, then turns horizontal motion into a push intent. Server players
     * stop after the nudge, so on the server their intents are stored only through request.
     */
    public static void prepare(Entity entity, Vec3 motion) {
        if (!(entity instanceof LivingEntity living) || !eligible(living)) return;
        if (living.level() instanceof ServerLevel server && RigidBodyWorld.bodyCount(server) == 0) return;

        separateSide(living);
        if (motion.horizontalDistanceSqr() < 1.0E-8) return;
        if (!living.level().isClientSide && living instanceof Player) return;

        Vec3 pressure = pressure(living, motion);
        if (pressure.lengthSqr() < 1.0E-8) return;

        if (living.level().isClientSide) {
            // Only the entity this client controls sends; the tick check limits it to one packet
            // per game tick and dimension, and the stored entry also feeds targetOffset on the
            // client.
            if (!PortalTraversal.locallyControlled.test(living)) return;
            Intent local = INTENT.get(living);
            if (local == null || !local.world.equals(living.level().dimension().location())
                    || local.tick != living.level().getGameTime()) {
                INTENT.put(living, new Intent(living.level().dimension().location(),
                        living.level().getGameTime(), pressure));
                sender.accept(new RigidBodyPushPacket((float) pressure.x, (float) pressure.z));
            }
        } else {
            request(living, pressure);
        }
    }

    /**
     * Drops non-finite motion and horizontal motion longer than 0.26 (0.0676 is its square). The
     * first intent in a tick and dimension wins and later ones that tick are ignored; nothing is
     * stored when pressure finds no cube ahead or a wall blocks the stride.
     */
    public static void request(LivingEntity entity, Vec3 motion) {
        if (!(entity.level() instanceof ServerLevel level) || !eligible(entity)
                || !Double.isFinite(motion.lengthSqr()) || motion.horizontalDistanceSqr() > 0.06760000000000001) return;
        Intent existing = INTENT.get(entity);
        if (existing != null && existing.world.equals(level.dimension().location())
                && existing.tick == level.getGameTime()) return;
        Vec3 pressure = pressure(entity, motion);
        if (pressure.lengthSqr() > 1.0E-8) INTENT.put(entity, new Intent(level.dimension().location(),
                level.getGameTime(), pressure));
    }

    /**
     * Valid when the tick difference is 0, 1 or 2; the stored step is run through pressure again,
     * so a cube that has moved away or a new wall gives zero.
     */
    public static Vec3 targetOffset(LivingEntity entity) {
        Intent request = INTENT.get(entity);
        return request != null && request.world.equals(entity.level().dimension().location())
                && entity.level().getGameTime() - request.tick <= 2L && eligible(entity)
                ? pressure(entity, request.step) : Vec3.ZERO;
    }

    /**
     * Each depth is how far the entity reaches past one cube face; index 0 means entry through the
     * min-X face, so the push goes toward -X. The smallest depth picks the exit side, and overlaps
     * deeper than 0.04 are left alone. Example: depths {0.03, 0.9, 0.5, 0.4} pick side 0 and move
     * the entity -0.030001 on X.
     */
    private static void separateSide(LivingEntity entity) {
        AABB player = entity.getBoundingBox();
        for (PhysicalCubeEntity cube : entity.level().getEntitiesOfClass(
                PhysicalCubeEntity.class, player, candidate -> !candidate.isRemoved())) {
            AABB body = cube.getBoundingBox();
            if (player.minY >= body.maxY - 0.05 || player.maxY <= body.minY + 0.05) continue;
            double[] depth = {player.maxX - body.minX, body.maxX - player.minX,
                    player.maxZ - body.minZ, body.maxZ - player.minZ};
            int side = 0;
            for (int index = 1; index < depth.length; index++) {
                if (depth[index] < depth[side]) side = index;
            }
            double amount = depth[side];
            if (amount <= 0.0 || amount > 0.04) continue;

            Vec3 offset = switch (side) {
                case 0 -> new Vec3(-amount - 1.0E-6, 0.0, 0.0);
                case 1 -> new Vec3(amount + 1.0E-6, 0.0, 0.0);
                case 2 -> new Vec3(0.0, 0.0, -amount - 1.0E-6);
                default -> new Vec3(0.0, 0.0, amount + 1.0E-6);
            };
            Vec3 resolved = ((GelCollisionAccessor) entity)
                    .justifylasers$resolveGelMovement(offset);
            // The move applies only if gel and world collision pass it unchanged; refreshing the
            // box makes later cubes measure from the new position.
            if (resolved.distanceToSqr(offset) < 1.0E-12) {
                entity.setPos(entity.position().add(offset));
                player = entity.getBoundingBox();
            }
        }
    }

    /**
     * Sums live intents of eligible entities within 0.30 of the cube horizontally that overlap it
     * vertically, whose swept box widened by 0.09 touches it, and that head toward its centre.
     */
    public static Vec3 pressureOn(PhysicalCubeEntity cube) {
        Vec3 total = Vec3.ZERO;
        AABB probe = cube.getBoundingBox().inflate(0.30, 0.0, 0.30);
        for (LivingEntity entity : cube.level().getEntitiesOfClass(
                LivingEntity.class, probe, RigidBodyContact::eligible)) {
            Vec3 step = targetOffset(entity);
            if (step.lengthSqr() < 1.0E-8) continue;
            AABB feet = entity.getBoundingBox();
            AABB box = cube.getBoundingBox();
            if (feet.minY >= box.maxY - 0.05 || feet.maxY <= box.minY + 0.05
                    || !feet.expandTowards(step).inflate(0.09, 0.0, 0.09).intersects(box)) continue;
            if (box.getCenter().subtract(feet.getCenter()).dot(step) <= 0.0) continue;
            total = total.add(step);
        }
        // 0.0324 is 0.18 squared. Two entities each pushing (0.18, 0, 0) give (0.36, 0, 0), which
        // is returned as (0.18, 0, 0).
        if (total.horizontalDistanceSqr() > 0.0324) {
            return total.normalize().scale(0.18);
        }
        return total;
    }

    /**
     * While the player has a live push intent, unheld cubes that the target box enters by at most
     * 0.12 on its shallowest side, and whose top is more than 0.05 above the target's bottom,
     * count as pushable. Their entity shapes are removed and block shapes are kept.
     */
    public static Iterable<VoxelShape>
            validationCollisions(LevelReader level, Entity entity, AABB target) {
        if (!(entity instanceof Player player) || targetOffset(player).lengthSqr() < 1.0E-8) {
            return level.getCollisions(entity, target);
        }

        Set<AABB> pushable = new HashSet<>();
        for (PhysicalCubeEntity cube : player.level().getEntitiesOfClass(
                PhysicalCubeEntity.class, target,
                candidate -> !candidate.isRemoved() && !candidate.isHeld()
                        && !PortalCarry.isHeld(candidate))) {
            AABB box = cube.getBoundingBox();
            double side = Math.min(Math.min(target.maxX - box.minX, box.maxX - target.minX),
                    Math.min(target.maxZ - box.minZ, box.maxZ - target.minZ));
            if (side > 0.0 && side <= 0.12 && target.minY < box.maxY - 0.05) {
                pushable.add(box);
            }
        }
        if (pushable.isEmpty()) return level.getCollisions(entity, target);

        List<VoxelShape> collisions = new ArrayList<>();
        for (VoxelShape shape
                : level.getEntityCollisions(entity, target)) {
            // A shape is matched to a cube by equal bounds, so only a shape whose box equals a
            // pushable cube's bounding box is dropped.
            if (!shape.isEmpty() && pushable.contains(shape.bounds())) continue;
            collisions.add(shape);
        }
        level.getBlockCollisions(entity, target).forEach(collisions::add);
        return collisions;
    }

    /**
     * Entities that are dead, spectating, riding, without physics or held through a portal neither
     * push nor get nudged.
     */
    private static boolean eligible(LivingEntity entity) {
        return entity.isAlive() && !entity.noPhysics && !entity.isSpectator()
                && !entity.isPassenger() && !PortalCarry.isHeld(entity);
    }

    /**
     * Clamps horizontal motion to length 0.18; for example (0.3, 0, 0.4) has length 0.5 and
     * becomes (0.108, 0, 0.144). That stride is returned only if an unheld cube in the swept box
     * widened by 0.09 overlaps vertically and lies ahead; otherwise the result is zero.
     */
    private static Vec3 pressure(LivingEntity living, Vec3 motion) {
        AABB feet = living.getBoundingBox();
        Vec3 requested = new Vec3(motion.x, 0.0, motion.z);
        double length = requested.length();
        if (length < 1.0E-6) return Vec3.ZERO;
        requested = requested.scale(Math.min(0.18, length) / length);
        AABB probe = feet.expandTowards(requested).inflate(0.09, 0.0, 0.09);
        for (PhysicalCubeEntity cube : living.level().getEntitiesOfClass(
                PhysicalCubeEntity.class, probe,
                candidate -> !candidate.isRemoved() && !candidate.isHeld()
                        && !PortalCarry.isHeld(candidate))) {
            AABB box = cube.getBoundingBox();
            if (feet.minY >= box.maxY - 0.05 || feet.maxY <= box.minY + 0.05) continue;
            Vec3 direction = box.getCenter().subtract(feet.getCenter()).multiply(1.0, 0.0, 1.0);
            if (direction.dot(requested) <= 0.0) continue;

            // Static walls remain authoritative; boxes push only when the small
            // contact stride still clears the map.
            for (VoxelShape wall
                    : living.level().getBlockCollisions(living, feet.expandTowards(requested))) {
                if (!wall.isEmpty() && wall.bounds().intersects(feet.move(requested))) {
                    return Vec3.ZERO;
                }
            }
            // The first cube that qualifies decides, and the wall test does not depend on which
            // cube it was.
            return requested;
        }
        return Vec3.ZERO;
    }

    private RigidBodyContact() {}
}
