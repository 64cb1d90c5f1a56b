/*
 * Checks whether an entity may be flung by a faith plate, then starts the flight in one of two
 * ways. A precise launch hands a precomputed FaithTrajectory.Flight to FaithMotion, which steers
 * the entity point by point. A non-precise launch solves a single starting velocity using drag and
 * gravity chosen per entity kind, and vanilla movement carries it from there. Both set a cushion
 * window in FaithMotion.State. landed() reads that window once and clears it. Server players are
 * also sent a FaithLaunchPacket that describes the flight.
 */
package net.draviria.justifylasers.loader.forge.faith;

import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.gel.GelServerMotion;
import net.draviria.justifylasers.loader.forge.gel.PlayerGravity;
import net.draviria.justifylasers.loader.forge.network.FaithLaunchPacket;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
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
     * Filter 0 accepts any eligible living entity, physical cube or item entity; 1 accepts
     * players, 2 non-player living entities, 3 cubes and items; any other value rejects
     * everything.
     */
    public static boolean eligible(Entity entity, int filter) {
        if (!entity.isAlive() || entity.isSpectator()
                || entity.isPassenger() || entity.isVehicle() || entity.isNoGravity()
                || PortalCarry.isHeld(entity)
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

    public static boolean launch(Entity entity, Vec3 target, int ticks) {
        return launch(entity, target, ticks, true);
    }

    public static boolean launch(Entity entity, Vec3 target, int ticks, boolean precise) {
        return launch(entity, target, ticks, precise, Direction.UP);
    }

    public static boolean launch(Entity entity, Vec3 target, int ticks, boolean precise, Direction normal) {
        // Uses filter 0, so only the general rules are applied here, not a plate's narrower
        // filter.
        if (!eligible(entity, 0)) return false;

        boolean inverted = normal == Direction.DOWN;
        FaithTrajectory.Flight flight;
        // An impossible flight is signalled by IllegalArgumentException and becomes a false
        // return.
        try { flight = FaithTrajectory.flight(entity.position(), target, ticks, inverted); }
        catch (IllegalArgumentException ex) { return false; }
        // The first step must move outward along the face normal; for an UP face, a point(1) level
        // with or below the entity rejects the launch.
        if (precise && flight.point(1).subtract(entity.position()).dot(Vec3.atLowerCornerOf(normal.getNormal())) <= 0.0)
            return false;

        if (!precise && normal != Direction.UP) {
            Vec3 outward = Vec3.atLowerCornerOf(normal.getNormal());
            FaithTrajectory.Physics physics = physics(entity);
            Vec3 used = FaithTrajectory.launch(entity.position(), target, ticks, physics);
            // The solved velocity points into the face. A DOWN face then binary-searches for the
            // longest flight time whose velocity still points outward; any other face gives up.
            if (used.dot(outward) <= 0.0) {
                // The search needs the shortest time, 10 ticks, to point outward, which the next
                // check confirms. For example, with low 10 and high 40, mid 25 outward sets low to
                // 25, and the loop stops when low + 1 equals high, taking low.
                int low = 10, high = ticks;
                if (normal != Direction.DOWN
                        || FaithTrajectory.launch(entity.position(), target, low, physics).dot(outward) <= 0.0)
                    return false;
                while (low + 1 < high) {
                    int mid = (low + high) / 2;
                    if (FaithTrajectory.launch(entity.position(), target, mid, physics).dot(outward) > 0.0)
                        low = mid;
                    else
                        high = mid;
                }
                ticks = low;
            }
        }

        if (precise)
            FaithMotion.begin(entity, flight);
        else if (!ballistic(entity, target, ticks))
            return false;
        // Flags the velocity change so that vanilla movement sync picks it up.
        entity.hasImpulse = true;
        // Stops pathing and movement input so the mob's AI does not override the launch velocity
        // at once.
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setJumping(false);
            mob.zza = 0.0F;
            mob.xxa = 0.0F;
        }
        if (entity instanceof ServerPlayer player) {
            Platform.sendFaithLaunch(player, new FaithLaunchPacket(entity.level().dimension().location(),
                    entity.getId(), flight.start(), flight.target(), precise ? flight.ticks() : ticks, precise, inverted));
            // Cleared after the packet is queued, so vanilla does not send this player a separate
            // motion update as well.
            entity.hurtMarked = false;
        }
        return true;
    }

    public static boolean ballistic(Entity entity, Vec3 target, int ticks) {
        FaithTrajectory.Physics physics = physics(entity);
        Vec3 velocity;
        try { velocity = FaithTrajectory.launch(entity.position(), target, ticks, physics); }
        catch (IllegalArgumentException invalid) { return false; }
        // Rejects non-finite results and speeds above 64 blocks per tick.
        if (!FaithTrajectory.finite(velocity) || velocity.length() > 64.0) return false;
        // Clears any precise flight, so FaithMotion.move stops steering and the new velocity takes
        // over.
        FaithMotion.cancel(entity);
        FaithMotion.State motion = FaithMotion.state(entity);
        // The cushion lasts the flight plus 200 ticks; launched at tick 1000 for 40 ticks, it
        // covers landings through tick 1240.
        motion.cushionUntil = entity.tickCount + ticks + 200;
        entity.setOnGround(false);
        entity.fallDistance = 0.0F;
        entity.setDeltaMovement(velocity);
        if (entity instanceof ServerPlayer player) GelServerMotion.ballisticLaunch(player, velocity);
        return true;
    }

    private static FaithTrajectory.Physics physics(Entity entity) {
        // Chooses among four physics sets: cubes, players, other living entities and other
        // objects. The player set takes the player's own gravity from PlayerGravity.
        return entity instanceof PhysicalCubeEntity
                ? new FaithTrajectory.Physics(1.0, 1.0, 0.08, true)
                : entity instanceof Player player
                        ? new FaithTrajectory.Physics(0.91, 0.98, PlayerGravity.acceleration(player), false)
                        : entity instanceof LivingEntity ? FaithTrajectory.LIVING : FaithTrajectory.OBJECT;
    }

    public static boolean cushion(Entity entity) {
        FaithMotion.State motion = FaithMotion.existing(entity);
        // Server side only; a cushionUntil of 0 means there is no cushion.
        return motion != null && !entity.level().isClientSide
                && !entity.isRemoved() && motion.cushionUntil >= entity.tickCount && motion.cushionUntil > 0;
    }

    public static boolean landed(Entity entity) {
        // Reads the cushion and then resets it to 0, so only the first landing after a launch
        // counts as cushioned.
        if (entity.level().isClientSide) return false;
        boolean safe = cushion(entity);
        FaithMotion.State motion = FaithMotion.existing(entity);
        if (motion != null) motion.cushionUntil = 0;
        return safe;
    }

    private FaithLaunch() {}
}
