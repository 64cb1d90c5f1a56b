package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.client.screen.ConfiguratorRadialScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The configurator key read through the client's key state; the configurator is given on the server. */
class ConfiguratorKeyClientTest {
	@Test
	void holdingTheConfiguratorKeyOpensTheWheelOnlyWithAConfiguratorInHand() {
		Minecraft client = ClientTestWorld.client();
		ItemStack configurator = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:configurator")));
		try {
			// With an empty hand the key does nothing.
			ClientTestWorld.press(GLFW.GLFW_KEY_R);
			ClientTestWorld.tick(1);
			assertNull(client.gui.screen());
			ClientTestWorld.release(GLFW.GLFW_KEY_R);
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, configurator);
			ClientTestWorld.tick(2);
			ClientTestWorld.press(GLFW.GLFW_KEY_R);
			ClientTestWorld.tick(1);
			assertInstanceOf(ConfiguratorRadialScreen.class, client.gui.screen());
			// Letting go with the pointer on no mode closes the wheel.
			ClientTestWorld.release(GLFW.GLFW_KEY_R);
			ClientTestWorld.tick(1);
			assertNull(client.gui.screen());
		} finally {
			ClientTestWorld.release(GLFW.GLFW_KEY_R);
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			client.gui.setScreen(null);
			ClientTestWorld.tick(2);
		}
	}
}
