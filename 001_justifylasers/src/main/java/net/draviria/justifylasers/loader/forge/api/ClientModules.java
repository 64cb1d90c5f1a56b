/*
 * Forwards client-side hooks to the service-loaded JustifyClientModule providers whose mod id is
 * loaded, in provider order: initialize once, and loaderEvent for each event passed in.
 */
package net.draviria.justifylasers.loader.forge.api;

import java.util.List;
import java.util.ServiceLoader;

import net.draviria.justifylasers.loader.forge.platform.Platform;

/** Optional client addons, enumerated only when their mod id is present. */
public final class ClientModules {
    /**
     * Holder class, so the ServiceLoader scan runs only on the first call to initialize or
     * loaderEvent. The filtered list is then built once and reused for every later call.
     */
    private static final class Loaded {
        static final List<JustifyClientModule> MODULES = ServiceLoader.load(
                JustifyClientModule.class,
                JustifyClientModule.class.getClassLoader()).stream()
                .map(ServiceLoader.Provider::get)
                .filter(module -> Platform.isModLoaded(module.id()))
                .toList();
    }

    public static void initialize() {
        Loaded.MODULES.forEach(JustifyClientModule::initialize);
    }

    public static void loaderEvent(Object event) {
        Loaded.MODULES.forEach(m -> m.loaderEvent(event));
    }

    private ClientModules() {}
}
