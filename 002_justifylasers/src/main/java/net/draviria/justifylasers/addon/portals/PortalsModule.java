/*
 * Wires the portal gun addon into the game at startup. It hands each part's registration callbacks
 * to Platform.onRegister under the registry each one writes to, and hands the per-world tick
 * handlers of the carry, fizzler, portal, antline, chunk tracking and funnel code to
 * Platform.onEndWorldTick. The light bridge tick is added only when JustifyApi.lasers() is false.
 */
package net.draviria.justifylasers.addon.portals;

import net.draviria.justifylasers.addon.portals.registry.PortalBridges;
import net.draviria.justifylasers.addon.portals.registry.PortalGels;
import net.draviria.justifylasers.addon.portals.registry.PortalLasers;
import net.draviria.justifylasers.addon.portals.registry.PortalPortals;
import net.draviria.justifylasers.addon.portals.registry.PortalSounds;
import net.draviria.justifylasers.antline.AntlineNetwork;
import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.api.JustifyModule;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalChunkTracking;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.world.TestChamberGenerator;
import net.minecraft.core.registries.Registries;

public final class PortalsModule implements JustifyModule
{
	/**
	 * Returns the same string that every id registered in PortalGels and PortalLasers uses as its
	 * namespace.
	 */
	@Override
	public String id()
	{
		return "justify_portal_gun";
	}

	@Override
	public void initialize()
	{
		// PortalLasers.initialize runs first. It checks JustifyApi.lasers() itself to decide
		// whether the shared laser config, beam network and laser sound slots are set up there.
		PortalLasers.initialize();
		Platform.onRegister(Registries.CHUNK_GENERATOR, TestChamberGenerator::register);

		PortalConfig.initialize();
		PortalGels.initialize();
		// Bridge registration is split into one callback per registry, so each method is handed
		// over with the registry it writes to.
		Platform.onRegister(Registries.BLOCK, PortalBridges::blocks);
		Platform.onRegister(Registries.BLOCK_ENTITY_TYPE, PortalBridges::entities);
		Platform.onRegister(Registries.ITEM, PortalBridges::items);
		Platform.onRegister(Registries.MENU, PortalBridges::screens);
		Platform.onRegister(Registries.SOUND_EVENT, PortalBridges::sounds);
		// The light bridge tick is left to the Lasers addon when it is present.
		if (!JustifyApi.lasers())
		{
			Platform.onEndWorldTick(LightBridgeNetwork::tick);
		}

		// Portals.
		Platform.onRegister(Registries.ITEM, PortalPortals::initializeItems);
		Platform.onRegister(Registries.MENU, PortalPortals::initializeScreens);
		Platform.onRegister(Registries.ENTITY_TYPE, PortalPortals::initializeEntities);
		Platform.onRegister(Registries.SOUND_EVENT, PortalSounds::initialize);
		Platform.onRegister(Registries.CREATIVE_MODE_TAB, PortalPortals::initializeGroup);
		Platform.onEndWorldTick(PortalCarry::tick);

		// Fizzlers.
		Platform.onEndWorldTick(FizzlerNetwork::tick);
		Platform.onEndWorldTick(PortalNetwork::tick);
		Platform.onEndWorldTick(AntlineNetwork::tick);
		Platform.onEndWorldTick(PortalChunkTracking::tick);

		// Funnel emitters.
		Platform.onEndWorldTick(FunnelNetwork::tick);
	}
}
