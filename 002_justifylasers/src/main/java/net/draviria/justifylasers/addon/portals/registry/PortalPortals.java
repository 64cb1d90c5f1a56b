/*
 * Creates and registers the portal addon's entity types, items, menu types and creative tab,
 * storing each result in a static field inherited through ModPortals. Most ids sit under the
 * "justify_portal_gun" namespace, while the main portal gun and the tab use JustifyLasers.id. The
 * tab's icon and item list are lambdas that read those fields only when the tab is filled or
 * drawn, so initializeEntities, initializeItems and initializeScreens need to have run by then.
 */
package net.draviria.justifylasers.addon.portals.registry;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.block.ChamberDecorBlock;
import net.draviria.justifylasers.block.FunnelBlock;
import net.draviria.justifylasers.block.ItemDropperBlock;
import net.draviria.justifylasers.block.VacuumTubeBlock;
import net.draviria.justifylasers.entity.CarriedBlockEntity;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.FrankenturretEntity;
import net.draviria.justifylasers.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.entity.RadioEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.item.CompanionCubeItem;
import net.draviria.justifylasers.item.EdgelessSafetyCubeItem;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.PortalPropItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.screen.TagGunScreenHandler;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;

/**
 * Registers the portal addon's entities, items, screens and the Portals
 * creative tab.
 */
public final class PortalPortals extends ModPortals {

	public static void initializeEntities() {
		// The id is the registry id and also the key the type is built with, so both always match.
		// The two floats are the entity's size, and all of these types sync their position every
		// tick.
		WHEATLEY = entity("wheatley", EntityType.Builder.of(PersonalityCoreEntity::new, MobCategory.MISC), 0.90f, 0.90f, 12);
		FRANKENTURRET = entity("frankenturret", EntityType.Builder.of(FrankenturretEntity::new, MobCategory.MISC), 0.90f, 1.00f, 12);
		TURRET = entity("turret", EntityType.Builder.of(TurretEntity::new, MobCategory.MISC), 0.68f, 1.20f, 12);
		RADIO = entity("radio", EntityType.Builder.of(RadioEntity::new, MobCategory.MISC), 0.5625f, 0.40625f, 8);
		EDGELESS_SAFETY_CUBE = entity("edgeless_safety_cube", EntityType.Builder.of(EdgelessSafetyCubeEntity::new, MobCategory.MISC), 0.9f, 0.9f, 10);
		COMPANION_CUBE = entity("companion_cube", EntityType.Builder.of(CompanionCubeEntity::new, MobCategory.MISC), 0.9f, 0.9f, 10);
		CARRIED_BLOCK = entity("carried_block", EntityType.Builder.of(CarriedBlockEntity::new, MobCategory.MISC), 0.98f, 0.98f, 10);
	}

