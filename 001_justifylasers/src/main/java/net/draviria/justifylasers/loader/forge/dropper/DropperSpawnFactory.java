/*
 * Turns a dropper's template item stack into one entity, or null when the stack is empty or a
 * needed entity type is not registered. create() tries item kinds in a fixed order and the first
 * match wins; boats, buckets and minecarts go through private helpers, and items with no match
 * fall back to a dropped item. Entities built directly here are placed at 0,0,0 and not added to
 * the level, so the caller must position and spawn the result. legacyTemplate() turns the old
 * numeric kind setting into a template stack.
 */
package net.draviria.justifylasers.loader.forge.dropper;

import net.draviria.justifylasers.loader.forge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.forge.item.CompanionCubeItem;
import net.draviria.justifylasers.loader.forge.item.EdgelessSafetyCubeItem;
import net.draviria.justifylasers.loader.forge.item.GelBucketItem;
import net.draviria.justifylasers.loader.forge.item.PortalPropItem;
import net.draviria.justifylasers.loader.forge.item.ReflectionCubeItem;
import net.draviria.justifylasers.loader.forge.item.RefocusingCubeItem;
import net.draviria.justifylasers.loader.forge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.forge.laser.LaserColor;
import net.draviria.justifylasers.loader.forge.platform.DropperVersion;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModEntities;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

public final class DropperSpawnFactory {
    /**
     * Kind 1 gives the refocusing cube and kind 2 the edgeless safety cube; 0 and any other value
     * give the companion cube. An unregistered item yields an empty stack, which create() turns
     * into null.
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
        if (template.isEmpty()) return null;
        // Works on a one-item copy so the caller's template is left unchanged and each entity
        // carries a single item.
        ItemStack stack = template.copy();
        stack.setCount(1);
        Item item = stack.getItem();
        Entity result;
        // PortalPropItem is checked first, so it takes precedence over the cube checks below it.
        if (item instanceof PortalPropItem prop) result = prop.create(world, stack);
        else if (item instanceof CompanionCubeItem) result = ModPortals.COMPANION_CUBE == null
                        ? null : new CompanionCubeEntity(ModPortals.COMPANION_CUBE, world);
        else if (item instanceof EdgelessSafetyCubeItem)
            result = ModPortals.EDGELESS_SAFETY_CUBE == null
                    ? null : new EdgelessSafetyCubeEntity(ModPortals.EDGELESS_SAFETY_CUBE, world);
        else if (item instanceof ReflectionCubeItem)
            result = new ReflectionCubeEntity(ModPortals.REFLECTION_CUBE, world);
        else if (item instanceof RefocusingCubeItem) {
            if (ModEntities.REFOCUSING_CUBE == null) return null;
            RefocusingCubeEntity cube =
                    new RefocusingCubeEntity(ModEntities.REFOCUSING_CUBE, world);
            // The cube gets a beam input coloured from the stack's cube colour, and that input is
            // cleared before the cube is returned.
            cube.setBeamInput(new LaserBeamNetwork.CubeInput(
                    LaserColor.byIndex(GameVersion.cubeColor(stack)), true));
            cube.setBeamInput(null);
            result = cube;
        }
        else if (item instanceof SpawnEggItem egg) result = DropperVersion.egg(egg, world);
        else if ((result = bucket(world, stack)) != null) {}
        else if (item instanceof GelBucketItem bucket) {
            if (ModGels.BLOB == null) return null;
            GelBlobEntity blob = new GelBlobEntity(ModGels.BLOB, world);
            // The gel blob takes its kind from the bucket item; 0.32F and BlockPos.ZERO are fixed
            // arguments.
            blob.configure(bucket.kind, 0.32F, BlockPos.ZERO);
            result = blob;
        } else if (item == Items.TNT) result = new PrimedTnt(world, 0, 0, 0, null);
        else if (item == Items.ARMOR_STAND) result = new ArmorStand(world, 0, 0, 0);
        else if ((result = boat(world, item)) != null) {}
        else if ((result = minecart(world, item)) != null) {}
        else if (item instanceof ArrowItem) result = DropperVersion.arrow(stack, world);
        else if (item == Items.TRIDENT) result = DropperVersion.trident(stack, world);
        else if (item == Items.ENDER_PEARL)
            result = new ThrownEnderpearl(EntityType.ENDER_PEARL, world);
        else if (item == Items.FIRE_CHARGE)
            result = new SmallFireball(EntityType.SMALL_FIREBALL, world);
        else if (item == Items.SNOWBALL) result = new Snowball(world, 0, 0, 0);
        else if (item == Items.EGG) result = new ThrownEgg(world, 0, 0, 0);
        else if (item == Items.EXPERIENCE_BOTTLE)
            result = new ThrownExperienceBottle(world, 0, 0, 0);
        else if (item == Items.SPLASH_POTION || item == Items.LINGERING_POTION)
            result = new ThrownPotion(world, 0, 0, 0);
        else if (item == Items.FIREWORK_ROCKET)
            result = new FireworkRocketEntity(world, 0, 0, 0, stack);
        else {
            // Fallback for any other item: it drops as an item entity with the default pickup
            // delay.
            ItemEntity drop = new ItemEntity(world, 0, 0, 0, stack);
            drop.setDefaultPickUpDelay();
            result = drop;
        }
        // The companion cube's weighted flag depends on whether the stack is the weighted cube
        // item.
        if (result instanceof CompanionCubeEntity cube)
            cube.weighted(stack.is(ModPortals.WEIGHTED_CUBE_ITEM));
        // Throwable projectiles are given the one-item stack as their item.
        if (result instanceof ThrowableItemProjectile projectile) projectile.setItem(stack);
        // A custom name from the stack is copied to every result except an item entity.
        if (result != null && !(result instanceof ItemEntity)) {
            Component name = GameVersion.customName(stack);
            if (name != null) result.setCustomName(name);
        }
        return result;
    }

    /**
     * Finds the boat type by building registry ids from each Boat.Type. For example, oak gives
     * minecraft:oak_boat and minecraft:oak_chest_boat, while bamboo uses raft and gives
     * minecraft:bamboo_chest_raft. A BoatItem that matches no id returns null.
     */
    private static Entity boat(ServerLevel world, Item item) {
        if (!(item instanceof BoatItem)) return null;

        for (Boat.Type type : Boat.Type.values()) {
            String name = type.getSerializedName();
            String suffix = type == Boat.Type.BAMBOO ? "raft" : "boat";
            // The chest id is checked first, so a chest boat item builds a ChestBoat.
            boolean chest = item == BuiltInRegistries.ITEM.get(
                    GameVersion.id("minecraft", name + "_chest_" + suffix));
            if (chest || item == BuiltInRegistries.ITEM.get(
                    GameVersion.id("minecraft", name + "_" + suffix))) {
                Boat boat = chest ? new ChestBoat(world, 0, 0, 0) : new Boat(world, 0, 0, 0);
                boat.setVariant(type);
                return boat;
            }
        }
        return null;
    }

