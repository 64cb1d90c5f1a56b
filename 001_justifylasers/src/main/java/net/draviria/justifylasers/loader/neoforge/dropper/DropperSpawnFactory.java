/*
 * Turns one copy of an item stack into a freshly built entity, or null when nothing can be made.
 * Nothing here adds that entity to the level. create tries its cases in a fixed order: mod items,
 * spawn eggs, mob buckets, gel buckets, vanilla blocks, vehicles and projectiles, and last a plain
 * dropped item. The boat, bucket and minecart helpers return null for items that are not theirs,
 * which lets the chain move on. After a case is chosen, shared steps set the weighted flag, the
 * projectile item and the custom name. legacyTemplate turns an old numeric kind into a template
 * stack for create.
 */
package net.draviria.justifylasers.loader.neoforge.dropper;

import net.draviria.justifylasers.loader.neoforge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.neoforge.item.CompanionCubeItem;
import net.draviria.justifylasers.loader.neoforge.item.EdgelessSafetyCubeItem;
import net.draviria.justifylasers.loader.neoforge.item.GelBucketItem;
import net.draviria.justifylasers.loader.neoforge.item.PortalPropItem;
import net.draviria.justifylasers.loader.neoforge.item.ReflectionCubeItem;
import net.draviria.justifylasers.loader.neoforge.item.RefocusingCubeItem;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.neoforge.laser.LaserColor;
import net.draviria.justifylasers.loader.neoforge.platform.DropperVersion;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModEntities;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Creates the entity matching an item template, including optional custom names.
 */