	/**
	 * Makes the id once, sets the size through GameVersion.entityDimensions, and registers the
	 * built type under that id. The range is the client tracking distance, counted in chunks as
	 * Minecraft defines it: the radio's 8 is tracked less far than the turret's 12.
	 * updateInterval(1) is what gives the every-tick position sync.
	 */
	private static <T extends Entity> EntityType<T> entity(final String name, final EntityType.Builder<T> builder,
			final float width, final float height, final int range) {
		final Identifier id = GameVersion.id("justify_portal_gun", name);
		return Platform.register(BuiltInRegistries.ENTITY_TYPE, id,
				GameVersion.entityDimensions(builder, width, height).clientTrackingRange(range).updateInterval(1)
						.build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
	}

	public static void initializeItems() {
		// Most entries here go through prop, gun or item, which register under
		// "justify_portal_gun" with the same name used for the properties' own id. The prop items
		// stack to 16 and every gun stacks to 1.
		WHEATLEY_ITEM = prop("wheatley", PortalPropItem.Kind.WHEATLEY);
		MEL_PORTAL_GUN = item("mel_portal_gun", new PortalGunItem(settings("mel_portal_gun").stacksTo(1)));

		FRANKENTURRET_ITEM = prop("frankenturret", PortalPropItem.Kind.FRANKENTURRET);
		TURRET_ITEM = prop("turret", PortalPropItem.Kind.TURRET);
		DEFECTIVE_TURRET_ITEM = prop("defective_turret", PortalPropItem.Kind.DEFECTIVE_TURRET);
		TURRET_WIFE_ITEM = prop("turret_wife", PortalPropItem.Kind.TURRET_WIFE);
		DIFFERENT_TURRET_ITEM = prop("different_turret", PortalPropItem.Kind.DIFFERENT_TURRET);
		RADIO_ITEM = prop("radio", PortalPropItem.Kind.RADIO);

		TAG_GUN = item("tag_gun", new TagGunItem(settings("tag_gun").stacksTo(1)));

		EDGELESS_SAFETY_CUBE_ITEM = item("edgeless_safety_cube",
				new EdgelessSafetyCubeItem(settings("edgeless_safety_cube").stacksTo(16)));

		// Iron boots that never wear out: equipped on the feet, where JumperBootsFallMixin looks
		// for them.
		JUMPER_BOOTS = item("jumper_boots", new Item(settings("jumper_boots")
				.humanoidArmor(ArmorMaterials.IRON, ArmorType.BOOTS).component(DataComponents.UNBREAKABLE, Unit.INSTANCE)));

		// The weighted cube is built from the same CompanionCubeItem class as the companion cube
		// and differs only by its id.
		COMPANION_CUBE_ITEM = item("companion_cube", new CompanionCubeItem(settings("companion_cube").stacksTo(16)));

		WEIGHTED_CUBE_ITEM = item("weighted_cube", new CompanionCubeItem(settings("weighted_cube").stacksTo(16)));

		// Registered by hand under JustifyLasers.id rather than through item(), with the
		// properties' key built from that same id so the two still match.
		PORTAL_GUN = Platform.register(BuiltInRegistries.ITEM, JustifyLasers.id("portal_gun"),
				new PortalGunItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, JustifyLasers.id("portal_gun"))).stacksTo(1)));

		// Uses the three-argument constructor with the TEMPORAL palette in DUAL mode, unlike the
		// two guns above, which take only their properties.
		TRIPLE_PORTAL_GUN = item("triple_portal_gun",
				new PortalGunItem(settings("triple_portal_gun").stacksTo(1), PortalPalette.TEMPORAL,
						PortalGunItem.Mode.DUAL));

		PORTAL_GUN_VIOLET = gun("violet", PortalPalette.VIOLET, PortalGunItem.Mode.DUAL);
		PORTAL_GUN_CYAN = gun("cyan", PortalPalette.CYAN, PortalGunItem.Mode.DUAL);
		PORTAL_GUN_GREEN = gun("green", PortalPalette.GREEN, PortalGunItem.Mode.DUAL);
		PORTAL_GUN_BLUE = gun("blue", PortalPalette.CLASSIC, PortalGunItem.Mode.BLUE_ONLY);
		PORTAL_GUN_ORANGE = gun("orange", PortalPalette.CLASSIC, PortalGunItem.Mode.ORANGE_ONLY);
	}

	/**
	 * Item properties carrying the item's own id, as the game requires.
	 */
	private static Item.Properties settings(final String name) {
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", name)));
	}

	/**
	 * The name has to be the one given to settings() for this item, or the registry id and the id
	 * carried in the properties differ; prop and gun keep this by passing one string to both.
	 */
	private static Item item(final String name, final Item item) {
		return Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", name), item);
	}

	/**
	 * Wraps a PortalPropItem for the given kind, with a stack size of 16, under the given name.
	 */
	private static Item prop(final String name, final PortalPropItem.Kind kind) {
		return item(name, new PortalPropItem(settings(name).stacksTo(16), kind));
	}

	/**
	 * Prefixes the colour name, so "violet" becomes the id "portal_gun_violet" both in the
	 * registry and in the properties. The BLUE_ONLY and ORANGE_ONLY guns share the CLASSIC palette
	 * and differ only by mode.
	 */
	private static Item gun(final String name, final PortalPalette palette,
			final PortalGunItem.Mode mode) {
		return item("portal_gun_" + name, new PortalGunItem(settings("portal_gun_" + name).stacksTo(1), palette, mode));
	}

	/**
	 * Registers the two menu types, each made from the constructor of its screen handler.
	 */
	public static void initializeScreens() {
		PORTAL_GUN_SETTINGS_SCREEN = Platform.register(
				BuiltInRegistries.MENU,
				GameVersion.id("justify_portal_gun", "portal_gun_settings"),
				Platform.screenType(PortalGunSettingsScreenHandler::new));

		TAG_GUN_SCREEN = Platform.register(
				BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "tag_gun"),
				Platform.screenType(TagGunScreenHandler::new));
	}

	/**
	 * The order of the accept calls below is the order items appear in the tab. The icon supplier
	 * builds a fresh stack of PORTAL_GUN each time it is asked.
	 */
	public static void initializeGroup() {
		Platform.register(BuiltInRegistries.CREATIVE_MODE_TAB,
				JustifyLasers.id("portals"),
				Platform.itemGroupBuilder()
						.title(Component.translatable("itemGroup.justify_portal_gun"))
						.icon(() -> new ItemStack(PORTAL_GUN))
						.displayItems((context, entries) -> {
							// Only index 0 of the emitter array and indices 0 and 2 of the
							// receiver array are listed; the other entries are left out of the
							// tab.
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
							// Adds every vacuum tube in the order VACUUM_TUBES gives them.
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
							// Adds each dropper block in the order droppers() returns them.
							for (final ItemDropperBlock b : droppers()) {
								entries.accept(b);
							}
							entries.accept(ModGels.GOO_BUCKET);
							// Adds the dispensers from selectableDispensers() first, then every
							// bucket in the order the BUCKETS map's values iterate.
							ModGels.selectableDispensers().forEach(entries::accept);
							ModGels.BUCKETS.values().forEach(entries::accept);
							entries.accept(LIGHT_BRIDGE);
							entries.accept(CORNER_LIGHT_BRIDGE);
							// Adds each funnel in the order funnels() returns them.
							for (final FunnelBlock funnel : funnels()) {
								entries.accept(funnel);
							}
							entries.accept(FIZZLER);
							entries.accept(CONFIGURATOR);
							entries.accept(PEDESTAL);
							// The jumper boots come last, after the blocks.
							entries.accept(JUMPER_BOOTS);
						})
						.build());
	}
}
