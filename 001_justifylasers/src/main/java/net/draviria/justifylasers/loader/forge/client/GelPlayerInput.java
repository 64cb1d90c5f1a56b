/*
 * Samples the local player's jump input on each call, passes it to GelMotion, and sends it to the
 * server. A packet goes out when the player object changes, when the jump state flips, or every 5
 * ticks while jump stays held. Jump counts only with no screen open and the game unpaused, and
 * previous, held and sent record the last packet.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.draviria.justifylasers.loader.forge.network.GelInputPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class GelPlayerInput {
	private static WeakReference<Player> previous = new WeakReference<>(null);
	private static boolean held; private static int sent;

	private GelPlayerInput() {}
	public static void sample(Player player) {
		Minecraft client = Minecraft.getInstance(); if (client.player != player || !JustifyApi.portals()) return;
		boolean gameplay = client.screen == null && !client.isPaused();
		boolean jump = gameplay && client.player.input.jumping; GelMotion.input(player, jump);
		if (previous.get() != player || jump != held || jump && player.tickCount - sent >= 5) {
			previous = new WeakReference<>(player); held = jump; sent = player.tickCount;
			ClientPlatform.sendGelInput(new GelInputPacket(jump));
		}
	}
}
