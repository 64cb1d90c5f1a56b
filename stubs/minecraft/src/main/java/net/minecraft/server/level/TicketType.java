// Stand-in for Minecraft's net.minecraft.server.level.TicketType: a kind of chunk ticket with its timeout and flags.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
}
