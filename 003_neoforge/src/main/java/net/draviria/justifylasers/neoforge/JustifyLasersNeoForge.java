/*
 * Serves as the NeoForge entry point: the loader constructs it with the mod event bus, which goes
 * to platform setup before shared initialization runs.
 */
package net.draviria.justifylasers.neoforge;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.platform.Platform;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(value = "justifylasers")
public final class JustifyLasersNeoForge {

    public JustifyLasersNeoForge(IEventBus modBus) {
        // Initialize platform services first
        Platform.initialize(modBus);
        // Initialize shared mod code
        JustifyLasers.initialize();
    }
}
