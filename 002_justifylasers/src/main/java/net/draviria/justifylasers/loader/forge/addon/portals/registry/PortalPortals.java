package net.draviria.justifylasers.loader.forge.addon.portals.registry;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.forge.block.FunnelBlock;
import net.draviria.justifylasers.loader.forge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.forge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.forge.entity.CarriedBlockEntity;
import net.draviria.justifylasers.loader.forge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.forge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.forge.entity.RadioEntity;
import net.draviria.justifylasers.loader.forge.entity.TurretEntity;
import net.draviria.justifylasers.loader.forge.item.CompanionCubeItem;
import net.draviria.justifylasers.loader.forge.item.EdgelessSafetyCubeItem;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.item.PortalPropItem;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.portal.PortalPalette;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TagGunScreenHandler;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Registers the portal addon's entities, items, screens and the Portals
 * creative tab.
 */
public final class PortalPortals extends ModPortals {

	/**
	 * Platform.register's result is cast back to each field's specific EntityType, and those casts
	 * are unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static void initializeEntities() {
		// The string passed to build() repeats the registry id, so both must change together when
		// renaming. The two floats are the entity's size, and all of these types sync their
		// position every tick.
		WHEATLEY = (EntityType<PersonalityCoreEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "wheatley"),
				GameVersion.entityDimensions(EntityType.Builder.of(PersonalityCoreEntity::new, MobCategory.MISC),
						0.90f, 0.90f).clientTrackingRange(12).updateInterval(1)
						.build("justify_portal_gun:wheatley"));

		FRANKENTURRET = (EntityType<FrankenturretEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "frankenturret"),
				GameVersion.entityDimensions(EntityType.Builder.of(FrankenturretEntity::new, MobCategory.MISC),
						0.90f, 1.00f).clientTrackingRange(12).updateInterval(1)
						.build("justify_portal_gun:frankenturret"));

		TURRET = (EntityType<TurretEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "turret"),
				GameVersion.entityDimensions(EntityType.Builder.of(TurretEntity::new, MobCategory.MISC), 0.68f, 1.20f)
						.clientTrackingRange(12).updateInterval(1).build("justify_portal_gun:turret"));

		// The radio uses a shorter tracking range, 8 against the 10 or 12 used by the other
		// entities.
		RADIO = (EntityType<RadioEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "radio"),
				GameVersion.entityDimensions(EntityType.Builder.of(RadioEntity::new, MobCategory.MISC),
						0.5625f, 0.40625f).clientTrackingRange(8).updateInterval(1)
						.build("justify_portal_gun:radio"));

		EDGELESS_SAFETY_CUBE = (EntityType<EdgelessSafetyCubeEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "edgeless_safety_cube"),
				GameVersion.entityDimensions(EntityType.Builder.of(EdgelessSafetyCubeEntity::new, MobCategory.MISC),
						0.9f, 0.9f).clientTrackingRange(10).updateInterval(1)
						.build("justify_portal_gun:edgeless_safety_cube"));

		COMPANION_CUBE = (EntityType<CompanionCubeEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "companion_cube"),
				GameVersion.entityDimensions(EntityType.Builder.of(CompanionCubeEntity::new, MobCategory.MISC),
						0.9f, 0.9f).clientTrackingRange(10).updateInterval(1)
						.build("justify_portal_gun:companion_cube"));

		// At 0.98 the carried block is slightly smaller than a full block.
		CARRIED_BLOCK = (EntityType<CarriedBlockEntity>) Platform.register(BuiltInRegistries.ENTITY_TYPE,
				GameVersion.id("justify_portal_gun", "carried_block"),
				GameVersion.entityDimensions(EntityType.Builder.of(CarriedBlockEntity::new, MobCategory.MISC),
						0.98f, 0.98f).clientTrackingRange(10).updateInterval(1)
						.build("justify_portal_gun:carried_block"));
	}

	/**
	 * The item ids are stored in saved worlds and inventories, so renaming any of them orphans
	 * existing stacks.
	 */
	public static void initializeItems() {
		WHEATLEY_ITEM = prop("wheatley", PortalPropItem.Kind.WHEATLEY);
		MEL_PORTAL_GUN = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "mel_portal_gun"),
				new PortalGunItem(new Item.Properties().stacksTo(1)));

		FRANKENTURRET_ITEM = prop("frankenturret", PortalPropItem.Kind.FRANKENTURRET);
		TURRET_ITEM = prop("turret", PortalPropItem.Kind.TURRET);
		DEFECTIVE_TURRET_ITEM = prop("defective_turret", PortalPropItem.Kind.DEFECTIVE_TURRET);
		TURRET_WIFE_ITEM = prop("turret_wife", PortalPropItem.Kind.TURRET_WIFE);
		DIFFERENT_TURRET_ITEM = prop("different_turret", PortalPropItem.Kind.DIFFERENT_TURRET);
		RADIO_ITEM = prop("radio", PortalPropItem.Kind.RADIO);

		TAG_GUN = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "tag_gun"),
				new TagGunItem(new Item.Properties().stacksTo(1)));

		// This shares the path "edgeless_safety_cube" with the entity type. That is allowed
		// because the two live in different registries.
		EDGELESS_SAFETY_CUBE_ITEM = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "edgeless_safety_cube"),
				new EdgelessSafetyCubeItem(new Item.Properties().stacksTo(16)));

		JUMPER_BOOTS = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "jumper_boots"),
				new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS,
						GameVersion.indestructibleArmorSettings()));

		COMPANION_CUBE_ITEM = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "companion_cube"),
				new CompanionCubeItem(new Item.Properties().stacksTo(16)));

		// This reuses CompanionCubeItem, so in this file only its registry id sets it apart from
		// the companion cube.
		WEIGHTED_CUBE_ITEM = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "weighted_cube"),
				new CompanionCubeItem(new Item.Properties().stacksTo(16)));

		// Unlike its siblings, this gun is registered under the JustifyLasers namespace rather
		// than "justify_portal_gun".
		PORTAL_GUN = (Item) Platform.register(BuiltInRegistries.ITEM,
				JustifyLasers.id("portal_gun"),
				new PortalGunItem(new Item.Properties().stacksTo(1)));

		TRIPLE_PORTAL_GUN = (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "triple_portal_gun"),
				new PortalGunItem(new Item.Properties().stacksTo(1), PortalPalette.TEMPORAL,
						PortalGunItem.Mode.DUAL));

		PORTAL_GUN_VIOLET = gun("violet", PortalPalette.VIOLET, PortalGunItem.Mode.DUAL);
		PORTAL_GUN_CYAN = gun("cyan", PortalPalette.CYAN, PortalGunItem.Mode.DUAL);
		PORTAL_GUN_GREEN = gun("green", PortalPalette.GREEN, PortalGunItem.Mode.DUAL);
		// The blue and orange guns share the classic palette and differ only in which single
		// colour their mode allows.
		PORTAL_GUN_BLUE = gun("blue", PortalPalette.CLASSIC, PortalGunItem.Mode.BLUE_ONLY);
		PORTAL_GUN_ORANGE = gun("orange", PortalPalette.CLASSIC, PortalGunItem.Mode.ORANGE_ONLY);
	}

	/**
	 * Every prop is registered under "justify_portal_gun" and stacks to 16.
	 */
	private static Item prop(final String name, final PortalPropItem.Kind kind) {
		return (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", name),
				new PortalPropItem(new Item.Properties().stacksTo(16), kind));
	}

	/**
	 * The id gets a "portal_gun_" prefix, so "violet" becomes
	 * justify_portal_gun:portal_gun_violet. Guns never stack.
	 */
	private static Item gun(final String name, final PortalPalette palette,
			final PortalGunItem.Mode mode) {
		return (Item) Platform.register(BuiltInRegistries.ITEM,
				GameVersion.id("justify_portal_gun", "portal_gun_" + name),
				new PortalGunItem(new Item.Properties().stacksTo(1), palette, mode));
	}

	/**
	 * As with entities, the MenuType casts after Platform.register are unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static void initializeScreens() {
		PORTAL_GUN_SETTINGS_SCREEN = (MenuType<PortalGunSettingsScreenHandler>) Platform.register(
				BuiltInRegistries.MENU,
				GameVersion.id("justify_portal_gun", "portal_gun_settings"),
				Platform.screenType(PortalGunSettingsScreenHandler::new));

		// The menu reuses the item's path "tag_gun", but in the menu registry.
		TAG_GUN_SCREEN = (MenuType<TagGunScreenHandler>) Platform.register(
				BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "tag_gun"),
				Platform.screenType(TagGunScreenHandler::new));
	}

	public static void initializeGroup() {
		// The icon and displayItems lambdas run only when the tab is built, so every field they
		// read must be assigned by then. That includes the fields set outside this class.
		Platform.register(BuiltInRegistries.CREATIVE_MODE_TAB,
				JustifyLasers.id("portals"),
				Platform.itemGroupBuilder()
						.title(Component.translatable("itemGroup.justify_portal_gun"))
						.icon(() -> new ItemStack(PORTAL_GUN))
						.displayItems((context, entries) -> {
							// Only the first emitter variant is listed, and the receivers at
							// indices 0 and 2. The receiver array must therefore hold at least
							// three entries.
							entries.accept(PORTAL_LASER_EMITTERS[0]);
							entries.accept(PORTAL_LASER_RECEIVERS[0]);
							entries.accept(PORTAL_LASER_RECEIVERS[2]);
							entries.accept(REFLECTION_CUBE_ITEM);
							entries.accept(PORTAL_GUN);
							entries.accept(MEL_PORTAL_GUN);
							entries.accept(TRIPLE_PORTAL_GUN);
							entries.accept(WHEATLEY_ITEM);
							entries.accept(GLADOS);
							entries.accept(WHEATLEY_BOSS);
							entries.accept(TURRET_FACTORY);
							entries.accept(TAG_GUN);
							entries.accept(COMPANION_CUBE_ITEM);
							entries.accept(WEIGHTED_CUBE_ITEM);
							entries.accept(EDGELESS_SAFETY_CUBE_ITEM);
							// Entries appear in the tab in the order they are accepted, so moving
							// a line reorders the tab.
							for (final VacuumTubeBlock tube : VACUUM_TUBES) {
								entries.accept(tube);
							}
							entries.accept(TURRET_ITEM);
							entries.accept(TURRET_WIFE_ITEM);
							entries.accept(DEFECTIVE_TURRET_ITEM);
							entries.accept(DIFFERENT_TURRET_ITEM);
							entries.accept(RADIO_ITEM);
							entries.accept(FRANKENTURRET_ITEM);
							entries.accept(LIFT_PLATFORM);
							entries.accept(RAIL_EMITTER);
							entries.accept(PISTON_LIFT);
							entries.accept(ARM_PANEL);
							entries.accept(TEST_CHAMBER_ELEVATOR);
							// All chamber decor except the angled lab monitor.
							for (final ChamberDecorBlock b : chamberDecor()) {
								// This is an identity comparison against the single registered
								// instance.
								if (b != LAB_MONITOR_ANGLED) {
									entries.accept(b);
								}
							}
							entries.accept(STANDING_BUTTON);
							entries.accept(PORTAL_EMITTER);
							entries.accept(PORTAL_DOOR);
							entries.accept(PORTAL_SURFACE);
							entries.accept(NON_PORTAL_SURFACE);
							entries.accept(FAITH_PLATE);
							entries.accept(FLOOR_BUTTON);
							entries.accept(ANTLINE);
							for (final ItemDropperBlock b : droppers()) {
								entries.accept(b);
							}
							entries.accept(ModGels.GOO_BUCKET);
							ModGels.selectableDispensers().forEach(entries::accept);
							// These buckets appear in the map's iteration order.
							ModGels.BUCKETS.values().forEach(entries::accept);
							entries.accept(LIGHT_BRIDGE);
							entries.accept(CORNER_LIGHT_BRIDGE);
							for (final FunnelBlock funnel : funnels()) {
								entries.accept(funnel);
							}
							entries.accept(FIZZLER);
							entries.accept(CONFIGURATOR);
							entries.accept(PEDESTAL);
							entries.accept(JUMPER_BOOTS);
						})
						.build());
	}
}
