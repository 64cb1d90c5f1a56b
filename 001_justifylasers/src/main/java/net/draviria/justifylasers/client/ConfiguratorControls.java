/*
 * Opens the configurator radial screen when the configurator binding goes from released to pressed
 * while a configurator is in either hand. selectionHeld reads the physical key or mouse-button
 * state from GLFW. tick compares that state with the previous tick's state in wasHeld.
 */
package net.draviria.justifylasers.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.draviria.justifylasers.client.screen.ConfiguratorRadialScreen;
import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.lwjgl.glfw.GLFW;

public final class ConfiguratorControls {
    private static boolean wasHeld;

    private ConfiguratorControls() {}

    public static boolean selectionHeld(Minecraft client) {
        Window window = client.getWindow();
        InputConstants.Key key = InputConstants.getKey(ClientSettingsKey.CONFIGURATOR.saveString());
        // An unbound key has a negative value and never counts as held.
        if (key.getValue() < 0) return false;
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window.handle(), key.getValue()) == GLFW.GLFW_PRESS;
        }
        if (key.getType() == InputConstants.Type.SCANCODE) {
            // isKeyDown takes a key code, so the key codes from SPACE to MENU are scanned for one
            // whose scancode matches the binding.
            for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_MENU; code++) {
                if (GLFW.glfwGetKeyScancode(code) == key.getValue() && InputConstants.isKeyDown(window, code)) {
                    return true;
                }
            }
            return false;
        }
        return InputConstants.isKeyDown(window, key.getValue());
    }

    public static void tick(Minecraft client) {
        boolean held = selectionHeld(client);
        // Queued clicks are drained so they do not pile up; only the held state decides.
        while (ClientSettingsKey.CONFIGURATOR.consumeClick()) {
            // Drain queued clicks; the physical key state below opens the wheel.
        }
        // Only a fresh press opens the wheel. Keeping the key held does not reopen it.
        if (held
                && !wasHeld
                && client.gui.screen() == null
                && client.player != null
                && client.player.isAlive()
                && !client.player.isSpectator()) {
            // The main hand is preferred. The off hand is used when the main hand holds no
            // configurator, and it is then checked again.
            var hand = LaserConfiguratorItem.isConfigurator(client.player.getMainHandItem())
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (LaserConfiguratorItem.isConfigurator(client.player.getItemInHand(hand))) {
                client.gui.setScreen(new ConfiguratorRadialScreen(hand));
            }
        }
        // The state is updated even when no screen opened. A key held while another screen closes
        // therefore does not open the wheel.
        wasHeld = held;
    }
}
