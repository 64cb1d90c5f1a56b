/*
 * Opens the configurator radial screen on the tick the configurator key goes from released to
 * pressed. The key state is read from GLFW directly rather than from click events. wasHeld carries
 * the previous state between ticks, so holding the key opens the screen only once.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.draviria.justifylasers.loader.neoforge.client.screen.ConfiguratorRadialScreen;
import net.draviria.justifylasers.loader.neoforge.item.LaserConfiguratorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

public final class ConfiguratorControls {
  private static boolean wasHeld;

  private ConfiguratorControls() {}

  public static boolean selectionHeld(Minecraft client) {
    Window window = client.getWindow();
    InputConstants.Key key = InputConstants.getKey(ClientSettingsKey.CONFIGURATOR.saveString());
    // A negative key value means the key is unbound, so it is never held.
    if (key.getValue() < 0) return false;
    if (key.getType() == InputConstants.Type.MOUSE) {
      return GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == GLFW.GLFW_PRESS;
    }
    if (key.getType() == InputConstants.Type.SCANCODE) {
      // A scancode binding is matched by scanning GLFW key codes 32 to 348 for one with that
      // scancode that is pressed.
      for (int code = 32; code <= 348; code++) {
        if (GLFW.glfwGetKeyScancode(code) == key.getValue() && InputConstants.isKeyDown(window, code)) return true;
      }
      return false;
    }
    return InputConstants.isKeyDown(window, key.getValue());
  }

  public static void tick(Minecraft client) {
    boolean held = selectionHeld(client);
    // Queued clicks are thrown away each tick so they do not pile up.
    while (ClientSettingsKey.CONFIGURATOR.consumeClick()) {
      // Drain queued clicks; the hold state is polled directly.
    }
    if (held && !wasHeld && client.gui.screen() == null && client.player != null
        && client.player.isAlive() && !client.player.isSpectator()) {
      // The main hand is preferred; the off hand is checked again before opening.
      InteractionHand hand = LaserConfiguratorItem.isConfigurator(client.player.getMainHandItem())
          ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
      if (LaserConfiguratorItem.isConfigurator(client.player.getItemInHand(hand))) {
        client.gui.setScreen(new ConfiguratorRadialScreen(hand));
      }
    }
    // Updated even when no screen opens, so a key held while a screen is open must be pressed
    // again.
    wasHeld = held;
  }
}
