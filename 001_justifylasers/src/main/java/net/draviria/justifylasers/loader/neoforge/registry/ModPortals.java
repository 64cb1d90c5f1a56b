/*
 * Holds block, block entity, menu, entity, item and sound handles as public static fields for
 * reading by name. They start as null or as fixed-length arrays of null slots. The class assigns
 * none of its non-final fields, so a read before they are set from outside yields null. Most
 * device kinds pair one or more block fields with a single block entity type and often one menu
 * type. Four static helpers bundle related fields into ordered collections: guns() and funnels()
 * drop unset entries, while chamberDecor() and droppers() pass nulls through.
 */
package net.draviria.justifylasers.loader.neoforge.registry;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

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
import net.draviria.justifylasers.loader.neoforge.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.block.PortalLaserReceiverBlock;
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
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.CarriedBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.neoforge.entity.RadioEntity;
import net.draviria.justifylasers.loader.neoforge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FunnelScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserReceiverScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.TagGunScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.loader.neoforge.tube.TubeKind;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The class is abstract with a protected constructor, so it cannot be instantiated directly, only
 * subclassed. Every member is static, so a subclass gains no instance state from it.
 */
public abstract class ModPortals {

    public static TurretFactoryBlock TURRET_FACTORY;
    public static BlockEntityType<TurretFactoryBlockEntity> TURRET_FACTORY_ENTITY;
    public static MenuType<TurretFactoryScreenHandler> TURRET_FACTORY_SCREEN;
    /**
     * The array is fixed at two slots. The final modifier pins only the array reference: its
     * elements stay null until written and can be replaced at any time.
     */
    public static final PortalLaserEmitterBlock[] PORTAL_LASER_EMITTERS = new PortalLaserEmitterBlock[2];
    /**
     * Four slots, each null until filled. Only one block entity type and one menu type are
     * declared below for the emitter slots, and one of each for the receiver slots, rather than
     * one per slot.
     */
    public static final PortalLaserReceiverBlock[] PORTAL_LASER_RECEIVERS = new PortalLaserReceiverBlock[4];

    public static BlockEntityType<LaserEmitterBlockEntity> PORTAL_LASER_EMITTER_ENTITY;
    public static BlockEntityType<LaserReceiverBlockEntity> PORTAL_LASER_RECEIVER_ENTITY;

    public static MenuType<LaserEmitterScreenHandler> PORTAL_LASER_EMITTER_SCREEN;
    public static MenuType<LaserReceiverScreenHandler> PORTAL_LASER_RECEIVER_SCREEN;

    public static EntityType<ReflectionCubeEntity> REFLECTION_CUBE;

    public static Item REFLECTION_CUBE_ITEM;
    /**
     * The array is sized from TubeKind.values() when the class initialises, so it has exactly one
     * slot per TubeKind constant. Any index from 0 to TubeKind.values().length - 1, which covers
     * every ordinal, is in range, and adding a constant grows the array.
     */
    public static final VacuumTubeBlock[] VACUUM_TUBES = new VacuumTubeBlock[TubeKind.values().length];
    public static TubePartBlock TUBE_PART;

    public static BlockEntityType<VacuumTubeBlockEntity> VACUUM_TUBE_ENTITY;
    public static BlockEntityType<TubePartBlockEntity> TUBE_PART_ENTITY;

    public static MenuType<VacuumTubeScreenHandler> VACUUM_TUBE_SCREEN;
    /**
     * Four fields share the ChamberDecorBlock type, and the single block entity type and menu type
     * that follow serve all of them.
     */
    public static ChamberDecorBlock SECURITY_CAMERA;
    public static ChamberDecorBlock CHAMBER_SIGN;
    public static ChamberDecorBlock LAB_MONITOR;
    public static ChamberDecorBlock LAB_MONITOR_ANGLED;
    public static BlockEntityType<ChamberDecorBlockEntity> CHAMBER_DECOR_ENTITY;
    public static MenuType<ChamberDecorScreenHandler> CHAMBER_DECOR_SCREEN;

    /**
     * Builds a new four-element array on each call, in the order SECURITY_CAMERA, CHAMBER_SIGN,
     * LAB_MONITOR, LAB_MONITOR_ANGLED. Nothing is filtered, so an unset field appears as a null
     * element and the length is always four. Writing into the result leaves the fields unchanged.
     */
    public static ChamberDecorBlock[] chamberDecor() {
        return new ChamberDecorBlock[]{SECURITY_CAMERA, CHAMBER_SIGN, LAB_MONITOR, LAB_MONITOR_ANGLED};
    }
    /**
     * Three sound slots, null until filled. The later sound arrays, with two, eight and six slots,
     * follow the same rule: fixed length, replaceable elements.
     */
    public static final SoundEvent[] ELEVATOR_SOUNDS = new SoundEvent[3];
    public static RailEmitterBlock RAIL_EMITTER;
    public static BlockEntityType<RailEmitterBlockEntity> RAIL_EMITTER_ENTITY;

