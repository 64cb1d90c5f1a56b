/*
 * Carries one flag, whether the player is jumping, across the network and hands it to
 * GelMotion.input for that player; the buffer constructor reads exactly the boolean write emits.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.gel.GelMotion;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public record GelInputPacket(boolean jumping) {
	public static final Identifier ID = JustifyLasers.id("gel_input");

	public GelInputPacket(FriendlyByteBuf buf) {
		this(buf.readBoolean());
	}

	public void write(FriendlyByteBuf buf) {
		buf.writeBoolean(jumping);
	}

	public void apply(Player player) {
		GelMotion.input(player, jumping);
	}
}
