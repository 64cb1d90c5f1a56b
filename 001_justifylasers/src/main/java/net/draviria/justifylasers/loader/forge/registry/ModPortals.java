/*
 * Static holder for the test-chamber content: blocks, block entity types, menu types, entity
 * types, items and sound events, grouped by feature. Every scalar field is non-final and null
 * until assigned, while each array is final, allocated here with a fixed length and null slots.
 * The static helper methods gather related fields in a fixed order each time they are called, so
 * they reflect whatever has been assigned by then. guns and funnels drop unset entries, whereas
 * chamberDecor and droppers pass nulls through.
 */
package net.draviria.justifylasers.loader.forge.registry;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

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
import net.draviria.justifylasers.loader.forge.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.loader.forge.block.PortalLaserReceiverBlock;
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
import net.draviria.justifylasers.loader.forge.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.TubePartBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.entity.CarriedBlockEntity;
import net.draviria.justifylasers.loader.forge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.forge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.forge.entity.RadioEntity;
import net.draviria.justifylasers.loader.forge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.TurretEntity;
import net.draviria.justifylasers.loader.forge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FunnelScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserReceiverScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TagGunScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.VacuumTubeScreenHandler;
import net.draviria.justifylasers.loader.forge.tube.TubeKind;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class ModPortals {
    /**
     * The turret factory block, its block entity type and its menu type are declared as a trio, a
     * pattern most features below follow.
     */
    public static TurretFactoryBlock TURRET_FACTORY;
    public static BlockEntityType<TurretFactoryBlockEntity> TURRET_FACTORY_ENTITY;
    public static MenuType<TurretFactoryScreenHandler> TURRET_FACTORY_SCREEN;

    /**
     * Two emitter slots at indices 0 and 1; the array reference is final but each slot stays null
     * until written, and index 2 or above throws ArrayIndexOutOfBoundsException.
     */
    public static final PortalLaserEmitterBlock[] PORTAL_LASER_EMITTERS = new PortalLaserEmitterBlock[2];
    /**
     * Four receiver slots, declared with one receiver block entity type and one receiver menu type
     * for all of them.
     */
    public static final PortalLaserReceiverBlock[] PORTAL_LASER_RECEIVERS = new PortalLaserReceiverBlock[4];
    public static BlockEntityType<LaserEmitterBlockEntity> PORTAL_LASER_EMITTER_ENTITY;
    public static BlockEntityType<LaserReceiverBlockEntity> PORTAL_LASER_RECEIVER_ENTITY;
    /**
     * Same handler classes as LASER_EMITTER and LASER_RECEIVER in ModScreenHandlers, but these are
     * separate MenuType fields.
     */
    public static MenuType<LaserEmitterScreenHandler> PORTAL_LASER_EMITTER_SCREEN;
    public static MenuType<LaserReceiverScreenHandler> PORTAL_LASER_RECEIVER_SCREEN;
    public static EntityType<ReflectionCubeEntity> REFLECTION_CUBE;
    public static Item REFLECTION_CUBE_ITEM;

    /**
     * Length equals the number of TubeKind constants, so adding a constant grows the array with
     * it; slots start null.
     */
    public static final VacuumTubeBlock[] VACUUM_TUBES = new VacuumTubeBlock[TubeKind.values().length];
    public static TubePartBlock TUBE_PART;
    public static BlockEntityType<VacuumTubeBlockEntity> VACUUM_TUBE_ENTITY;
    public static BlockEntityType<TubePartBlockEntity> TUBE_PART_ENTITY;
    public static MenuType<VacuumTubeScreenHandler> VACUUM_TUBE_SCREEN;

    /**
     * Four decor blocks declared on one line, with a single block entity type and a single menu
     * type declared for them.
     */
    public static ChamberDecorBlock SECURITY_CAMERA, CHAMBER_SIGN, LAB_MONITOR, LAB_MONITOR_ANGLED;
    public static BlockEntityType<ChamberDecorBlockEntity> CHAMBER_DECOR_ENTITY;
    public static MenuType<ChamberDecorScreenHandler> CHAMBER_DECOR_SCREEN;

    /**
     * Returns a new array on each call in declaration order; it does not filter, so an unset field
     * appears as a null element.
     */
    public static ChamberDecorBlock[] chamberDecor() {
        return new ChamberDecorBlock[] { SECURITY_CAMERA, CHAMBER_SIGN, LAB_MONITOR, LAB_MONITOR_ANGLED };
    }

    /**
     * Three elevator sound slots; this and the other sound arrays (2, 8 and 6 entries) are
     * allocated at class initialisation with null slots.
     */
    public static final SoundEvent[] ELEVATOR_SOUNDS = new SoundEvent[3];
    public static RailEmitterBlock RAIL_EMITTER;
    public static BlockEntityType<RailEmitterBlockEntity> RAIL_EMITTER_ENTITY;
    /**
     * Four mover blocks declared together with one MOVER_ENTITY and one MOVER_SCREEN type.
     */
    public static MoverBlock LIFT_PLATFORM, PISTON_LIFT, ARM_PANEL, TEST_CHAMBER_ELEVATOR;
    public static BlockEntityType<MoverBlockEntity> MOVER_ENTITY;
    public static MenuType<MoverScreenHandler> MOVER_SCREEN;
    public static final SoundEvent[] MOVER_SOUNDS = new SoundEvent[2];
    public static SoundEvent FACTORY_ASSEMBLY;

    /**
     * Three chamber devices declared with one block entity type, one menu type and an eight-slot
     * sound array.
     */
    public static ChamberDeviceBlock STANDING_BUTTON;
    public static ChamberDeviceBlock PORTAL_EMITTER;
    public static ChamberDeviceBlock PORTAL_DOOR;
    public static BlockEntityType<ChamberDeviceBlockEntity> CHAMBER_DEVICE_ENTITY;
    public static MenuType<ChamberDeviceScreenHandler> CHAMBER_DEVICE_SCREEN;
    public static final SoundEvent[] CHAMBER_SOUNDS = new SoundEvent[8];

    /**
     * Turret, radio and floor button handles; the four turret items are separate fields, while one
     * TURRET entity type is declared.
     */
    public static EntityType<FrankenturretEntity> FRANKENTURRET;
    public static Item FRANKENTURRET_ITEM;
    public static FloorButtonBlock FLOOR_BUTTON;
    public static BlockEntityType<FloorButtonBlockEntity> FLOOR_BUTTON_ENTITY;
    public static MenuType<FloorButtonScreenHandler> FLOOR_BUTTON_SCREEN;
    public static final SoundEvent[] FLOOR_BUTTON_SOUNDS = new SoundEvent[6];
    public static EntityType<TurretEntity> TURRET;
    public static EntityType<RadioEntity> RADIO;
    public static Item TURRET_WIFE_ITEM;
    public static Item TURRET_ITEM;
    public static Item DEFECTIVE_TURRET_ITEM;
    public static Item DIFFERENT_TURRET_ITEM;
    public static Item RADIO_ITEM;
    public static Block PORTAL_SURFACE;
    public static Block NON_PORTAL_SURFACE;
    public static AntlineBlock ANTLINE;
    public static BlockEntityType<AntlineBlockEntity> ANTLINE_ENTITY;
    public static FaithPlateBlock FAITH_PLATE;
    public static BlockEntityType<FaithPlateBlockEntity> FAITH_PLATE_ENTITY;
    public static MenuType<FaithPlateScreenHandler> FAITH_PLATE_SCREEN;
    public static MenuType<PortalServerScreenHandler> SERVER_SCREEN;
    /**
     * Declared default, small, large, but droppers() orders them by size.
     */
    public static ItemDropperBlock ITEM_DROPPER, ITEM_DROPPER_SMALL, ITEM_DROPPER_LARGE;
    /**
     * Returns a new array ordered small, default, large and keeps null entries, so callers must
     * cope with unset slots.
     */
    public static ItemDropperBlock[] droppers() {
        return new ItemDropperBlock[] { ITEM_DROPPER_SMALL, ITEM_DROPPER, ITEM_DROPPER_LARGE };
    }
    public static BlockEntityType<ItemDropperBlockEntity> ITEM_DROPPER_ENTITY;
    public static MenuType<ItemDropperScreenHandler> ITEM_DROPPER_SCREEN;
    public static Item PORTAL_GUN;
    public static Item MEL_PORTAL_GUN;
    public static Item TRIPLE_PORTAL_GUN;
    /**
     * Streams the eight gun fields, drops any still null and returns an unmodifiable list in the
     * order triple, MEL, base, then violet, cyan, green, blue and orange; if only PORTAL_GUN and
     * PORTAL_GUN_BLUE are set the result is [PORTAL_GUN, PORTAL_GUN_BLUE]. Reading colour fields
     * declared further down is legal because static fields are read when the method runs.
     */
    public static List<Item> guns() { return Stream.of(TRIPLE_PORTAL_GUN, MEL_PORTAL_GUN, PORTAL_GUN, PORTAL_GUN_VIOLET, PORTAL_GUN_CYAN, PORTAL_GUN_GREEN, PORTAL_GUN_BLUE, PORTAL_GUN_ORANGE).filter(Objects::nonNull).toList(); }
    public static Item WHEATLEY_ITEM;
    public static EntityType<PersonalityCoreEntity> WHEATLEY;
    /**
     * Two ceiling NPC blocks with one CEILING_NPC_ENTITY type declared for them.
     */
    public static CeilingNpcBlock GLADOS, WHEATLEY_BOSS;
    public static BlockEntityType<CeilingNpcBlockEntity> CEILING_NPC_ENTITY;
    public static Item TAG_GUN;
    public static MenuType<TagGunScreenHandler> TAG_GUN_SCREEN;
    /**
     * Colour variants read by guns(); any left null is skipped there rather than returned.
     */
    public static Item PORTAL_GUN_VIOLET;
    public static Item PORTAL_GUN_CYAN;
    public static Item PORTAL_GUN_GREEN;
    public static Item PORTAL_GUN_BLUE;
    public static Item PORTAL_GUN_ORANGE;
    public static MenuType<PortalGunSettingsScreenHandler> PORTAL_GUN_SETTINGS_SCREEN;

    /**
     * Carried-block entity type followed by the cube entity types and their items.
     */
    public static EntityType<CarriedBlockEntity> CARRIED_BLOCK;
    public static EntityType<CompanionCubeEntity> COMPANION_CUBE;
    public static Item COMPANION_CUBE_ITEM;
    public static Item WEIGHTED_CUBE_ITEM;
    public static EntityType<EdgelessSafetyCubeEntity> EDGELESS_SAFETY_CUBE;
    public static Item EDGELESS_SAFETY_CUBE_ITEM;

    /**
     * Two fizzler blocks declared with one FIZZLER_ENTITY type and one FIZZLER_SCREEN type.
     */
    public static FizzlerBlock FIZZLER, LETHAL_FIELD;
    public static BlockEntityType<FizzlerBlockEntity> FIZZLER_ENTITY;
    public static MenuType<FizzlerScreenHandler> FIZZLER_SCREEN;
    public static Item JUMPER_BOOTS;
    /**
     * Two light bridge blocks declared with one BRIDGE_ENTITY type and one BRIDGE_SCREEN type.
     */
    public static LightBridgeBlock LIGHT_BRIDGE, CORNER_LIGHT_BRIDGE;
    public static BlockEntityType<LightBridgeBlockEntity> BRIDGE_ENTITY;
    public static MenuType<PortalBridgeScreenHandler> BRIDGE_SCREEN;
    public static Item CONFIGURATOR;
    public static PortalPedestalBlock PEDESTAL;
    public static BlockEntityType<PortalPedestalBlockEntity> PEDESTAL_ENTITY;
    public static MenuType<PortalPedestalScreenHandler> PEDESTAL_SCREEN;
    public static SoundEvent BRIDGE_STEP;

    /**
     * Declared base, small, large, while funnels() returns them small, base, large.
     */
    public static FunnelBlock FUNNEL, FUNNEL_SMALL, FUNNEL_LARGE;
    public static SoundEvent FUNNEL_LOOP, FUNNEL_REVERSE_LOOP, FUNNEL_PLAYER_ENTER, FUNNEL_PLAYER_LOOP;
    public static BlockEntityType<FunnelBlockEntity> FUNNEL_ENTITY;
    public static MenuType<FunnelScreenHandler> FUNNEL_SCREEN;

    /**
     * Returns an unmodifiable list in size order with unset funnels removed; if only FUNNEL is set
     * the result is [FUNNEL], and if none are set it is empty.
     */
    public static List<FunnelBlock> funnels() {
        return Stream.of(FUNNEL_SMALL, FUNNEL, FUNNEL_LARGE).filter(Objects::nonNull).toList();
    }

    /**
     * The class is abstract, so it cannot be instantiated directly; this protected constructor is
     * only reachable from subclasses.
     */
    protected ModPortals() {
    }
}
