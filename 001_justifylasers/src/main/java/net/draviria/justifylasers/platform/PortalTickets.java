/*
 * Declares three chunk ticket types and registers them under separate ids. This lets view, cube
 * and rail chunk loading be told apart even though their settings match.
 */
package net.draviria.justifylasers.platform;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;

/** Separate ticket types for portal view, temporal cube and rail chunk loading. */
public final class PortalTickets {
    /**
     * All three share a 40-tick timeout and both the loading and simulation flags; only their
     * registered ids differ.
     */
    public static final TicketType VIEW =
        new TicketType(40L, TicketType.FLAG_LOADING | TicketType.FLAG_SIMULATION);
    public static final TicketType CUBE =
        new TicketType(40L, TicketType.FLAG_LOADING | TicketType.FLAG_SIMULATION);
    public static final TicketType RAIL =
        new TicketType(40L, TicketType.FLAG_LOADING | TicketType.FLAG_SIMULATION);

    public static void initialize() {
        // Registration is deferred to the callback for the ticket-type registry. Until initialize
        // has run, no callback is queued and the types are never registered.
        Platform.onRegister(Registries.TICKET_TYPE, () -> {
            Platform.register(BuiltInRegistries.TICKET_TYPE,
                GameVersion.id("justify_api", "portal_view"), VIEW);
            Platform.register(BuiltInRegistries.TICKET_TYPE,
                GameVersion.id("justify_api", "temporal_cube"), CUBE);
            Platform.register(BuiltInRegistries.TICKET_TYPE,
                GameVersion.id("justify_api", "rail"), RAIL);
        });
    }

    private PortalTickets() { }
}
