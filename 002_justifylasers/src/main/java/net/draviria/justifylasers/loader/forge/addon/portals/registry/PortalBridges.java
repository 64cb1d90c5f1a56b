/*
 * Creates the Portal addon's blocks, block entity types, items, menu types and sound events,
 * registers each one in Minecraft's built-in registries, and stores each result in static fields
 * this class inherits. blocks() builds each block with its physical properties. entities() then
 * ties block entity types to those block fields. items() takes each block item's id from the block
 * registry's key for that block, screens() registers menu types, and sounds() registers sound
 * events under ids built from fixed names and indexes. entities() and items() read the block
 * fields that blocks() fills, so blocks() has to run before either of them; screens() and sounds()
 * read no block fields. Every id is built under the justify_portal_gun namespace through
 * GameVersion.id.
 */
package net.draviria.justifylasers.loader.forge.addon.portals.registry;

import net.draviria.justifylasers.loader.forge.block.AntlineBlock;
import net.draviria.justifylasers.loader.forge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.forge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.forge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.forge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.forge.block.FizzlerBlock;
import net.draviria.justifylasers.loader.forge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.forge.block.FunnelBlock;
import net.draviria.justifylasers.loader.forge.block.ItemDropperBlock;
import net.draviria.justifylasers.loader.forge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.forge.block.MoverBlock;
import net.draviria.justifylasers.loader.forge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.forge.block.RailEmitterBlock;
import net.draviria.justifylasers.loader.forge.block.TubePartBlock;
import net.draviria.justifylasers.loader.forge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.forge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.forge.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.forge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.forge.item.FloorButtonItem;
import net.draviria.justifylasers.loader.forge.item.PortalConfiguratorItem;
import net.draviria.justifylasers.loader.forge.item.VacuumTubeItem;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FunnelScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.loader.forge.tube.TubeKind;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers the Portal addon's blocks, block entities, items, screens and sounds.
 */
