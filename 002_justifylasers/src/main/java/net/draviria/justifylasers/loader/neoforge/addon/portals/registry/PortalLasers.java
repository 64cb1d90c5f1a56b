/*
 * Registers the portal-gun laser emitters, receivers and relays along with their block entity
 * types, block items and menus. It also registers the reflection cube item and entity and four
 * laser sounds, storing the results in static fields inherited from ModPortals. initialize queues
 * one method per registry through Platform.onRegister. items and blockEntities iterate the arrays
 * that blocks fills, so the block callback has to run first. When JustifyApi.lasers() is false,
 * this class also initializes LaserConfig and LaserBeamNetwork and hands its sounds to ModSounds.
 */
package net.draviria.justifylasers.loader.neoforge.addon.portals.registry;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.config.LaserConfig;
import net.draviria.justifylasers.loader.neoforge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.neoforge.item.ReflectionCubeItem;
import net.draviria.justifylasers.loader.neoforge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.registry.ModSounds;
import net.draviria.justifylasers.loader.neoforge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserReceiverScreenHandler;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers the portal laser emitters, receivers, relays, reflection cube and their sounds and screens.
 */
public final class PortalLasers extends ModPortals {

    public static void initialize() {
        Platform.onRegister(Registries.BLOCK, PortalLasers::blocks);
        Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, PortalLasers::blockEntities);
        Platform.onRegister(Registries.ITEM, PortalLasers::items);
        Platform.onRegister(Registries.ENTITY_TYPE, PortalLasers::entities);
        Platform.onRegister(Registries.MENU, PortalLasers::screens);
        // With JustifyApi.lasers() true, this addon leaves LaserConfig and LaserBeamNetwork to be
        // set up elsewhere.
        if (!JustifyApi.lasers()) {
            LaserConfig.initialize();
            LaserBeamNetwork.initialize();
        }
        // The sounds are always registered; ModSounds only takes them when JustifyApi.lasers() is off.
        Platform.onRegister(Registries.SOUND_EVENT, () -> {
            SoundEvent start = sound("laser_start");
            SoundEvent idle = sound("laser_idle");
            SoundEvent stop = sound("laser_stop");
            SoundEvent contact = sound("laser_contact");
            // When the flag is true, the four events exist only in the sound registry and
            // ModSounds keeps whatever it already held.
            if (!JustifyApi.lasers()) {
                ModSounds.LASER_START = start;
                ModSounds.LASER_IDLE = idle;
                ModSounds.LASER_STOP = stop;
                ModSounds.LASER_CONTACT = contact;
            }
        });
    }

    /**
     * Builds the id from the addon namespace and name, for example laser_idle. It registers a
     * variable-range sound event whose event id equals that registry id and returns the event.
     */
    private static SoundEvent sound(String name) {
        Identifier id = GameVersion.id("justify_portal_gun", name);
        return Platform.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Shared block properties: the id from the addon namespace and the given name, strength 3.0
     * for both hardness and blast resistance, and no occlusion. Callers must pass the same name
     * they register the block under, as blocks does.
     */
    private static BlockBehaviour.Properties settings(String id) {
        return BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, GameVersion.id("justify_portal_gun", id)))
                .strength(3.0F).noOcclusion();
    }

    private static void blocks() {
        // The same name n feeds both settings(n) and the registry id, keeping the properties id
        // equal to the registry key. Both emitters receive the same second argument.
        for (int i = 0; i < 2; i++) {
            String n = i == 0 ? "laser_emitter" : "laser_emitter_centered";
            PORTAL_LASER_EMITTERS[i] = Platform.register(BuiltInRegistries.BLOCK,
                    GameVersion.id("justify_portal_gun", n), new PortalLaserEmitterBlock(settings(n), "laseremit"));
        }
        // n and m are parallel arrays: n[i] is the block name and m[i] the second constructor
        // argument. So both receiver blocks share one value and both relay blocks another.
        String[] n = {"laser_receiver", "laser_receiver_centered", "laser_relay", "laser_relay_centered"};
        String[] m = {"laserrecw", "laserrecw", "laserrelay", "laserrelay"};
        // Indices 2 and 3 are the relays.
        for (int i = 0; i < 4; i++) {
            // The flag is true only for i equal to 2 or 3, so laser_relay gets true while
            // laser_receiver_centered gets false.
            PORTAL_LASER_RECEIVERS[i] = Platform.register(BuiltInRegistries.BLOCK,
                    GameVersion.id("justify_portal_gun", n[i]),
                    new PortalLaserReceiverBlock(settings(n[i]), m[i], i >= 2));
        }
    }

    private static void blockEntities() {
        // Each type is built over the blocks that blocks stored in its array: one type for the
        // emitters, another shared by receivers and relays.
        PORTAL_LASER_EMITTER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "laser_emitter"),
                Platform.blockEntityType(LaserEmitterBlockEntity::new, PORTAL_LASER_EMITTERS));
        PORTAL_LASER_RECEIVER_ENTITY = Platform.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "laser_receiver"),
                Platform.blockEntityType(LaserReceiverBlockEntity::new, PORTAL_LASER_RECEIVERS));
    }

    private static void items() {
        // Block items reuse each block's key read back from the block registry, so item ids equal
        // block ids.
        for (PortalLaserEmitterBlock b : PORTAL_LASER_EMITTERS) {
            Platform.register(BuiltInRegistries.ITEM,
                    BuiltInRegistries.BLOCK.getKey(b),
                    new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(
                            ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        for (PortalLaserReceiverBlock b : PORTAL_LASER_RECEIVERS) {
            Platform.register(BuiltInRegistries.ITEM,
                    BuiltInRegistries.BLOCK.getKey(b),
                    new BlockItem(b, new Item.Properties().useBlockDescriptionPrefix().setId(
                            ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(b)))));
        }
        // The reflection cube item stacks to 16.
        REFLECTION_CUBE_ITEM = Platform.register(BuiltInRegistries.ITEM,
                GameVersion.id("justify_portal_gun", "reflection_cube"),
                new ReflectionCubeItem(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, GameVersion.id("justify_portal_gun", "reflection_cube")))
                        .stacksTo(16)));
    }

    private static void entities() {
        // The cube is 0.9 by 0.9, with tracking range 12 and a sync every tick. Unlike the gel
        // blob it has no noSave, so it is saved with the level.
        REFLECTION_CUBE = Platform.register(BuiltInRegistries.ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "reflection_cube"),
                GameVersion.entityDimensions(
                                EntityType.Builder.<ReflectionCubeEntity>of(ReflectionCubeEntity::new, MobCategory.MISC), 0.9F, 0.9F)
                        .clientTrackingRange(12)
                        .updateInterval(1)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE,
                                Identifier.parse("justify_portal_gun:reflection_cube"))));
    }

    private static void screens() {
        // The menus reuse the laser_emitter and laser_receiver ids of the block entity types,
        // which works because menus are a separate registry.
        PORTAL_LASER_EMITTER_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "laser_emitter"),
                Platform.screenType(LaserEmitterScreenHandler::new));
        PORTAL_LASER_RECEIVER_SCREEN = Platform.register(BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "laser_receiver"),
                Platform.screenType(LaserReceiverScreenHandler::new));
    }
}
