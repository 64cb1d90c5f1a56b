/*
 * Sends a hand plus an action, written as two enums. apply picks the side from the action alone
 * and the hand from the hand field. It opens the tag gun screen or fires the gun.
 */
package net.draviria.justifylasers.network;

import java.util.Objects;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.gel.TagGunNetwork;
import net.draviria.justifylasers.screen.TagGunScreenHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** Fires the tag gun in the given hand, or opens its screen for OPEN actions or while sneaking. */
public record TagControlPacket(InteractionHand hand, Action action) {
	public enum Action { FIRE_LEFT, FIRE_RIGHT, OPEN_LEFT, OPEN_RIGHT }
	public static final Identifier ID = JustifyLasers.id("tag_control");
	/**
	 * Rejects null hand or action so apply never sees either missing.
	 */
	public TagControlPacket {
		Objects.requireNonNull(hand);
		Objects.requireNonNull(action);
	}
	public TagControlPacket(FriendlyByteBuf buffer) {
		this(buffer.readEnum(InteractionHand.class), buffer.readEnum(Action.class));
	}
	public void write(FriendlyByteBuf buffer) {
		buffer.writeEnum(hand);
		buffer.writeEnum(action);
	}
	public void apply(Player player) {
		// For example, FIRE_LEFT while sneaking opens the screen with right false; FIRE_RIGHT not
		// sneaking fires with right true.
		boolean right = action == Action.FIRE_RIGHT || action == Action.OPEN_RIGHT;
		if (action == Action.OPEN_LEFT || action == Action.OPEN_RIGHT || player.isShiftKeyDown()) TagGunScreenHandler.open(player, hand, right);
		else TagGunNetwork.fire(player, hand, right);
	}
}
