/*
 * Builds a new entity from an item stack, with no position set and without adding it to the level.
 * The template is copied down to one item, and the item type picks the entity through a chain of
 * checks where the first match wins. Shared steps then set the weighted flag, the projectile's
 * item and the custom name. It returns null for an empty template or a missing registered type.
 * Most items that match no branch become a dropped ItemEntity.
 */
package net.draviria.justifylasers.dropper;

import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.item.CompanionCubeItem;
import net.draviria.justifylasers.item.EdgelessSafetyCubeItem;
import net.draviria.justifylasers.item.GelBucketItem;
import net.draviria.justifylasers.item.PortalPropItem;
import net.draviria.justifylasers.item.ReflectionCubeItem;
import net.draviria.justifylasers.item.RefocusingCubeItem;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.DropperVersion;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModEntities;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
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

public final class DropperSpawnFactory {
    /**
     * Kind 1 gives the refocusing cube item and kind 2 the edgeless safety cube item. Every other
     * kind, 0 included, gives the companion cube item. A null registry item gives EMPTY, and
     * create() then returns null for it.
     */
    public static ItemStack legacyTemplate(int kind) {
        Item item = switch (kind) {
            case 1 -> ModEntities.REFOCUSING_CUBE_ITEM;
            case 2 -> ModPortals.EDGELESS_SAFETY_CUBE_ITEM;
            default -> ModPortals.COMPANION_CUBE_ITEM;
        };
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    public static Entity create(ServerLevel world, ItemStack template) {
        if (template.isEmpty())
            return null;
        // The template is copied, so it is never changed, and the copy is set to one item. The
        // later steps all read this copy.
        ItemStack stack = template.copy();
        stack.setCount(1);
        Item item = stack.getItem();
        Entity entity = null;
        // Branch order matters: a PortalPropItem is handled by its own create() even if it also
        // matches a later cube check.
        if (item instanceof PortalPropItem prop)
            entity = prop.create(world, stack);
        else if (item instanceof CompanionCubeItem)
            entity = ModPortals.COMPANION_CUBE == null ? null : new CompanionCubeEntity(ModPortals.COMPANION_CUBE, world);
        else if (item instanceof EdgelessSafetyCubeItem)
            entity = ModPortals.EDGELESS_SAFETY_CUBE == null ? null : new EdgelessSafetyCubeEntity(ModPortals.EDGELESS_SAFETY_CUBE, world);
        else if (item instanceof ReflectionCubeItem)
            entity = new ReflectionCubeEntity(ModPortals.REFLECTION_CUBE, world);
        else if (item instanceof RefocusingCubeItem) {
            if (ModEntities.REFOCUSING_CUBE == null)
                return null;
            RefocusingCubeEntity cube = new RefocusingCubeEntity(ModEntities.REFOCUSING_CUBE, world);
            // The beam input is built from the stack's colour index and then set to null. Both
            // calls run on the cube before it is returned.
            cube.setBeamInput(new LaserBeamNetwork.CubeInput(LaserColor.byIndex(GameVersion.cubeColor(stack)), true));
            cube.setBeamInput(null);
            entity = cube;
        }
        else if (item instanceof SpawnEggItem egg)
            entity = DropperVersion.egg(egg, world);
        else if ((entity = bucket(world, stack)) == null) {
            // Reached only when bucket() returned null, meaning the item is not one of its six mob
            // buckets or that mob failed to build. A gel blob is set up with the bucket's gel kind
            // at BlockPos.ZERO.
            if (item instanceof GelBucketItem gel) {
                if (ModGels.BLOB == null)
                    return null;
                GelBlobEntity blob = new GelBlobEntity(ModGels.BLOB, world);
                blob.configure(gel.kind, 0.32F, BlockPos.ZERO);
                entity = blob;
            }
            else if (item == Items.TNT)
                entity = new PrimedTnt(world, 0.0D, 0.0D, 0.0D, null);
            else if (item == Items.ARMOR_STAND)
                entity = new ArmorStand(world, 0.0D, 0.0D, 0.0D);
            else if ((entity = boat(world, item)) == null
                    && (entity = minecart(world, item)) == null) {
                // Reached only when boat() and minecart() both returned null. Because they are
                // assigned inside the condition, entity still holds their result when either
                // succeeds.
                if (item instanceof ArrowItem)
                    entity = DropperVersion.arrow(stack, world);
                else if (item == Items.TRIDENT)
                    entity = DropperVersion.trident(stack, world);
                else if (item == Items.ENDER_PEARL)
                    entity = new ThrownEnderpearl(EntityTypes.ENDER_PEARL, world);
                else if (item == Items.FIRE_CHARGE)
                    entity = new SmallFireball(EntityTypes.SMALL_FIREBALL, world);
                else if (item == Items.SNOWBALL)
                    entity = new Snowball(world, 0.0D, 0.0D, 0.0D, stack.copyWithCount(1));
                else if (item == Items.EGG)
                    entity = new ThrownEgg(world, 0.0D, 0.0D, 0.0D, stack.copyWithCount(1));
                else if (item == Items.EXPERIENCE_BOTTLE)
                    entity = new ThrownExperienceBottle(world, 0.0D, 0.0D, 0.0D, stack.copyWithCount(1));
                else if (item == Items.SPLASH_POTION || item == Items.LINGERING_POTION)
                    entity = (item == Items.SPLASH_POTION ? EntityTypes.SPLASH_POTION : EntityTypes.LINGERING_POTION)
                            .create(world, EntitySpawnReason.DISPENSER);
                else if (item == Items.FIREWORK_ROCKET)
                    entity = new FireworkRocketEntity(world, 0.0D, 0.0D, 0.0D, stack);
                else {
                    // This is the last resort: the one-item copy drops as an item with the normal
                    // pickup delay.
                    ItemEntity dropped = new ItemEntity(world, 0.0D, 0.0D, 0.0D, stack);
                    dropped.setDefaultPickUpDelay();
                    entity = dropped;
                }
            }
        }
        // This runs for any CompanionCubeEntity, including one made by a PortalPropItem. The flag
        // is true only when the stack is the weighted cube item.
        if (entity instanceof CompanionCubeEntity cube)
            cube.weighted(stack.is(ModPortals.WEIGHTED_CUBE_ITEM));
        // Throwable projectiles get the one-item copy as their item, after their constructor has
        // run.
        if (entity instanceof ThrowableItemProjectile projectile)
            projectile.setItem(stack);
        // Item entities are skipped, so a dropped item gets no entity name from the stack.
        if (entity != null && !(entity instanceof ItemEntity)) {
            net.minecraft.network.chat.Component name = GameVersion.customName(stack);
            if (name != null)
                entity.setCustomName(name);
        }
        return entity;
    }

    /**
     * The boat item's registry id is looked up as an entity type id. The result is kept only if
     * the created entity is an AbstractBoat, and anything else gives null.
     */
    private static Entity boat(ServerLevel world, Item item) {
        if (!(item instanceof BoatItem))
            return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null)
            return null;
        Entity entity = type.create(world, EntitySpawnReason.DISPENSER);
        return entity instanceof AbstractBoat ? entity : null;
    }

