/*
 * Registers the portal add-on's blocks, block entity types, items, menu types and sound events
 * with the game's built-in registries, storing each result in static fields that PortalBridges
 * gets by extending ModPortals. Every entry is keyed under the "justify_portal_gun" namespace
 * through GameVersion.id and handed to Platform.register, and the fields hold whatever that call
 * returns. The public methods share those fields, so their order matters: blocks() has to run
 * before entities() and items(), because block entity types are built from the stored block
 * objects and item ids are read back from the block registry with getKey. screens() and sounds()
 * read no block fields.
 */
package net.draviria.justifylasers.addon.portals.registry;

import net.draviria.justifylasers.block.AntlineBlock;
import net.draviria.justifylasers.block.CeilingNpcBlock;
import net.draviria.justifylasers.block.ChamberDecorBlock;
import net.draviria.justifylasers.block.ChamberDeviceBlock;
import net.draviria.justifylasers.block.FaithPlateBlock;
import net.draviria.justifylasers.block.FizzlerBlock;
import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.block.FunnelBlock;
import net.draviria.justifylasers.block.ItemDropperBlock;
import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.MoverBlock;
import net.draviria.justifylasers.block.PortalPedestalBlock;
import net.draviria.justifylasers.block.RailEmitterBlock;
import net.draviria.justifylasers.block.TubePartBlock;
import net.draviria.justifylasers.block.TurretFactoryBlock;
import net.draviria.justifylasers.block.VacuumTubeBlock;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.chamber.ChamberDecor;
import net.draviria.justifylasers.chamber.ChamberDevice;
import net.draviria.justifylasers.item.FloorButtonItem;
import net.draviria.justifylasers.item.PortalConfiguratorItem;
import net.draviria.justifylasers.item.VacuumTubeItem;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.screen.FunnelScreenHandler;
import net.draviria.justifylasers.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.screen.MoverScreenHandler;
import net.draviria.justifylasers.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.tube.TubeKind;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Holds no state of its own; every unqualified upper-case name assigned below resolves to a static
 * field reached through ModPortals, and all methods are static, so no instance is ever created.
 */
public final class PortalBridges extends ModPortals {

