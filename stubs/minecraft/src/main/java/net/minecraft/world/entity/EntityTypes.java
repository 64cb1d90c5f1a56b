// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: only the members the program calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

/** The game's own entity types, registered under the minecraft namespace. */
public final class EntityTypes {
    /**
     * Registers the game's types with their sizes, but each keeps the builder's default tracking
     * range (5) and update interval (3), where the game sets them per type.
     */
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave());
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", EntityType.Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<PrimedTnt> TNT = register("tnt", EntityType.Builder.<PrimedTnt>of(PrimedTnt::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<Arrow> ARROW = register("arrow", EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<SpectralArrow> SPECTRAL_ARROW = register("spectral_arrow", EntityType.Builder.<SpectralArrow>of(SpectralArrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", EntityType.Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", EntityType.Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Snowball> SNOWBALL = throwable("snowball", Snowball::new);
    public static final EntityType<ThrownEgg> EGG = throwable("egg", ThrownEgg::new);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = throwable("ender_pearl", ThrownEnderpearl::new);
    public static final EntityType<ThrownExperienceBottle> EXPERIENCE_BOTTLE = throwable("experience_bottle", ThrownExperienceBottle::new);
    public static final EntityType<ThrownSplashPotion> SPLASH_POTION = throwable("splash_potion", ThrownSplashPotion::new);
    /**
     * Makes a ThrownSplashPotion, where the game's lingering type has its own lingering-potion
     * class.
     */
    public static final EntityType<ThrownSplashPotion> LINGERING_POTION = throwable("lingering_potion", ThrownSplashPotion::new);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = throwable("firework_rocket", FireworkRocketEntity::new);
    /**
     * All six of these create an AbstractFish in WATER_AMBIENT; the game gives each its own class
     * and puts axolotls and tadpoles in other categories.
     */
    public static final EntityType<AbstractFish> COD = fish("cod", 0.5F, 0.3F);
    public static final EntityType<AbstractFish> SALMON = fish("salmon", 0.7F, 0.4F);
    public static final EntityType<AbstractFish> PUFFERFISH = fish("pufferfish", 0.7F, 0.7F);
    public static final EntityType<AbstractFish> TROPICAL_FISH = fish("tropical_fish", 0.5F, 0.4F);
    public static final EntityType<AbstractFish> AXOLOTL = fish("axolotl", 0.75F, 0.42F);
    public static final EntityType<AbstractFish> TADPOLE = fish("tadpole", 0.4F, 0.3F);
    /**
     * All five minecart types create a plain Minecart, unlike the game's chest, hopper, furnace
     * and TNT minecart classes.
     */
    public static final EntityType<Minecart> MINECART = minecart("minecart");
    public static final EntityType<Minecart> CHEST_MINECART = minecart("chest_minecart");
    public static final EntityType<Minecart> HOPPER_MINECART = minecart("hopper_minecart");
    public static final EntityType<Minecart> FURNACE_MINECART = minecart("furnace_minecart");
    public static final EntityType<Minecart> TNT_MINECART = minecart("tnt_minecart");
    public static final EntityType<Zombie> ZOMBIE = register("zombie", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> throwable(String name, EntityType.EntityFactory<T> factory) {
        return register(name, EntityType.Builder.of(factory, MobCategory.MISC).sized(0.25F, 0.25F));
    }

    private static EntityType<AbstractFish> fish(String name, float width, float height) {
        return register(name, EntityType.Builder.of(AbstractFish::new, MobCategory.WATER_AMBIENT).sized(width, height));
    }

    private static EntityType<Minecart> minecart(String name) {
        return register(name, EntityType.Builder.of(Minecart::new, MobCategory.MISC).sized(0.98F, 0.7F));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
    }
}
