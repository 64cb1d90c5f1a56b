/*
 * Opens a saved world by name from a client screen, passing a callback that puts the given parent
 * screen back.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ChamberWorldLoader {
    public static void open(Minecraft client, Screen parent, String name) {
        client.createWorldOpenFlows().openWorld(name, () -> client.gui.setScreen(parent));
    }

    private ChamberWorldLoader() {
    }
}
