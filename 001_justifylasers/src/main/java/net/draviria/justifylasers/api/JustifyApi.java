/*
 * Records which Justify addons are loaded and runs every content module that ServiceLoader finds
 * for a loaded mod. It fails fast on a duplicate module or on a loaded addon without its own
 * provider.
 */
package net.draviria.justifylasers.api;

import java.util.HashSet;
import java.util.ServiceLoader;

import net.draviria.justifylasers.platform.Platform;

public final class JustifyApi {
	public static final String MOD_ID = "justify_api";
	public static final String LASERS = "justifylasers";
	public static final String PORTALS = "justify_portal_gun";
	public static final String CHAMBERS = "justify_test_chambers";

	private static boolean lasers;
	private static boolean portals;
	private static boolean chambers;

	/**
	 * Call this before initializeContent. If it is skipped, every flag stays false and the
	 * provider check there never fails.
	 */
	public static void initializeModules() {
		lasers = Platform.isModLoaded(LASERS);
		portals = Platform.isModLoaded(PORTALS);
		chambers = Platform.isModLoaded(CHAMBERS);
	}

	public static boolean lasers() {
		return lasers;
	}

	public static boolean portals() {
		return portals;
	}

	public static boolean chambers() {
		return chambers;
	}

	public static void initializeContent() {
		var found = new HashSet<String>();

		// Modules for mods that are not loaded are skipped before the duplicate check, so only
		// loaded ids can collide.
		for (var module : ServiceLoader.load(JustifyModule.class, JustifyModule.class.getClassLoader())) {
			if (!Platform.isModLoaded(module.id())) continue;
			if (!found.add(module.id())) throw new IllegalStateException("Duplicate Justify module: " + module.id());
			module.initialize();
		}

		// Since && binds tighter than ||, this fails when any loaded addon's id is absent from
		// found. For example, portals true with found {justifylasers} throws.
		if (lasers && !found.contains(LASERS) || portals && !found.contains(PORTALS) || chambers && !found.contains(CHAMBERS)) {
			throw new IllegalStateException("Installed Justify addon is missing its registration provider: " + found);
		}
	}

	private JustifyApi() {
	}
}
