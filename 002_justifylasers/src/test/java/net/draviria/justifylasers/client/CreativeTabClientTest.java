/*
 * Drives the client through key and mouse input to check the creative inventory. One test opens
 * the inventory for a creative host and checks that it lands on the mod's tab, with known items at
 * the start and end of the tab. The other test clicks the portal gun in the tab and checks that it
 * reaches the selected hotbar slot on both client and server. Each test resets the screen, game
 * mode and slot in finally.
 */
package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The creative inventory the inventory key opens for a creative host, with the addon's tab (PortalPortals.initializeGroup). */
class CreativeTabClientTest {
	@Test
	void theInventoryKeyOpensTheCreativeInventoryOnThePortalGunTabInItsOrder() {
		Minecraft client = ClientTestWorld.client();
		ClientTestWorld.host().setGameMode(GameType.CREATIVE);
		try {
			// One tick lets the creative game mode reach the client before the key is pressed.
			ClientTestWorld.tick(1);
			ClientTestWorld.input("press key.keyboard.e", "release key.keyboard.e");
			ClientTestWorld.tick(1);
			CreativeModeInventoryScreen screen = assertInstanceOf(CreativeModeInventoryScreen.class, client.gui.screen());
			assertEquals(Component.translatable("itemGroup.justify_portal_gun"), screen.getTitle());
			List<Item> items = screen.getSelectedTab().getDisplayItems().stream().map(ItemStack::getItem).toList();
			// The first seven items of the tab must appear in this order.
			assertEquals(List.of(ModPortals.PORTAL_LASER_EMITTERS[0].asItem(), ModPortals.PORTAL_LASER_RECEIVERS[0].asItem(),
					ModPortals.PORTAL_LASER_RECEIVERS[2].asItem(), ModPortals.REFLECTION_CUBE_ITEM, ModPortals.PORTAL_GUN,
					ModPortals.MEL_PORTAL_GUN, ModPortals.TRIPLE_PORTAL_GUN), items.subList(0, 7));
			// The tab must end with these four items.
			assertEquals(List.of(ModPortals.FIZZLER.asItem(), ModPortals.CONFIGURATOR, ModPortals.PEDESTAL.asItem(), ModPortals.JUMPER_BOOTS),
					items.subList(items.size() - 4, items.size()));
			ClientTestWorld.input("press key.keyboard.escape", "release key.keyboard.escape");
			// Escape closes the screen at once, with no tick needed.
			assertNull(client.gui.screen());
		} finally {
			client.gui.setScreen(null);
			ClientTestWorld.host().setGameMode(GameType.SURVIVAL);
			ClientTestWorld.tick(1);
		}
	}

	@Test
	void clickingThePortalGunPutsItInTheSelectedSlotOnTheClientAndTheServer() {
		Minecraft client = ClientTestWorld.client();
		ClientTestWorld.host().setGameMode(GameType.CREATIVE);
		try {
			// Key 3 selects hotbar slot index 2, where the clicked item is expected.
			ClientTestWorld.input("press key.keyboard.3", "release key.keyboard.3");
			ClientTestWorld.tick(1);
			ClientTestWorld.input("press key.keyboard.e", "release key.keyboard.e");
			ClientTestWorld.tick(1);
			// The portal gun is the tab's fifth item: first row, fifth column of the grid in the centred 195 by 136 panel.
			int left = (client.getWindow().getGuiScaledWidth() - 195) / 2;
			int top = (client.getWindow().getGuiScaledHeight() - 136) / 2;
			// x is left + 17 + 4 * 18. For example, with a scaled width of 427, left is 116 and x
			// is 205.
			ClientTestWorld.input("move " + (left + 17 + 4 * 18) + " " + (top + 26), "press key.mouse.left", "release key.mouse.left");
			// On the client, the slot holds the portal gun right after the click.
			assertEquals(ModPortals.PORTAL_GUN, client.player.getInventory().getItem(2).getItem());
			ClientTestWorld.tick(2);
			// Two ticks later the server's main hand holds it too.
			assertEquals(ModPortals.PORTAL_GUN, ClientTestWorld.host().getMainHandItem().getItem());
		} finally {
			client.gui.setScreen(null);
			ClientTestWorld.host().getInventory().setItem(2, ItemStack.EMPTY);
			// Key 1 puts the selection back on the first slot.
			ClientTestWorld.input("press key.keyboard.1", "release key.keyboard.1");
			ClientTestWorld.host().setGameMode(GameType.SURVIVAL);
			ClientTestWorld.tick(2);
		}
	}
}