    /**
     * Four MoverBlock fields share the single MOVER_ENTITY block entity type and MOVER_SCREEN menu
     * declared after them.
     */
    public static MoverBlock LIFT_PLATFORM;
    public static MoverBlock PISTON_LIFT;

    public static MoverBlock ARM_PANEL;
    public static MoverBlock TEST_CHAMBER_ELEVATOR;

    public static BlockEntityType<MoverBlockEntity> MOVER_ENTITY;
    public static MenuType<MoverScreenHandler> MOVER_SCREEN;
    public static final SoundEvent[] MOVER_SOUNDS = new SoundEvent[2];

    public static SoundEvent FACTORY_ASSEMBLY;
    /**
     * Three ChamberDeviceBlock fields share one block entity type, one menu type and the
     * eight-slot CHAMBER_SOUNDS array declared after them.
     */
    public static ChamberDeviceBlock STANDING_BUTTON;
    public static ChamberDeviceBlock PORTAL_EMITTER;
    public static ChamberDeviceBlock PORTAL_DOOR;

    public static BlockEntityType<ChamberDeviceBlockEntity> CHAMBER_DEVICE_ENTITY;

    public static MenuType<ChamberDeviceScreenHandler> CHAMBER_DEVICE_SCREEN;
    public static final SoundEvent[] CHAMBER_SOUNDS = new SoundEvent[8];

    public static EntityType<FrankenturretEntity> FRANKENTURRET;

    public static Item FRANKENTURRET_ITEM;

    public static FloorButtonBlock FLOOR_BUTTON;
    public static BlockEntityType<FloorButtonBlockEntity> FLOOR_BUTTON_ENTITY;
    public static MenuType<FloorButtonScreenHandler> FLOOR_BUTTON_SCREEN;
    public static final SoundEvent[] FLOOR_BUTTON_SOUNDS = new SoundEvent[6];

    /**
     * TURRET is the only turret entity type declared, while four turret-named Item fields follow
     * it.
     */
    public static EntityType<TurretEntity> TURRET;
    public static EntityType<RadioEntity> RADIO;

    public static Item TURRET_WIFE_ITEM;
    public static Item TURRET_ITEM;

    public static Item DEFECTIVE_TURRET_ITEM;
    public static Item DIFFERENT_TURRET_ITEM;

    public static Item RADIO_ITEM;
    /**
     * Both fields are typed only as Block, so callers can rely on nothing beyond Block members
     * without a cast.
     */
    public static Block PORTAL_SURFACE;
    public static Block NON_PORTAL_SURFACE;

    public static AntlineBlock ANTLINE;
    public static BlockEntityType<AntlineBlockEntity> ANTLINE_ENTITY;

    public static FaithPlateBlock FAITH_PLATE;
    public static BlockEntityType<FaithPlateBlockEntity> FAITH_PLATE_ENTITY;

    public static MenuType<FaithPlateScreenHandler> FAITH_PLATE_SCREEN;

    public static MenuType<PortalServerScreenHandler> SERVER_SCREEN;

    /**
     * Three ItemDropperBlock fields share one block entity type and one menu type.
     */
    public static ItemDropperBlock ITEM_DROPPER;
    public static ItemDropperBlock ITEM_DROPPER_SMALL;
    public static ItemDropperBlock ITEM_DROPPER_LARGE;
    public static BlockEntityType<ItemDropperBlockEntity> ITEM_DROPPER_ENTITY;

    public static MenuType<ItemDropperScreenHandler> ITEM_DROPPER_SCREEN;

    public static Item PORTAL_GUN;

    /**
     * Returns a fresh array in size order small, standard, large, which differs from the
     * declaration order above. Unset fields come through as null, so the length is always three.
     * For example, with only ITEM_DROPPER set, the result is {null, ITEM_DROPPER, null}.
     */
    public static ItemDropperBlock[] droppers() {
        return new ItemDropperBlock[]{ITEM_DROPPER_SMALL, ITEM_DROPPER, ITEM_DROPPER_LARGE};
    }
    public static Item MEL_PORTAL_GUN;
    public static Item TRIPLE_PORTAL_GUN;
    /**
     * Reads the eight gun fields at call time, including the five colour fields declared further
     * down, which a method body may legally reference. Unset fields are dropped, and Stream.toList
     * returns an unmodifiable list, so the length runs from zero to eight. With only PORTAL_GUN
     * and PORTAL_GUN_BLUE set, it returns [PORTAL_GUN, PORTAL_GUN_BLUE]. TAG_GUN is not part of
     * this list.
     */
    public static List<Item> guns() {
        return Stream.of(TRIPLE_PORTAL_GUN, MEL_PORTAL_GUN, PORTAL_GUN,
                PORTAL_GUN_VIOLET, PORTAL_GUN_CYAN, PORTAL_GUN_GREEN, PORTAL_GUN_BLUE, PORTAL_GUN_ORANGE)
                .filter(Objects::nonNull).toList();
    }

