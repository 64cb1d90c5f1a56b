package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.inventory.InventoryMenu;

import org.junit.jupiter.api.Test;

/** The client test JVM's world is a survival one, as the launcher makes it without --creative. */
class SurvivalInventoryClientTest {
	@Test
	void theInventoryKeyOpensThePlayersInventoryAndTheServerRefusesItsCreativeSlots() {
		Minecraft client = ClientTestWorld.client();
		try {
			ClientTestWorld.input("press key.keyboard.e", "release key.keyboard.e");
			ClientTestWorld.tick(1);
			InventoryScreen screen = assertInstanceOf(InventoryScreen.class, client.gui.screen());
			assertEquals(Component.translatable("container.crafting"), screen.getTitle());
			// A creative set-slot packet from this survival player, as only a modified client would send it.
			client.getConnection().send(new ServerboundSetCreativeModeSlotPacket(InventoryMenu.USE_ROW_SLOT_START + 8,
					ClientTestWorld.item("companion_cube")));
			ClientTestWorld.tick(2);
			assertTrue(ClientTestWorld.host().getInventory().getItem(8).isEmpty());
		} finally {
			client.gui.setScreen(null);
		}
	}
}
