package net.draviria.justifylasers.client;

import net.draviria.justifylasers.item.LaserSaberItem;
import net.draviria.justifylasers.laser.SaberCombat;
import net.draviria.justifylasers.laser.WeaponHands;
import net.draviria.justifylasers.network.SaberTogglePacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

/**
 * Client saber controls. A swing of a lit saber reaches the server as the hand's swing, where it
 * strikes; sneaking and pressing use lights or douses the sabers in both hands.
 */
public final class SaberControls {
    private static boolean toggleHeld;

    public static boolean held(Minecraft client) {
        return client.player != null && (client.player.getMainHandItem().getItem() instanceof LaserSaberItem
                || client.player.getOffhandItem().getItem() instanceof LaserSaberItem);
    }

    /**
     * Swings the saber the key drives (the use key only drives one with a weapon in each hand). A
     * sneaking use is the toggle instead, handled by tick.
     */
    public static void attack(Minecraft client, boolean use) {
        if (!WeaponControls.available(client) || use && client.player.isShiftKeyDown()) return;
        InteractionHand hand = WeaponHands.attackHand(client.player, use);
        if (hand != null && SaberCombat.lit(client.player.getItemInHand(hand))) client.player.swing(hand);
    }

    public static void tick(Minecraft client) {
        boolean toggle = held(client) && WeaponControls.available(client)
                && client.player.isShiftKeyDown() && client.options.keyUse.isDown();
        // Only the press edge toggles, so holding the keys does not flicker the blade.
        if (toggle && !toggleHeld) ClientPlatform.sendSaberToggle(new SaberTogglePacket());
        toggleHeld = toggle;
    }

    private SaberControls() {
    }
}
