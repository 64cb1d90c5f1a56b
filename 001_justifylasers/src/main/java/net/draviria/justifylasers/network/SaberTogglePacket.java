/*
 * Carries no data: on arrival, apply calls SaberCombat.toggle once for every InteractionHand
 * value.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.laser.SaberCombat;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** Toggles the saber in each of the player's hands. */
public record SaberTogglePacket() {
	public static final Identifier ID = JustifyLasers.id("saber_toggle");
	/**
	 * Nothing is read, because write emits nothing and the buffer contributes no fields.
	 */
	public SaberTogglePacket(FriendlyByteBuf ignored) { this(); }
	public void write(FriendlyByteBuf buffer) {}
	public void apply(Player player) { for (var hand : InteractionHand.values()) SaberCombat.toggle(player, hand); }
}
