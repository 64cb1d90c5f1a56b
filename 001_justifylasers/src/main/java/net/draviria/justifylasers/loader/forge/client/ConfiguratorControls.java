/*
 * Opens the configurator radial screen when the configurator binding is pressed. tick runs each
 * client tick. It polls the binding's current state through selectionHeld and acts only on the
 * rising edge (held now, not held last tick), which it tracks in wasHeld.
 */
package net.draviria.justifylasers.loader.forge.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.draviria.justifylasers.loader.forge.client.screen.ConfiguratorRadialScreen;
import net.draviria.justifylasers.loader.forge.item.LaserConfiguratorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

public final class ConfiguratorControls {
	private static boolean wasHeld;
	private ConfiguratorControls() {}

	/** Polls the configurator binding's raw GLFW state instead of relying on key events. */
	public static boolean selectionHeld(Minecraft client) {
		long window = client.getWindow().getWindow();
		InputConstants.Key key = InputConstants.getKey(ClientSettingsKey.CONFIGURATOR.saveString());
		// A negative key code means the binding is unbound, so it is never held.
		if (key.getValue() < 0) return false;
		if (key.getType() == InputConstants.Type.MOUSE)
			return GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS;
		if (key.getType() == InputConstants.Type.SCANCODE) {
			// Scancode bindings are matched by scanning GLFW key codes from space to menu and
			// checking whether any key with that scancode is down.
			for (int current = InputConstants.KEY_SPACE; current <= GLFW.GLFW_KEY_MENU; current++)
				if (GLFW.glfwGetKeyScancode(current) == key.getValue() && InputConstants.isKeyDown(window, current)) return true;
			return false;
		}
		return InputConstants.isKeyDown(window, key.getValue());
	}

	public static void tick(Minecraft client) {
		// The queued clicks are drained every tick so they never build up; opening the screen
		// depends only on the polled state.
		boolean held = selectionHeld(client); while (ClientSettingsKey.CONFIGURATOR.consumeClick()) {}
		if (held && !wasHeld && client.screen == null && client.player != null
				&& client.player.isAlive() && !client.player.isSpectator()) {
			// The main hand is preferred; the off hand is tried only when the main hand holds no
			// configurator. If neither hand holds one, nothing opens.
			InteractionHand preferred = LaserConfiguratorItem.isConfigurator(client.player.getMainHandItem())
					? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
			if (LaserConfiguratorItem.isConfigurator(client.player.getItemInHand(preferred)))
				client.setScreen(new ConfiguratorRadialScreen(preferred));
		}
		wasHeld = held;
	}
}
