/*
 * Carries a hand and a firing flag. apply always honours a stop request. It starts firing only for
 * a living, non-spectating player who has no menu open besides the inventory and holds a
 * LaserGunItem in that hand, and returns false when it refuses.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.item.LaserGunItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record LaserGunControlPacket(InteractionHand hand, boolean firing) {
    public static final Identifier ID = JustifyLasers.id("gun_control");

    public LaserGunControlPacket(FriendlyByteBuf buffer) {
        // Reads in write's order: the hand enum, then the flag.
        this(buffer.readEnum(InteractionHand.class), buffer.readBoolean());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeBoolean(firing);
    }

    public boolean apply(Player player) {
        if (!firing) {
            LaserGunItem.stopFiring(player, hand);
            return true;
        }
        if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu
                || !(player.getItemInHand(hand).getItem() instanceof LaserGunItem)) return false;
        LaserGunItem.startFiring(player, hand);
        return true;
    }
}
