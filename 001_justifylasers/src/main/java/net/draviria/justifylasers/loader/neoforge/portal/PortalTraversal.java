/*
 * Carries entities through linked portals by taking over their movement. `move` finds the nearest
 * ready link the motion reaches. Server players are only advanced up to the entry plane; other
 * entities, and locally controlled ones on the client, go through `cross`. `cross` moves in legs,
 * teleports across each portal, maps velocity, rotation and interpolation positions into the exit
 * frame, then follows the leftover motion into further links up to MAX_TRANSITS. The thread-locals
 * MOVING, ACTIVE and SWEEP expose the running traversal, its current link and the current step to
 * the hooks `allowsOpening`, `approachingOpening` and `moved`. They are cleared in finally blocks.
 * The three static callbacks default to no-ops.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.faith.FaithMotion;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelServerMotion;
import net.draviria.justifylasers.loader.neoforge.network.PortalTransitPacket;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves entities through linked portals. Movement is processed in short legs, and a single move
 * crosses at most a fixed number of portals.
 */
public final class PortalTraversal {
    /**
     * Lower bound on exit speed that `exitVelocity` applies when leaving an upward-facing portal.
     */
    public static final double MIN_UPWARD_EXIT_SPEED = 0.75;

    /**
     * `yaw` and `pitch` are the angles before the crossing. `alignment` is the correction that
     * moved the entity from its directly transformed position to the exit box.
     */
    public record Transit(Entity entity, PortalNetwork.Link link, float yaw, float pitch, Vec3 alignment) {
    }

    /**
     * `moveLeg` splits long legs into steps no longer than this, in blocks.
     */
    public static final double MAX_PACKET_STEP = 8.0;
    /**
     * After a leg, the box centre must be within this distance of the entry plane for the crossing
     * to go ahead.
     */
    private static final double PLANE_TOLERANCE = 2.0E-6;
    private static final int MAX_TRANSITS = 8;
    /**
     * Set while a traversal is running, so `move` ignores the nested `entity.move` calls it makes
     * and `moved` leaves remembering to the finally blocks.
     */
    private static final ThreadLocal<Boolean> MOVING = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<PortalNetwork.Link> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<Vec3> SWEEP = new ThreadLocal<>();

    public static boolean moving() {
        return MOVING.get();
    }

    /**
     * With no traversal running, any link is allowed. During one, only links whose entry is the
     * active link's entry or exit are allowed.
     */
    public static boolean allowsOpening(PortalNetwork.Link link) {
        PortalNetwork.Link active = ACTIVE.get();
        return active == null || link.entry().equals(active.entry()) || link.entry().equals(active.exit());
    }

    /**
     * True only during a traversal whose active entry matches this link, when the current step is
     * known and the entity is eligible. The step must also reach the entry plane at a finite
     * fraction, the box moved by that fraction must fit the entry, and the exit must be clear at
     * the landed box's centre.
     */
    public static boolean approachingOpening(Entity entity, PortalNetwork.Link link) {
        PortalNetwork.Link active = ACTIVE.get();
        Vec3 movement = SWEEP.get();
        if (active == null || movement == null || !active.entry().equals(link.entry()) || !PortalAperture.eligible(entity)) {
            return false;
        }
        var box = entity.getBoundingBox();
        double fraction = PortalAperture.fraction(link.entry(), box, movement);
        if (!Double.isFinite(fraction)) {
            return false;
        }
        AABB landing = box.move(movement.scale(fraction));
        return PortalAperture.fits(landing, link.entry())
                && PortalAperture.exitClear(entity, link, landing.getCenter());
    }

    public static void moved(Entity entity) {
        if (!MOVING.get()) {
            PortalAperture.remember(entity);
        }
    }

