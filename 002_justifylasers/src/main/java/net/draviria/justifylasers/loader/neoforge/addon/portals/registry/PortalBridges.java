/*
 * Registers the portal-addon content with the game's built-in registries and keeps each result in
 * a static field inherited from ModPortals. The content covers blocks, their block-entity types,
 * block items plus one standalone item, menu types, and sound events. blocks() must run before
 * entities() and items(): entities() passes the block fields into each block-entity type, and
 * items() looks up each block's registered key to name its item. screens() and sounds() read no
 * block fields. Every entry goes into the justify_portal_gun namespace through GameVersion.id, and
 * most blocks share one metal property chain that varies only in strength and shape flags.
 */
package net.draviria.justifylasers.loader.neoforge.addon.portals.registry;

import net.draviria.justifylasers.loader.neoforge.block.AntlineBlock;
import net.draviria.justifylasers.loader.neoforge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.neoforge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.neoforge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.neoforge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.neoforge.block.FizzlerBlock;
import net.draviria.justifylasers.loader.neoforge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.neoforge.block.FunnelBlock;
import net.draviria.justifylasers.loader.neoforge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.neoforge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.neoforge.block.MoverBlock;
import net.draviria.justifylasers.loader.neoforge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.neoforge.block.RailEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.block.TubePartBlock;
import net.draviria.justifylasers.loader.neoforge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.neoforge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.neoforge.item.FloorButtonItem;
import net.draviria.justifylasers.loader.neoforge.item.PortalConfiguratorItem;
import net.draviria.justifylasers.loader.neoforge.item.VacuumTubeItem;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FunnelScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.loader.neoforge.tube.TubeKind;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Final and made of static methods only; it extends ModPortals so the unqualified upper-case names
 * below assign the shared static fields declared there rather than new locals.
 */
