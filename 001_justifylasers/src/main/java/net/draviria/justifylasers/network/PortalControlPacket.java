/*
 * Carries a portal command, made of a hand and an action, and dispatches it when applied to a
 * player. GRAB, THROW and PLACE go to PortalCarry. FIRE_TIME and CLEAR_TIME go to TemporalPortals.
 * The other four actions go to PortalNetwork, using the orange and clear flags derived from the
 * action. On the wire the packet is two enums, hand then action, so reordering the Action
 * constants changes what already-encoded values mean.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.portal.PortalCarry;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.TemporalPortals;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record PortalControlPacket(InteractionHand hand, Action action) {
    public enum Action { FIRE_BLUE, FIRE_ORANGE, CLEAR, GRAB, THROW, PLACE, CLEAR_OR_CONFIGURE, FIRE_TIME, CLEAR_TIME }

    public static final Identifier ID = JustifyLasers.id("portal_control");

    /**
     * Maps two flags to one action. Clear with orange gives CLEAR_OR_CONFIGURE and clear alone
     * gives CLEAR; otherwise orange picks FIRE_ORANGE over FIRE_BLUE. The orange() and clear()
     * methods reverse this mapping.
     */
    public PortalControlPacket(InteractionHand hand, boolean orange, boolean clear) {
        this(hand, clear ? orange ? Action.CLEAR_OR_CONFIGURE : Action.CLEAR
                : orange ? Action.FIRE_ORANGE : Action.FIRE_BLUE);
    }

    public PortalControlPacket(FriendlyByteBuf buffer) {
        this(buffer.readEnum(InteractionHand.class), buffer.readEnum(Action.class));
    }

    /**
     * Both flags are true only for CLEAR_OR_CONFIGURE. For the carry and time actions both are
     * false.
     */
    public boolean orange() { return action == Action.FIRE_ORANGE || action == Action.CLEAR_OR_CONFIGURE; }
    public boolean clear() { return action == Action.CLEAR || action == Action.CLEAR_OR_CONFIGURE; }

    public void write(FriendlyByteBuf buffer) { buffer.writeEnum(hand); buffer.writeEnum(action); }

    public void apply(Player player) {
        switch (action) {
            // GRAB becomes PortalCarry's TOGGLE, while THROW and PLACE keep their own names.
            case GRAB, THROW, PLACE -> PortalCarry.action(player, hand,
                    action == Action.GRAB ? PortalCarry.Action.TOGGLE : action == Action.THROW
                            ? PortalCarry.Action.THROW : PortalCarry.Action.PLACE);
            case FIRE_TIME, CLEAR_TIME -> TemporalPortals.fire(player, hand, action == Action.CLEAR_TIME);
            // Only FIRE_BLUE, FIRE_ORANGE, CLEAR and CLEAR_OR_CONFIGURE reach this branch.
            default -> PortalNetwork.fire(player, hand, orange(), clear());
        }
    }
}