    public static Item WHEATLEY_ITEM;
    public static EntityType<PersonalityCoreEntity> WHEATLEY;
    /**
     * Two CeilingNpcBlock fields share the single CEILING_NPC_ENTITY block entity type.
     */
    public static CeilingNpcBlock GLADOS;
    public static CeilingNpcBlock WHEATLEY_BOSS;
    public static BlockEntityType<CeilingNpcBlockEntity> CEILING_NPC_ENTITY;
    public static Item TAG_GUN;
    public static MenuType<TagGunScreenHandler> TAG_GUN_SCREEN;
    /**
     * These five colour variants come last in guns(), in violet, cyan, green, blue, orange order,
     * after the three guns declared earlier.
     */
    public static Item PORTAL_GUN_VIOLET;
    public static Item PORTAL_GUN_CYAN;
    public static Item PORTAL_GUN_GREEN;
    public static Item PORTAL_GUN_BLUE;
    public static Item PORTAL_GUN_ORANGE;
    public static MenuType<PortalGunSettingsScreenHandler> PORTAL_GUN_SETTINGS_SCREEN;
    public static EntityType<CarriedBlockEntity> CARRIED_BLOCK;
    /**
     * COMPANION_CUBE is the only entity type here for the two Item fields that follow it.
     */
    public static EntityType<CompanionCubeEntity> COMPANION_CUBE;
    public static Item COMPANION_CUBE_ITEM;
    public static Item WEIGHTED_CUBE_ITEM;
    public static EntityType<EdgelessSafetyCubeEntity> EDGELESS_SAFETY_CUBE;
    public static Item EDGELESS_SAFETY_CUBE_ITEM;
    /**
     * Two FizzlerBlock fields share one block entity type and one menu type.
     */
    public static FizzlerBlock FIZZLER;
    public static FizzlerBlock LETHAL_FIELD;
    public static BlockEntityType<FizzlerBlockEntity> FIZZLER_ENTITY;
    public static MenuType<FizzlerScreenHandler> FIZZLER_SCREEN;
    public static Item JUMPER_BOOTS;

    /**
     * Two LightBridgeBlock fields share the BRIDGE_ENTITY block entity type and the BRIDGE_SCREEN
     * menu.
     */
    public static LightBridgeBlock LIGHT_BRIDGE;
    public static LightBridgeBlock CORNER_LIGHT_BRIDGE;
    public static BlockEntityType<LightBridgeBlockEntity> BRIDGE_ENTITY;
    public static MenuType<PortalBridgeScreenHandler> BRIDGE_SCREEN;

    public static Item CONFIGURATOR;
    public static PortalPedestalBlock PEDESTAL;

    public static BlockEntityType<PortalPedestalBlockEntity> PEDESTAL_ENTITY;
    public static MenuType<PortalPedestalScreenHandler> PEDESTAL_SCREEN;
    public static SoundEvent BRIDGE_STEP;

    /**
     * Three FunnelBlock fields share the FUNNEL_ENTITY block entity type and FUNNEL_SCREEN menu
     * declared after the four funnel sounds.
     */
    public static FunnelBlock FUNNEL;
    public static FunnelBlock FUNNEL_SMALL;
    public static FunnelBlock FUNNEL_LARGE;
    public static SoundEvent FUNNEL_LOOP;
    public static SoundEvent FUNNEL_REVERSE_LOOP;
    public static SoundEvent FUNNEL_PLAYER_ENTER;
    public static SoundEvent FUNNEL_PLAYER_LOOP;

    public static BlockEntityType<FunnelBlockEntity> FUNNEL_ENTITY;
    public static MenuType<FunnelScreenHandler> FUNNEL_SCREEN;

    /**
     * Filters like guns() and also returns an unmodifiable list, in size order small, standard,
     * large. With only FUNNEL set, the result is [FUNNEL]. With none set, it is empty.
     */
    public static List<FunnelBlock> funnels() {
        return Stream.of(FUNNEL_SMALL, FUNNEL, FUNNEL_LARGE).filter(Objects::nonNull).toList();
    }

    /**
     * This constructor matches the abstract declaration: instances can come only from a subclass,
     * never from ModPortals itself.
     */
    protected ModPortals() {
    }
}
