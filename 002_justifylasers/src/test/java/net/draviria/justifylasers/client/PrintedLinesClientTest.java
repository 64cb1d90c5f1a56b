/*
 * Captures what the client prints on standard output while the host, holding a configurator,
 * right-clicks into the air and then opens and closes the inventory with E and Escape. Only lines
 * starting with the overlay, chat or screen markers are kept. They must be the help overlay
 * followed by the inventory's open and close lines, in that order.
 */
package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** What the launcher's client prints on standard output in place of a window. */
class PrintedLinesClientTest {
	@Test
	void theConfiguratorsHelpAndTheInventoryScreenArePrintedAsTheyShow() {
		ClientTestWorld.client();
		// The real stream is kept so that the finally block can restore it even if a step throws;
		// otherwise later output would keep going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModPortals.CONFIGURATOR));
		try {
			ClientTestWorld.tick(2);
			// Capture starts only after two ticks with the configurator in hand, so only output
			// from the clicks and keys below is compared.
			System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
			// A right-click into the air.
			ClientTestWorld.client().player.setXRot(-90.0F);
			ClientTestWorld.input("press key.mouse.right");
			ClientTestWorld.tick(1);
			ClientTestWorld.input("release key.mouse.right");
			ClientTestWorld.tick(1);
			ClientTestWorld.input("press key.keyboard.e", "release key.keyboard.e");
			ClientTestWorld.tick(1);
			ClientTestWorld.input("press key.keyboard.escape", "release key.keyboard.escape");
			ClientTestWorld.tick(1);
		} finally {
			System.setOut(out);
			ClientTestWorld.client().gui.setScreen(null);
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			ClientTestWorld.tick(1);
		}
		List<String> shown = printed.toString(StandardCharsets.UTF_8).lines()
				.filter(line -> line.startsWith("[Overlay]") || line.startsWith("[Chat]") || line.startsWith("[Screen]")).toList();
		assertEquals(List.of("[Overlay] message.justify_portal_gun.configurator_help", "[Screen] opened container.crafting",
				"[Screen] closed container.crafting"), shown);
	}
}
