// Stand-in for Minecraft's net.minecraft.client.gui.screens.LevelLoadingScreen: only the members the program calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

/** Shown while a level loads, following the load tracker. */
public class LevelLoadingScreen extends Screen {
    private LevelLoadTracker loadTracker;

    public LevelLoadingScreen(LevelLoadTracker loadTracker) {
        super(Component.translatable("connect.joining"));
        this.loadTracker = loadTracker;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
