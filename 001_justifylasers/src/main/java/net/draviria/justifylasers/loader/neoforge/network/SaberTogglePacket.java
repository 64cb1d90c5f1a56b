/*
 * Signals a saber toggle with no body at all: write emits no bytes and the reading constructor
 * consumes none. apply toggles the saber in each of the player's hands.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.laser.SaberCombat;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record SaberTogglePacket() {
    public static final Identifier ID = JustifyLasers.id("saber_toggle");

    public SaberTogglePacket(FriendlyByteBuf buffer) {
        this();
    }

    public void write(FriendlyByteBuf buffer) {
    }

    public void apply(Player player) {
        // Iterates over every InteractionHand constant, so both the main hand and the off hand are
        // toggled.
        for (final var hand : InteractionHand.values()) {
            SaberCombat.toggle(player, hand);
        }
    }
}
