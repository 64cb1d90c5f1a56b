/*
 * Opens a saved world by name and returns to the given parent screen if opening is abandoned.
 */
package net.draviria.justifylasers.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberWorldLoader {
    public static void open(Minecraft client, Screen parent, String name) {
        client.createWorldOpenFlows().openWorld(name, () -> client.gui.setScreen(parent));
    }

    private ChamberWorldLoader() {
    }
}
