/*
 * Carries which hand and which tag-gun action the client triggered. apply either fires the gun
 * through TagGunNetwork or opens its screen through TagGunScreenHandler, and passes along whether
 * the right side was chosen.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.Objects;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.gel.TagGunNetwork;
import net.draviria.justifylasers.loader.neoforge.screen.TagGunScreenHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record TagControlPacket(InteractionHand hand, Action action) {
    public enum Action { FIRE_LEFT, FIRE_RIGHT, OPEN_LEFT, OPEN_RIGHT }
    public static final Identifier ID = JustifyLasers.id("tag_control");
    /** Rejects missing fields. */
    public TagControlPacket {
        Objects.requireNonNull(hand);
        Objects.requireNonNull(action);
    }
    /** Reads a wire-serializable value. */
    public TagControlPacket(FriendlyByteBuf b) {
        // readEnum and writeEnum carry the constant's position, so reordering Action or its values
        // changes what an incoming packet means.
        this(b.readEnum(InteractionHand.class), b.readEnum(Action.class));
    }
    /** Writes to the provided buffer. */
    public void write(FriendlyByteBuf b) { b.writeEnum(hand); b.writeEnum(action); }
    /** Fires the tag gun, or opens its screen for open actions or while sneaking. */
    public void apply(Player player) {
        // The side comes only from the action: FIRE_RIGHT and OPEN_RIGHT give true, and the two
        // left actions give false.
        final boolean right = action == Action.FIRE_RIGHT
                || action == Action.OPEN_RIGHT;
        // Sneaking turns a fire action into an open. For example, FIRE_LEFT while shift is held
        // opens the screen with right false.
        if (action == Action.OPEN_LEFT || action == Action.OPEN_RIGHT
                || player.isShiftKeyDown()) TagGunScreenHandler.open(player, hand, right);
        else TagGunNetwork.fire(player, hand, right);
    }
}
