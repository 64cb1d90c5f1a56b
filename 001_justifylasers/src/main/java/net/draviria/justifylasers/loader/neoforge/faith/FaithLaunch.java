/*
 * Decides which entities a faith plate may launch and starts the launch in one of two modes. In
 * precise mode the entity follows a scripted arc from FaithTrajectory.flight that FaithMotion
 * steps each tick. Otherwise it gets one velocity from FaithTrajectory.launch, and normal physics
 * carries it to the target. Both modes set a cushion deadline in the entity's FaithMotion state,
 * and landed uses it up once. Server players are also sent a FaithLaunchPacket that describes the
 * launch.
 */
package net.draviria.justifylasers.loader.neoforge.faith;

import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.gel.GelServerMotion;
import net.draviria.justifylasers.loader.neoforge.gel.PlayerGravity;
import net.draviria.justifylasers.loader.neoforge.network.FaithLaunchPacket;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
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
     * Filter 0 accepts any living entity, physical cube or item entity, 1 accepts only players, 2
     * accepts living non-players and 3 accepts only cubes and items. Entities that are dead,
     * spectating, riding, ridden, gravity-free, held or flying are refused before the filter is
     * checked.
     */
    public static boolean eligible(final Entity e, final int filter) {
        if (!e.isAlive()
                || e.isSpectator()
                || e.isPassenger()
                || e.isVehicle()
                || e.isNoGravity()
                || PortalCarry.isHeld(e)
                || e instanceof PhysicalCubeEntity c && c.isHeld()
                || e instanceof Player p && p.getAbilities().flying) {
            return false;
        }

        final var living = e instanceof LivingEntity;
        final var object = e instanceof PhysicalCubeEntity || e instanceof ItemEntity;
        return (living || object)
                && (filter == 0
                || filter == 1 && e instanceof Player
                || filter == 2 && living && !(e instanceof Player)
                || filter == 3 && object);
    }

    public static boolean launch(final Entity e, final Vec3 target, final int ticks) {
        return launch(e, target, ticks, true);
    }

    public static boolean launch(final Entity e, final Vec3 target, final int ticks, final boolean precise) {
        return launch(e, target, ticks, precise, Direction.UP);
    }

    /**
     * The flight is built even for ballistic launches. So a target out of range, or an arc that
     * needs more than MAX_FLIGHT_TICKS, rejects both modes alike.
     */
    public static boolean launch(final Entity e, final Vec3 target, int ticks, final boolean precise,
                                 final Direction normal) {
        if (!eligible(e, 0)) {
            return false;
        }

        final var inverted = normal == Direction.DOWN;
        final FaithTrajectory.Flight flight;
        try {
            flight = FaithTrajectory.flight(e.position(), target, ticks, inverted);
        } catch (final IllegalArgumentException invalid) {
            return false;
        }

        // A precise arc must begin by moving off the surface: its first step, dotted with the
        // surface normal, has to be positive.
        if (precise
                && flight.point(1).subtract(e.position()).dot(Vec3.atLowerCornerOf(normal.getUnitVec3i())) <= 0.0) {
            return false;
        }

        // On a surface that doesn't face up, a ballistic shot whose first velocity drives into the
        // surface is retried with a shorter flight. Only downward-facing surfaces are searched,
        // and only when 10 ticks still points away. The binary search keeps low pointing outward
        // and high inward, and ends on the largest outward tick count.
        if (!precise && normal != Direction.UP) {
            final var outward = Vec3.atLowerCornerOf(normal.getUnitVec3i());
            final var physics = physics(e);
            if (FaithTrajectory.launch(e.position(), target, ticks, physics).dot(outward) <= 0.0) {
                // Search for the longest flight time whose launch velocity still points away from the surface
                int low = 10;
                int high = ticks;
                if (normal != Direction.DOWN
                        || FaithTrajectory.launch(e.position(), target, low, physics).dot(outward) <= 0.0) {
                    return false;
                }

                while (low + 1 < high) {
                    final var mid = (low + high) / 2;
                    if (FaithTrajectory.launch(e.position(), target, mid, physics).dot(outward) > 0.0) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                }
                ticks = low;
            }
        }

        if (precise) {
            FaithMotion.begin(e, flight);
        } else if (!ballistic(e, target, ticks)) {
            return false;
        }

        e.needsSync = true;
        // Mobs have their pathing and walk inputs cleared so their own movement doesn't add to the
        // launch velocity.
        if (e instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setJumping(false);
            mob.zza = 0.0F;
            mob.xxa = 0.0F;
        }

        if (e instanceof ServerPlayer p) {
            // The packet carries the tick count actually used: flight.ticks() when precise, which
            // can exceed the request, or else the ballistic time, which the search may have
            // shortened.
            Platform.sendFaithLaunch(p, new FaithLaunchPacket(
                    e.level().dimension().identifier(),
                    e.getId(),
                    flight.start(),
                    flight.target(),
                    precise ? flight.ticks() : ticks,
                    precise,
                    inverted));
            // Clears the flag that makes the server send its own velocity update for this player,
            // so the packet alone describes the motion.
            e.hurtMarked = false;
        }
        return true;
    }

    public static boolean ballistic(final Entity e, final Vec3 target, final int ticks) {
        final var physics = physics(e);
        final Vec3 velocity;
        try {
            velocity = FaithTrajectory.launch(e.position(), target, ticks, physics);
        } catch (final IllegalArgumentException invalid) {
            return false;
        }
        // NaN or infinite results and speeds above 64 blocks per tick are refused before any state
        // changes.
        if (!FaithTrajectory.finite(velocity) || velocity.length() > 64.0) {
            return false;
        }

        // Any scripted flight is cancelled first, so FaithMotion.move stops replacing this
        // velocity.
        FaithMotion.cancel(e);
        final var s = FaithMotion.state(e);
        // The cushion lasts the flight time plus 200 ticks; a 40-tick launch at tickCount 100 is
        // guarded until tick 340.
        s.cushionUntil = e.tickCount + ticks + 200;
        e.setOnGround(false);
        e.fallDistance = 0.0;
        e.setDeltaMovement(velocity);
        if (e instanceof ServerPlayer p) {
            GelServerMotion.ballisticLaunch(p, velocity);
        }
        return true;
    }

    /**
     * Chooses the drag and gravity model for FaithTrajectory.launch. Cubes get no drag and have
     * gravity applied before moving. Players use their own gravity from PlayerGravity, other
     * living entities use LIVING and everything else uses OBJECT.
     */
    private static FaithTrajectory.Physics physics(final Entity e) {
        return e instanceof PhysicalCubeEntity
                ? new FaithTrajectory.Physics(1.0, 1.0, 0.08, true)
                : e instanceof Player p
                ? new FaithTrajectory.Physics(0.91, 0.98, PlayerGravity.acceleration(p), false)
                : e instanceof LivingEntity ? FaithTrajectory.LIVING : FaithTrajectory.OBJECT;
    }

    /**
     * True only on the server while a cushion deadline is set and not yet passed; a deadline of 0
     * counts as none.
     */
    public static boolean cushion(final Entity e) {
        final var s = FaithMotion.existing(e);
        return s != null
                && !e.level().isClientSide()
                && !e.isRemoved()
                && s.cushionUntil >= e.tickCount
                && s.cushionUntil > 0;
    }

    /**
     * Reads the cushion and then clears it, so only the first landing after a launch is protected.
     * On the client it returns false and clears nothing.
     */
    public static boolean landed(final Entity e) {
        if (e.level().isClientSide()) {
            return false;
        }
        final var safe = cushion(e);
        final var s = FaithMotion.existing(e);
        if (s != null) {
            s.cushionUntil = 0;
        }
        return safe;
    }

    private FaithLaunch() {
    }
}
