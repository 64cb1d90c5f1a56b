/*
 * Casts turret shots as a chain of straight legs. trace walks from a start point and stops at the
 * nearest block, light-bridge surface, portal face or pickable entity. When a linked portal is
 * what stopped a leg, trace re-enters from the exit and continues. acquire gathers living targets
 * in front of the turret, seen either directly or through nearby ready portals, through candidate.
 * It sorts them by distance and confirms each with trace until one trace actually ends on its own
 * target. target is the filter that both searches share.
 */
package net.draviria.justifylasers.turret;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.laser.CubeOptics;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finite hitscan for turrets that follows linked portals.
 */
public final class TurretRay {
    /**
     * Half-width of the target search boxes and the range of the confirming trace in acquire;
     * candidate also drops anything farther than this from the eye.
     */
    public static final double RANGE = 32.0D;

    /**
     * Accepts living, alive, non-spectator entities, excluding players with the instant-build
     * ability (creative mode).
     */
    public static boolean target(Entity entity) {
        return entity instanceof LivingEntity && entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof Player player && player.getAbilities().instabuild);
    }

    /**
     * Range is capped at 64 whatever machineRange asks. The result holds one leg per segment in
     * travel order. Its hit is the entity that stopped the ray, or null when a block, bridge,
     * unloaded chunk or used-up range ended it.
     */
    public static Trace trace(Entity shooter, Vec3 machineStart, Vec3 machineDir, double machineRange) {
        Level level = shooter.level();
        List<Leg> legs = new ArrayList<>(2);
        Entity hit = null;

        Vec3 start = machineStart;
        Vec3 direction = machineDir.normalize();
        double remaining = Math.min(64.0D, machineRange);
        // Each portal hop also costs a small fixed amount of range.
        for (int segment = 0; segment < 8 && remaining > 0.001D; remaining -= 0.025D, segment++) {
            Vec3 from = start;
            Vec3 to = from.add(direction.scale(remaining));
            BlockHitResult block = BlockGetter.traverseBlocks(from, to, level, (innerView, pos) -> {
                // An unloaded chunk counts as a solid hit at the block's center, so the ray stops
                // there instead of reading missing terrain.
                if (!level.hasChunkAt(pos)) {
                    return new BlockHitResult(
                            Vec3.atCenterOf(pos), Direction.UP, pos, false
                    );
                }
                BlockState state = innerView.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(innerView, pos, CollisionContext.empty());
                return innerView.clipWithInteractionOverride(from, to, pos, shape, state);
            }, innerView -> BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to)));
            Vec3 stop = block.getLocation();
            double stopDistance = from.distanceTo(stop);
            // Bridge surfaces can only shorten the stop, and only when they are nearer than the
            // block hit.
            for (var overlay : LightBridgeNetwork.collisions(level, new AABB(from, to).inflate(0.001D))) {
                var overlayHit = overlay.clip(from, to, BlockPos.ZERO);
                if (overlayHit != null && from.distanceTo(overlayHit.getLocation()) < stopDistance) {
                    stop = overlayHit.getLocation();
                    stopDistance = from.distanceTo(stop);
                }
            }
            // The extra 0.025 lets a portal that lies on the face of the block that stopped the
            // ray still win over that block.
            PortalNetwork.Hit portal = PortalNetwork.intersect(
                    level, from, direction, Math.min(remaining, stopDistance + 0.025D)
            );
            if (portal != null && portal.distance() <= stopDistance + 0.025D) {
                stop = portal.point();
                stopDistance = portal.distance();
            }

            // The 0.10 inflation catches entities that only graze the leg; the exact clip below
            // decides real hits, and the shooter itself is excluded by getEntities.
            AABB sweep = new AABB(from, stop).inflate(0.10D);
            for (Entity candidate : level.getEntities(shooter, sweep,
                    entity -> entity.isPickable() && !entity.isSpectator()
                            && !(entity instanceof ItemEntity))) {
                Optional<Vec3> candidateHit;
                // Cubes are tested against their physical frame rather than their axis-aligned
                // box.
                if (candidate instanceof PhysicalCubeEntity cube) {
                    var physical = cube.physicalFrame(1F);
                    candidateHit = Optional.ofNullable(physical.intersect(from, stop)).map(CubeOptics.Hit::position);
                } else {
                    candidateHit = candidate.getBoundingBox().clip(from, stop);
                }
                double distance = candidateHit.map(now -> from.distanceTo(now)).orElse(Double.MAX_VALUE);
                if (candidateHit.isPresent() && distance < stopDistance) {
                    hit = candidate;
                    stop = candidateHit.get();
                    stopDistance = from.distanceTo(stop);
                }
            }

            legs.add(new Leg(from, stop));
            // Example: with 32 range and a portal at 10 blocks, remaining drops to 22 here and
            // then to 21.975 at the loop step, which is what the next leg gets.
            remaining -= stopDistance;
            // The trace carries on only when the portal ended this leg; an entity hit, no portal,
            // or anything nearer than the portal finishes it.
            if (hit != null || portal == null || Math.abs(stopDistance - portal.distance()) > 0.001D) break;
            PortalNetwork.Link link = portal.link();
            direction = link.entry().transformVector(link.exit(), direction).normalize();
            // Nudging the new start 0.025 out along the exit normal keeps the next segment from
            // hitting the exit portal again.
            start = link.entry().transformPoint(link.exit(), stop)
                    .add(link.exit().normal().scale(0.025D));
        }
        // Reached only when the loop never ran (range 0.001 or less); a zero-length leg keeps
        // Trace.end valid.
        if (legs.isEmpty()) legs.add(new Leg(start, start));
        return new Trace(List.copyOf(legs), hit);
    }

    /**
     * Picks the nearest target, seen directly or through a linked portal, that an
     * eye trace actually reaches.
     */
    public static Aim acquire(TurretEntity shooter) {
        Vec3 start = shooter.eye();
        Level level = shooter.level();
        List<Aim> candidates = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, start).inflate(RANGE), TurretRay::target)) {
            candidate(shooter, target, target.getBoundingBox().getCenter(), candidates);
        }
        int views = 0;
        for (PortalNetwork.Link link : PortalNetwork.links(level)) {
            // A link is skipped when the eye is not on the positive side of its entry, the entry
            // center is more than 32 blocks away, or the link is not ready; at most 32 links are
            // examined.
            if (link.entry().distance(start) <= 0D || start.distanceToSqr(link.entry().center()) > 32D * 32D
                    || !PortalNetwork.ready(level, link)) continue;
            if (++views > 32) break;
            // proxy is where the eye would appear past the exit. Targets near it are mapped back
            // through the exit to where they appear from the turret's side.
            Vec3 proxy = link.entry().transformPoint(link.exit(), start);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(proxy, proxy).inflate(RANGE), TurretRay::target)) {
                Vec3 apparent = link.exit().transformPoint(
                        link.entry(), target.getBoundingBox().getCenter()
                );
                Vec3 offset = apparent.subtract(start);
                double length = offset.length();
                if (length > 0.001D) {
                    double portalHit = link.entry().intersect(
                            start, offset.scale(1D / length), length
                    );
                    // Only count targets whose apparent position lies through the portal's face.
                    if (Double.isFinite(portalHit)) candidate(shooter, target, apparent, candidates);
                }
            }
        }
        // Nearest first. Only the 32 nearest get a full trace, portals included, and an aim is
        // returned only if that trace ends on the same target; otherwise the result is null.
        candidates.sort(Comparator.comparingDouble(Aim::distance));
        for (int i = 0; i < Math.min(32, candidates.size()); i++) {
            Aim aim = candidates.get(i);
            if (trace(shooter, start, aim.direction, RANGE).hit == aim.target) return aim;
        }
        return null;
    }

    /**
     * Rejects targets closer than 0.05 (too close for a usable direction) or farther than RANGE.
     * Keeps at most 256 in the order found, so any beyond that are dropped before sorting.
     */
    private static void candidate(TurretEntity shooter, LivingEntity target, Vec3 apparent, List<Aim> out) {
        Vec3 offset = apparent.subtract(shooter.eye());
        double distance = offset.length();
        if (distance < 0.05D || distance > RANGE) return;
        Vec3 direction = offset.scale(1D / distance);
        // About a 65-degree cone around the turret's forward axis.
        if (direction.dot(shooter.physicalFrame(1F).forward()) < 0.422_618D) return;
        if (out.size() < 256) out.add(new Aim(target, direction, distance));
    }

    private TurretRay() {}

    public record Leg(Vec3 from, Vec3 to) {}

    public record Trace(List<Leg> legs, Entity hit) {
        /**
         * Never empty, because trace always adds at least one leg.
         */
        public Vec3 end() { return legs.get(legs.size() - 1).to(); }
    }

    public record Aim(LivingEntity target, Vec3 direction, double distance) {}
}
