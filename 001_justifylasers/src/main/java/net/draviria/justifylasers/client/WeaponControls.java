/*
 * Decides whether a hand's fire key is down for laser weapons, refusing all input while tagging,
 * in a screen, paused, dead or spectating.
 */
package net.draviria.justifylasers.client;

import net.draviria.justifylasers.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

public final class WeaponControls {
    public static boolean available(Minecraft client) {
        return client.player != null
            && TagControls.hand(client) == null
            && client.gui.screen() == null
            && !client.isPaused()
            && client.player.isAlive()
            && !client.player.isSpectator();
    }

    public static boolean pressed(Minecraft client, InteractionHand hand) {
        if (!available(client)) {
            return false;
        }
        if (WeaponHands.dual(client.player)) {
            // Dual wielding maps the right arm to the use key and the left arm to the attack key.
            return WeaponHands.arm(client.player, hand) == HumanoidArm.RIGHT
                ? client.options.keyUse.isDown()
                : client.options.keyAttack.isDown();
        }
        // With a single weapon only the attack hand fires, on the attack key.
        return hand == WeaponHands.attackHand(client.player, false)
            && client.options.keyAttack.isDown();
    }

    private WeaponControls() {}
}
