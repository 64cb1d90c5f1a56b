// Stand-in for Minecraft's net.minecraft.world.item.Items: only the members the program calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", Item::new);
    /**
     * Except the buckets and the spectral arrow these are plain items that do nothing on use,
     * while the game gives most of them their own classes; all stack to 64, where the game caps
     * eggs, snowballs, pearls and armor stands at 16, and potions, minecarts, trident and mob
     * buckets at 1.
     */
    public static final Item ARMOR_STAND = register("armor_stand", Item::new);
    public static final Item AXOLOTL_BUCKET = register("axolotl_bucket", Item::new);
    public static final Item BUCKET = register("bucket", properties -> new BucketItem(Fluids.EMPTY, properties.stacksTo(16)));
    public static final Item CHEST_MINECART = register("chest_minecart", Item::new);
    public static final Item COD_BUCKET = register("cod_bucket", Item::new);
    public static final Item EGG = register("egg", Item::new);
    public static final Item ENDER_PEARL = register("ender_pearl", Item::new);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", Item::new);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", Item::new);
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new);
    public static final Item FURNACE_MINECART = register("furnace_minecart", Item::new);
    public static final Item HOPPER_MINECART = register("hopper_minecart", Item::new);
    public static final Item LINGERING_POTION = register("lingering_potion", Item::new);
    public static final Item MINECART = register("minecart", Item::new);
    public static final Item NAME_TAG = register("name_tag", Item::new);
    public static final Item PUFFERFISH_BUCKET = register("pufferfish_bucket", Item::new);
    public static final Item SALMON_BUCKET = register("salmon_bucket", Item::new);
    public static final Item SNOWBALL = register("snowball", Item::new);
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", ArrowItem::new);
    public static final Item SPLASH_POTION = register("splash_potion", Item::new);
    public static final Item TADPOLE_BUCKET = register("tadpole_bucket", Item::new);
    public static final Item TNT = register("tnt", Item::new);
    public static final Item TNT_MINECART = register("tnt_minecart", Item::new);
    public static final Item TRIDENT = register("trident", Item::new);
    public static final Item TROPICAL_FISH_BUCKET = register("tropical_fish_bucket", Item::new);
    public static final Item WATER_BUCKET = register("water_bucket", properties -> new BucketItem(Fluids.WATER, properties.stacksTo(1)));

    private Items() {
    }

    private static Item register(String name, java.util.function.Function<Item.Properties, Item> factory) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id,
                factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
