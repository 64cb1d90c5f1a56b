package net.draviria.justifylasers;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.physics.RigidBodyWorld;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.platform.PortalTickets;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads Justify's shared API and generic laser/portal modules on Fabric. */
public final class JustifyLasers {
	public static final String MOD_ID = "justifylasers";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public static Identifier id(String path) {
		return GameVersion.id(MOD_ID, path);
	}

	public static void initialize() {
		PortalTickets.initialize();
		JustifyApi.initializeModules();
		Platform.registerSettingsReceiver();
		JustifyApi.initializeContent();
		// Fabric has no registration event: the callbacks every module queued run here, in registry order.
		Platform.runRegistrations();
		// RigidBodyWorld.tick runs at the end of every world tick through the platform hook.
		Platform.onEndWorldTick(RigidBodyWorld::tick);
		// Logged after both module and content initialization, so the reported lasers and portals
		// reflect both steps.
		LOGGER.info("Justify API initialized; lasers={}, portals={}", JustifyApi.lasers(), JustifyApi.portals());
	}

}
