package net.draviria.justifylasers.loader.forge.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Loads a save into the client; if opening is cancelled, the client goes back
 * to the given screen.
 */
public final class ChamberWorldLoader {
    public static void open(Minecraft client, Screen returnScreen, String levelId) {
        // The callback runs only when opening is cancelled, and it puts the client back on
        // returnScreen.
        client.createWorldOpenFlows().openWorld(levelId, () -> client.setScreen(returnScreen));
    }

    private ChamberWorldLoader() {}
}
