/*
 * Mod entry point that the loader builds with the mod event bus. It passes that bus to Platform
 * first and then runs the common JustifyLasers initialization.
 */
package net.draviria.justifylasers.loader.neoforge.neoforge;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("justify_api")
public final class JustifyLasersNeoForge {
    public JustifyLasersNeoForge(IEventBus modEventBus) {
        Platform.initialize(modEventBus);
        JustifyLasers.initialize();
    }
}
