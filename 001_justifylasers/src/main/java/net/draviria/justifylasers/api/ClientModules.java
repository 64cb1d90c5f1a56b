/*
 * Finds client modules through ServiceLoader, keeps only those whose id names a loaded mod, and
 * passes initialization and each loader event to them in discovery order.
 */
package net.draviria.justifylasers.api;

import java.util.List;
import java.util.ServiceLoader;

import net.draviria.justifylasers.platform.Platform;

public final class ClientModules {
	/**
	 * This holder class is first initialized on the first call to either method, so discovery and
	 * the loaded-mod filter run once at that point.
	 */
	private static final class Installed {
		static final List<JustifyClientModule> MODULES = ServiceLoader
				.load(JustifyClientModule.class, JustifyClientModule.class.getClassLoader())
				.stream()
				.map(ServiceLoader.Provider::get)
				.filter(module -> Platform.isModLoaded(module.id()))
				.toList();
	}

	public static void initialize() {
		Installed.MODULES.forEach(JustifyClientModule::initialize);
	}

	public static void loaderEvent(Object event) {
		Installed.MODULES.forEach(module -> module.loaderEvent(event));
	}

	private ClientModules() {
	}
}
