/*
 * Starts a server with an in-process client, has the host player use the configurator and receive
 * a literal system message, then after one server tick reads the client's overlay line and its
 * last chat line. The host's held item is saved first and put back in a finally block, so the hand
 * is as it was afterwards even when an assertion fails.
 */
package net.draviria.justifylasers.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Runs in the client JVM: the server's messages reach the in-process client's HUD and chat. */
class SystemChatClientTest {
	@Test
	void theConfiguratorsHelpShowsOverTheHotbarAndASystemMessageInTheChat() {
		MinecraftServer server = Launcher.start(true);
		Minecraft client = Minecraft.getInstance();
		ServerPlayer host = server.getPlayerList().getPlayers().get(0);
		ItemStack configurator = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:configurator")));
		ItemStack held = host.getMainHandItem();
		host.setItemInHand(InteractionHand.MAIN_HAND, configurator);
		try {
			host.gameMode.useItem(host, server.overworld(), configurator, InteractionHand.MAIN_HAND);
			host.sendSystemMessage(Component.literal("saved"));
			// One tick must be enough for both messages to reach the client's HUD and chat, or the
			// two checks below fail.
			Launcher.tick(server, 1);
			assertEquals(Component.translatable("message.justify_portal_gun.configurator_help"), client.gui.overlayMessage());
			assertEquals(Component.literal("saved"), client.gui.chat().getLast());
		} finally {
			host.setItemInHand(InteractionHand.MAIN_HAND, held);
		}
	}
}
