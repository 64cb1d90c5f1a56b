/*
 * Asks the server to start or stop a laser gun in one hand; apply returns false when a start
 * request is refused.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.item.LaserGunItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record LaserGunControlPacket(InteractionHand hand, boolean firing) {
	public static final Identifier ID = JustifyLasers.id("gun_control");

	public LaserGunControlPacket(FriendlyByteBuf buf) {
		this(buf.readEnum(InteractionHand.class), buf.readBoolean());
	}

	public void write(FriendlyByteBuf buf) {
		buf.writeEnum(hand);
		buf.writeBoolean(firing);
	}

	public boolean apply(Player player) {
		// Stopping is accepted without any check on the player or the held item.
		if (!firing) {
			LaserGunItem.stopFiring(player, hand);
			return true;
		}
		// A start needs a living, non-spectating player with no menu open beyond the inventory and
		// a LaserGunItem in the given hand.
		if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu ||
			!(player.getItemInHand(hand).getItem() instanceof LaserGunItem)) {
			return false;
		}
		LaserGunItem.startFiring(player, hand);
		return true;
	}
}
