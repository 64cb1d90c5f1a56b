/*
 * Decides whether the local player can operate a laser weapon right now, and whether a given
 * hand's fire key is held. pressed calls available first, so an open screen, pause, death,
 * spectating or any hand reported by TagControls blocks firing in every mode.
 */
package net.draviria.justifylasers.loader.forge.client;

import net.draviria.justifylasers.loader.forge.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

public final class WeaponControls {
    public static boolean available(Minecraft client) {
        return client.player != null
                && TagControls.hand(client) == null
                && client.screen == null
                && !client.isPaused()
                && client.player.isAlive()
                && !client.player.isSpectator();
    }

    public static boolean pressed(Minecraft client, InteractionHand hand) {
        if (!available(client)) return false;
        // With one weapon, only the hand chosen as the attack hand responds, and only to the
        // attack key; the other hand always reads as not pressed.
        if (!WeaponHands.dual(client.player)) {
            return hand == WeaponHands.attackHand(client.player, false)
                    && client.options.keyAttack.isDown();
        }
        // Dual wielding splits the keys by arm side: the right arm fires on the use key and the
        // left arm on the attack key.
        boolean right = WeaponHands.arm(client.player, hand) == HumanoidArm.RIGHT;
        return right ? client.options.keyUse.isDown() : client.options.keyAttack.isDown();
    }

    private WeaponControls() {
    }
}
