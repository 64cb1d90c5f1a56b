// Stand-in for Fabric API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents: fired after each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Lacks Fabric's START_CLIENT_TICK and its world tick events; only END_CLIENT_TICK is defined
 * here.
 */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(listeners -> client -> listeners.forEach(listener -> listener.onEndTick(client)));

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
