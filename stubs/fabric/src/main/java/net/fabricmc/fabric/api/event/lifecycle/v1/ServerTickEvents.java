// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents: fired from the server's tick (fabric/mixin).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;

/**
 * Lacks Fabric's START_WORLD_TICK and its server-wide tick events; only END_WORLD_TICK is defined
 * here.
 */
public final class ServerTickEvents {
    public static final Event<EndWorldTick> END_WORLD_TICK =
            new Event<>(listeners -> level -> listeners.forEach(listener -> listener.onEndTick(level)));

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndWorldTick {
        void onEndTick(ServerLevel level);
    }
}
