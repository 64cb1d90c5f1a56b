/*
 * Encodes a player's portal-tool input as a hand plus one action. On apply, it routes the action
 * to carrying, temporal portals or the portal network. The boolean constructor and the orange and
 * clear accessors convert between the four firing actions and two flags.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.TemporalPortals;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record PortalControlPacket(InteractionHand hand, Action action) {
    public static final ResourceLocation ID = JustifyLasers.id("portal_control");

    /**
     * Example: orange=true with clear=true gives CLEAR_OR_CONFIGURE, after which orange() and
     * clear() both return true and the two flags come back.
     */
    public PortalControlPacket(InteractionHand hand, boolean orange, boolean clear) {
        this(hand, clear ? (orange ? Action.CLEAR_OR_CONFIGURE : Action.CLEAR) :
                (orange ? Action.FIRE_ORANGE : Action.FIRE_BLUE));
    }

    public PortalControlPacket(FriendlyByteBuf b) { this(b.readEnum(InteractionHand.class), b.readEnum(Action.class)); }

    public boolean orange() { return action == Action.FIRE_ORANGE || action == Action.CLEAR_OR_CONFIGURE; }
    public boolean clear() { return action == Action.CLEAR || action == Action.CLEAR_OR_CONFIGURE; }

    /**
     * writeEnum sends each constant's ordinal, so reordering or inserting constants changes what
     * both sides decode.
     */
    public enum Action { FIRE_BLUE, FIRE_ORANGE, CLEAR, GRAB, THROW, PLACE, CLEAR_OR_CONFIGURE, FIRE_TIME, CLEAR_TIME }

    public void write(FriendlyByteBuf b) {
        b.writeEnum(hand);
        b.writeEnum(action);
    }

    public void apply(Player player) {
        switch (action) {
            case GRAB, THROW, PLACE -> PortalCarry.action(player, hand,
                    action == Action.GRAB ? PortalCarry.Action.TOGGLE
                            : action == Action.THROW ? PortalCarry.Action.THROW : PortalCarry.Action.PLACE);
            case FIRE_TIME, CLEAR_TIME -> TemporalPortals.fire(player, hand, action == Action.CLEAR_TIME);
            // Reached by FIRE_BLUE, FIRE_ORANGE, CLEAR and CLEAR_OR_CONFIGURE, the only actions
            // for which the two flags carry meaning.
            default -> PortalNetwork.fire(player, hand, orange(), clear());
        }
    }
}
