/*
 * Runs precise flights one step per tick, using a State kept on each entity through Carrier. begin
 * loads a flight and sets its first velocity. move replaces self-driven movement with the vector
 * to the next flight point and records where the entity should end up. moved then checks that
 * point and cancels the flight if the entity drifted or has arrived. active drops flights that
 * expire or change dimension, and tick drops them when the entity stops being eligible or a funnel
 * supports it.
 */
package net.draviria.justifylasers.faith;

import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FaithMotion {
    /**
     * Every entity passed to this class is cast to Carrier. state() is used where a State is
     * needed, and existing() is null-checked wherever it is read.
     */
    public interface Carrier {
        State justifylasers$faithState();
        State justifylasers$existingFaithState();
    }

    public static final class State {
        public FaithTrajectory.Flight flight;
        public net.minecraft.resources.Identifier dimension;
        public int step;
        /**
         * Integer.MIN_VALUE matches no real tickCount, so the first move after begin always
         * advances.
         */
        public int lastAge = Integer.MIN_VALUE;
        public int expires;
        public int cushionUntil;
        /**
         * Set by move and checked by the next moved call. It is null whenever no step is pending.
         */
        public Vec3 expected;
    }

    public static State state(Entity entity) {
        return ((Carrier) entity).justifylasers$faithState();
    }

    public static State existing(Entity entity) {
        return ((Carrier) entity).justifylasers$existingFaithState();
    }

    public static void begin(Entity entity, FaithTrajectory.Flight flight) {
        State state = state(entity);
        state.flight = flight;
        state.dimension = entity.level().dimension().identifier();
        state.step = 0;
        state.lastAge = Integer.MIN_VALUE;
        state.expected = null;
        // Example: tickCount 500 and a 40-tick flight give expires 640, and the cushion window
        // ends at the same tick.
        state.expires = entity.tickCount + flight.ticks() + 100;
        state.cushionUntil = state.expires;
        entity.setOnGround(false);
        entity.fallDistance = 0d;
        // The starting velocity is the vector to the flight's first point.
        entity.setDeltaMovement(flight.point(1).subtract(entity.position()));
    }

    /**
     * The cushion window is left in place, so a cancelled flight still softens the landing.
     */
    public static void cancel(Entity entity) {
        State state = existing(entity);
        if (state != null) {
            state.flight = null;
            state.expected = null;
        }
    }

    public static boolean active(Entity entity) {
        State state = existing(entity);
        if (state == null) return false;
        // Expiry is checked lazily here, so a stale flight ends the next time anything asks.
        if (state.flight != null && (entity.tickCount > state.expires
                || !entity.level().dimension().identifier().equals(state.dimension))) {
            cancel(entity);
        }
        return state.flight != null;
    }

    public static void tick(Entity entity) {
        if (active(entity) && (!FaithLaunch.eligible(entity, 0)
                || FunnelMotion.supported(entity))) cancel(entity);
    }

    public static Vec3 move(Entity entity, MoverType type, Vec3 original) {
        // Only SELF movement is changed. Portal traversal and server players keep their original
        // motion.
        if (type != MoverType.SELF || PortalTraversal.moving() || entity instanceof ServerPlayer
                || !active(entity)) return original;
        // On the client, only a locally controlled player is driven, so other client entities
        // follow server updates.
        if (entity.level().isClientSide() && (!(entity instanceof Player)
                || !PortalTraversal.locallyControlled.test(entity))) return original;
        if (!FaithLaunch.eligible(entity, 0) || FunnelMotion.supported(entity)) {
            cancel(entity);
            return original;
        }
        State state = state(entity);
        // Advance the flight at most once per tick.
        if (state.lastAge == entity.tickCount) return original;
        Vec3 next = state.flight.point(state.step + 1);
        Vec3 velocity = next.subtract(entity.position());
        BlockPos pos = BlockPos.containing(next);
        // A step longer than this limit, or one that ends in an unloaded chunk, outside the world
        // border or outside build height, ends the flight.
        if (velocity.length() > 3.8499999999999996 || !entity.level().hasChunkAt(pos)
                || !entity.level().getWorldBorder().isWithinBounds(pos)
                || entity.level().isOutsideBuildHeight(pos)) {
            cancel(entity);
            return original;
        }
        state.step++;
        state.lastAge = entity.tickCount;
        state.expected = next;
        entity.setDeltaMovement(velocity);
        entity.fallDistance = 0d;
        return velocity;
    }

    public static void moved(Entity entity) {
        State state = existing(entity);
        if (state == null || state.flight == null || state.expected == null
                || PortalTraversal.moving()) return;
        // This is decided before the drift check, so the final step is accepted only if the entity
        // actually reached it.
        boolean arrived = state.step >= state.flight.ticks();
        // A squared distance of 1e-6 allows a drift of about 0.001 blocks.
        if (entity.position().distanceToSqr(state.expected) > 1e-6d) {
            cancel(entity);
            return;
        }
        state.expected = null;
        if (arrived) {
            // Only downward vertical motion is kept. For example, y 0.3 becomes 0, while y -0.2
            // stays -0.2.
            entity.setDeltaMovement(0d, Math.min(0d, entity.getDeltaMovement().y), 0d);
            cancel(entity);
        }
    }

    private FaithMotion() {}
}
