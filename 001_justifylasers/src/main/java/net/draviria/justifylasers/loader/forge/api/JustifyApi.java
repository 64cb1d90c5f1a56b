package net.draviria.justifylasers.loader.forge.api;

import java.util.HashSet;
import java.util.ServiceLoader;

import net.draviria.justifylasers.loader.forge.platform.Platform;

/**
 *  Tracks which official Justify modules are installed and initializes their registration providers.
 *  <p>Providers are only used when their mod id is loaded; every installed official module
 *  must supply exactly one provider.</p>
 */
public final class JustifyApi {
    public static final String MOD_ID = "justify_api";
    public static final String LASERS = "justifylasers", PORTALS = "justify_portal_gun", CHAMBERS = "justify_test_chambers";

    private static boolean lasers, portals, chambers;

    /**
     * Must run before initializeContent. Until then all three flags are false, so the
     * missing-provider check there would pass without checking anything.
     */
    public static void initializeModules() {
        lasers = Platform.isModLoaded(LASERS);
        portals = Platform.isModLoaded(PORTALS);
        chambers = Platform.isModLoaded(CHAMBERS);
    }

    /** @return is JustifyLasers installed */
    public static boolean lasers() { return lasers; }
    /** @return is portal gun installed */
    public static boolean portals() { return portals; }
    /** @return is test chambers installed */
    public static boolean chambers() { return chambers; }

    /** Initializes the registration provider of every installed module. */
    public static void initializeContent() {
        HashSet<String> activated = new HashSet<>();
        for (JustifyModule module : ServiceLoader.load(JustifyModule.class, JustifyModule.class.getClassLoader())) {
            // Providers of mods that are not loaded are skipped before initialize, so they never
            // run.
            if (!Platform.isModLoaded(module.id())) continue;
            // A second provider with an id already used throws. Modules activated before it have
            // already been initialized.
            if (!activated.add(module.id()))
                throw new IllegalStateException("Duplicate Justify module: " + module.id());
            module.initialize();
        }
        // Every official addon flagged as installed must have had its provider activated above.
        // The message lists the ids that were activated.
        if (lasers && !activated.contains(LASERS)
                || portals && !activated.contains(PORTALS)
                || chambers && !activated.contains(CHAMBERS))
            throw new IllegalStateException("Installed Justify addon is missing its registration provider: " + activated);
    }

    private JustifyApi() {}
}
