/*
 * Creates and prepares the entities a dropper delivers. The factory methods build minecarts,
 * spawn-egg mobs and pickupable arrow or trident projectiles without adding them to the level.
 * bucketData reads a bucket's stored entity tag, launch tunes small fireballs, and initialize
 * finishes a mob after it is created.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/** Version-specific entity creation and setup for dropper deliveries. */
public final class DropperVersion {
    public static Entity minecart(ServerLevel level, AbstractMinecart.Type type) {
        // Created at 0,0,0 with an empty stack and no player.
        return AbstractMinecart.createMinecart(level, 0, 0, 0, type, ItemStack.EMPTY, null);
    }

    public static Entity egg(SpawnEggItem item, ServerLevel level) {
        // A new stack carries no custom data, so the egg's default entity type is used.
        return item.getType(new ItemStack(item)).create(level);
    }

    /** The bucket's stored entity data, or an empty tag if it has none. */
    public static CompoundTag bucketData(ItemStack bucket) {
        // copyTag hands back a copy, so changing the result leaves the bucket untouched.
        return bucket.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * An arrow item becomes its projectile (spectral or plain), which can be
     * picked up again.
     */
    public static Entity arrow(ItemStack stack, ServerLevel level) {
        AbstractArrow arrow = stack.is(Items.SPECTRAL_ARROW)
                ? new SpectralArrow(level, 0, 0, 0, stack, null)
                : new Arrow(level, 0, 0, 0, stack, null);
        // ALLOWED lets a player collect the arrow as an item once it lands.
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        return arrow;
    }

    /** A trident item becomes its projectile, which can be picked up again. */
    public static Entity trident(ItemStack stack, ServerLevel level) {
        ThrownTrident trident = new ThrownTrident(level, 0, 0, 0, stack);
        trident.pickup = AbstractArrow.Pickup.ALLOWED;
        return trident;
    }

    /** Only small fireballs are adjusted: their acceleration is set; the motion is unused. */
    public static void launch(Entity projectile, Vec3 motion) {
        if (projectile instanceof SmallFireball fireball) {
            fireball.accelerationPower = 0.1;
        }
    }

    /**
     * Mobs are spawned as dispenser spawns unless they came from a bucket, and are then detached
     * and made persistent; non-mob entities are left unchanged.
     */
    public static void initialize(Entity entity, ServerLevel level) {
        if (entity instanceof Mob mob) {
            // Skipping finalizeSpawn for a mob released from a bucket avoids re-randomising its
            // spawn traits.
            if (!(mob instanceof Bucketable bucketable) || !bucketable.fromBucket()) {
                // Zombies get a 5% baby chance (nextFloat below 0.05) and no jockey; other mobs
                // pass null.
                SpawnGroupData spawnData = mob instanceof Zombie
                        ? new Zombie.ZombieGroupData(level.random.nextFloat() < 0.05f, false)
                        : null;
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        MobSpawnType.DISPENSER, spawnData);
            }

            // Drops any riders and any vehicle, including ones finalizeSpawn may have added, so
            // the mob arrives alone.
            mob.ejectPassengers();
            mob.stopRiding();
            // Keeps the delivered mob from despawning.
            mob.setPersistenceRequired();
        }
    }

    private DropperVersion() {}
}
