/*
 * Registers the portal laser content, storing each result in static fields inherited from
 * ModPortals. initialize() hands one private method per registry to Platform.onRegister, and those
 * methods depend on each other through the shared fields. blocks() fills PORTAL_LASER_EMITTERS and
 * PORTAL_LASER_RECEIVERS, which blockEntities() and items() then read. JustifyApi.lasers() decides
 * two things: whether LaserConfig and LaserBeamNetwork start here, and whether the laser sounds
 * are handed to ModSounds. The sounds themselves register in either case.
 */
package net.draviria.justifylasers.loader.forge.addon.portals.registry;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.loader.forge.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.loader.forge.block.entity.LaserEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.loader.forge.config.LaserConfig;
import net.draviria.justifylasers.loader.forge.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.loader.forge.item.ReflectionCubeItem;
import net.draviria.justifylasers.loader.forge.laser.LaserBeamNetwork;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.registry.ModSounds;
import net.draviria.justifylasers.loader.forge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserReceiverScreenHandler;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers the portal laser emitters and receivers, their block entities,
 * items and screens, the reflection cube and the laser sounds.
 *
 * <p>The laser config and {@link LaserBeamNetwork} start only when
 * Justify Lasers is absent.
 */
public final class PortalLasers extends ModPortals {

    /* ---------------------------------------------------------------- */
    /*  Init                                                            */
    /* ---------------------------------------------------------------- */

    public static void initialize() {
        // These callbacks are only queued here. blocks() must run before blockEntities() and
        // items(), since both read the arrays it fills.
        Platform.onRegister(Registries.BLOCK, PortalLasers::blocks);
        Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, PortalLasers::blockEntities);
        Platform.onRegister(Registries.ITEM, PortalLasers::items);
        Platform.onRegister(Registries.ENTITY_TYPE, PortalLasers::entities);
        Platform.onRegister(Registries.MENU, PortalLasers::screens);
        // Both start at once rather than on a registry event, and they are left alone when Justify
        // Lasers is present.
        if (!JustifyApi.lasers()) {
            LaserConfig.initialize();
            LaserBeamNetwork.initialize();
        }

        // The sounds always register; ModSounds only takes them when
        // Justify Lasers is absent.
        Platform.onRegister(Registries.SOUND_EVENT, () ->
        {
            // Each call registers its event whatever the check below returns, so all four ids
            // exist in the registry in both setups.
            SoundEvent start = sound("laser_start");
            SoundEvent idle = sound("laser_idle");
            SoundEvent stop = sound("laser_stop");
            SoundEvent contact = sound("laser_contact");
            if (!JustifyApi.lasers()) {
                ModSounds.LASER_START = start;
                ModSounds.LASER_IDLE = idle;
                ModSounds.LASER_STOP = stop;
                ModSounds.LASER_CONTACT = contact;
            }
        });
    }

    /**
     * Builds the namespaced id once and uses it both as the registry key and as the sound event's
     * own location. Variable range lets the playback volume decide how far the sound carries.
     */
    private static SoundEvent sound(String name) {
        ResourceLocation id = GameVersion.id("justify_portal_gun", name);
        return Platform.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
    }

    /* ---------------------------------------------------------------- */
    /*  Blocks                                                          */
    /* ---------------------------------------------------------------- */

    private static BlockBehaviour.Properties settings() {
        // Shared by every emitter and receiver. Strength 3 sets both hardness and blast
        // resistance, and no occlusion keeps neighbouring faces rendered. Each call returns a
        // fresh Properties object.
        return BlockBehaviour.Properties.of()
                .strength(3.0f)
                .noOcclusion();
    }

    private static void blocks() {
        // Index 0 is the plain emitter and index 1 the centered one. Both use the "laseremit"
        // model and differ only by id.
        for (int i = 0; i < 2; i++) {
            String id = i == 0 ? "laser_emitter" : "laser_emitter_centered";
            PORTAL_LASER_EMITTERS[i] = Platform.register(
                    BuiltInRegistries.BLOCK,
                    GameVersion.id("justify_portal_gun", id),
                    new PortalLaserEmitterBlock(settings(), "laseremit"));
        }

        // The last two receivers are relays.
        String[] ids = {"laser_receiver", "laser_receiver_centered",
                "laser_relay", "laser_relay_centered"};
        // models[i] pairs with ids[i]: receivers use "laserrecw" and relays use "laserrelay".
        String[] models = {"laserrecw", "laserrecw", "laserrelay", "laserrelay"};
        // The flag i >= 2 is true only for indexes 2 and 3, the relay variants. For example, i = 3
        // gives laser_relay_centered with model laserrelay and flag true.
        for (int i = 0; i < 4; i++)
            PORTAL_LASER_RECEIVERS[i] = Platform.register(
                    BuiltInRegistries.BLOCK,
                    GameVersion.id("justify_portal_gun", ids[i]),
                    new PortalLaserReceiverBlock(settings(), models[i], i >= 2));
    }

    private static void blockEntities() {
        // Each block entity type covers its whole array. The plain and centered emitters share one
        // type, and the receivers share theirs with the relays.
        PORTAL_LASER_EMITTER_ENTITY = Platform.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "laser_emitter"),
                Platform.blockEntityType(LaserEmitterBlockEntity::new, PORTAL_LASER_EMITTERS));
        PORTAL_LASER_RECEIVER_ENTITY = Platform.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "laser_receiver"),
                Platform.blockEntityType(LaserReceiverBlockEntity::new, PORTAL_LASER_RECEIVERS));
    }

    private static void items() {
        // Block items take their block's registry key, so each item id equals its block id, for
        // example laser_emitter_centered.
        for (PortalLaserEmitterBlock block : PORTAL_LASER_EMITTERS) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block),
                new BlockItem(block, new Item.Properties()));
        }
        for (PortalLaserReceiverBlock block : PORTAL_LASER_RECEIVERS) {
            Platform.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block),
                new BlockItem(block, new Item.Properties()));
        }

        // The reflection cube item stacks to 16. It shares the id reflection_cube with the entity
        // type below, which lives in a different registry.
        REFLECTION_CUBE_ITEM = Platform.register(
                BuiltInRegistries.ITEM,
                GameVersion.id("justify_portal_gun", "reflection_cube"),
                new ReflectionCubeItem(new Item.Properties().stacksTo(16)));
    }

    private static void entities() {
        // The cube entity is 0.9 by 0.9 blocks, tracked by clients within 12 chunks and updated
        // every tick, where gel blobs are updated every 2 ticks.
        REFLECTION_CUBE = Platform.register(
                BuiltInRegistries.ENTITY_TYPE,
                GameVersion.id("justify_portal_gun", "reflection_cube"),
                GameVersion.entityDimensions(EntityType.Builder.<ReflectionCubeEntity>of(
                                ReflectionCubeEntity::new, MobCategory.MISC), 0.9f, 0.9f)
                        .clientTrackingRange(12)
                        .updateInterval(1)
                        .build("justify_portal_gun:reflection_cube"));
    }

    private static void screens() {
        // The emitter and receiver menus reuse the laser_emitter and laser_receiver ids of the
        // block entity types, which works because menus are a separate registry.
        PORTAL_LASER_EMITTER_SCREEN = Platform.register(
                BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "laser_emitter"),
                Platform.screenType(LaserEmitterScreenHandler::new));
        PORTAL_LASER_RECEIVER_SCREEN = Platform.register(
                BuiltInRegistries.MENU,
                GameVersion.id("justify_portal_gun", "laser_receiver"),
                Platform.screenType(LaserReceiverScreenHandler::new));
    }

}