public final class PortalBridges extends ModPortals {
    /**
     * Fills every block field used later by entities() and items(). Most blocks share the same
     * base: metal map colour, metal sound, hardness 4 and blast resistance 12. Repeated shapes go
     * through the private helpers below, which differ only in the block class and the extra
     * constructor argument. Two blocks depart from the base: the surface blocks are plain Block
     * instances, and the indicator lights are weaker and have no collision.
     */
    public static void blocks() {
        // strength(4F, 12F) sets hardness 4 and blast resistance 12. noOcclusion() means the block
        // does not hide the faces of neighbouring blocks, which keeps its non-cube model from
        // leaving see-through gaps.
        TURRET_FACTORY = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "turret_factory"),
                new TurretFactoryBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion()));
        // The boolean goes straight to CeilingNpcBlock as its wheatley flag: false here and true
        // for WHEATLEY_BOSS. Both blocks later share CEILING_NPC_ENTITY.
        GLADOS = npc("glados", false);
        WHEATLEY_BOSS = npc("wheatley_boss", true);

        // Registers one block per TubeKind under the kind's own id and stores it at the kind's
        // ordinal. The first constant lands at index 0, the second at index 1, and so on.
        // VACUUM_TUBES therefore needs at least TubeKind.values().length slots. items() walks the
        // whole array and expects every slot to be filled here.
        for (TubeKind tube : TubeKind.values()) {
            VACUUM_TUBES[tube.ordinal()] = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", tube.id),
                    new VacuumTubeBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(4F, 12F)
                            .sound(SoundType.METAL).noOcclusion().dynamicShape(), tube));
        }
        // Uses the same properties as the tubes, including dynamicShape(), which tells the game
        // the collision shape can vary with block state instead of being cached. No item is
        // registered for this block in items().
        TUBE_PART = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "vactube_part"),
                new TubePartBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape()));

        // mover() differs only by kind. The elevator and the three movers below all share
        // MOVER_ENTITY and MOVER_SCREEN.
        TEST_CHAMBER_ELEVATOR = mover(MoverKind.ELEVATOR);
        // decor() uses a softer strength (3, 10) than most blocks here. All four decor kinds end
        // up in the chamberDecor() set that entities() and items() read.
        SECURITY_CAMERA = decor(ChamberDecor.CAMERA);
        CHAMBER_SIGN = decor(ChamberDecor.SIGN);
        LAB_MONITOR = decor(ChamberDecor.MONITOR);
        LAB_MONITOR_ANGLED = decor(ChamberDecor.MONITOR_ANGLED);

        // Unlike most blocks here, it has no dynamicShape(), so its shape is treated as fixed per
        // state.
        RAIL_EMITTER = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "light_rail_emitter"),
                new RailEmitterBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion()));

        LIFT_PLATFORM = mover(MoverKind.LIFT);
        PISTON_LIFT = mover(MoverKind.PISTON);
        ARM_PANEL = mover(MoverKind.ARM);

        // The three ChamberDevice kinds share CHAMBER_DEVICE_ENTITY.
        STANDING_BUTTON = device(ChamberDevice.BUTTON);
        PORTAL_EMITTER = device(ChamberDevice.EMITTER);

        PORTAL_DOOR = device(ChamberDevice.DOOR);

        // A softer strength (3, 10) than most blocks here. Its item is the dedicated
        // FloorButtonItem rather than a plain BlockItem.
        FLOOR_BUTTON = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "floor_button"),
                new FloorButtonBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(3F, 10F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape()));

        // A plain Block with no subclass, so its behaviour comes entirely from these properties.
        // requiresCorrectToolForDrops() means it drops nothing when mined without a suitable tool.
        PORTAL_SURFACE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "portal_surface"),
                new Block(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.SNOW).strength(2F, 6F)
                        .sound(SoundType.STONE).requiresCorrectToolForDrops()));
        // Also a plain Block, set apart from the portal surface only by black map colour, metal
        // sound and the higher strength of 3 and 8.
        NON_PORTAL_SURFACE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "non_portal_surface"),
                new Block(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_BLACK).strength(3F, 8F)
                        .sound(SoundType.METAL).requiresCorrectToolForDrops()));
        // The single-argument strength(0.3F) sets both hardness and blast resistance to 0.3.
        // noCollission() lets entities pass through, so the block acts only as a visual strip.
        ANTLINE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "indicator_lights"),
                new AntlineBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_CYAN).strength(0.3F)
                        .sound(SoundType.METAL).noOcclusion().noCollission()));

        FAITH_PLATE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "faith_plate"),
                new FaithPlateBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape()));

        // Uses the constructor without a count argument. The small and large variants below pass 1
        // and 3 explicitly.
        ITEM_DROPPER = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper"),
                new ItemDropperBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape()));
        ITEM_DROPPER_SMALL = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_small"),
                new ItemDropperBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(), 1));
        ITEM_DROPPER_LARGE = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "item_dropper_large"),
                new ItemDropperBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(), 3));

        // field() passes the lethal flag to FizzlerBlock. Both variants share FIZZLER_ENTITY and
        // FIZZLER_SCREEN.
        FIZZLER = field("emancipation_grill", false);
        LETHAL_FIELD = field("lethal_field", true);

        // The size goes straight to FunnelBlock. The unsuffixed id takes 2, and the small and
        // large variants take 1 and 3.
        FUNNEL = funnel("excursion_funnel", 2);
        FUNNEL_SMALL = funnel("excursion_funnel_small", 1);
        FUNNEL_LARGE = funnel("excursion_funnel_large", 3);

        // block() builds light bridges. The flag picks the corner variant, and both share
        // BRIDGE_ENTITY.
        LIGHT_BRIDGE = block("light_bridge", false);
        CORNER_LIGHT_BRIDGE = block("corner_light_bridge", true);

        // One of the few blocks here that needs the correct tool to drop.
        PEDESTAL = Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", "portal_pedestal"),
                new PortalPedestalBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .requiresCorrectToolForDrops().sound(SoundType.METAL)
                        .noOcclusion().dynamicShape()));
    }

    /** Registers a light bridge; {@code corner} selects the corner variant. */
    private static LightBridgeBlock block(String id, boolean corner) {
        // Passes corner through unchanged. The third LightBridgeBlock argument is always true from
        // this helper.
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", id),
                new LightBridgeBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(),
                        corner, true));
    }

    /** Registers an excursion funnel of the given diameter. */
    private static FunnelBlock funnel(String id, int size) {
        // Passes size through unchanged, so the caller alone decides the funnel's size.
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", id),
                new FunnelBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(),
                        size));
    }

    /** Registers a grill; {@code lethal} selects the lethal field. */
    private static FizzlerBlock field(String id, boolean lethal) {
        // Same properties as the other tool-gated blocks; only the lethal flag differs between the
        // two callers.
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", id),
                new FizzlerBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .requiresCorrectToolForDrops()
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(), lethal));
    }

    /** Registers a chamber device of the given kind. */
    private static ChamberDeviceBlock device(ChamberDevice kind) {
        // The block id comes from kind.id, so each ChamberDevice constant can be registered only
        // once.
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
                new ChamberDeviceBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
    }

    /** Registers a moving platform of the given kind. */
    private static MoverBlock mover(MoverKind kind) {
        // The block id comes from kind.id, so calling this twice with the same MoverKind would
        // register the same id twice.
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
                new MoverBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(4F, 12F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
    }

    /** Registers a chamber decoration of the given kind. */
    private static ChamberDecorBlock decor(ChamberDecor kind) {
        // Uses strength (3, 10), which is softer than mover() and device().
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", kind.id),
                new ChamberDecorBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(3F, 10F)
                        .sound(SoundType.METAL).noOcclusion().dynamicShape(), kind));
    }

    /**
     * Builds a ceiling NPC block with higher strength (5, 20) than any other block here. It has no
     * dynamicShape(), and the wheatley flag goes straight to the constructor.
     */
    private static CeilingNpcBlock npc(String id, boolean wheatley) {
        return Platform.register(BuiltInRegistries.BLOCK, GameVersion.id("justify_portal_gun", id),
                new CeilingNpcBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(5F, 20F)
                        .sound(SoundType.METAL).noOcclusion(), wheatley));
    }

    /**
     * Binds each block entity constructor to the block fields it belongs to through
     * Platform.blockEntityType. It reads the fields set by blocks(), so it must run after that
     * method. Several types cover more than one block, which lets variants of one device share a
     * single block entity class.
     */
    public static void entities() {
        TURRET_FACTORY_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "turret_factory"),
                Platform.blockEntityType(TurretFactoryBlockEntity::new, TURRET_FACTORY));
        // One type covers both ceiling NPC blocks. The flag given to each block in npc() is what
        // tells them apart.
        CEILING_NPC_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "ceiling_npc"),
                Platform.blockEntityType(CeilingNpcBlockEntity::new, GLADOS, WHEATLEY_BOSS));
        // The whole VACUUM_TUBES array is passed at once, so every TubeKind block shares this one
        // type.
        VACUUM_TUBE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "vacuum_tube"),
                Platform.blockEntityType(VacuumTubeBlockEntity::new, VACUUM_TUBES));
        // The id repeats the block id "vactube_part". This causes no conflict, because block
        // entity types have their own registry.
        TUBE_PART_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "vactube_part"),
                Platform.blockEntityType(TubePartBlockEntity::new, TUBE_PART));
        // Takes its blocks from chamberDecor(), the same call items() loops over.
        CHAMBER_DECOR_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "chamber_decor"),
                Platform.blockEntityType(ChamberDecorBlockEntity::new, chamberDecor()));
        RAIL_EMITTER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "light_rail_emitter"),
                Platform.blockEntityType(RailEmitterBlockEntity::new, RAIL_EMITTER));
        // All four MoverBlock instances share this type, including the elevator that items()
        // registers separately.
        MOVER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "moving_platform"),
                Platform.blockEntityType(MoverBlockEntity::new,
                        LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, TEST_CHAMBER_ELEVATOR));
        // Covers the three ChamberDevice kinds registered in blocks().
        CHAMBER_DEVICE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "chamber_device"),
                Platform.blockEntityType(ChamberDeviceBlockEntity::new,
                        STANDING_BUTTON, PORTAL_EMITTER, PORTAL_DOOR));
        FLOOR_BUTTON_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "floor_button"),
                Platform.blockEntityType(FloorButtonBlockEntity::new, FLOOR_BUTTON));
        ANTLINE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "indicator_lights"),
                Platform.blockEntityType(AntlineBlockEntity::new, ANTLINE));
        FAITH_PLATE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "faith_plate"),
                Platform.blockEntityType(FaithPlateBlockEntity::new, FAITH_PLATE));
        // Takes its blocks from droppers(), the same call items() loops over to register the
        // dropper items.
        ITEM_DROPPER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "item_dropper"),
                Platform.blockEntityType(ItemDropperBlockEntity::new, droppers()));
        // shared by the fizzler and the lethal field
        FIZZLER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "emancipation_grill"),
                Platform.blockEntityType(FizzlerBlockEntity::new, FIZZLER, LETHAL_FIELD));
        // shared by all three funnel sizes
        FUNNEL_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "excursion_funnel"),
                Platform.blockEntityType(FunnelBlockEntity::new,
                        FUNNEL_SMALL, FUNNEL, FUNNEL_LARGE));
        // Only the pedestal block uses this type.
        PEDESTAL_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "portal_pedestal"),
                Platform.blockEntityType(PortalPedestalBlockEntity::new, PEDESTAL));
        // Both the straight and the corner bridge share this type.
        BRIDGE_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "light_bridge"),
                Platform.blockEntityType(LightBridgeBlockEntity::new,
                        LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE));
    }

    /**
     * Registers items. Each block item reuses its block's registry key as the item id, so every
     * block item carries exactly the block's id. BuiltInRegistries.BLOCK.getKey reads the block
     * registry, so blocks() must have run first. Only the tubes and the floor button use item
     * subclasses; every other block gets a plain BlockItem.
     */
    public static void items() {
        // The two NPC blocks and the turret factory get plain BlockItems with default properties.
        for (Block block : new Block[]{GLADOS, WHEATLEY_BOSS, TURRET_FACTORY}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
        }
        // Every tube kind gets a VacuumTubeItem instead of a plain BlockItem.
        for (VacuumTubeBlock tube : VACUUM_TUBES) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(tube), new VacuumTubeItem(tube, new Item.Properties()));
        }
        // The elevator is registered on its own. The other three movers come in the loop below.
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(TEST_CHAMBER_ELEVATOR),
                new BlockItem(TEST_CHAMBER_ELEVATOR, new Item.Properties()));
        // Loops over the same chamberDecor() blocks that CHAMBER_DECOR_ENTITY was built from.
        for (ChamberDecorBlock block : chamberDecor()) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
        }
        // Groups the device blocks, the three remaining movers and the rail emitter, because each
        // needs only a plain BlockItem.
        for (Block part : new Block[]{STANDING_BUTTON, PORTAL_EMITTER, PORTAL_DOOR,
                LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, RAIL_EMITTER}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(part), new BlockItem(part, new Item.Properties()));
        }
        // The floor button uses FloorButtonItem, so item-side behaviour lives there rather than in
        // BlockItem.
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(FLOOR_BUTTON), new FloorButtonItem(FLOOR_BUTTON, new Item.Properties()));
        // Both surface blocks get plain BlockItems.
        for (Block surface : new Block[]{PORTAL_SURFACE, NON_PORTAL_SURFACE}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(surface), new BlockItem(surface, new Item.Properties()));
        }
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(ANTLINE), new BlockItem(ANTLINE, new Item.Properties()));
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(FAITH_PLATE),
                new BlockItem(FAITH_PLATE, new Item.Properties()));
        // One item per block that droppers() returns.
        for (ItemDropperBlock dropper : droppers()) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(dropper),
                    new BlockItem(dropper, new Item.Properties()));
        }
        // Both the grill and the lethal field get plain BlockItems.
        for (Block grill : new Block[]{FIZZLER, LETHAL_FIELD}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(grill),
                    new BlockItem(grill, new Item.Properties()));
        }
        // One item per block that funnels() returns.
        for (FunnelBlock funnel : funnels()) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(funnel),
                    new BlockItem(funnel, new Item.Properties()));
        }
        Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(PEDESTAL),
                new BlockItem(PEDESTAL, new Item.Properties()));
        // Both bridge variants get plain BlockItems.
        for (LightBridgeBlock bridge : new LightBridgeBlock[]{LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE}) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(bridge),
                    new BlockItem(bridge, new Item.Properties()));
        }
        // The only item here not tied to a block, so it gets its own id. stacksTo(1) limits each
        // stack to a single configurator.
        CONFIGURATOR = Platform.register(BuiltInRegistries.ITEM, GameVersion.id("justify_portal_gun", "configurator"), new PortalConfiguratorItem(new Item.Properties().stacksTo(1)));
    }

    /**
     * Registers one menu type per screen handler constructor through Platform.screenType. Most ids
     * repeat the matching block entity id, which is allowed because menus have their own registry.
     * "server_settings" matches no block entity registered here.
     */
    public static void screens() {
        VACUUM_TUBE_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "vacuum_tube"),
                Platform.screenType(VacuumTubeScreenHandler::new));
        TURRET_FACTORY_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "turret_factory"),
                Platform.screenType(TurretFactoryScreenHandler::new));
        CHAMBER_DECOR_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "chamber_decor"),
                Platform.screenType(ChamberDecorScreenHandler::new));
        MOVER_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "moving_platform"),
                Platform.screenType(MoverScreenHandler::new));
        CHAMBER_DEVICE_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "chamber_device"),
                Platform.screenType(ChamberDeviceScreenHandler::new));
        FLOOR_BUTTON_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "floor_button"),
                Platform.screenType(FloorButtonScreenHandler::new));
        FAITH_PLATE_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "faith_plate"),
                Platform.screenType(FaithPlateScreenHandler::new));
        // The only menu here whose id does not repeat a block entity id from entities().
        SERVER_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "server_settings"),
                Platform.screenType(PortalServerScreenHandler::new));
        ITEM_DROPPER_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "item_dropper"),
                Platform.screenType(ItemDropperScreenHandler::new));
        FIZZLER_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "emancipation_grill"),
                Platform.screenType(FizzlerScreenHandler::new));
        FUNNEL_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "excursion_funnel"),
                Platform.screenType(FunnelScreenHandler::new));
        PEDESTAL_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "portal_pedestal"),
                Platform.screenType(PortalPedestalScreenHandler::new));
        // Registered as "light_bridge" but built from PortalBridgeScreenHandler.
        BRIDGE_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "light_bridge"),
                Platform.screenType(PortalBridgeScreenHandler::new));
    }

    /**
     * Registers sound events. Each ResourceLocation serves as both the registry key and the
     * event's sound location, so the sound definitions must use the same names.
     * createVariableRangeEvent makes the audible range grow with the volume it is played at.
     */
    public static void sounds() {
        ResourceLocation assembly = GameVersion.id("justify_portal_gun", "factory_assembly");
        FACTORY_ASSEMBLY = Platform.register(BuiltInRegistries.SOUND_EVENT, assembly, SoundEvent.createVariableRangeEvent(assembly));
        // The ids come from the index. Three slots would give elevator_0, elevator_1 and
        // elevator_2. The count comes from the array length, so resizing ELEVATOR_SOUNDS changes
        // how many ids are registered.
        for (int i = 0; i < ELEVATOR_SOUNDS.length; i++) {
            ResourceLocation id = GameVersion.id("justify_portal_gun", "elevator_" + i);
            ELEVATOR_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        // Same scheme as above: MOVER_SOUNDS.length decides how many ids from mover_0 upwards are
        // registered.
        for (int i = 0; i < MOVER_SOUNDS.length; i++) {
            ResourceLocation id = GameVersion.id("justify_portal_gun", "mover_" + i);
            MOVER_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        // Same scheme, with chamber_ ids numbered from 0 up to CHAMBER_SOUNDS.length minus one.
        for (int i = 0; i < CHAMBER_SOUNDS.length; i++) {
            ResourceLocation id = GameVersion.id("justify_portal_gun", "chamber_" + i);
            CHAMBER_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        // The bound here is a fixed 6 rather than the array length. This registers floor_button_0
        // through floor_button_5, and FLOOR_BUTTON_SOUNDS must have at least six slots, or the
        // assignment throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 6; i++) {
            ResourceLocation id = GameVersion.id("justify_portal_gun", "floor_button_" + i);
            FLOOR_BUTTON_SOUNDS[i] = Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
        ResourceLocation step = GameVersion.id("justify_portal_gun", "light_bridge_step");
        BRIDGE_STEP = Platform.register(BuiltInRegistries.SOUND_EVENT, step, SoundEvent.createVariableRangeEvent(step));
        // The local names differ from the paths: loop becomes funnel_loop, reverse becomes
        // funnel_reverse_loop and enter becomes funnel_player_enter.
        ResourceLocation loop = GameVersion.id("justify_portal_gun", "funnel_loop");
        FUNNEL_LOOP = Platform.register(BuiltInRegistries.SOUND_EVENT, loop, SoundEvent.createVariableRangeEvent(loop));
        ResourceLocation reverse = GameVersion.id("justify_portal_gun", "funnel_reverse_loop");
        FUNNEL_REVERSE_LOOP = Platform.register(BuiltInRegistries.SOUND_EVENT, reverse, SoundEvent.createVariableRangeEvent(reverse));
        ResourceLocation enter = GameVersion.id("justify_portal_gun", "funnel_player_enter");
        FUNNEL_PLAYER_ENTER = Platform.register(BuiltInRegistries.SOUND_EVENT, enter, SoundEvent.createVariableRangeEvent(enter));
        // The variable is named humming, but the id path is funnel_player_loop.
        ResourceLocation humming = GameVersion.id("justify_portal_gun", "funnel_player_loop");
        FUNNEL_PLAYER_LOOP = Platform.register(BuiltInRegistries.SOUND_EVENT, humming, SoundEvent.createVariableRangeEvent(humming));
    }
}
