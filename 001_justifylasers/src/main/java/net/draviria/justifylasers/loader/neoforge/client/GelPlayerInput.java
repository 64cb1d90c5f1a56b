package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.network.GelInputPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Samples the local player's jump key for gel motion and syncs it to the server. */
public final class GelPlayerInput {
    /**
     * Weak so a discarded player entity isn't kept alive. A different entity counts as a change
     * and forces a send.
     */
    private static WeakReference<Player> previous = new WeakReference<>(null);
    private static boolean held;
    private static int sent;

    public static void sample(Player entity) {
        Minecraft c = Minecraft.getInstance();
        if (c.player != entity || !JustifyApi.portals()) return;
        boolean input = c.gui.screen() == null && !c.isPaused()
                && c.player.input.keyPresses.jump();
        // Motion gets the input every tick, but packets are throttled. Held from tick 100, it
        // sends at 100, 105 and 110, and a release sends at once.
        GelMotion.input(entity, input);
        // Send on player or state change, and resend every 5 ticks while held
        if (previous.get() == entity && input == held
                && (!input || entity.tickCount - sent < 5)) return;
        previous = new WeakReference<>(entity);
        held = input;
        sent = entity.tickCount;
        ClientPlatform.sendGelInput(new GelInputPacket(input));
    }

    private GelPlayerInput() {}
}
