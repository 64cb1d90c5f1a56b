/*
 * Runs a precise faith flight by replacing an entity's own movement each tick with the next chord
 * of its arc. begin stores the flight in per-entity State, reached by casting the entity to
 * Carrier. move then advances one step per tick, and moved checks that the entity really reached
 * the expected point. A deviation, expiry, change of dimension, loss of eligibility or funnel
 * support cancels the flight, and normal physics takes over again.
 */
package net.draviria.justifylasers.loader.neoforge.faith;

import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FaithMotion {
    public interface Carrier {
        State justifylasers$faithState();

        State justifylasers$existingFaithState();
    }

    public static final class State {
        public FaithTrajectory.Flight flight;

        public Identifier dimension;

        public int step;

        /**
         * Tick on which the last step was taken, so a second move call in the same tick doesn't
         * advance the arc.
         */
        public int lastAge = Integer.MIN_VALUE;

        public int expires;

        /**
         * Last tick on which a landing is cushioned; 0 means none.
         */
        public int cushionUntil;

        /**
         * Point the pending step should reach; null when no step is waiting to be checked.
         */
        public Vec3 expected;
    }

    public static State state(final Entity e) {
        return ((Carrier) e).justifylasers$faithState();
    }

    public static State existing(final Entity e) {
        return ((Carrier) e).justifylasers$existingFaithState();
    }

    public static void begin(final Entity e, final FaithTrajectory.Flight flight) {
        final var s = state(e);
        s.flight = flight;
        s.dimension = e.level().dimension().identifier();
        s.step = 0;
        s.lastAge = Integer.MIN_VALUE;
        s.expected = null;
        // The flight expires 100 ticks after its planned arrival, and the cushion uses the same
        // deadline.
        s.expires = e.tickCount + flight.ticks() + 100;
        s.cushionUntil = s.expires;
        e.setOnGround(false);
        e.fallDistance = 0.0;
        e.setDeltaMovement(flight.point(1).subtract(e.position()));
    }

    public static void cancel(final Entity e) {
        final var s = existing(e);
        if (s != null) {
            s.flight = null;
            s.expected = null;
        }
    }

    public static boolean active(final Entity e) {
        final var s = existing(e);
        if (s == null) {
            return false;
        }

        if (s.flight != null && (e.tickCount > s.expires
                || !e.level().dimension().identifier().equals(s.dimension))) {
            cancel(e);
        }
        return s.flight != null;
    }

    public static void tick(final Entity e) {
        if (active(e) && (!FaithLaunch.eligible(e, 0) || FunnelMotion.supported(e))) {
            cancel(e);
        }
    }

    public static Vec3 move(final Entity e, final MoverType type, final Vec3 original) {
        // Only self-propelled moves are redirected. Server players are skipped, and on the client
        // only a locally controlled player is steered, so each entity's arc advances on one side
        // only.
        if (type != MoverType.SELF || PortalTraversal.moving() || e instanceof ServerPlayer || !active(e)) {
            return original;
        }

        if (e.level().isClientSide()
                && (!(e instanceof Player) || !PortalTraversal.locallyControlled.test(e))) {
            return original;
        }

        if (!FaithLaunch.eligible(e, 0) || FunnelMotion.supported(e)) {
            cancel(e);
            return original;
        }

        final var s = state(e);
        if (s.lastAge == e.tickCount) {
            return original;
        }

        final var next = s.flight.point(s.step + 1);
        final var velocity = next.subtract(e.position());
        final var pos = BlockPos.containing(next);
        // Abort when the next step is too long or leaves the loaded, bordered, buildable world
        if (velocity.length() > 3.8499999999999996
                || !e.level().hasChunkAt(pos)
                || !e.level().getWorldBorder().isWithinBounds(pos)
                || e.level().isOutsideBuildHeight(pos)) {
            cancel(e);
            return original;
        }

        s.step++;
        s.lastAge = e.tickCount;
        s.expected = next;
        e.setDeltaMovement(velocity);
        e.fallDistance = 0.0;
        return velocity;
    }

    /**
     * Called after the move. If the entity ends more than 0.001 blocks (1e-6 squared) from the
     * expected point, as after hitting something, the flight is cancelled. On the last step,
     * horizontal speed is set to zero and only downward vertical speed is kept before the flight
     * ends.
     */
    public static void moved(final Entity e) {
        final var s = existing(e);
        if (s == null || s.flight == null || s.expected == null || PortalTraversal.moving()) {
            return;
        }

        final var arrived = s.step >= s.flight.ticks();
        if (e.position().distanceToSqr(s.expected) > 1.0E-6) {
            cancel(e);
            return;
        }

        s.expected = null;
        if (arrived) {
            e.setDeltaMovement(0.0, Math.min(0.0, e.getDeltaMovement().y), 0.0);
            cancel(e);
        }
    }

    private FaithMotion() {
    }
}
