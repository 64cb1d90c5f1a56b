/*
 * Encodes a hand plus one portal action, and apply routes it to the carry, temporal-portal or
 * portal-network handler. The boolean constructor and the orange/clear accessors translate between
 * two flags and the four firing actions, in both directions.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalPortals;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record PortalControlPacket(InteractionHand hand, Action action) {
    public static final Identifier ID = JustifyLasers.id("portal_control");

    /**
     * Sent with writeEnum, which writes the ordinal, so reordering these constants changes what
     * each side decodes.
     */
    public enum Action { FIRE_BLUE, FIRE_ORANGE, CLEAR, GRAB, THROW, PLACE, CLEAR_OR_CONFIGURE, FIRE_TIME, CLEAR_TIME }

    /**
     * Clear decides the first split: clear with orange gives CLEAR_OR_CONFIGURE, clear alone
     * CLEAR, orange alone FIRE_ORANGE, and neither FIRE_BLUE.
     */
    public PortalControlPacket(InteractionHand hand, boolean orange, boolean clear) { this(hand, clear ? orange ? Action.CLEAR_OR_CONFIGURE : Action.CLEAR : orange ? Action.FIRE_ORANGE : Action.FIRE_BLUE); }

    public PortalControlPacket(FriendlyByteBuf buf) { this(buf.readEnum(InteractionHand.class), buf.readEnum(Action.class)); }
    /**
     * Both accessors return false for the carry and time actions, and apply never sends those
     * actions to PortalNetwork.
     */
    public boolean orange() { return action == Action.FIRE_ORANGE || action == Action.CLEAR_OR_CONFIGURE; }
    public boolean clear() { return action == Action.CLEAR || action == Action.CLEAR_OR_CONFIGURE; }
    public void write(FriendlyByteBuf buf) { buf.writeEnum(hand); buf.writeEnum(action); }

    public void apply(Player player) {
        switch (action) {
            case GRAB, THROW, PLACE -> PortalCarry.action(player, hand, action == Action.GRAB ? PortalCarry.Action.TOGGLE : action == Action.THROW ? PortalCarry.Action.THROW : PortalCarry.Action.PLACE);
            case FIRE_TIME, CLEAR_TIME -> TemporalPortals.fire(player, hand, action == Action.CLEAR_TIME);
            default -> PortalNetwork.fire(player, hand, orange(), clear());
        }
    }
}
