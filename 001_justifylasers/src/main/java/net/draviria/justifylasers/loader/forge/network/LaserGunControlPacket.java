/*
 * Asks the server to start or stop a laser gun in one hand, sent as the hand enum plus a firing
 * flag; apply returns whether the request was acted on.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.item.LaserGunItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public record LaserGunControlPacket(InteractionHand hand, boolean firing) {
    public static final ResourceLocation ID = JustifyLasers.id("gun_control");

    public LaserGunControlPacket(FriendlyByteBuf buffer) {
        this(buffer.readEnum(InteractionHand.class), buffer.readBoolean());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeBoolean(firing);
    }

    public boolean apply(Player player) {
        // Stop requests skip every player and item check and always return true.
        if (!firing) {
            LaserGunItem.stopFiring(player, hand);
            return true;
        }
        // Starting needs a living non-spectator with no other container open and a LaserGunItem in
        // the named hand; otherwise nothing happens and false is returned.
        if (player.isAlive() && !player.isSpectator()
                && (player.containerMenu == player.inventoryMenu)
                && player.getItemInHand(hand).getItem() instanceof LaserGunItem) {
            LaserGunItem.startFiring(player, hand);
            return true;
        }
        return false;
    }
}
