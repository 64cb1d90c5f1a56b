/*
 * Static fields grouped by feature hold the mod's blocks, items, entity types, block-entity types,
 * menu types and sounds, so other code can reach any of them through the class name. Fields
 * without final start as null and stay null until some code assigns them, so reading one too early
 * yields null rather than an error. The final arrays have fixed lengths, and their elements are
 * also null until filled. Four helper methods gather related fields each time they are called:
 * chamberDecor and droppers return fresh arrays that keep nulls, while guns and funnels drop nulls
 * and return unmodifiable lists.
 */
package net.draviria.justifylasers.registry;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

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
import net.draviria.justifylasers.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.block.PortalLaserReceiverBlock;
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
import net.draviria.justifylasers.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.entity.CarriedBlockEntity;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.FrankenturretEntity;
import net.draviria.justifylasers.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.entity.RadioEntity;
import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.draviria.justifylasers.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.screen.FunnelScreenHandler;
import net.draviria.justifylasers.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.screen.LaserReceiverScreenHandler;
import net.draviria.justifylasers.screen.MoverScreenHandler;
import net.draviria.justifylasers.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.screen.TagGunScreenHandler;
import net.draviria.justifylasers.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.tube.TubeKind;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holders for the mod's Blocks, Items, Entities, Block Entities, Screen Handlers and Sounds.
 */
public abstract class ModPortals {

    /**
     * The constructor is protected and the class is abstract, so no instance can be created
     * directly and only a subclass constructor can run this. Every member is static, so no
     * instance is needed to use the holder.
     */
    protected ModPortals() {
    }
    //== Turret Factory ==//

    public static TurretFactoryBlock TURRET_FACTORY;
    public static BlockEntityType<TurretFactoryBlockEntity> TURRET_FACTORY_ENTITY;
    public static MenuType<TurretFactoryScreenHandler> TURRET_FACTORY_SCREEN;

    // Portal Laser
    public static final PortalLaserEmitterBlock[] PORTAL_LASER_EMITTERS = new PortalLaserEmitterBlock[2];
    /**
     * The receiver array has four slots, twice the emitter count. The array reference is final,
     * but each element is null until stored, and an index of 4 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final PortalLaserReceiverBlock[] PORTAL_LASER_RECEIVERS = new PortalLaserReceiverBlock[4];

    /**
     * One block-entity type is declared for emitters and one for receivers, even though the arrays
     * above each hold several block variants.
     */
    public static BlockEntityType<LaserEmitterBlockEntity> PORTAL_LASER_EMITTER_ENTITY;
    public static BlockEntityType<LaserReceiverBlockEntity> PORTAL_LASER_RECEIVER_ENTITY;

    public static MenuType<LaserEmitterScreenHandler> PORTAL_LASER_EMITTER_SCREEN;
    public static MenuType<LaserReceiverScreenHandler> PORTAL_LASER_RECEIVER_SCREEN;

    // Reflection Cube
    public static EntityType<ReflectionCubeEntity> REFLECTION_CUBE;
    /**
     * The entity type and its item are separate fields, so either can be null while the other is
     * set.
     */
    public static Item REFLECTION_CUBE_ITEM;

    //== Vacuum Tubes ==//

    public static final VacuumTubeBlock[] VACUUM_TUBES = new VacuumTubeBlock[TubeKind.values().length];
    /**
     * The tube part is a single block. The VACUUM_TUBES array above takes its length from
     * TubeKind.values().length, so adding a TubeKind constant adds a slot there.
     */
    public static TubePartBlock TUBE_PART;

    public static BlockEntityType<VacuumTubeBlockEntity> VACUUM_TUBE_ENTITY;
    public static BlockEntityType<TubePartBlockEntity> TUBE_PART_ENTITY;
    public static MenuType<VacuumTubeScreenHandler> VACUUM_TUBE_SCREEN;

    //== Prop Decorations ==//

    public static ChamberDecorBlock SECURITY_CAMERA;
    public static ChamberDecorBlock CHAMBER_SIGN;
    public static ChamberDecorBlock LAB_MONITOR;
    public static ChamberDecorBlock LAB_MONITOR_ANGLED;

    /**
     * A single block-entity type field and a single menu type field are declared for all four
     * decor blocks above.
     */
    public static BlockEntityType<ChamberDecorBlockEntity> CHAMBER_DECOR_ENTITY;
    public static MenuType<ChamberDecorScreenHandler> CHAMBER_DECOR_SCREEN;

    /**
     * The array is built anew on each call from the fields' current values. Before assignment its
     * entries are null, and unlike guns and funnels it does not filter them out. The order is
     * fixed: camera, sign, monitor, angled monitor.
     */
    public static ChamberDecorBlock[] chamberDecor() {
        return new ChamberDecorBlock[]{SECURITY_CAMERA, CHAMBER_SIGN, LAB_MONITOR, LAB_MONITOR_ANGLED};
    }

    //== Rail and Lift Platforms ==//

    public static final SoundEvent[] ELEVATOR_SOUNDS = new SoundEvent[3];

