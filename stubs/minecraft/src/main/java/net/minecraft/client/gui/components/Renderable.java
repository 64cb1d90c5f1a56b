// Stand-in for Minecraft's net.minecraft.client.gui.components.Renderable: only the members the program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something a screen draws each frame. */
public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
}
