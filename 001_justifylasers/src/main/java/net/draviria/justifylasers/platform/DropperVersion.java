/*
 * Helpers for dispenser-style spawning. They create entities from spawn eggs, arrows and tridents,
 * read bucket entity data, adjust fireballs and finish mob setup so spawned creatures are
 * independent and persistent.
 */
package net.draviria.justifylasers.platform;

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
        // The entity type comes from a fresh stack of the egg item, so any data on the real stack
        // is ignored. The entity is created but not positioned.
        return SpawnEggItem.getType(new ItemStack(item)).create(world, EntitySpawnReason.DISPENSER);
    }

    public static CompoundTag bucketData(ItemStack stack) {
        // A stack with no bucket data yields a copy of an empty tag, not null.
        return stack.getOrDefault(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY).copyTag();
    }

    public static Entity arrow(ItemStack stack, ServerLevel world) {
        // Spectral arrows keep their own type, and any other stack becomes a plain arrow. Both
        // start at the origin with no owner, so the caller must place them.
        AbstractArrow arrow = stack.is(Items.SPECTRAL_ARROW)
                ? new SpectralArrow(world, 0.0, 0.0, 0.0, stack, null)
                : new Arrow(world, 0.0, 0.0, 0.0, stack, null);
        // With pickup allowed, players can collect the fired arrow again.
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        return arrow;
    }

    public static Entity trident(ItemStack stack, ServerLevel world) {
        ThrownTrident trident = new ThrownTrident(world, 0.0, 0.0, 0.0, stack);
        trident.pickup = AbstractArrow.Pickup.ALLOWED;
        return trident;
    }

    /**
     * Only small fireballs are changed; their acceleration power is set to 0.1.
     */
    public static void launch(Entity entity, Vec3 direction) {
        if (entity instanceof SmallFireball fireball) {
            fireball.accelerationPower = 0.1;
        }
    }

    public static void initialize(Entity entity, ServerLevel world) {
        if (entity instanceof Mob mob) {
            // Mobs released from a bucket skip spawn finalization, so their saved bucket state is
            // not rolled again.
            if (!(mob instanceof Bucketable bucketable) || !bucketable.fromBucket()) {
                // A zombie gets a 5% chance to be a baby and never spawns as a jockey. Other mobs
                // get no group data.
                SpawnGroupData data = mob instanceof Zombie ? new Zombie.ZombieGroupData(world.getRandom().nextFloat() < 0.05F, false) : null;
                mob.finalizeSpawn(world, world.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.DISPENSER, data);
            }
            // The mob is detached from any mount or rider and marked persistent, so it stands
            // alone and does not despawn.
            mob.ejectPassengers();
            mob.stopRiding();
            mob.setPersistenceRequired();
        }
    }

    private DropperVersion() {}
}
