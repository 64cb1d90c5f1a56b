/*
 * Sends entities flying toward a target point, in one of two modes. In high-precision mode,
 * FaithMotion follows a FaithTrajectory flight step by step. Otherwise one ballistic velocity is
 * set, worked out for the entity's physics profile. Both modes first pass eligible and set a
 * cushion window in the entity's FaithMotion state. Server players also get a FaithLaunchPacket.
 * Server-side landing code can then call cushion or landed, which read that window, and landed
 * also clears it.
 */
package net.draviria.justifylasers.faith;

import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.gel.GelServerMotion;
import net.draviria.justifylasers.gel.PlayerGravity;
import net.draviria.justifylasers.network.FaithLaunchPacket;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalCarry;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FaithLaunch {
    /**
     * Filter codes: 0 matches any living entity, physical cube or item entity. 1 matches players,
     * 2 non-player living entities, 3 cubes and item entities. Any other code matches nothing.
     */
    public static boolean eligible(Entity entity, int filter) {
        // Entities that are dead, riding, ridden, gravity-free, carried, held or flying are
        // refused before the filter is checked.
        if (!entity.isAlive() || entity.isSpectator() || entity.isPassenger() || entity.isVehicle()
                || entity.isNoGravity() || PortalCarry.isHeld(entity)
                || entity instanceof PhysicalCubeEntity cube && cube.isHeld()
                || entity instanceof Player player && player.getAbilities().flying)
            return false;
        boolean living = entity instanceof LivingEntity;
        boolean object = entity instanceof PhysicalCubeEntity || entity instanceof ItemEntity;
        return (living || object) && (filter == 0
                || filter == 1 && entity instanceof Player
                || filter == 2 && living && !(entity instanceof Player)
                || filter == 3 && object);
    }

    public static boolean launch(
            Entity entity, Vec3 target, int ticks) {
        return launch(entity, target, ticks, true);
    }

    public static boolean launch(
            Entity entity, Vec3 target, int ticks, boolean highPrecision) {
        return launch(entity, target, ticks, highPrecision, Direction.UP);
    }

    public static boolean launch(
            Entity entity, Vec3 target, int ticks, boolean highPrecision, Direction outwardNormal) {
        // Only filter 0 is applied here, so a launch that passes through any of these overloads
        // skips the plate filter.
        if (!eligible(entity, 0)) return false;
        boolean downward = outwardNormal == Direction.DOWN;
        FaithTrajectory.Flight flight;
        try {
            flight = FaithTrajectory.flight(entity.position(), target, ticks, downward);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        // The first precise step has to move out of the launching surface. For example, on a
        // DOWN-facing surface, a first point higher than the entity gives a dot product of at
        // least 0 and is refused.
        if (highPrecision && flight.point(1).subtract(entity.position()).dot(
                Vec3.atLowerCornerOf(outwardNormal.getUnitVec3i())) <= 0d) {
            return false;
        }
        // For ballistic launches from surfaces that do not face up, the initial velocity has to
        // point outward. An upward surface skips this check.
        if (!highPrecision && outwardNormal != Direction.UP) {
            Vec3 outward = Vec3.atLowerCornerOf(outwardNormal.getUnitVec3i());
            FaithTrajectory.Physics physics = physics(entity);
            if (FaithTrajectory.launch(entity.position(), target, ticks, physics).dot(outward) <= 0d) {
                if (outwardNormal == Direction.DOWN) {
                    int lowTicks = 10;
                    int highTicks = ticks;
                    // Binary search on the flight time. lowTicks always gives an outward velocity
                    // and highTicks does not, and they close in until they are adjacent. For
                    // example, with ticks 40 and an outward result up to 22, the search settles at
                    // lowTicks 22, which becomes the new ticks.
                    if (FaithTrajectory.launch(entity.position(), target, lowTicks, physics).dot(outward) > 0d) {
                        while (lowTicks + 1 < highTicks) {
                            int midpoint = (lowTicks + highTicks) / 2;
                            if (FaithTrajectory.launch(entity.position(), target, midpoint, physics)
                                    .dot(outward) > 0d) lowTicks = midpoint;
                            else highTicks = midpoint;
                        }
                        ticks = lowTicks;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        // Precise launches have already passed their checks. A ballistic launch can still fail on
        // velocity bounds.
        if (highPrecision) FaithMotion.begin(entity, flight);
        else if (!ballistic(entity, target, ticks)) return false;
        // needsSync asks for the new motion to be sent to clients.
        entity.needsSync = true;
        // Navigation, jumping, zza and xxa are cleared so the mob's own input does not add to the
        // launch.
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setJumping(false);
            mob.zza = 0f;
            mob.xxa = 0f;
        }
        if (entity instanceof ServerPlayer player) {
            // The tick count sent is the flight's length for precise launches, or the possibly
            // shortened ticks for ballistic ones.
            Platform.sendFaithLaunch(player, new FaithLaunchPacket(
                    entity.level().dimension().identifier(), entity.getId(),
                    flight.start(), flight.target(), highPrecision ? flight.ticks() : ticks,
                    highPrecision, downward));
            // The player relies on the packet above instead of the motion update that hurtMarked
            // requests.
            entity.hurtMarked = false;
        }
        return true;
    }

    public static boolean ballistic(Entity entity, Vec3 target, int ticks) {
        FaithTrajectory.Physics physics = physics(entity);
        Vec3 velocity;
        try {
            velocity = FaithTrajectory.launch(entity.position(), target, ticks, physics);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        // A velocity that is not finite, or longer than 64 blocks per tick, is refused before any
        // state changes.
        if (!FaithTrajectory.finite(velocity) || velocity.length() > 64d) return false;
        // Any scripted flight is cancelled so move() stops overriding the ballistic motion.
        FaithMotion.cancel(entity);
        FaithMotion.State state = FaithMotion.state(entity);
        // Example: tickCount 1000 and ticks 40 give cushionUntil 1240, which is 200 ticks of grace
        // after the planned arrival.
        state.cushionUntil = entity.tickCount + ticks + 200;
        entity.setOnGround(false);
        entity.fallDistance = 0d;
        entity.setDeltaMovement(velocity);
        if (entity instanceof ServerPlayer player) GelServerMotion.ballisticLaunch(player, velocity);
        return true;
    }

    private static FaithTrajectory.Physics physics(Entity entity) {
        return entity instanceof PhysicalCubeEntity
                ? new FaithTrajectory.Physics(1d, 1d, 0.08d, true)
                : entity instanceof Player player
                ? new FaithTrajectory.Physics(0.91d, 0.98d, PlayerGravity.acceleration(player), false)
                : entity instanceof LivingEntity
                ? FaithTrajectory.LIVING : FaithTrajectory.OBJECT;
    }

    /**
     * True only on the server, for an entity that is not removed, with a positive window that has
     * not yet passed. A value of 0 means the window was cleared.
     */
    public static boolean cushion(Entity entity) {
        FaithMotion.State state = FaithMotion.existing(entity);
        return state != null && !entity.level().isClientSide() && !entity.isRemoved()
                && state.cushionUntil >= entity.tickCount && state.cushionUntil > 0;
    }

    public static boolean landed(Entity entity) {
        if (entity.level().isClientSide()) return false;
        boolean safe = cushion(entity);
        FaithMotion.State state = FaithMotion.existing(entity);
        // Clearing the window means only the first landing after a launch is cushioned.
        if (state != null) state.cushionUntil = 0;
        return safe;
    }

    private FaithLaunch() {}
}
