package net.draviria.justifylasers.loader.neoforge.api;

import java.util.HashSet;
import java.util.ServiceLoader;

import net.draviria.justifylasers.loader.neoforge.platform.Platform;

/** Addon-facing coordinator for optional Justify content modules. */
public final class JustifyApi {
    public static final String MOD_ID = "justify_api";
    public static final String LASERS = "justifylasers";
    public static final String PORTALS = "justify_portal_gun";
    public static final String CHAMBERS = "justify_test_chambers";
    private static boolean lasers;
    private static boolean portals;
    private static boolean chambers;

    /** Records which optional Justify modules are installed. */
    public static void initializeModules() {
        lasers = Platform.isModLoaded(LASERS);
        portals = Platform.isModLoaded(PORTALS);
        chambers = Platform.isModLoaded(CHAMBERS);
    }

    /** Returns whether Justify Lasers is installed. */
    public static boolean lasers() {
        return lasers;
    }

    /** Returns whether Justify Portal Gun is installed. */
    public static boolean portals() {
        return portals;
    }

    /** Returns whether Justify Test Chambers is installed. */
    public static boolean chambers() {
        return chambers;
    }

    /** Registers content owned by every discovered optional module. */
    public static void initializeContent() {
        var found = new HashSet<String>();
        for (var module : ServiceLoader.load(JustifyModule.class, JustifyModule.class.getClassLoader())) {
            if (!Platform.isModLoaded(module.id())) continue;
            // Two loaded providers reporting the same mod id stop startup here, so no module's
            // content is registered twice.
            if (!found.add(module.id())) throw new IllegalStateException("Duplicate Justify module: " + module.id());
            module.initialize();
        }
        // This relies on initializeModules having run first. Until then every flag is false and
        // this check cannot fail. A provider whose mod is not loaded never reaches found.
        if ((lasers && !found.contains(LASERS)) || (portals && !found.contains(PORTALS)) || (chambers && !found.contains(CHAMBERS))) {
            throw new IllegalStateException("Installed Justify addon is missing its registration provider: " + found);
        }
    }

    private JustifyApi() {
    }
}
