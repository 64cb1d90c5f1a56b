/*
 * Turns a client input into either a Tag Gun shot or the opening of its screen, for one hand and
 * one of two sides. The hand and action travel as enum values, and both must be non-null when the
 * packet is built.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.Objects;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.gel.TagGunNetwork;
import net.draviria.justifylasers.loader.forge.screen.TagGunScreenHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** Fires a Tag Gun or opens its screen. */
public record TagControlPacket(InteractionHand hand, Action action) {
    /**
     * writeEnum sends the ordinal, so reordering these constants changes what the bytes from
     * existing clients mean.
     */
    public enum Action { FIRE_LEFT, FIRE_RIGHT, OPEN_LEFT, OPEN_RIGHT }

    public static final ResourceLocation ID = JustifyLasers.id("tag_control");

    public TagControlPacket { Objects.requireNonNull(hand); Objects.requireNonNull(action); }

    public TagControlPacket(FriendlyByteBuf buffer) {
        this(buffer.readEnum(InteractionHand.class), buffer.readEnum(Action.class));
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeEnum(action);
    }

    public void apply(Player player) {
        boolean right = action == Action.FIRE_RIGHT || action == Action.OPEN_RIGHT;
        // Sneaking turns any fire action into an open. For example, FIRE_RIGHT while shift is held
        // opens the screen with right set to true.
        if (action == Action.OPEN_LEFT || action == Action.OPEN_RIGHT || player.isShiftKeyDown()) {
            TagGunScreenHandler.open(player, hand, right);
        } else {
            TagGunNetwork.fire(player, hand, right);
        }
    }
}
