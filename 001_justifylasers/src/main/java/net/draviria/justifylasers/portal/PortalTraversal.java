/*
 * Carries entities through linked portals while they move. move() picks the ready link whose entry
 * the movement reaches first. Server players are only clipped at the entry plane. Other entities
 * go through cross(), which moves each one to the entry plane, relocates it to the exit with
 * transformed velocity, angles and old positions, and then spends the leftover movement, chaining
 * up to eight links. Thread-locals MOVING, ACTIVE and SWEEP expose the current pass, link and step
 * to allowsOpening and approachingOpening while entity.move runs.
 */
package net.draviria.justifylasers.portal;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.faith.FaithMotion;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.gel.GelServerMotion;
import net.draviria.justifylasers.network.PortalTransitPacket;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PortalTraversal {
    public static final double MIN_UPWARD_EXIT_SPEED = 0.75;
    public static final double MAX_PACKET_STEP = 8;
    private static final double PLANE_TOLERANCE = 2.0E-6;
    private static final int MAX_TRANSITS = 8;

    /**
     * These hooks do nothing by default. sender receives one packet after a predicted chain,
     * locallyControlled decides which client entities are handled, and predictedCrossing hears
     * each predicted crossing.
     */
    public static Consumer<PortalTransitPacket> sender = packet -> {};
    public static Predicate<Entity> locallyControlled = entity -> false;
    public static Consumer<Transit> predictedCrossing = transit -> {};

    public record Transit(Entity entity, PortalNetwork.Link link, float yaw, float pitch, Vec3 alignment) {
    }

    /**
     * While MOVING is true on this thread, move() returns false at once and moved() skips
     * remembering.
     */
    private static final ThreadLocal<Boolean> MOVING = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<PortalNetwork.Link> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<Vec3> SWEEP = new ThreadLocal<>();

    public static boolean moving() {
        return MOVING.get();
    }

    public static boolean allowsOpening(PortalNetwork.Link link) {
        PortalNetwork.Link active = ACTIVE.get();
        // Outside a traversal every opening counts. During one, only links whose entry equals the
        // active link's entry or exit count.
        return active == null || link.entry().equals(active.entry()) || link.entry().equals(active.exit());
    }

    public static boolean approachingOpening(Entity entity, PortalNetwork.Link link) {
        PortalNetwork.Link active = ACTIVE.get();
        Vec3 movement = SWEEP.get();
        // This holds only during a sweep step of the active link's own entry, and only for an
        // eligible entity.
        if (active == null || movement == null || !active.entry().equals(link.entry())
                || !PortalAperture.eligible(entity)) {
            return false;
        }
        AABB box = entity.getBoundingBox();
        double fraction = PortalAperture.fraction(link.entry(), box, movement);
        if (!Double.isFinite(fraction)) {
            return false;
        }
        // The box is advanced to where it reaches the entry, and it must then fit the aperture and
        // have room at the exit.
        AABB landing = box.move(movement.scale(fraction));
        return PortalAperture.fits(landing, link.entry())
                && PortalAperture.exitClear(entity, link, landing.getCenter());
    }

    public static void moved(Entity entity) {
        // During a traversal this is skipped, because move() and cross() remember the entity in
        // their finally blocks.
        if (!MOVING.get()) {
            PortalAperture.remember(entity);
        }
    }

    private static PortalNetwork.Link nearest(Entity entity, Vec3 movement) {
        PortalNetwork.Link nearest = null;
        // Starting at infinity means a link whose fraction is infinite or NaN is never chosen, and
        // on equal fractions the first link found wins.
        double fraction = Double.POSITIVE_INFINITY;
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            if (!PortalNetwork.ready(entity.level(), link)) {
                continue;
            }
            double candidate = PortalAperture.fraction(link.entry(), entity.getBoundingBox(), movement);
            if (candidate < fraction) {
                fraction = candidate;
                nearest = link;
            }
        }
        return nearest;
    }

    public static boolean move(Entity entity, MoverType type, Vec3 movement) {
        if (MOVING.get() || !PortalAperture.eligible(entity)) {
            return false;
        }
        if (entity.level().isClientSide() && !locallyControlled.test(entity)) {
            return false;
        }
        PortalAperture.restoreSupport(entity);
        // A movement shorter than 1.0E-6 returns false without any portal check.
        if (movement.lengthSqr() < 1.0E-12) {
            return false;
        }
        PortalNetwork.Link link = nearest(entity, movement);
        if (link == null) {
            return false;
        }
        // Players on the server are not teleported here. Their movement stops just before the
        // entry plane with ACTIVE set.
        if (entity instanceof ServerPlayer) {
            MOVING.set(true);
            ACTIVE.set(link);
            try {
                entity.move(type, stopAtPlane(entity, movement, link.entry()));
            } finally {
                ACTIVE.remove();
                MOVING.set(false);
                PortalAperture.remember(entity);
            }
            return true;
        }
        // Client-side calls run in prediction mode.
        cross(entity, type, movement, link, entity.level().isClientSide());
        return true;
    }

    private static Vec3 stopAtPlane(Entity entity, Vec3 movement, PortalFrame frame) {
        // approach is how far the movement goes against the normal, and allowed is the center's
        // distance to the plane less 1.0E-6. For example, an approach of 0.5 with allowed 0.3
        // pushes the movement back by 0.2.
        double approach = -movement.dot(frame.normal());
        double allowed = Math.max(0, frame.distance(entity.getBoundingBox().getCenter()) - 1.0E-6);
        return movement.add(frame.normal().scale(Math.max(0, approach - allowed)));
    }

    public static Vec3 exitVelocity(Vec3 velocity, PortalFrame exit) {
        // Only upward exits slower than 0.75 change: the lateral part is kept and y is set so the
        // speed is 0.75. For example, lateral (0.3, 0, 0.4) gives y = sqrt(0.5625 - 0.25) ≈ 0.559.
        // Because the lateral length never exceeds the speed, the square root is always real.
        if (exit.face() != Direction.UP || velocity.length() >= MIN_UPWARD_EXIT_SPEED) {
            return velocity;
        }
        Vec3 lateral = new Vec3(velocity.x, 0, velocity.z);
        return lateral.add(0,
                Math.sqrt(MIN_UPWARD_EXIT_SPEED * MIN_UPWARD_EXIT_SPEED - lateral.lengthSqr()), 0);
    }

    public static boolean cross(Entity entity, MoverType type, Vec3 movement, PortalNetwork.Link first,
            boolean predict) {
        if (!PortalAperture.eligible(entity) || !PortalNetwork.ready(entity.level(), first)
                || !Double.isFinite(PortalAperture.fraction(first.entry(), entity.getBoundingBox(), movement))) {
            return false;
        }
        // The state before crossing is saved for the packet sent after a predicted chain.
        Vec3 start = entity.position();
        Vec3 originalVelocity = entity.getDeltaMovement();
        float originalYaw = entity.getYRot();
        float originalPitch = entity.getXRot();
        Vec3 remaining = movement;
        PortalNetwork.Link link = first;
        int crossed = 0;
        MOVING.set(true);
        try {
            while (link != null) {
                ACTIVE.set(link);
                PortalFrame entry = link.entry();
                PortalFrame exit = link.exit();
                // The ninth link is not crossed: the entity stops at its plane with zero velocity,
                // which ends loops between facing portals.
                if (crossed == MAX_TRANSITS) {
                    moveLeg(entity, type, stopAtPlane(entity, remaining, entry));
                    entity.setDeltaMovement(Vec3.ZERO);
                    break;
                }
                double fraction = PortalAperture.fraction(entry, entity.getBoundingBox(), remaining);
                if (!Double.isFinite(fraction)) {
                    // When the leftover movement no longer reaches this entry, it is spent as a
                    // plain move.
                    moveLeg(entity, type, remaining);
                    break;
                }
                // The body offset and old positions are read before moving, so they can be mapped
                // through the portal afterwards.
                Vec3 bodyOffset = entity.getBoundingBox().getCenter().subtract(entity.position());
                Vec3 previous = new Vec3(entity.xo, entity.yo, entity.zo);
                Vec3 rendered = new Vec3(entity.xOld, entity.yOld, entity.zOld);
                float yaw = entity.getYRot();
                float pitch = entity.getXRot();
                moveLeg(entity, type, remaining.scale(fraction));
                Vec3 center = entity.getBoundingBox().getCenter();
                remaining = remaining.scale(1 - fraction);
                // The approach may be blocked. If the center is more than 2.0E-6 off the plane, or
                // crossing is refused, the entity stops at the plane instead.
                if (entry.distance(center) > PLANE_TOLERANCE || !PortalAperture.canCross(entity, link)) {
                    moveLeg(entity, type, stopAtPlane(entity, remaining, entry));
                    break;
                }
                Vec3 velocity = entry.transformVector(exit, entity.getDeltaMovement());
                AABB landing = PortalAperture.exitBox(entity, link, center);
                // alignment is the gap between the chosen exit box and the plain transformed
                // center pushed 0.003 out. Adding it to the mapped old positions shifts them the
                // same way the entity moved.
                Vec3 alignment =
                        landing.getCenter().subtract(entry.transformPoint(exit, center)
                                .add(exit.normal().scale(0.003)));
                Vec3 target = new Vec3(landing.getCenter().x, landing.minY, landing.getCenter().z);
                Vec3 angles = PortalAperture.exitAngles(entity, link);
                float targetYaw = (float) angles.x;
                float targetPitch = (float) angles.y;
                // Cubes transform their own orientation, and other entities take the angles from
                // exitAngles.
                if (entity instanceof PhysicalCubeEntity cube) {
                    cube.transformPortal(entry, exit);
                } else {
                    entity.setYRot(targetYaw);
                    entity.setXRot(targetPitch);
                }
                boolean funnel = FunnelMotion.supported(entity);
                entity.setPos(target);
                // Funnel-supported entities keep the transformed velocity, while others also get
                // the minimum upward exit speed.
                entity.setDeltaMovement(funnel ? velocity : exitVelocity(velocity, exit));
                if (funnel) {
                    FunnelMotion.crossed(entity, entry, exit);
                }
                GelMotion.crossed(entity, entry, exit);
                entity.fallDistance = 0;
                entity.needsSync = true;
                PortalAperture.emerged(entity, exit);
                Vec3 newOffset = entity.getBoundingBox().getCenter().subtract(entity.position());
                // Old and previous positions are mapped through the portal like the body, so
                // interpolation does not streak across the jump.
                previous = entry.transformPoint(exit, previous.add(bodyOffset)).subtract(newOffset)
                        .add(exit.normal().scale(0.003)).add(alignment);
                rendered = entry.transformPoint(exit, rendered.add(bodyOffset)).subtract(newOffset)
                        .add(exit.normal().scale(0.003)).add(alignment);
                entity.xo = previous.x;
                entity.yo = previous.y;
                entity.zo = previous.z;
                entity.xOld = rendered.x;
                entity.yOld = rendered.y;
                entity.zOld = rendered.z;
                // The old rotations are set equal to the new ones, so rotation does not
                // interpolate across the crossing either.
                entity.yRotO = targetYaw;
                entity.xRotO = targetPitch;
                if (entity instanceof LivingEntity living) {
                    living.setYHeadRot(targetYaw);
                    living.setYBodyRot(targetYaw);
                    living.yHeadRotO = targetYaw;
                    living.yBodyRotO = targetYaw;
                }
                FaithMotion.cancel(entity);
                crossed++;
                if (predict) {
                    // yaw and pitch are the angles from before this crossing.
                    predictedCrossing.accept(new Transit(entity, link, yaw, pitch, alignment));
                }
                // Chunk tracking, carrying and sounds run only on the server, and gel blobs cross
                // without sound.
                if (!entity.level().isClientSide()) {
                    PortalChunkTracking.keepCarried(entity);
                    PortalCarryMotion.crossed(entity, link);
                    if (!(entity instanceof GelBlobEntity)) {
                        PortalAudio.play(entity.level(), entry.center(), PortalAudio.Cue.ENTER, 0.65f);
                        PortalAudio.play(entity.level(), exit.center(), PortalAudio.Cue.EXIT, 0.65f);
                    }
                }
                // The leftover movement is mapped into exit space, where it may reach another
                // portal; if it reaches none, it is spent as a plain move.
                remaining = entry.transformVector(exit, remaining);
                link = nearest(entity, remaining);
                if (link == null) {
                    moveLeg(entity, type, remaining);
                    break;
                }
            }
            // One packet covers the whole chain, using the start state saved before the first
            // crossing.
            if (crossed > 0 && predict) {
                sender.accept(new PortalTransitPacket(first.owner(), first.orange(), start, movement,
                        originalVelocity, originalYaw, originalPitch));
            }
            return crossed > 0;
        } finally {
            ACTIVE.remove();
            MOVING.set(false);
            PortalAperture.remember(entity);
        }
    }

    private static void moveLeg(Entity entity, MoverType type, Vec3 movement) {
        // Movement is split into steps of at most 8 blocks. More than 128 steps, meaning over 1024
        // blocks, zeroes the velocity and moves nothing.
        int steps = Math.max(1, (int) Math.ceil(movement.length() / MAX_PACKET_STEP));
        if (steps > 128) {
            entity.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 step = movement.scale(1.0 / steps);
        for (int i = 0; i < steps; i++) {
            // If loadedSweep rejects the swept box, the entity stops where it is with zero
            // velocity.
            if (!GelServerMotion.loadedSweep(entity, entity.getBoundingBox().expandTowards(step))) {
                entity.setDeltaMovement(Vec3.ZERO);
                return;
            }
            Vec3 before = entity.position();
            // SWEEP lets approachingOpening see this step while entity.move runs.
            SWEEP.set(step);
            try {
                entity.move(type, step);
            } finally {
                SWEEP.remove();
            }
            // If the step moved more than 1.0E-4 away from what was asked, the remaining steps are
            // dropped.
            if (entity.position().subtract(before).distanceToSqr(step) > 1.0E-8) {
                return;
            }
        }
    }

    private PortalTraversal() {
    }
}
