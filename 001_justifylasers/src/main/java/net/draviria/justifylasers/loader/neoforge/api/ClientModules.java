/*
 * Loads client modules through Java service loading, keeps those whose id names a loaded mod, and
 * forwards one-time startup and each loader event to them in discovery order.
 */
package net.draviria.justifylasers.loader.neoforge.api;

import java.util.List;
import java.util.ServiceLoader;

import net.draviria.justifylasers.loader.neoforge.platform.Platform;

/** Owns the discovered client addons without exposing mutable global state. */
public final class ClientModules {
    /**
     * The nested holder delays discovery until initialize or loaderEvent first touches it, and the
     * resulting list is unmodifiable.
     */
    private static final class Installed {
        static final List<JustifyClientModule> MODULES = ServiceLoader
                .load(JustifyClientModule.class, JustifyClientModule.class.getClassLoader()).stream()
                .map(ServiceLoader.Provider::get).filter(module -> Platform.isModLoaded(module.id())).toList();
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
