// Stand-in for Minecraft's net.minecraft.client.gui.Hud: only the members the program calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** The in-game overlay (crosshair, hotbar...), hidden by the hide-GUI option; its parts draw nothing here. */
public class Hud {
    private final Minecraft minecraft;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isHidden() {
        return minecraft.options.hideGui;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (!isHidden()) extractCrosshair(graphics, delta);
    }

    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker delta) {
    }
}