    /**
     * The rail emitter has a block-entity type but no menu type field, unlike the mover blocks
     * that follow.
     */
    public static RailEmitterBlock RAIL_EMITTER;
    public static BlockEntityType<RailEmitterBlockEntity> RAIL_EMITTER_ENTITY;

    public static MoverBlock LIFT_PLATFORM;
    public static MoverBlock PISTON_LIFT;
    public static MoverBlock ARM_PANEL;
    public static MoverBlock TEST_CHAMBER_ELEVATOR;

    /**
     * The four mover blocks above share this one block-entity type field and one menu type field.
     */
    public static BlockEntityType<MoverBlockEntity> MOVER_ENTITY;
    public static MenuType<MoverScreenHandler> MOVER_SCREEN;


    /**
     * The sound arrays in this class have fixed sizes: elevator three, mover two, chamber eight
     * and floor button six. Each slot is null until stored, and any index at or past the length
     * throws.
     */
    public static final SoundEvent[] MOVER_SOUNDS = new SoundEvent[2];

    public static SoundEvent FACTORY_ASSEMBLY;

    //== Chamber Devices ==//

    public static ChamberDeviceBlock STANDING_BUTTON;

    // Portal Emitter
    public static ChamberDeviceBlock PORTAL_EMITTER;

    // Portal Door
    public static ChamberDeviceBlock PORTAL_DOOR;

    /**
     * The standing button, portal emitter and portal door share this block-entity type field and
     * menu type field.
     */
    public static BlockEntityType<ChamberDeviceBlockEntity> CHAMBER_DEVICE_ENTITY;
    public static MenuType<ChamberDeviceScreenHandler> CHAMBER_DEVICE_SCREEN;

    public static final SoundEvent[] CHAMBER_SOUNDS = new SoundEvent[8];

    //== Floor Button ==//

    public static EntityType<FrankenturretEntity> FRANKENTURRET;
    public static Item FRANKENTURRET_ITEM;
    /**
     * The frankenturret entity and item are declared in the floor button group, not in the turret
     * group below.
     */
    public static FloorButtonBlock FLOOR_BUTTON;

    public static BlockEntityType<FloorButtonBlockEntity> FLOOR_BUTTON_ENTITY;
    public static MenuType<FloorButtonScreenHandler> FLOOR_BUTTON_SCREEN;

    public static final SoundEvent[] FLOOR_BUTTON_SOUNDS = new SoundEvent[6];

    //== Turrets ==//

    public static EntityType<TurretEntity> TURRET;
    public static EntityType<RadioEntity> RADIO;

    /**
     * These five items sit against only two entity types, TURRET and RADIO, so items and entity
     * types do not pair one to one here.
     */
    public static Item TURRET_WIFE_ITEM;
    public static Item TURRET_ITEM;
    public static Item DEFECTIVE_TURRET_ITEM;
    public static Item DIFFERENT_TURRET_ITEM;
    public static Item RADIO_ITEM;

    //== Portal Surfaces ==//

    public static Block PORTAL_SURFACE;
    /**
     * Both surfaces are plain Block fields with no block-entity type or menu type beside them.
     */
    public static Block NON_PORTAL_SURFACE;

    // Antlines

    public static AntlineBlock ANTLINE;
    public static BlockEntityType<AntlineBlockEntity> ANTLINE_ENTITY;

    //== Faith Plates ==//

    public static FaithPlateBlock FAITH_PLATE;
    public static BlockEntityType<FaithPlateBlockEntity> FAITH_PLATE_ENTITY;
    public static MenuType<FaithPlateScreenHandler> FAITH_PLATE_SCREEN;

    //== Portal Server ==//

    public static MenuType<PortalServerScreenHandler> SERVER_SCREEN;

    //== Item Droppers ==//

    public static ItemDropperBlock ITEM_DROPPER;
    public static ItemDropperBlock ITEM_DROPPER_SMALL;
    public static ItemDropperBlock ITEM_DROPPER_LARGE;

    /**
     * All three dropper sizes share this block-entity type field and menu type field.
     */
    public static BlockEntityType<ItemDropperBlockEntity> ITEM_DROPPER_ENTITY;
    public static MenuType<ItemDropperScreenHandler> ITEM_DROPPER_SCREEN;

    /**
     * The order is by size (small, normal, large), not by declaration order. If only ITEM_DROPPER
     * is set, the result is {null, ITEM_DROPPER, null}, so callers must handle null entries.
     */
    public static ItemDropperBlock[] droppers() {
        return new ItemDropperBlock[]{ITEM_DROPPER_SMALL, ITEM_DROPPER, ITEM_DROPPER_LARGE};
    }

    //== Portal Guns ==//

    public static Item PORTAL_GUN;
    public static Item MEL_PORTAL_GUN;
    public static Item TRIPLE_PORTAL_GUN;

