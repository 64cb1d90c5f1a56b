/*
 * Runs only for the local player and only while the portals feature is on. It reads jump as held
 * only when no screen is open and the game is unpaused, feeds that to GelMotion, and sends a
 * packet in three cases: the player object changed, the state flipped, or jump has been held for 5
 * ticks since the last send. For example, jump held from tick 100 sends at 100, 105 and 110, and
 * releasing it at 107 sends once more.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.network.GelInputPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Samples the local player's jump held-state and sends it on change or while held. */
public final class GelPlayerInput {
    private static WeakReference<Player> previous = new WeakReference<>(null);
    private static boolean held;
    private static int sent;

    public static void sample(Player p) {
        Minecraft c = Minecraft.getInstance();
        if (c.player != p || !JustifyApi.portals()) return;
        boolean jumping = c.gui.screen() == null && !c.isPaused()
                && c.player.input.keyPresses.jump();
        GelMotion.input(p, jumping);
        if (previous.get() != p || jumping != held || jumping
                && p.tickCount - sent >= 5) {
            previous = new WeakReference<>(p);
            held = jumping;
            sent = p.tickCount;
            ClientPlatform.sendGelInput(new GelInputPacket(jumping));
        }
    }

    private GelPlayerInput() {
    }
}