public final class PortalBridges extends ModPortals {
	/**
	 * Registers every block in a fixed order. Each Properties gets setId with a key built from the
	 * same identifier as its registry entry, so the block's own id matches the name it is
	 * registered under. Blocks with unique settings are written inline, and repeated families go
	 * through the private helpers below. In strength(a, b), a is destroy time and b is explosion
	 * resistance, so 4.0F, 12.0F is the common metal value.
	 */
	public static void blocks() {
		// The turret factory uses noOcclusion without dynamicShape, so its shape is computed and
		// cached once per state like a normal block.
		TURRET_FACTORY = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "turret_factory"),
			new TurretFactoryBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "turret_factory")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion()));
		// Both ceiling NPCs use the same block class and differ only in the boolean, false here
		// and true for WHEATLEY_BOSS; entities() later attaches both to the single ceiling_npc
		// block-entity type.
		GLADOS = npc("glados", false);
		WHEATLEY_BOSS = npc("wheatley_boss", true);
		// One tube block per TubeKind constant, stored at that constant's ordinal, so
		// VACUUM_TUBES[k.ordinal()] is the block for kind k and its registry path is k.id.
		// VACUUM_TUBES needs at least as many slots as TubeKind has constants, or the store throws
		// ArrayIndexOutOfBoundsException.
		for (TubeKind kind : TubeKind.values())
			VACUUM_TUBES[kind.ordinal()] = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
				new VacuumTubeBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id)))
					.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
		// Registered under the path vactube_part with the same metal chain as the tubes, including
		// dynamicShape; it gets its own block-entity type but is not named in any explicit item
		// list in items().
		TUBE_PART = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "vactube_part"),
			new TubePartBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "vactube_part")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
		// The elevator is one of four MoverKind blocks built through mover(); the other three are
		// registered a few lines down, and all four share MOVER_ENTITY.
		TEST_CHAMBER_ELEVATOR = mover(MoverKind.ELEVATOR);
		// The four decor blocks take their registry paths from each ChamberDecor constant's id and
		// use the lighter 3/10 strength set in decor().
		SECURITY_CAMERA = decor(ChamberDecor.CAMERA);
		CHAMBER_SIGN = decor(ChamberDecor.SIGN);
		LAB_MONITOR = decor(ChamberDecor.MONITOR);
		LAB_MONITOR_ANGLED = decor(ChamberDecor.MONITOR_ANGLED);
		// Registered as light_rail_emitter, the same path later used for its block-entity type;
		// the two do not clash because block and block-entity types live in separate registries.
		RAIL_EMITTER = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "light_rail_emitter"),
			new RailEmitterBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "light_rail_emitter")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion()));
		LIFT_PLATFORM = mover(MoverKind.LIFT);
		PISTON_LIFT = mover(MoverKind.PISTON);
		ARM_PANEL = mover(MoverKind.ARM);
		// The three chamber devices share one block class, configured by the ChamberDevice
		// constant, and later one chamber_device block-entity type.
		STANDING_BUTTON = device(ChamberDevice.BUTTON);
		PORTAL_EMITTER = device(ChamberDevice.EMITTER);
		PORTAL_DOOR = device(ChamberDevice.DOOR);
		// Uses the lighter 3/10 strength like the decor blocks, and in items() it gets a
		// FloorButtonItem instead of a plain BlockItem.
		FLOOR_BUTTON = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "floor_button"),
			new FloorButtonBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "floor_button")))
				.mapColor(MapColor.METAL).strength(3.0F, 10.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
		// The two surfaces are plain Block instances with no custom class or block entity.
		// requiresCorrectToolForDrops means they drop only when broken with a suitable tool. The
		// portal surface is softer at 2/6 with stone sound, and the non-portal one is 3/8 with
		// metal sound.
		PORTAL_SURFACE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "portal_surface"),
			new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "portal_surface")))
				.mapColor(MapColor.SNOW).strength(2.0F, 6.0F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
		NON_PORTAL_SURFACE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "non_portal_surface"),
			new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "non_portal_surface")))
				.mapColor(MapColor.COLOR_BLACK).strength(3.0F, 8.0F).sound(SoundType.METAL).requiresCorrectToolForDrops()));
		// Registered as indicator_lights. strength(0.3F) sets both destroy time and explosion
		// resistance to 0.3, and noCollision lets entities pass through the block.
		ANTLINE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "indicator_lights"),
			new AntlineBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "indicator_lights")))
				.mapColor(MapColor.COLOR_CYAN).strength(0.3F).sound(SoundType.METAL).noOcclusion().noCollision()));
		FAITH_PLATE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "faith_plate"),
			new FaithPlateBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "faith_plate")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
		// Three dropper sizes come from one class: the base block uses the constructor without a
		// number, while the small and large ones pass 1 and 3. The base size is whatever
		// ItemDropperBlock sets for that constructor.
		ITEM_DROPPER = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper"),
			new ItemDropperBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
		ITEM_DROPPER_SMALL = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_small"),
			new ItemDropperBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_small")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), 1));
		ITEM_DROPPER_LARGE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_large"),
			new ItemDropperBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_large")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), 3));
		// Both fields go through field(); the lethal flag is the only difference between them.
		FIZZLER = field("emancipation_grill", false);
		LETHAL_FIELD = field("lethal_field", true);
		// Funnel sizes are passed as diameters: 2 for the base funnel, 1 for small and 3 for
		// large.
		FUNNEL = funnel("excursion_funnel", 2);
		FUNNEL_SMALL = funnel("excursion_funnel_small", 1);
		FUNNEL_LARGE = funnel("excursion_funnel_large", 3);
		// Both bridges go through block(), with the corner flag set only for corner_light_bridge.
		LIGHT_BRIDGE = block("light_bridge", false);
		CORNER_LIGHT_BRIDGE = block("corner_light_bridge", true);
		// Same metal values as most machines, but with requiresCorrectToolForDrops added to the
		// chain.
		PEDESTAL = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "portal_pedestal"),
			new PortalPedestalBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "portal_pedestal")))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape()));
	}

	/**
	 * Builds and registers one FizzlerBlock under the given path; FIZZLER and LETHAL_FIELD use it
	 * with lethal false and true, and otherwise get identical tool requirement, strength and shape
	 * flags.
	 */
	private static FizzlerBlock field(String name, boolean lethal) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name),
			new FizzlerBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name)))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape(), lethal));
	}

	/**
	 * Passes the diameter straight to FunnelBlock. For example, funnel("excursion_funnel_large",
	 * 3) registers justify_portal_gun:excursion_funnel_large built with 3.
	 */
	private static FunnelBlock funnel(String name, int diameter) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name),
			new FunnelBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name)))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape(), diameter));
	}

	/**
	 * Despite its name, this helper only builds light bridges: corner is forwarded as given, and
	 * the constructor's last argument is always true here.
	 */
	private static LightBridgeBlock block(String name, boolean corner) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name),
			new LightBridgeBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name)))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape(), corner, true));
	}

	/**
	 * The registry path comes from kind.id, so each ChamberDevice constant used here needs its own
	 * id to get a separate entry.
	 */
	private static ChamberDeviceBlock device(ChamberDevice kind) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
			new ChamberDeviceBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id)))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
	}

	/**
	 * Same pattern as device(), keyed by MoverKind.id; all four movers get identical properties
	 * and differ only through the kind passed to MoverBlock.
	 */
	private static MoverBlock mover(MoverKind kind) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
			new MoverBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id)))
				.mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
	}

	/**
	 * Decor uses 3/10 strength instead of the 4/12 used by device() and mover(), so decor blocks
	 * break faster.
	 */
	private static ChamberDecorBlock decor(ChamberDecor kind) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
			new ChamberDecorBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id)))
				.mapColor(MapColor.METAL).strength(3.0F, 10.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
	}

	/**
	 * The NPC blocks are the hardest here at 5/20 and, unlike most helpers, skip dynamicShape.
	 */
	private static CeilingNpcBlock npc(String id, boolean wheatley) {
		return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", id),
			new CeilingNpcBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", id)))
				.mapColor(MapColor.METAL).strength(5.0F, 20.0F).sound(SoundType.METAL).noOcclusion(), wheatley));
	}
	/**
	 * Creates one block-entity type per machine family, each listing the blocks it may attach to.
	 * The lists are read from the block fields, so this must run after blocks() has assigned them.
	 * Several types cover more than one block: ceiling_npc covers both NPCs, moving_platform
	 * covers four movers, and excursion_funnel covers all three funnels.
	 */
	public static void entities() {
		TURRET_FACTORY_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "turret_factory"),
			Platform.blockEntityType(TurretFactoryBlockEntity::new, TURRET_FACTORY));
		CEILING_NPC_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "ceiling_npc"),
			Platform.blockEntityType(CeilingNpcBlockEntity::new, GLADOS, WHEATLEY_BOSS));
		// Passes the whole VACUUM_TUBES array, so every tube kind shares this one type.
		VACUUM_TUBE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "vacuum_tube"),
			Platform.blockEntityType(VacuumTubeBlockEntity::new, VACUUM_TUBES));
		TUBE_PART_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "vactube_part"),
			Platform.blockEntityType(TubePartBlockEntity::new, TUBE_PART));
		// chamberDecor() and droppers() come from ModPortals; whatever blocks they return become
		// the valid blocks for these types.
		CHAMBER_DECOR_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "chamber_decor"),
			Platform.blockEntityType(ChamberDecorBlockEntity::new, chamberDecor()));
		RAIL_EMITTER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "light_rail_emitter"),
			Platform.blockEntityType(RailEmitterBlockEntity::new, RAIL_EMITTER));
		MOVER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "moving_platform"),
			Platform.blockEntityType(MoverBlockEntity::new, LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, TEST_CHAMBER_ELEVATOR));
		CHAMBER_DEVICE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "chamber_device"),
			Platform.blockEntityType(ChamberDeviceBlockEntity::new, STANDING_BUTTON, PORTAL_EMITTER, PORTAL_DOOR));
		FLOOR_BUTTON_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "floor_button"),
			Platform.blockEntityType(FloorButtonBlockEntity::new, FLOOR_BUTTON));
		ANTLINE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "indicator_lights"),
			Platform.blockEntityType(AntlineBlockEntity::new, ANTLINE));
		FAITH_PLATE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "faith_plate"),
			Platform.blockEntityType(FaithPlateBlockEntity::new, FAITH_PLATE));
		ITEM_DROPPER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "item_dropper"),
			Platform.blockEntityType(ItemDropperBlockEntity::new, droppers()));
		// FIZZLER and LETHAL_FIELD share the emancipation_grill type, so the lethal difference is
		// held by the block, not by a separate entity type.
		FIZZLER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "emancipation_grill"),
				Platform.blockEntityType(FizzlerBlockEntity::new, FIZZLER, LETHAL_FIELD));
		FUNNEL_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "excursion_funnel"),
				Platform.blockEntityType(FunnelBlockEntity::new, FUNNEL_SMALL, FUNNEL, FUNNEL_LARGE));
		PEDESTAL_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "portal_pedestal"),
			Platform.blockEntityType(PortalPedestalBlockEntity::new, PEDESTAL));
		BRIDGE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "light_bridge"),
			Platform.blockEntityType(LightBridgeBlockEntity::new, LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE));
	}
	/**
	 * Registers an item for each placeable block under that block's own registry key, read back
	 * with BuiltInRegistries.BLOCK.getKey. This only works after blocks() has registered the
	 * block. useBlockDescriptionPrefix makes each item use its block's translation key, so one
	 * name entry serves both.
	 */
	public static void items() {
		// Each item's setId key is built from the same block key as its registry entry, mirroring
		// the block pattern in blocks().
		for (var b : new Block[]{GLADOS, WHEATLEY_BOSS, TURRET_FACTORY})
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		// Tube blocks get VacuumTubeItem, a custom item class, instead of a plain BlockItem.
		for (var b : VACUUM_TUBES)
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new VacuumTubeItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(TEST_CHAMBER_ELEVATOR),
			new BlockItem(TEST_CHAMBER_ELEVATOR, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(TEST_CHAMBER_ELEVATOR)))));
		// Decor items follow whatever chamberDecor() returns, so any block added to that list also
		// gets an item here.
		for (var b : chamberDecor())
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		// Devices, movers other than the elevator, and the rail emitter all get plain BlockItems;
		// the elevator was registered just above.
		for (var b : new Block[]{STANDING_BUTTON, PORTAL_EMITTER, PORTAL_DOOR, LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, RAIL_EMITTER})
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		// Pairs FLOOR_BUTTON with its own FloorButtonItem class.
		Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(FLOOR_BUTTON), new FloorButtonItem(FLOOR_BUTTON, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(FLOOR_BUTTON)))));
		for (var b : new Block[]{PORTAL_SURFACE, NON_PORTAL_SURFACE})
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(ANTLINE), new BlockItem(ANTLINE, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(ANTLINE)))));
		Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(FAITH_PLATE), new BlockItem(FAITH_PLATE, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(FAITH_PLATE)))));
		// Like the decor loop, dropper items follow droppers(), and the funnel loop below follows
		// funnels().
		for (var b : droppers())
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		for (var field : new Block[]{FIZZLER, LETHAL_FIELD})
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(field), new BlockItem(field, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(field)))));
		for (var funnel : funnels())
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(funnel), new BlockItem(funnel, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(funnel)))));
		Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(PEDESTAL),
			new BlockItem(PEDESTAL, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(PEDESTAL)))));
		for (var b : new LightBridgeBlock[]{LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE})
			Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
		// The configurator is the only item here not tied to a block: it has its own path, no
		// block description prefix, and stacksTo(1) limits a stack to a single item.
		CONFIGURATOR = Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", "configurator"), new PortalConfiguratorItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", "configurator"))).stacksTo(1)));
	}
        /**
         * Registers one menu type per configurable family, plus server_settings, which has no
         * block in this file. Each type is built by Platform.screenType from a handler constructor
         * reference. No block field is read, so this does not depend on blocks().
         */
        public static void screens() {
		VACUUM_TUBE_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "vacuum_tube"), Platform.screenType(VacuumTubeScreenHandler::new));
		TURRET_FACTORY_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "turret_factory"), Platform.screenType(TurretFactoryScreenHandler::new));
		CHAMBER_DECOR_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "chamber_decor"), Platform.screenType(ChamberDecorScreenHandler::new));
		MOVER_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "moving_platform"), Platform.screenType(MoverScreenHandler::new));
		CHAMBER_DEVICE_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "chamber_device"), Platform.screenType(ChamberDeviceScreenHandler::new));
		FLOOR_BUTTON_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "floor_button"), Platform.screenType(FloorButtonScreenHandler::new));
		FAITH_PLATE_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "faith_plate"), Platform.screenType(FaithPlateScreenHandler::new));
		SERVER_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "server_settings"), Platform.screenType(PortalServerScreenHandler::new));
		ITEM_DROPPER_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "item_dropper"), Platform.screenType(ItemDropperScreenHandler::new));
		FIZZLER_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "emancipation_grill"), Platform.screenType(FizzlerScreenHandler::new));
 // Registered as excursion_funnel, the same path as the funnel block-entity type, which is allowed
 // because it is a different registry.
 FUNNEL_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "excursion_funnel"), Platform.screenType(FunnelScreenHandler::new));
		PEDESTAL_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "portal_pedestal"), Platform.screenType(PortalPedestalScreenHandler::new));
		// The light_bridge menu uses PortalBridgeScreenHandler, matching the path of the
		// light_bridge block-entity type.
		BRIDGE_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "light_bridge"), Platform.screenType(PortalBridgeScreenHandler::new));
	}

	/**
	 * Registers sound events. createVariableRangeEvent makes events whose audible range scales
	 * with playback volume. Each id serves as both the registry name and the event's sound
	 * location, which the client resolves through the namespace's sounds.json.
	 */
	public static void sounds() {
		Identifier factory = GameVersion.id("justify_portal_gun", "factory_assembly");
		FACTORY_ASSEMBLY = Platform.register(BuiltInRegistries.SOUND_EVENT, factory, SoundEvent.createVariableRangeEvent(factory));
		// The elevator, mover and chamber arrays are sized in ModPortals, and slot i gets the id
		// prefix_i. For example, a three-slot ELEVATOR_SOUNDS yields elevator_0, elevator_1 and
		// elevator_2.
		for (int i = 0; i < ELEVATOR_SOUNDS.length; i++) {
			Identifier id = GameVersion.id("justify_portal_gun", "elevator_" + i);
			ELEVATOR_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
		}
		for (int i = 0; i < MOVER_SOUNDS.length; i++) {
			Identifier id = GameVersion.id("justify_portal_gun", "mover_" + i);
			MOVER_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
		}
		for (int i = 0; i < CHAMBER_SOUNDS.length; i++) {
			Identifier id = GameVersion.id("justify_portal_gun", "chamber_" + i);
			CHAMBER_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
		}
		// Unlike the loops above, this runs a fixed six times, filling slots 0 to 5 with
		// floor_button_0 to floor_button_5, so FLOOR_BUTTON_SOUNDS needs at least six slots.
		for (int i = 0; i < 6; i++) {
			Identifier button = GameVersion.id("justify_portal_gun", "floor_button_" + i);
			FLOOR_BUTTON_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, button, SoundEvent.createVariableRangeEvent(button));
		}
		// Each remaining event is a single named id registered once and stored in its own field.
		Identifier id = GameVersion.id("justify_portal_gun", "light_bridge_step");
		BRIDGE_STEP = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
		// The funnel has separate loop events for forward and reversed flow, plus an enter sound
		// and a loop for a player inside it.
		Identifier forward = GameVersion.id("justify_portal_gun", "funnel_loop");
		FUNNEL_LOOP = Platform.register(BuiltInRegistries.SOUND_EVENT, forward, SoundEvent.createVariableRangeEvent(forward));
		Identifier reverse = GameVersion.id("justify_portal_gun", "funnel_reverse_loop");
		FUNNEL_REVERSE_LOOP = Platform.register(BuiltInRegistries.SOUND_EVENT, reverse, SoundEvent.createVariableRangeEvent(reverse));
		Identifier enter = GameVersion.id("justify_portal_gun", "funnel_player_enter");
		FUNNEL_PLAYER_ENTER = Platform.register(BuiltInRegistries.SOUND_EVENT, enter, SoundEvent.createVariableRangeEvent(enter));
		Identifier loop = GameVersion.id("justify_portal_gun", "funnel_player_loop");
		FUNNEL_PLAYER_LOOP = Platform.register(BuiltInRegistries.SOUND_EVENT, loop, SoundEvent.createVariableRangeEvent(loop));
	}
}