    /**
     * Stream.of takes a varargs array that may hold nulls, and filter drops them before toList
     * builds an unmodifiable list. The colour fields are declared lower in the class but are read
     * only when the method is called. If only PORTAL_GUN and PORTAL_GUN_BLUE are set, the result
     * is [PORTAL_GUN, PORTAL_GUN_BLUE], and it is empty if none are set.
     */
    public static List<Item> guns() {
        return Stream.of(TRIPLE_PORTAL_GUN, MEL_PORTAL_GUN, PORTAL_GUN,
                PORTAL_GUN_VIOLET, PORTAL_GUN_CYAN, PORTAL_GUN_GREEN, PORTAL_GUN_BLUE, PORTAL_GUN_ORANGE
        ).filter(Objects::nonNull).toList();
    }

    //== Personality Core ==//

    public static Item WHEATLEY_ITEM;
    public static EntityType<PersonalityCoreEntity> WHEATLEY;

    //== Ceiling NPCs ==//

    public static CeilingNpcBlock GLADOS;
    /**
     * WHEATLEY_BOSS is a CeilingNpcBlock, separate from the WHEATLEY entity type above. Both
     * ceiling blocks share the block-entity type field below.
     */
    public static CeilingNpcBlock WHEATLEY_BOSS;
    public static BlockEntityType<CeilingNpcBlockEntity> CEILING_NPC_ENTITY;

    //== Tag Gun ==//

    public static Item TAG_GUN;
    /**
     * This menu type is paired with an item rather than a block, as is PORTAL_GUN_SETTINGS_SCREEN
     * below.
     */
    public static MenuType<TagGunScreenHandler> TAG_GUN_SCREEN;

    //== Portal Gun Colour Variants ==//

    public static Item PORTAL_GUN_VIOLET;
    /**
     * guns() reads these colour variants after the triple, mel and base guns, in the order violet,
     * cyan, green, blue, orange.
     */
    public static Item PORTAL_GUN_CYAN;
    public static Item PORTAL_GUN_GREEN;
    public static Item PORTAL_GUN_BLUE;
    public static Item PORTAL_GUN_ORANGE;

    public static MenuType<PortalGunSettingsScreenHandler> PORTAL_GUN_SETTINGS_SCREEN;

    //== Cubes ==//

    public static EntityType<CarriedBlockEntity> CARRIED_BLOCK;

    public static EntityType<CompanionCubeEntity> COMPANION_CUBE;
    public static Item COMPANION_CUBE_ITEM;
    /**
     * Two cube items share this group, but only the COMPANION_CUBE entity type is declared for
     * them.
     */
    public static Item WEIGHTED_CUBE_ITEM;

    public static EntityType<EdgelessSafetyCubeEntity> EDGELESS_SAFETY_CUBE;
    public static Item EDGELESS_SAFETY_CUBE_ITEM;

    //== Fizzlers and Lethal Fields ==//

    public static FizzlerBlock FIZZLER;
    public static FizzlerBlock LETHAL_FIELD;
    /**
     * Fizzler and lethal field are both FizzlerBlock instances and share one block-entity type
     * field and one menu type field.
     */
    public static BlockEntityType<FizzlerBlockEntity> FIZZLER_ENTITY;
    public static MenuType<FizzlerScreenHandler> FIZZLER_SCREEN;

    //== Jumper Boots ==//
    public static Item JUMPER_BOOTS;

    //== Light Bridges ==//

    public static LightBridgeBlock LIGHT_BRIDGE;
    public static LightBridgeBlock CORNER_LIGHT_BRIDGE;

    /**
     * The straight and corner bridges share this block-entity type field and menu type field.
     */
    public static BlockEntityType<LightBridgeBlockEntity> BRIDGE_ENTITY;
    public static MenuType<PortalBridgeScreenHandler> BRIDGE_SCREEN;

    //== Configurator ==//

    public static Item CONFIGURATOR;

    //== Portal Pedestals ==//

    public static PortalPedestalBlock PEDESTAL;
    public static BlockEntityType<PortalPedestalBlockEntity> PEDESTAL_ENTITY;
    public static MenuType<PortalPedestalScreenHandler> PEDESTAL_SCREEN;
    public static SoundEvent BRIDGE_STEP;

    //== Funnels ==//

    public static FunnelBlock FUNNEL;
    public static FunnelBlock FUNNEL_SMALL;
    public static FunnelBlock FUNNEL_LARGE;

    /**
     * The list is ordered small, normal, large, with unset funnels dropped. For example, with only
     * FUNNEL set the result is [FUNNEL]. The list is unmodifiable, so calling add on it throws
     * UnsupportedOperationException.
     */
    public static List<FunnelBlock> funnels() {
        return Stream.of(FUNNEL_SMALL, FUNNEL, FUNNEL_LARGE).filter(Objects::nonNull).toList();
    }

    public static SoundEvent FUNNEL_LOOP;
    public static SoundEvent FUNNEL_REVERSE_LOOP;
    public static SoundEvent FUNNEL_PLAYER_ENTER;
    public static SoundEvent FUNNEL_PLAYER_LOOP;

    /**
     * All three funnel sizes share this block-entity type field and menu type field.
     */
    public static BlockEntityType<FunnelBlockEntity> FUNNEL_ENTITY;
    public static MenuType<FunnelScreenHandler> FUNNEL_SCREEN;

}
