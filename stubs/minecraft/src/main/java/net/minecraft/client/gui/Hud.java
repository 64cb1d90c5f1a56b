// Stand-in for Minecraft's net.minecraft.client.gui.Hud: only the members the program calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The in-game overlay, hidden by the hide-GUI option: its layer here is the crosshair. */
public class Hud {
    private static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("textures/gui/sprites/hud/crosshair.png");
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

    /** The crosshair, 15 pixels square at the screen's centre, in first person. */
    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (!minecraft.options.getCameraType().isFirstPerson()) return;
        int x = minecraft.getWindow().getGuiScaledWidth() / 2;
        int y = minecraft.getWindow().getGuiScaledHeight() / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, CROSSHAIR, x - 7, y - 7, 0.0F, 0.0F, 15, 15, 15, 15, 15, 15);
    }
}
