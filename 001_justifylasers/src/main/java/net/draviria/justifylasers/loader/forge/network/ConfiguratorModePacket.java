/*
 * Requests switching a held laser configurator to one of six modes, sent as a hand, a slot and a
 * mode. apply drops the request unless the player is alive, not spectating, the mode is 0 to 5 and
 * the slot matches the hand. Only then does it check that the stack is a configurator, store the
 * mode, mark the inventory changed and show the mode name.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.item.LaserConfiguratorItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record ConfiguratorModePacket(InteractionHand hand, int slot, int mode) {
	public static final ResourceLocation ID = JustifyLasers.id("configurator_mode");

	public ConfiguratorModePacket(FriendlyByteBuf buffer) {
		this(buffer.readEnum(InteractionHand.class), buffer.readByte(), buffer.readByte());
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeEnum(this.hand);
		// Slot and mode each travel as one byte and are read back signed, so only -128 to 127
		// round-trip. apply later rejects any mode outside 0 to 5.
		buffer.writeByte(this.slot);
		buffer.writeByte(this.mode);
	}

	/**
	 * For the main hand, the slot must equal the currently selected hotbar slot. For example, slot
	 * 3 is accepted only while hotbar slot 3 is selected, and a packet naming any other slot is
	 * ignored.
	 */
	public void apply(Player player) {
		// 40 is the offhand slot index
		if (!player.isAlive() || player.isSpectator() || this.mode < 0 || this.mode >= 6
				|| this.slot != (this.hand == InteractionHand.MAIN_HAND ?
				player.getInventory().selected : 40)) {
			return;
		}

		ItemStack stack = player.getItemInHand(this.hand);
		if (!LaserConfiguratorItem.isConfigurator(stack)) {
			return;
		}

		LaserConfiguratorItem.select(stack, this.mode);
		player.getInventory().setChanged();
		// Passing true shows the message on the action bar rather than in chat.
		player.displayClientMessage(Component.translatable(
				"message.justifylasers.configurator_mode",
				Component.translatable(LaserConfiguratorItem.modeKey(stack, this.mode))), true);
	}
}
