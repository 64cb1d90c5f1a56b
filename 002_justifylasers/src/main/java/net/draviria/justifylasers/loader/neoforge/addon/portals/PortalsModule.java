/*
 * Plugs the portal-gun addon into the module system: id supplies its key and initialize wires up
 * everything else. initialize first runs the laser, config and gel setup, then queues registry
 * callbacks through Platform.onRegister for the chunk generator, bridges, portals, sounds and the
 * creative tab. It finishes by attaching end-of-world-tick handlers. The light bridge handler is
 * attached only when JustifyApi.lasers() is false.
 */
package net.draviria.justifylasers.loader.neoforge.addon.portals;

import net.draviria.justifylasers.loader.neoforge.addon.portals.registry.PortalBridges;
import net.draviria.justifylasers.loader.neoforge.addon.portals.registry.PortalGels;
import net.draviria.justifylasers.loader.neoforge.addon.portals.registry.PortalLasers;
import net.draviria.justifylasers.loader.neoforge.addon.portals.registry.PortalPortals;
import net.draviria.justifylasers.loader.neoforge.addon.portals.registry.PortalSounds;
import net.draviria.justifylasers.loader.neoforge.antline.AntlineNetwork;
import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.api.JustifyModule;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalChunkTracking;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.world.TestChamberGenerator;
import net.minecraft.core.registries.Registries;

/**
 * Justify: Portal Gun addon module — registers lasers, gels, bridges, portals and sounds, and hooks
 * the per-world tick handlers.
 */
public final class PortalsModule implements JustifyModule {

    @Override
    public String id() {
        // Same namespace string that every GameVersion.id call in these registries passes.
        return "justify_portal_gun";
    }

    @Override
    public void initialize() {
        // Runs before PortalConfig and PortalGels; when JustifyApi.lasers() is false it is also
        // where LaserConfig and LaserBeamNetwork get initialized.
        PortalLasers.initialize();
        Platform.onRegister(Registries.CHUNK_GENERATOR, TestChamberGenerator::register);
        PortalConfig.initialize();
        PortalGels.initialize();
        // PortalBridges splits its registration by registry, so each method is queued under the
        // registry whose entries it creates.
        Platform.onRegister(Registries.BLOCK, PortalBridges::blocks);
        Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, PortalBridges::entities);
        Platform.onRegister(Registries.ITEM, PortalBridges::items);
        Platform.onRegister(Registries.MENU, PortalBridges::screens);
        Platform.onRegister(Registries.SOUND_EVENT, PortalBridges::sounds);
        // Bridges only tick here when the base lasers module does not already drive them.
        if (!JustifyApi.lasers()) {
            Platform.onEndWorldTick(LightBridgeNetwork::tick);
        }
        // PortalPortals is split the same way, with its creative tab callback queued last among
        // them.
        Platform.onRegister(Registries.ITEM, PortalPortals::initializeItems);
        Platform.onRegister(Registries.MENU, PortalPortals::initializeScreens);
        Platform.onRegister(Registries.ENTITY_TYPE, PortalPortals::initializeEntities);
        Platform.onRegister(Registries.SOUND_EVENT, PortalSounds::initialize);
        Platform.onRegister(Registries.CREATIVE_MODE_TAB, PortalPortals::initializeGroup);
        // Tick handlers are added in this order: carry, fizzlers, portals, antlines, chunk
        // tracking, funnels. The gel tick was already added earlier by PortalGels.initialize.
        Platform.onEndWorldTick(PortalCarry::tick);
        Platform.onEndWorldTick(FizzlerNetwork::tick);
        Platform.onEndWorldTick(PortalNetwork::tick);
        Platform.onEndWorldTick(AntlineNetwork::tick);
        Platform.onEndWorldTick(PortalChunkTracking::tick);
        Platform.onEndWorldTick(FunnelNetwork::tick);
    }
}
