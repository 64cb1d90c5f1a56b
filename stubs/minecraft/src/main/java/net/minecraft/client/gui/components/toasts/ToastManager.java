// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager: only the members the program calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shows toasts (pop-up notices) in the corner of the HUD; the stand-in has none to show. */
public class ToastManager {
    public void extractRenderState(GuiGraphicsExtractor graphics) {
    }
}