    /**
     * Six mob buckets map to their mobs, and any other item returns null. If type.create gives
     * null, create() goes on down its chain, which can end in a dropped item.
     */
    private static Entity bucket(ServerLevel world, ItemStack stack) {
        Item item = stack.getItem();
        EntityType<?> type = null;
        if (item == Items.COD_BUCKET)
            type = EntityTypes.COD;
        else if (item == Items.SALMON_BUCKET)
            type = EntityTypes.SALMON;
        else if (item == Items.PUFFERFISH_BUCKET)
            type = EntityTypes.PUFFERFISH;
        else if (item == Items.TROPICAL_FISH_BUCKET)
            type = EntityTypes.TROPICAL_FISH;
        else if (item == Items.AXOLOTL_BUCKET)
            type = EntityTypes.AXOLOTL;
        else if (item == Items.TADPOLE_BUCKET)
            type = EntityTypes.TADPOLE;
        else
            return null;
        Entity entity = type.create(world, EntitySpawnReason.DISPENSER);
        if (entity instanceof Bucketable bucketable) {
            net.minecraft.nbt.CompoundTag input = DropperVersion.bucketData(stack);
            // Only three keys are copied into a fresh tag. Variant is clamped to 0..4 and Age to
            // -24000..6000, so Variant 9 becomes 4 and Age 10000 becomes 6000. BucketVariantTag is
            // copied unclamped, and absent keys stay absent.
            net.minecraft.nbt.CompoundTag safe = new net.minecraft.nbt.CompoundTag();
            if (input.contains("BucketVariantTag"))
                safe.putInt("BucketVariantTag", input.getIntOr("BucketVariantTag", 0));
            if (input.contains("Variant"))
                safe.putInt("Variant", net.minecraft.util.Mth.clamp(input.getIntOr("Variant", 0), 0, 4));
            if (input.contains("Age"))
                safe.putInt("Age", net.minecraft.util.Mth.clamp(input.getIntOr("Age", 0), -24_000, 6_000));
            bucketable.loadFromBucketTag(safe);
            bucketable.setFromBucket(true);
        }
        return entity;
    }

    /**
     * Covers five minecart items and returns null for the rest.
     */
    private static Entity minecart(ServerLevel world, Item item) {
        EntityType<?> type = null;
        if (item == Items.MINECART)
            type = EntityTypes.MINECART;
        else if (item == Items.CHEST_MINECART)
            type = EntityTypes.CHEST_MINECART;
        else if (item == Items.HOPPER_MINECART)
            type = EntityTypes.HOPPER_MINECART;
        else if (item == Items.FURNACE_MINECART)
            type = EntityTypes.FURNACE_MINECART;
        else if (item == Items.TNT_MINECART)
            type = EntityTypes.TNT_MINECART;
        else
            return null;
        return type.create(world, EntitySpawnReason.DISPENSER);
    }

    /**
     * Instances are never made; every member is static.
     */
    private DropperSpawnFactory() {
    }
}
