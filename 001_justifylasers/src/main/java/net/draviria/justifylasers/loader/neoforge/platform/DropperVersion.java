/*
 * Builds and prepares entities that a dropper releases. It covers a spawn egg's entity, arrows and
 * tridents that can be picked up, a bucket's stored entity data, a small fireball's acceleration,
 * and spawn setup for mobs.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class DropperVersion {
    public static Entity egg(SpawnEggItem item, ServerLevel world) {
        // The type is read from a fresh default stack of the item, so only the item's default
        // entity type is used.
        return SpawnEggItem.getType(new ItemStack(item)).create(world, EntitySpawnReason.DISPENSER);
    }

    public static CompoundTag bucketData(ItemStack stack) {
        // Stacks without bucket entity data yield an empty tag rather than null.
        return stack.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag();
    }

    public static Entity arrow(ItemStack stack, ServerLevel world) {
        // Spectral arrow stacks become spectral arrows and any other stack becomes a plain arrow.
        // Each is created at the origin with no owner, leaving placement to the caller.
        AbstractArrow arrow = stack.is(Items.SPECTRAL_ARROW)
                ? new SpectralArrow(world, 0, 0, 0, stack, null)
                : new Arrow(world, 0, 0, 0, stack, null);
        // Pickup is allowed so the projectile can be collected again.
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        return arrow;
    }

    public static Entity trident(ItemStack stack, ServerLevel world) {
        ThrownTrident trident = new ThrownTrident(world, 0, 0, 0, stack);
        trident.pickup = AbstractArrow.Pickup.ALLOWED;
        return trident;
    }

    public static void launch(Entity entity, Vec3 direction) {
        // Only small fireballs are changed, getting an acceleration power of 0.1.
        if (entity instanceof SmallFireball fireball) fireball.accelerationPower = .1d;
    }

    public static void initialize(Entity entity, ServerLevel world) {
        // Entities that are not mobs need no setup.
        if (!(entity instanceof Mob mob)) return;
        // Spawn finalization is skipped for mobs released from a bucket, so they are not
        // re-randomized over their bucket data.
        if (!(mob instanceof Bucketable bucket) || !bucket.fromBucket()) {
            // Zombies get group data with a 5% chance (nextFloat() < 0.05) of being a baby, and
            // jockey spawning off. Other mobs pass null.
            SpawnGroupData group = mob instanceof Zombie
                    ? new Zombie.ZombieGroupData(world.getRandom().nextFloat() < .05f, false)
                    : null;
            mob.finalizeSpawn(world, world.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.DISPENSER, group);
        }
        // The mob drops its passengers and its mount and is marked persistent.
        mob.ejectPassengers();
        mob.stopRiding();
        mob.setPersistenceRequired();
    }

    private DropperVersion() {}
}
