/*
 * Switches the mode stored on a laser configurator that a player is holding, but only when the
 * request matches that player's live state. It has no receiver; apply takes the player and
 * silently ignores any request that does not match.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public record ConfiguratorModePacket(InteractionHand hand, int slot, int mode) {
    public static final Identifier ID = JustifyLasers.id("configurator_mode");
    /**
     * Slot and mode each travel as a single signed byte, since writeByte keeps only the low eight
     * bits. The checks in apply run on the decoded values.
     */
    public ConfiguratorModePacket(FriendlyByteBuf buffer) { this(buffer.readEnum(InteractionHand.class), buffer.readByte(), buffer.readByte()); }
    public void write(FriendlyByteBuf buffer) { buffer.writeEnum(hand); buffer.writeByte(slot); buffer.writeByte(mode); }

    public void apply(Player player) {
        var playerInventory = player.getInventory();
        // The mode must be 0 to 5, and the slot must name the hand's current slot: the selected
        // hotbar index for the main hand, or the offhand slot constant otherwise. A stale or
        // mismatched request changes nothing.
        if (!player.isAlive() || player.isSpectator() || mode < 0 || mode >= 6
                || slot != (hand == InteractionHand.MAIN_HAND ? playerInventory.getSelectedSlot() : Inventory.SLOT_OFFHAND)) return;
        var stack = player.getItemInHand(hand);
        if (!LaserConfiguratorItem.isConfigurator(stack)) return;
        LaserConfiguratorItem.select(stack, mode);
        playerInventory.setChanged();
        player.sendOverlayMessage(Component.translatable("message.justifylasers.configurator_mode",
                Component.translatable(LaserConfiguratorItem.modeKey(stack, mode))));
    }
}
