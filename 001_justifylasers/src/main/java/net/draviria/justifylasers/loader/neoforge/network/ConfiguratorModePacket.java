/*
 * Asks for a new mode on the laser configurator held in a given hand, sent as the hand enum plus a
 * slot byte and a mode byte. Decoding checks nothing. Apply does all the checking against the
 * receiving player before it changes the stack.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.item.LaserConfiguratorItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record ConfiguratorModePacket(InteractionHand hand, int slot, int mode) {
    public static final Identifier ID = JustifyLasers.id("configurator_mode");

    public ConfiguratorModePacket(FriendlyByteBuf buffer) {
        // Both bytes are read signed, so a value above 127 comes back negative and then fails the
        // slot or mode check in apply.
        this(buffer.readEnum(InteractionHand.class), buffer.readByte(), buffer.readByte());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeEnum(this.hand);
        buffer.writeByte(this.slot);
        buffer.writeByte(this.mode);
    }

    public void apply(Player player) {
        // The slot must match the hand: the selected hotbar slot, or 40 for the offhand
        if (!player.isAlive() || player.isSpectator() || this.mode < 0 || this.mode >= 6
                || this.slot != (this.hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40)) return;
        // Reached only if the player is alive and not spectating, the mode is 0 to 5 and the slot
        // still matches. A request made before a hotbar change is therefore dropped.
        ItemStack stack = player.getItemInHand(this.hand);
        if (!LaserConfiguratorItem.isConfigurator(stack)) return;
        LaserConfiguratorItem.select(stack, this.mode);
        // Flags the inventory as modified because the stack was edited in place. The overlay
        // message then names the mode just chosen.
        player.getInventory().setChanged();
        player.sendOverlayMessage(Component.translatable("message.justifylasers.configurator_mode",
                Component.translatable(LaserConfiguratorItem.modeKey(stack, this.mode))));
    }
}