    /**
     * Picks the ready link reached at the smallest fraction of `movement`. A fraction of infinity
     * or NaN never beats the starting infinity, so the result is null when no link is reached.
     */
    private static PortalNetwork.Link nearest(Entity entity, Vec3 movement) {
        PortalNetwork.Link nearest = null;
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

    /**
     * Returns true when the movement was handled here, and false to leave it to the normal move.
     */
    public static boolean move(Entity entity, MoverType type, Vec3 movement) {
        if (MOVING.get() || !PortalAperture.eligible(entity)) {
            return false;
        }
        if (entity.level().isClientSide() && !locallyControlled.test(entity)) {
            return false; // On the client only locally controlled entities are predicted.
        }
        PortalAperture.restoreSupport(entity);
        // Near-zero movement (length under 1e-6) cannot reach a portal.
        if (movement.lengthSqr() < 1.0E-12) {
            return false;
        }
        PortalNetwork.Link link = nearest(entity, movement);
        if (link == null) {
            return false;
        }
        if (entity instanceof ServerPlayer) {
            // Server players only move up to the entry plane here.
            MOVING.set(true);
            ACTIVE.set(link);
            try {
                entity.move(type, stopAtPlane(entity, movement, link.entry()));
            } finally {
                ACTIVE.remove();
                MOVING.set(false);
                // Remembering happens after MOVING is cleared, so it records where the player
                // ended up.
                PortalAperture.remember(entity);
            }
            return true;
        }
        cross(entity, type, movement, link, entity.level().isClientSide());
        return true;
    }

    /**
     * Cuts the part of the movement heading into the frame so the box centre stops 1e-6 short of
     * the plane. Example: centre 0.5 from the plane and movement 2.0 straight in: approach = 2.0,
     * allowed = 0.499999, so normal*1.500001 is added back and 0.499999 of inward travel remains.
     * Movement away from the plane is left unchanged.
     */
    private static Vec3 stopAtPlane(Entity entity, Vec3 movement, PortalFrame frame) {
        double approach = -movement.dot(frame.normal());
        double allowed = Math.max(0.0, frame.distance(entity.getBoundingBox().getCenter()) - 1.0E-6);
        return movement.add(frame.normal().scale(Math.max(0.0, approach - allowed)));
    }

    /**
     * Example: velocity (0.3, 0.1, 0.4) has length about 0.51 at an UP exit. The lateral part
     * (0.3, 0, 0.4) has squared length 0.25, so Y becomes sqrt(0.5625 - 0.25) ≈ 0.559, giving a
     * total length of 0.75. The lateral part is always shorter than the total here, so the square
     * root argument stays positive.
     */
    public static Vec3 exitVelocity(Vec3 velocity, PortalFrame exit) {
        if (exit.face() != Direction.UP || velocity.length() >= MIN_UPWARD_EXIT_SPEED) {
            return velocity;
        }
        // Slow exits from an upward-facing portal are lifted to the minimum exit speed.
        Vec3 lateral = new Vec3(velocity.x, 0.0, velocity.z);
        return lateral.add(0.0,
                Math.sqrt(MIN_UPWARD_EXIT_SPEED * MIN_UPWARD_EXIT_SPEED - lateral.lengthSqr()), 0.0);
    }

    public static boolean cross(
            Entity entity,
            MoverType type,
            Vec3 movement,
            PortalNetwork.Link first,
            boolean predict
    ) {
        // Nothing is moved unless the entity is eligible, the first link is ready, and the
        // movement actually reaches its entry plane.
        if (!PortalAperture.eligible(entity) || !PortalNetwork.ready(entity.level(), first)
                || !Double.isFinite(PortalAperture.fraction(first.entry(), entity.getBoundingBox(), movement))) {
            return false;
        }
        // The starting position, velocity and angles are kept for the transit packet sent after
        // the loop.
        Vec3 start = entity.position();
        Vec3 velocity = entity.getDeltaMovement();
        float yaw = entity.getYRot();
        float pitch = entity.getXRot();
        Vec3 remaining = movement;
        PortalNetwork.Link link = first;
        int crossed = 0;
        MOVING.set(true);
        try {
            while (link != null) {
                ACTIVE.set(link);
                PortalFrame entry = link.entry();
                PortalFrame exit = link.exit();
                if (crossed == MAX_TRANSITS) {
                    // Too many crossings in one move: stop before the entry plane and halt.
                    moveLeg(entity, type, stopAtPlane(entity, remaining, entry));
                    entity.setDeltaMovement(Vec3.ZERO);
                    break;
                }
                // `fraction` is the share of `remaining` needed to reach the entry plane. A
                // non-finite value means this link is no longer reached, so the rest moves
                // normally.
                double fraction = PortalAperture.fraction(entry, entity.getBoundingBox(), remaining);
                if (!Double.isFinite(fraction)) {
                    moveLeg(entity, type, remaining);
                    break;
                }

                // These are captured before the leg so the old interpolation positions can be
                // mapped through the portal using the same body-centre offset.
                Vec3 bodyOffset = entity.getBoundingBox().getCenter().subtract(entity.position());
                Vec3 previous = new Vec3(entity.xo, entity.yo, entity.zo);
                Vec3 rendered = new Vec3(entity.xOld, entity.yOld, entity.zOld);
                float oldYaw = entity.getYRot();
                float oldPitch = entity.getXRot();
                moveLeg(entity, type, remaining.scale(fraction));
                Vec3 center = entity.getBoundingBox().getCenter();
                remaining = remaining.scale(1.0 - fraction);
                // If a collision stopped the leg short of the plane, or `canCross` refuses, the
                // remainder is clipped at the plane and the loop ends without teleporting.
                if (entry.distance(center) > PLANE_TOLERANCE || !PortalAperture.canCross(entity, link)) {
                    moveLeg(entity, type, stopAtPlane(entity, remaining, entry));
                    break;
                }

                // The velocity is mapped into the exit frame before the entity is repositioned.
                Vec3 velocityAtExit = entry.transformVector(exit, entity.getDeltaMovement());
                AABB exitBox = PortalAperture.exitBox(entity, link, center);
                // `alignment` is the gap between the exit box centre and the straight transform of
                // the entry centre, pushed 3e-3 out along the exit normal. It is added to the
                // mapped old positions below so they stay consistent with the final placement.
                Vec3 alignment = exitBox.getCenter()
                        .subtract(entry.transformPoint(exit, center).add(exit.normal().scale(3.0e-3)));
                // Place the entity's feet at the bottom centre of the exit box.
                Vec3 position = new Vec3(exitBox.getCenter().x, exitBox.minY, exitBox.getCenter().z);
                Vec3 view = PortalAperture.exitAngles(entity, link);
                float nextYaw = (float) view.x;
                float nextPitch = (float) view.y;
                if (entity instanceof PhysicalCubeEntity cube) {
                    // Cubes transform their own orientation instead of taking the exit angles.
                    cube.transformPortal(entry, exit);
                } else {
                    entity.setYRot(nextYaw);
                    entity.setXRot(nextPitch);
                }
                // Funnel-supported entities keep the mapped velocity without the upward minimum
                // and get their own funnel crossing update.
                boolean funnel = FunnelMotion.supported(entity);
                entity.setPos(position);
                entity.setDeltaMovement(funnel ? velocityAtExit
                        : exitVelocity(velocityAtExit, exit));
                if (funnel) {
                    FunnelMotion.crossed(entity, entry, exit);
                }
                GelMotion.crossed(entity, entry, exit);
                // Falling is reset so the distance fallen before entering does not carry over as
                // fall damage.
                entity.fallDistance = 0.0;
                entity.needsSync = true;
                PortalAperture.emerged(entity, exit);

                Vec3 newOffset = entity.getBoundingBox().getCenter().subtract(entity.position());
                // The old positions go through the same body offset, transform, 3e-3 push and
                // alignment as the current position, so interpolation stays on the exit side
                // instead of sweeping back across the world.
                previous = entry.transformPoint(exit, previous.add(bodyOffset))
                        .subtract(newOffset)
                        .add(exit.normal().scale(3.0e-3))
                        .add(alignment);
                rendered = entry.transformPoint(exit, rendered.add(bodyOffset))
                        .subtract(newOffset)
                        .add(exit.normal().scale(3.0e-3))
                        .add(alignment);
                entity.xo = previous.x;
                entity.yo = previous.y;
                entity.zo = previous.z;
                entity.xOld = rendered.x;
                entity.yOld = rendered.y;
                entity.zOld = rendered.z;
                // The previous-tick angles are set equal to the new ones so rendering does not
                // interpolate a spin between the entry and exit orientations.
                entity.yRotO = nextYaw;
                entity.xRotO = nextPitch;
                if (entity instanceof LivingEntity living) {
                    living.setYHeadRot(nextYaw);
                    living.setYBodyRot(nextYaw);
                    living.yHeadRotO = nextYaw;
                    living.yBodyRotO = nextYaw;
                }
                FaithMotion.cancel(entity);
                crossed++;
                // Prediction reports the angles from before this crossing, together with its
                // alignment.
                if (predict) {
                    predictedCrossing.accept(new Transit(entity, link, oldYaw, oldPitch, alignment));
                }
                // Chunk keeping, carry motion and sounds run only on the server.
                if (!entity.level().isClientSide()) {
                    PortalChunkTracking.keepCarried(entity);
                    PortalCarryMotion.crossed(entity, link);
                    // Gel blobs cross silently.
                    if (!(entity instanceof GelBlobEntity)) {
                        PortalAudio.play(entity.level(), entry.center(), PortalAudio.Cue.ENTER, 0.65F);
                        PortalAudio.play(entity.level(), exit.center(), PortalAudio.Cue.EXIT, 0.65F);
                    }
                }
                // The leftover movement is mapped into the exit frame and used to look for a
                // chained link. If none is reached, it is applied normally.
                remaining = entry.transformVector(exit, remaining);
                PortalNetwork.Link next = nearest(entity, remaining);
                if (next == null) {
                    moveLeg(entity, type, remaining);
                    break;
                }
                link = next;
            }
            // A single packet describes the whole chain from the first link, using the state
            // captured before any crossing.
            if (crossed > 0 && predict) {
                sender.accept(new PortalTransitPacket(
                        first.owner(), first.orange(), start, movement,
                        velocity, yaw, pitch));
            }
            return crossed > 0;
        } finally {
            ACTIVE.remove();
            MOVING.set(false);
            PortalAperture.remember(entity);
        }
    }

    /**
     * Splits a leg into ceil(length/8) equal steps; a 20-block leg becomes 3 steps of about 6.67.
     * A leg needing more than 128 steps (over 1024 blocks) is dropped and velocity is zeroed. Each
     * step sets SWEEP for the hooks while `entity.move` runs. Motion stops early when the swept
     * area is not loaded, or when a step lands more than 1e-4 from its target.
     */
    private static void moveLeg(Entity entity, MoverType type, Vec3 movement) {
        int steps = Math.max(1, (int) Math.ceil(movement.length() / MAX_PACKET_STEP));
        if (steps > 128) {
            entity.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 step = movement.scale(1.0 / steps);
        for (int i = 0; i < steps; i++) {
            // Stop if the swept area of this step is not loaded.
            if (!GelServerMotion.loadedSweep(entity, entity.getBoundingBox().expandTowards(step))) {
                entity.setDeltaMovement(Vec3.ZERO);
                return;
            }
            Vec3 before = entity.position();
            SWEEP.set(step);
            try {
                entity.move(type, step);
            } finally {
                SWEEP.remove();
            }
            if (entity.position().subtract(before).distanceToSqr(step) > 1.0E-8) {
                return; // A collision altered this step; do not force the remainder.
            }
        }
    }

    /** Called for each predicted portal crossing. */
    public static Consumer<Transit> predictedCrossing = transit -> {};

    /** Tells whether an entity is controlled by this client. */
    public static Predicate<Entity> locallyControlled = e -> false;

    /**
     * Receives the transit packet after a predicted move crosses at least one portal.
     */
    public static Consumer<PortalTransitPacket> sender = packet -> {};

    private PortalTraversal() {
    }
}
