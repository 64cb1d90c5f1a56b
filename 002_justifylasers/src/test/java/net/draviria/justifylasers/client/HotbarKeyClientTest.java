/*
 * Presses the 2 key and checks that the local player selects hotbar index 1 after one tick and the
 * server's host after the next tick. The finally block presses 1 so that later tests start on the
 * first slot.
 */
package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class HotbarKeyClientTest {
	@Test
	void theTwoKeySelectsTheSecondSlotOnTheClientAndTheServer() {
		Minecraft client = ClientTestWorld.client();
		try {
			ClientTestWorld.input("press key.keyboard.2", "release key.keyboard.2");
			ClientTestWorld.tick(1);
			assertEquals(1, client.player.getInventory().getSelectedSlot());
			ClientTestWorld.tick(1);
			assertEquals(1, ClientTestWorld.host().getInventory().getSelectedSlot());
		} finally {
			ClientTestWorld.input("press key.keyboard.1", "release key.keyboard.1");
			ClientTestWorld.tick(2);
		}
	}
}