public final class DropperSpawnFactory {
    /**
     * Kind 1 gives the refocusing cube item and kind 2 the edgeless safety cube item. Any other
     * value, including 0 or a negative, gives the companion cube item. If that item is not
     * registered, the result is an empty stack, for which create returns null.
     */
    public static ItemStack legacyTemplate(int kind) {
        Item item = switch (kind) {
            case 1 -> ModEntities.REFOCUSING_CUBE_ITEM;
            case 2 -> ModPortals.EDGELESS_SAFETY_CUBE_ITEM;
            default -> ModPortals.COMPANION_CUBE_ITEM;
        };
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** Creates the entity for a single copy of the template stack, or null if none can be made. */
    public static Entity create(ServerLevel world, ItemStack template) {
        if (template.isEmpty()) return null;
        // Working on a one-item copy leaves the caller's template unchanged, and any item entity
        // or projectile carries exactly one item; a template of 16 snowballs yields one snowball.
        ItemStack stack = template.copy();
        stack.setCount(1);
        Item item = stack.getItem();
        Entity spawned;
        // The first matching branch wins. The branches with empty bodies assign inside their
        // condition: a non-null helper result ends the chain, and null falls through to the next
        // test.
        if (item instanceof PortalPropItem prop)
            spawned = prop.create(world, stack);
        else if (item instanceof CompanionCubeItem) {
            // A registry field that is still null yields a null entity instead of an exception.
            spawned = ModPortals.COMPANION_CUBE == null ? null : new CompanionCubeEntity(ModPortals.COMPANION_CUBE, world);
        } else if (item instanceof EdgelessSafetyCubeItem) {
            spawned = ModPortals.EDGELESS_SAFETY_CUBE == null ? null : new EdgelessSafetyCubeEntity(ModPortals.EDGELESS_SAFETY_CUBE, world);
        } else if (item instanceof ReflectionCubeItem) {
            spawned = new ReflectionCubeEntity(ModPortals.REFLECTION_CUBE, world);
        } else if (item instanceof RefocusingCubeItem) {
            if (ModEntities.REFOCUSING_CUBE == null) return null;
            RefocusingCubeEntity cube = new RefocusingCubeEntity(ModEntities.REFOCUSING_CUBE, world);
            // The cube is given a beam input in the colour index read from the stack, and the
            // input is then cleared, so the cube is returned with no input set.
            cube.setBeamInput(new LaserBeamNetwork.CubeInput(
                    LaserColor.byIndex(GameVersion.cubeColor(stack)), true));
            cube.setBeamInput(null);
            spawned = cube;
        } else if (item instanceof SpawnEggItem egg)
            spawned = DropperVersion.egg(egg, world);
        else if ((spawned = bucket(world, stack)) != null) {
        } else if (item instanceof GelBucketItem bucket) {
            if (ModGels.BLOB == null) return null;
            GelBlobEntity blob = new GelBlobEntity(ModGels.BLOB, world);
            blob.configure(bucket.kind, 0.32F, BlockPos.ZERO);
            spawned = blob;
        } else if (item == Items.TNT)
            spawned = new PrimedTnt(world, 0.0, 0.0, 0.0, null);
        else if (item == Items.ARMOR_STAND)
            spawned = new ArmorStand(world, 0.0, 0.0, 0.0);
        else if ((spawned = boat(world, item)) != null) {
        } else if ((spawned = minecart(world, item)) != null) {
        } else if (item instanceof ArrowItem)
            spawned = DropperVersion.arrow(stack, world);
        else if (item == Items.TRIDENT)
            spawned = DropperVersion.trident(stack, world);
        else if (item == Items.ENDER_PEARL)
            spawned = new ThrownEnderpearl(EntityTypes.ENDER_PEARL, world);
        else if (item == Items.FIRE_CHARGE)
            spawned = new SmallFireball(EntityTypes.SMALL_FIREBALL, world);
        else if (item == Items.SNOWBALL)
            spawned = new Snowball(world, 0.0, 0.0, 0.0, stack.copyWithCount(1));
        else if (item == Items.EGG)
            spawned = new ThrownEgg(world, 0.0, 0.0, 0.0, stack.copyWithCount(1));
        else if (item == Items.EXPERIENCE_BOTTLE)
            spawned = new ThrownExperienceBottle(world, 0.0, 0.0, 0.0, stack.copyWithCount(1));
        else if (item == Items.SPLASH_POTION || item == Items.LINGERING_POTION) {
            EntityType<?> type = item == Items.SPLASH_POTION ? EntityTypes.SPLASH_POTION : EntityTypes.LINGERING_POTION;
            // Potions are built from their entity type without a stack. If the result is a
            // ThrowableItemProjectile, the step after the chain gives it the item.
            spawned = type.create(world, EntitySpawnReason.DISPENSER);
        } else if (item == Items.FIREWORK_ROCKET)
            spawned = new FireworkRocketEntity(world, 0.0, 0.0, 0.0, stack);
        else {
            ItemEntity dropped = new ItemEntity(world, 0.0, 0.0, 0.0, stack);
            // Uses the standard pickup delay, as for an item dropped normally.
            dropped.setDefaultPickUpDelay();
            spawned = dropped;
        }
        // Every companion cube gets the flag set explicitly: true only when the copy is the
        // weighted cube item, false otherwise.
        if (spawned instanceof CompanionCubeEntity cube)
            cube.weighted(stack.is(ModPortals.WEIGHTED_CUBE_ITEM));
        // Replaces whatever item the projectile was built with by the one-item copy, which also
        // covers projectiles built without a stack.
        if (spawned instanceof ThrowableItemProjectile thrown)
            thrown.setItem(stack);
        // Dropped items get no custom name on the entity, so a named stack keeps its name on the
        // item only; a null result stays null.
        Component name = spawned == null || spawned instanceof ItemEntity
                ? null : GameVersion.customName(stack);
        if (name != null) spawned.setCustomName(name);
        return spawned;
    }

    private static Entity boat(ServerLevel world, Item item) {
        // The entity type is looked up by the item's registry id, so an item with id x:oak_boat
        // looks for entity type x:oak_boat. The instanceof check rejects any result that is not a
        // boat.
        if (!(item instanceof BoatItem)) return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        Entity entity = type.create(world, EntitySpawnReason.DISPENSER);
        return entity instanceof AbstractBoat ? entity : null;
    }

    private static Entity bucket(ServerLevel world, ItemStack stack) {
        Item item = stack.getItem();
        EntityType<?> type;
        if (item == Items.COD_BUCKET) type = EntityTypes.COD;
        else if (item == Items.SALMON_BUCKET) type = EntityTypes.SALMON;
        else if (item == Items.PUFFERFISH_BUCKET) type = EntityTypes.PUFFERFISH;
        else if (item == Items.TROPICAL_FISH_BUCKET) type = EntityTypes.TROPICAL_FISH;
        else if (item == Items.AXOLOTL_BUCKET) type = EntityTypes.AXOLOTL;
        else if (item == Items.TADPOLE_BUCKET) type = EntityTypes.TADPOLE;
        else return null;
        Entity entity = type.create(world, EntitySpawnReason.DISPENSER);
        if (entity instanceof Bucketable bucket) {
            // Only three keys are copied into a fresh tag, so no other stored data reaches
            // loadFromBucketTag. Variant is clamped to 0..4, so 9 becomes 4, and Age is clamped to
            // -24,000..6,000. BucketVariantTag is copied as is, and a missing key stays absent.
            CompoundTag input = DropperVersion.bucketData(stack), safe = new CompoundTag();
            if (input.contains("BucketVariantTag"))
                safe.putInt("BucketVariantTag", input.getIntOr("BucketVariantTag", 0));
            if (input.contains("Variant"))
                safe.putInt("Variant", Mth.clamp(input.getIntOr("Variant", 0), 0, 4));
            if (input.contains("Age"))
                safe.putInt("Age", Mth.clamp(input.getIntOr("Age", 0), -24_000, 6_000));
            bucket.loadFromBucketTag(safe);
            // Marks the mob as released from a bucket, which vanilla uses to keep such mobs from
            // despawning.
            bucket.setFromBucket(true);
        }
        // A mob that is not Bucketable is returned unchanged. A null from create also passes
        // through, so the main chain goes on to its later branches.
        return entity;
    }

    private static Entity minecart(ServerLevel world, Item item) {
        EntityType<?> type;
        if (item == Items.MINECART) type = EntityTypes.MINECART;
        else if (item == Items.CHEST_MINECART) type = EntityTypes.CHEST_MINECART;
        else if (item == Items.HOPPER_MINECART) type = EntityTypes.HOPPER_MINECART;
        else if (item == Items.FURNACE_MINECART) type = EntityTypes.FURNACE_MINECART;
        else if (item == Items.TNT_MINECART) type = EntityTypes.TNT_MINECART;
        else return null;
        // A null from type.create lets the main chain continue to the projectile and fallback
        // branches.
        return type.create(world, EntitySpawnReason.DISPENSER);
    }
    /**
     * The class has only static members, so it is never instantiated.
     */
    private DropperSpawnFactory() {}
}
