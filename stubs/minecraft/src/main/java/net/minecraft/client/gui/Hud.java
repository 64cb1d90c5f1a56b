// Stand-in for Minecraft's net.minecraft.client.gui.Hud: only the members the program calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/** The in-game overlay, hidden by the hide-GUI option: its layers here are the crosshair and the hotbar. */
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
        if (!isHidden()) {
            extractCrosshair(graphics, delta);
            extractHotbar(graphics, delta);
        }
    }

    /** The crosshair, 15 pixels square at the screen's centre, in first person. */
    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (!minecraft.options.getCameraType().isFirstPerson()) return;
        int x = minecraft.getWindow().getGuiScaledWidth() / 2;
        int y = minecraft.getWindow().getGuiScaledHeight() / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, CROSSHAIR, x - 7, y - 7, 0.0F, 0.0F, 15, 15, 15, 15, 15, 15);
    }

    /**
     * The hotbar's items, in 20-pixel slots centred at the bottom of the screen, and the off hand's item in a slot
     * beside it on the off hand's side; each slot's item model takes the next seed from 1.
     */
    private void extractHotbar(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Player player = minecraft.player;
        if (player == null) return;
        int center = minecraft.getWindow().getGuiScaledWidth() / 2;
        int y = minecraft.getWindow().getGuiScaledHeight() - 19;
        int seed = 1;
        for (int slot = 0; slot < 9; slot++) {
            graphics.item(player, player.getInventory().getItem(slot), center - 90 + slot * 20 + 2, y, seed++);
        }
        int offHandX = player.getMainArm().getOpposite() == HumanoidArm.LEFT ? center - 91 - 26 : center + 91 + 10;
        graphics.item(player, player.getOffhandItem(), offHandX, y, seed);
    }
}
