/*
 * Plugs the portal gun content into the mod's module system. id() names the module, and
 * initialize() wires up every part in a fixed sequence. Most of the work is handed to
 * Platform.onRegister callbacks, keyed by registry, and to end-of-world-tick hooks. The light
 * bridge network gets its tick only when JustifyApi.lasers() is false. PortalLasers and PortalGels
 * register further callbacks and ticks of their own from inside their initialize calls.
 */
package net.draviria.justifylasers.loader.forge.addon.portals;

import net.draviria.justifylasers.loader.forge.addon.portals.registry.PortalBridges;
import net.draviria.justifylasers.loader.forge.addon.portals.registry.PortalGels;
import net.draviria.justifylasers.loader.forge.addon.portals.registry.PortalLasers;
import net.draviria.justifylasers.loader.forge.addon.portals.registry.PortalPortals;
import net.draviria.justifylasers.loader.forge.addon.portals.registry.PortalSounds;
import net.draviria.justifylasers.loader.forge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.api.JustifyModule;
import net.draviria.justifylasers.loader.forge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.portal.PortalChunkTracking;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.world.TestChamberGenerator;
import net.minecraft.core.registries.Registries;

/** The portal gun content: lasers, gels, bridges and portals, with their
 *  registrations and world tick hooks. */
public final class PortalsModule implements JustifyModule {

    @Override
    public String id() {
        // This is the same namespace string that the registry classes pass to GameVersion.id.
        return "justify_portal_gun";
    }

    @Override
    public void initialize() {
        // Laser setup goes first, and when Justify Lasers is absent it also starts LaserConfig and
        // LaserBeamNetwork immediately rather than in a callback.
        PortalLasers.initialize();

        // Test chamber world generation.
        Platform.onRegister(Registries.CHUNK_GENERATOR, TestChamberGenerator::register);

        // PortalConfig is initialized before PortalGels sets up its registrations.
        PortalConfig.initialize();
        PortalGels.initialize();
        // Bridge content is split over five registries, with one PortalBridges method per registry
        // type.
        Platform.onRegister(Registries.BLOCK, PortalBridges::blocks);
        Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, PortalBridges::entities);
        Platform.onRegister(Registries.ITEM, PortalBridges::items);
        Platform.onRegister(Registries.MENU, PortalBridges::screens);
        Platform.onRegister(Registries.SOUND_EVENT, PortalBridges::sounds);
        // Light bridge ticking is left to Justify Lasers when it is installed.
        if (!JustifyApi.lasers()) {
            Platform.onEndWorldTick(LightBridgeNetwork::tick);
        }

        Platform.onRegister(Registries.ITEM, PortalPortals::initializeItems);
        Platform.onRegister(Registries.MENU, PortalPortals::initializeScreens);
        Platform.onRegister(Registries.ENTITY_TYPE, PortalPortals::initializeEntities);
        Platform.onRegister(Registries.SOUND_EVENT, PortalSounds::initialize);
        Platform.onRegister(Registries.CREATIVE_MODE_TAB, PortalPortals::initializeGroup);
        // These tick hooks are added unconditionally, unlike the light bridge one above; gels get
        // their GelNetwork tick from PortalGels instead.
        Platform.onEndWorldTick(PortalCarry::tick);
        Platform.onEndWorldTick(FizzlerNetwork::tick);
        Platform.onEndWorldTick(PortalNetwork::tick);
        Platform.onEndWorldTick(AntlineNetwork::tick);
        Platform.onEndWorldTick(PortalChunkTracking::tick);
        Platform.onEndWorldTick(FunnelNetwork::tick);
    }
}