    /**
     * Each block's Properties gets setId with a ResourceKey built from the same identifier used as
     * its registry name, and the helpers below repeat that pairing; keeping the two strings
     * identical keeps the block's own key in step with its registry entry, so a rename must change
     * both. Most entries share MapColor.METAL, SoundType.METAL and strength(4.0F, 12.0F), that is
     * 4 for break time and 12 for explosion resistance.
     */
    public static void blocks() {
        // Uses noOcclusion without dynamicShape, unlike most blocks here.
        TURRET_FACTORY = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "turret_factory"), new TurretFactoryBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "turret_factory"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion()));
        // Both ceiling blocks are CeilingNpcBlock and differ only in the boolean that npc()
        // forwards; entities() later gives them one shared block entity type.
        GLADOS = npc("glados", false);
        WHEATLEY_BOSS = npc("wheatley_boss", true);
        // One block per TubeKind constant, stored at the constant's ordinal, so VACUUM_TUBES must
        // be at least TubeKind.values().length long or the store throws
        // ArrayIndexOutOfBoundsException. kind.id becomes the registry path, so two kinds with the
        // same id would ask for the same key.
        for (TubeKind kind : TubeKind.values()) {
            VACUUM_TUBES[kind.ordinal()] = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id), new VacuumTubeBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
        }
        // Registered after the tube loop with its own "vactube_part" path; items() registers no
        // item for this block.
        TUBE_PART = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "vactube_part"), new TubePartBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "vactube_part"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
        // The elevator goes through the same mover() helper as the lift, piston and arm below,
        // taking its path from MoverKind.ELEVATOR.id.
        TEST_CHAMBER_ELEVATOR = mover(MoverKind.ELEVATOR);
        // Each decor kind gets its own block instance whose path comes from the enum constant's id
        // field.
        SECURITY_CAMERA = decor(ChamberDecor.CAMERA);
        CHAMBER_SIGN = decor(ChamberDecor.SIGN);
        LAB_MONITOR = decor(ChamberDecor.MONITOR);
        LAB_MONITOR_ANGLED = decor(ChamberDecor.MONITOR_ANGLED);
        // Like the turret factory, this block uses noOcclusion but not dynamicShape.
        RAIL_EMITTER = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "light_rail_emitter"), new RailEmitterBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "light_rail_emitter"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion()));
        LIFT_PLATFORM = mover(MoverKind.LIFT);
        PISTON_LIFT = mover(MoverKind.PISTON);
        ARM_PANEL = mover(MoverKind.ARM);
        // The three chamber devices share ChamberDeviceBlock and are told apart only by the
        // ChamberDevice constant passed in.
        STANDING_BUTTON = device(ChamberDevice.BUTTON);
        PORTAL_EMITTER = device(ChamberDevice.EMITTER);
        PORTAL_DOOR = device(ChamberDevice.DOOR);
        // Slightly softer than most devices here: break time 3 and explosion resistance 10.
        FLOOR_BUTTON = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "floor_button"), new FloorButtonBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "floor_button"))).mapColor(MapColor.METAL).strength(3.0F, 10.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
        // A plain Block with no block entity; requiresCorrectToolForDrops means breaking it
        // without a suitable tool yields no drop. Strength 2 and resistance 6.
        PORTAL_SURFACE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "portal_surface"), new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "portal_surface"))).mapColor(MapColor.SNOW).strength(2.0F, 6.0F).sound(SoundType.STONE).requiresCorrectToolForDrops()));
        // Same shape as the portal surface but black, with metal sounds and strength 3 and
        // resistance 8.
        NON_PORTAL_SURFACE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "non_portal_surface"), new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "non_portal_surface"))).mapColor(MapColor.COLOR_BLACK).strength(3.0F, 8.0F).sound(SoundType.METAL).requiresCorrectToolForDrops()));
        // The single-argument strength(0.3F) sets both break time and explosion resistance to 0.3,
        // and noCollision lets entities pass through the block.
        ANTLINE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "indicator_lights"), new AntlineBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "indicator_lights"))).mapColor(MapColor.COLOR_CYAN).strength(0.3F).sound(SoundType.METAL).noOcclusion().noCollision()));
        FAITH_PLATE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "faith_plate"), new FaithPlateBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "faith_plate"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
        // This variant uses the ItemDropperBlock constructor without the trailing int; the two
        // variants below pass 1 and 3 to the other constructor.
        ITEM_DROPPER = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper"), new ItemDropperBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape()));
        ITEM_DROPPER_SMALL = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_small"), new ItemDropperBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_small"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), 1));
        ITEM_DROPPER_LARGE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_large"), new ItemDropperBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_large"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), 3));
        // Both grill blocks go through field(), differing only in the lethal flag, and later share
        // one block entity type.
        FIZZLER = field("emancipation_grill", false);
        LETHAL_FIELD = field("lethal_field", true);
        // The unsuffixed funnel gets diameter 2, between the small (1) and large (3) variants.
        FUNNEL = funnel("excursion_funnel", 2);
        FUNNEL_SMALL = funnel("excursion_funnel_small", 1);
        FUNNEL_LARGE = funnel("excursion_funnel_large", 3);
        // The straight and corner bridges are both LightBridgeBlock, told apart by the corner
        // flag.
        LIGHT_BRIDGE = block("light_bridge", false);
        CORNER_LIGHT_BRIDGE = block("corner_light_bridge", true);
        // Unlike the other single-instance device blocks above, the pedestal adds
        // requiresCorrectToolForDrops.
        PEDESTAL = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "portal_pedestal"), new PortalPedestalBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", "portal_pedestal"))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape()));
    }

    /**
     * Builds and registers a grill block under the given path; it adds
     * requiresCorrectToolForDrops, which the device, mover and decor helpers leave out. Example:
     * field("lethal_field", true) yields justify_portal_gun:lethal_field with lethal set.
     */
    private static FizzlerBlock field(String name, boolean lethal) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name), new FizzlerBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape(), lethal));
    }
    /**
     * Registers a funnel under the given path with the given diameter. Example:
     * funnel("excursion_funnel_small", 1) yields justify_portal_gun:excursion_funnel_small built
     * with diameter 1.
     */
    private static FunnelBlock funnel(String name, int diameter) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name), new FunnelBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape(), diameter));
    }

    /**
     * The corner flag is passed through as given, while the last constructor argument is true for
     * every block this helper makes.
     */
    private static LightBridgeBlock block(String name, boolean corner) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", name), new LightBridgeBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", name))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().dynamicShape(), corner, true));
    }

    /**
     * The registry path is kind.id, so every ChamberDevice id must differ from every other block
     * path in this namespace, or two blocks would ask for one key.
     */
    private static ChamberDeviceBlock device(ChamberDevice kind) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id), new ChamberDeviceBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
    }

    /**
     * Same pattern as device(), keyed by MoverKind.id; used for all four movers, including the
     * test chamber elevator.
     */
    private static MoverBlock mover(MoverKind kind) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id), new MoverBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id))).mapColor(MapColor.METAL).strength(4.0F, 12.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
    }

    /**
     * Decor blocks use strength 3 and resistance 10, lower than the 4 and 12 of the devices and
     * movers.
     */
    private static ChamberDecorBlock decor(ChamberDecor kind) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id), new ChamberDecorBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", kind.id))).mapColor(MapColor.METAL).strength(3.0F, 10.0F).sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
    }

    /**
     * The ceiling blocks are the toughest registered here, with break time 5 and explosion
     * resistance 20, and have no dynamicShape.
     */
    private static CeilingNpcBlock npc(String id, boolean wheatley) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", id), new CeilingNpcBlock(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", id))).mapColor(MapColor.METAL).strength(5.0F, 20.0F).sound(SoundType.METAL).noOcclusion(), wheatley));
    }

    /**
     * Builds block entity types from the block fields blocks() filled in, so calling this first
     * would hand null blocks to Platform.blockEntityType. A type may list several blocks, and
     * block entity ids live in their own registry, so reusing a block path such as
     * "turret_factory" does not clash with the block.
     */
    public static void entities() {
        TURRET_FACTORY_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "turret_factory"), Platform.blockEntityType(TurretFactoryBlockEntity::new, TURRET_FACTORY));
        // One type covers both ceiling blocks under the shared "ceiling_npc" id, which matches
        // neither block's own path.
        CEILING_NPC_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "ceiling_npc"), Platform.blockEntityType(CeilingNpcBlockEntity::new, GLADOS, WHEATLEY_BOSS));
        // Passes the whole tube array, whose slots the loop in blocks() fills one per TubeKind.
        VACUUM_TUBE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "vacuum_tube"), Platform.blockEntityType(VacuumTubeBlockEntity::new, VACUUM_TUBES));
        TUBE_PART_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "vactube_part"), Platform.blockEntityType(TubePartBlockEntity::new, TUBE_PART));
        // chamberDecor() is the same collection items() walks, so the blocks that get the decor
        // entity type are the ones that get decor items.
        CHAMBER_DECOR_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "chamber_decor"), Platform.blockEntityType(ChamberDecorBlockEntity::new, chamberDecor()));
        RAIL_EMITTER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "light_rail_emitter"), Platform.blockEntityType(RailEmitterBlockEntity::new, RAIL_EMITTER));
        // All four mover blocks, the elevator included, share the "moving_platform" type.
        MOVER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "moving_platform"), Platform.blockEntityType(MoverBlockEntity::new, LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, TEST_CHAMBER_ELEVATOR));
        CHAMBER_DEVICE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "chamber_device"), Platform.blockEntityType(ChamberDeviceBlockEntity::new, STANDING_BUTTON, PORTAL_EMITTER, PORTAL_DOOR));
        FLOOR_BUTTON_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "floor_button"), Platform.blockEntityType(FloorButtonBlockEntity::new, FLOOR_BUTTON));
        ANTLINE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "indicator_lights"), Platform.blockEntityType(AntlineBlockEntity::new, ANTLINE));
        FAITH_PLATE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "faith_plate"), Platform.blockEntityType(FaithPlateBlockEntity::new, FAITH_PLATE));
        // The plain, small and large droppers are gathered by droppers() and share one type.
        ITEM_DROPPER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "item_dropper"), Platform.blockEntityType(ItemDropperBlockEntity::new, droppers()));
        FIZZLER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "emancipation_grill"), Platform.blockEntityType(FizzlerBlockEntity::new, FIZZLER, LETHAL_FIELD));
        // The funnel type lists the small, default and large blocks in that order under the
        // default funnel's path.
        FUNNEL_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "excursion_funnel"), Platform.blockEntityType(FunnelBlockEntity::new, FUNNEL_SMALL, FUNNEL, FUNNEL_LARGE));
        PEDESTAL_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "portal_pedestal"), Platform.blockEntityType(PortalPedestalBlockEntity::new, PEDESTAL));
        BRIDGE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, GameVersion.id("justify_portal_gun", "light_bridge"), Platform.blockEntityType(LightBridgeBlockEntity::new, LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE));
    }

    /**
     * Each block item's id is read back with BuiltInRegistries.BLOCK.getKey, so it always equals
     * its block's path, and useBlockDescriptionPrefix makes the item use the block's translation
     * key instead of an item key. getKey needs the block to be registered already, which is why
     * blocks() must run first.
     */
    public static void items() {
        for (Block b : new Block[]{GLADOS, WHEATLEY_BOSS, TURRET_FACTORY}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        // Tube blocks get VacuumTubeItem rather than a plain BlockItem, one per slot of
        // VACUUM_TUBES.
        for (VacuumTubeBlock block : VACUUM_TUBES) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new VacuumTubeItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block)))));
        }
        // The elevator gets its plain BlockItem here, apart from the other three movers handled in
        // the loop below.
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(TEST_CHAMBER_ELEVATOR), new BlockItem(TEST_CHAMBER_ELEVATOR, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(TEST_CHAMBER_ELEVATOR)))));
        for (ChamberDecorBlock b : chamberDecor()) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        // Devices, the remaining movers and the rail emitter all get plain BlockItems keyed by
        // their block paths.
        for (Block b : new Block[]{STANDING_BUTTON, PORTAL_EMITTER, PORTAL_DOOR, LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, RAIL_EMITTER}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        // The floor button uses its own FloorButtonItem subclass instead of BlockItem.
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(FLOOR_BUTTON), new FloorButtonItem(FLOOR_BUTTON, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(FLOOR_BUTTON)))));
        for (Block b : new Block[]{PORTAL_SURFACE, NON_PORTAL_SURFACE}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(ANTLINE), new BlockItem(ANTLINE, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(ANTLINE)))));
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(FAITH_PLATE), new BlockItem(FAITH_PLATE, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(FAITH_PLATE)))));
        // Iterates droppers(), the same collection that entities() hands to the dropper block
        // entity type.
        for (ItemDropperBlock b : droppers()) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        for (Block field : new Block[]{FIZZLER, LETHAL_FIELD}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(field), new BlockItem(field, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(field)))));
        }
        // funnels() provides the blocks here, while entities() names the three funnel fields
        // directly.
        for (FunnelBlock funnel : funnels()) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(funnel), new BlockItem(funnel, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(funnel)))));
        }
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(PEDESTAL), new BlockItem(PEDESTAL, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(PEDESTAL)))));
        for (LightBridgeBlock block : new LightBridgeBlock[]{LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix().setId(ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block)))));
        }
        // The only item not tied to a block: it has its own "configurator" id, no block
        // description prefix, and stacksTo(1) limits each stack to one.
        CONFIGURATOR = Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", "configurator"), new PortalConfiguratorItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", "configurator"))).stacksTo(1)));
    }

    /**
     * Registers menu types by path; most paths equal the matching block entity id, such as
     * "excursion_funnel", while "server_settings" has no block entity counterpart here.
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
        FUNNEL_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "excursion_funnel"), Platform.screenType(FunnelScreenHandler::new));
        PEDESTAL_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "portal_pedestal"), Platform.screenType(PortalPedestalScreenHandler::new));
        BRIDGE_SCREEN = Platform.register(BuiltInRegistries.MENU, GameVersion.id("justify_portal_gun", "light_bridge"), Platform.screenType(PortalBridgeScreenHandler::new));
    }

    /**
     * Every sound uses createVariableRangeEvent, whose audible range follows the volume it is
     * played at instead of a fixed distance.
     */
    public static void sounds() {
        Identifier factory = GameVersion.id("justify_portal_gun", "factory_assembly");
        FACTORY_ASSEMBLY = Platform.register(BuiltInRegistries.SOUND_EVENT, factory, SoundEvent.createVariableRangeEvent(factory));
        // The array length decides how many numbered sounds exist; with a length of 3 the ids are
        // elevator_0, elevator_1 and elevator_2, and each needs a matching sound definition to be
        // heard.
        for (int i = 0; i < ELEVATOR_SOUNDS.length; i++) {
            Identifier id = GameVersion.id("justify_portal_gun", "elevator_" + i);
            ELEVATOR_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        // Same numbering scheme as the elevator loop, with a "mover_" prefix and MOVER_SOUNDS
        // setting the count.
        for (int i = 0; i < MOVER_SOUNDS.length; i++) {
            Identifier id = GameVersion.id("justify_portal_gun", "mover_" + i);
            MOVER_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        // Same scheme again with a "chamber_" prefix, counted by CHAMBER_SOUNDS.length.
        for (int i = 0; i < CHAMBER_SOUNDS.length; i++) {
            Identifier id = GameVersion.id("justify_portal_gun", "chamber_" + i);
            CHAMBER_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        // The bound is a fixed 6 instead of the array length, so FLOOR_BUTTON_SOUNDS must hold at
        // least six slots or the store throws ArrayIndexOutOfBoundsException; this yields
        // floor_button_0 through floor_button_5.
        for (int i = 0; i < 6; i++) {
            Identifier button = GameVersion.id("justify_portal_gun", "floor_button_" + i);
            FLOOR_BUTTON_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, button, SoundEvent.createVariableRangeEvent(button));
        }
        // The name id can be declared here because each loop's id was scoped to its loop body and
        // no longer exists.
        Identifier id = GameVersion.id("justify_portal_gun", "light_bridge_step");
        BRIDGE_STEP = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        // The funnel's forward and reverse loops are separate events, each registered under its
        // own path.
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