    private static Entity bucket(ServerLevel world, ItemStack stack) {
        Item item = stack.getItem();
        // Only these six bucket items map to an entity; any other item returns null.
        EntityType<?> type = item == Items.COD_BUCKET ? EntityType.COD
                           : item == Items.SALMON_BUCKET ? EntityType.SALMON
                           : item == Items.PUFFERFISH_BUCKET ? EntityType.PUFFERFISH
                           : item == Items.TROPICAL_FISH_BUCKET ? EntityType.TROPICAL_FISH
                           : item == Items.AXOLOTL_BUCKET ? EntityType.AXOLOTL
                           : item == Items.TADPOLE_BUCKET ? EntityType.TADPOLE : null;
        if (type == null) return null;
        Entity result = type.create(world);
        if (result instanceof Bucketable bucket) {
            CompoundTag data = DropperVersion.bucketData(stack);
            // Only three keys are copied from the bucket data into a fresh tag, and two of them
            // are clamped. For example, Variant 9 becomes 4 and Age 10000 becomes 6000;
            // BucketVariantTag is copied as it is.
            CompoundTag safe = new CompoundTag();
            if (data.contains("BucketVariantTag"))
                safe.putInt("BucketVariantTag", data.getInt("BucketVariantTag"));
            if (data.contains("Variant"))
                safe.putInt("Variant", Mth.clamp(data.getInt("Variant"), 0, 4));
            if (data.contains("Age"))
                safe.putInt("Age", Mth.clamp(data.getInt("Age"), -24_000, 6_000));
            bucket.loadFromBucketTag(safe);
            // The entity is flagged as having come from a bucket.
            bucket.setFromBucket(true);
        }
        return result;
    }

    private static Entity minecart(ServerLevel world, Item item) {
        // Five minecart items map to a cart type; the cart itself is built by DropperVersion.
        AbstractMinecart.Type type = item == Items.MINECART ? AbstractMinecart.Type.RIDEABLE
                : item == Items.CHEST_MINECART ? AbstractMinecart.Type.CHEST
                : item == Items.HOPPER_MINECART ? AbstractMinecart.Type.HOPPER
                : item == Items.FURNACE_MINECART ? AbstractMinecart.Type.FURNACE
                : item == Items.TNT_MINECART ? AbstractMinecart.Type.TNT : null;
        return type == null ? null : DropperVersion.minecart(world, type);
    }

    private DropperSpawnFactory() {}
}
