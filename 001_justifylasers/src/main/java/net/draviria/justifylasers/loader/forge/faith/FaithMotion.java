/*
 * Stores flight state on each entity through the Carrier interface, so every entity passed in must
 * implement it or the cast fails. begin sets up the state and the first-step velocity. move then
 * swaps the entity's own movement for the exact step to the next flight point, once per tick.
 * moved checks that the entity reached that point, and it ends the flight at the last step or on
 * any deviation. active and tick cancel flights that have expired, changed dimension, lost
 * eligibility or are supported by a funnel.
 */
package net.draviria.justifylasers.loader.forge.faith;

import net.draviria.justifylasers.loader.forge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

// Per-entity state for following a precomputed faith plate flight path step by step.
public final class FaithMotion {
    public interface Carrier {
        /**
         * The first accessor is used to set up state; callers here treat a null from the second as
         * meaning no state yet.
         */
        State justifylasers$faithState();
        State justifylasers$existingFaithState();
    }

    public static final class State {
        public FaithTrajectory.Flight flight;
        public ResourceLocation dimension;
        /**
         * step counts points consumed; lastAge is the tick of the last steered move; expires is
         * the tick after which the flight is dropped; expected is the point move aimed for, which
         * moved() checks.
         */
        public int step, lastAge = Integer.MIN_VALUE, expires, cushionUntil; public Vec3 expected;
    }

    public static State state(Entity entity) { return ((Carrier) entity).justifylasers$faithState(); }
    public static State existing(Entity entity) { return ((Carrier) entity).justifylasers$existingFaithState(); }

    public static void begin(Entity entity, FaithTrajectory.Flight flight) {
        State motion = state(entity);
        motion.flight = flight; motion.dimension = entity.level().dimension().location();
        motion.step = 0; motion.lastAge = Integer.MIN_VALUE; motion.expected = null;
        // Gives 100 ticks of slack beyond the flight length, and the landing cushion runs until
        // that same tick.
        motion.expires = entity.tickCount + flight.ticks() + 100;
        motion.cushionUntil = motion.expires;
        entity.setOnGround(false);
        entity.fallDistance = 0.0F;
        entity.setDeltaMovement(flight.point(1).subtract(entity.position()));
    }

    public static void cancel(Entity entity) {
        State motion = existing(entity);
        // Leaves cushionUntil alone, so a cancelled flight still cushions a landing until its
        // window lapses.
        if (motion != null) { motion.flight = null; motion.expected = null; }
    }

    public static boolean active(Entity entity) {
        State motion = existing(entity); if (motion == null) return false;
        // An expired flight or a dimension change is cleared lazily, the next time the flight is
        // queried.
        if (motion.flight != null && (entity.tickCount > motion.expires
                || !entity.level().dimension().location().equals(motion.dimension))) cancel(entity);
        return motion.flight != null;
    }

    public static void tick(Entity entity) {
        if (active(entity) && (!FaithLaunch.eligible(entity, 0)
                || FunnelMotion.supported(entity))) cancel(entity);
    }

    public static Vec3 move(Entity entity, MoverType type, Vec3 original) {
        // Steers only self-driven movement on the side that moves the entity: not server players,
        // and on the client only the locally controlled player.
        if (type != MoverType.SELF || PortalTraversal.moving() || entity instanceof ServerPlayer || !active(entity)) return original;
        if (entity.level().isClientSide && (!(entity instanceof Player) || !PortalTraversal.locallyControlled.test(entity))) return original;
        if (!FaithLaunch.eligible(entity, 0) || FunnelMotion.supported(entity)) { cancel(entity); return original; }
        // Steering happens at most once per tick; later moves in the same tick pass through
        // unchanged.
        State motion = state(entity); if (motion.lastAge == entity.tickCount) return original;
        Vec3 next = motion.flight.point(motion.step + 1), velocity = next.subtract(entity.position());
        var pos = BlockPos.containing(next);
        // Cancels when a single step exceeds 3.85 blocks or the next point is in an unloaded
        // chunk, outside the world border or outside build height.
        if (velocity.length() > 3.8499999999999996 || !entity.level().hasChunkAt(pos)
                || !entity.level().getWorldBorder().isWithinBounds(pos) || entity.level().isOutsideBuildHeight(pos)) { cancel(entity); return original; }
        // Advances the state before returning, so moved() can compare the resulting position with
        // expected.
        motion.step++; motion.lastAge = entity.tickCount; motion.expected = next;
        entity.setDeltaMovement(velocity); entity.fallDistance = 0.0F; return velocity;
    }

    public static void moved(Entity entity) {
        State motion = existing(entity); if (motion == null || motion.flight == null || motion.expected == null || PortalTraversal.moving()) return;
        boolean arrived = motion.step >= motion.flight.ticks();
        // A gap above 0.001 blocks (squared, 1.0E-6), for instance after a collision, cancels the
        // flight.
        if (entity.position().distanceToSqr(motion.expected) > 1.0E-6) { cancel(entity); return; }
        motion.expected = null;
        // At the last step, horizontal motion is zeroed and any upward motion removed, so only
        // falling speed remains.
        if (arrived) { entity.setDeltaMovement(0.0, Math.min(0.0, entity.getDeltaMovement().y), 0.0); cancel(entity); }
    }

    private FaithMotion() {}
}
