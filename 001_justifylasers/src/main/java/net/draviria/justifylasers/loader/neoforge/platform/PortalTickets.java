package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.TicketType;

/** Chunk ticket types used to keep portal-related chunks loaded. */
public final class PortalTickets {
    /** Ticket for chunks backing a viewed portal. */
    public static final TicketType VIEW = new TicketType(40L, 6);
    /** Ticket for chunks holding a temporal cube. */
    public static final TicketType CUBE = new TicketType(40L, 6);
    /** Ticket for chunks holding a rail. */
    public static final TicketType RAIL = new TicketType(40L, 6);

    /**
     * Registration is deferred until the ticket-type registry opens. The three types share the
     * same settings and differ only by id.
     */
    public static void initialize() {
        Platform.onRegister(Registries.TICKET_TYPE, () -> {
            Platform.register(BuiltInRegistries.TICKET_TYPE, GameVersion.id("justify_api", "portal_view"), VIEW);
            Platform.register(BuiltInRegistries.TICKET_TYPE, GameVersion.id("justify_api", "temporal_cube"), CUBE);
            Platform.register(BuiltInRegistries.TICKET_TYPE, GameVersion.id("justify_api", "rail"), RAIL);
        });
    }

    private PortalTickets() {
    }
}
