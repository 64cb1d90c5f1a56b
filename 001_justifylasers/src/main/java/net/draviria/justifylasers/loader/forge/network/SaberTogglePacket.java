/*
 * Signals a saber toggle with an empty body: write emits nothing and the buffer constructor reads
 * nothing. apply calls SaberCombat.toggle once for each InteractionHand value, so both hands are
 * toggled, main hand first.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.laser.SaberCombat;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record SaberTogglePacket() {
    public static final ResourceLocation ID = JustifyLasers.id("saber_toggle");

    public SaberTogglePacket(FriendlyByteBuf buffer) { this(); }

    public void write(FriendlyByteBuf buffer) {}

    public void apply(Player player) {
        for (InteractionHand hand : InteractionHand.values()) SaberCombat.toggle(player, hand);
    }
}
