// Stand-in for Minecraft's net.minecraft.client.gui.components.WidgetTooltipHolder: only the members the program calls.
package net.minecraft.client.gui.components;

import java.time.Duration;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/** A widget's tooltip and the hover delay before it shows; showing it is drawing, which the stand-in skips. */
public class WidgetTooltipHolder {
    private Tooltip tooltip;
    private Duration delay = Duration.ZERO;

    public void set(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip get() {
        return tooltip;
    }

    public void setDelay(Duration delay) {
        this.delay = delay;
    }

    public void refreshTooltipForNextRenderPass(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
            boolean focused, ScreenRectangle area) {
    }
}
