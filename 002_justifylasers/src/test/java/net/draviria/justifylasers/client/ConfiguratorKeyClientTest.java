package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.draviria.justifylasers.ClientPlay;
import net.draviria.justifylasers.client.screen.ConfiguratorRadialScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfiguratorKeyClientTest {
	@Test
	void holdingTheConfiguratorKeyOpensTheWheelOnlyWithAConfiguratorInHand() {
		Minecraft client = ClientPlay.client();
		ItemStack configurator = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:configurator")));
		try {
			// With an empty hand the key does nothing.
			ClientPlay.press(GLFW.GLFW_KEY_R);
			ClientPlay.tick(1);
			assertNull(client.gui.screen());
			ClientPlay.release(GLFW.GLFW_KEY_R);
			ClientPlay.tick(1);
			// Until the server sends the player's inventory (issue 18) the client's hand is filled here.
			client.player.setItemInHand(InteractionHand.MAIN_HAND, configurator);
			ClientPlay.press(GLFW.GLFW_KEY_R);
			ClientPlay.tick(1);
			assertInstanceOf(ConfiguratorRadialScreen.class, client.gui.screen());
			// Letting go with the pointer on no mode closes the wheel.
			ClientPlay.release(GLFW.GLFW_KEY_R);
			ClientPlay.tick(1);
			assertNull(client.gui.screen());
		} finally {
			ClientPlay.release(GLFW.GLFW_KEY_R);
			client.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			client.gui.setScreen(null);
		}
	}
}
