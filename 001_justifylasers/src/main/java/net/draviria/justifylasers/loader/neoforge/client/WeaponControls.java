package net.draviria.justifylasers.loader.neoforge.client;

import net.draviria.justifylasers.loader.neoforge.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Local gates for assigning a key press to a weapon hand.
 */
public final class WeaponControls {
    /**
     * Returns true when the player may currently control weapons.
     *
     * @param client the local Minecraft client
     */
    public static boolean available(Minecraft client) {
        // Also blocked while TagControls claims a hand or any screen is open.
        return client.player != null && TagControls.hand(client) == null && client.gui.screen() == null
                && !client.isPaused() && client.player.isAlive() && !client.player.isSpectator();
    }

    /**
     * Returns whether the key assigned to a weapon hand is currently held.
     *
     * @param client the local Minecraft client
     * @param hand the weapon hand being interrogated
     */
    public static boolean pressed(Minecraft client, InteractionHand hand) {
        if (!available(client)) return false;
        // Dual wielding maps the right arm to the use key and the other arm to the attack key.
        if (WeaponHands.dual(client.player)) return WeaponHands.arm(client.player, hand) == HumanoidArm.RIGHT
                ? client.options.keyUse.isDown() : client.options.keyAttack.isDown();
        // Otherwise only the attack hand answers, and only to the attack key.
        return hand == WeaponHands.attackHand(client.player, false) && client.options.keyAttack.isDown();
    }

    private WeaponControls() {}
}
