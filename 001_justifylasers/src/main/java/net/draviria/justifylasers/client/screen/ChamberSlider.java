package net.draviria.justifylasers.client.screen;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A chamber-menu slider over min..max. It hands every move to change and follows the value it
 * reads back, so the owner may round or clamp it, and changes made elsewhere (arrow buttons, typed
 * fields) move the knob too.
 */
final class ChamberSlider extends AbstractSliderButton {
    private final double min;
    private final double max;
    private final DoubleSupplier source;
    private final DoubleConsumer change;

    ChamberSlider(int x, int y, int width, double min, double max, DoubleSupplier value, DoubleConsumer change) {
        super(x, y, width, 22, Component.empty(), fraction(value.getAsDouble(), min, max));
        this.min = min;
        this.max = max;
        this.source = value;
        this.change = change;
    }

    private static double fraction(double value, double min, double max) {
        return Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
    }

    /** The pages label the value themselves. */
    @Override
    protected void updateMessage() {
    }

    @Override
    protected void applyValue() {
        change.accept(min + value * (max - min));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        value = fraction(source.getAsDouble(), min, max);
        int left = getX() + 4, right = getX() + width - 4, cy = getY() + height / 2;
        int knob = left + (int) Math.round(value * (right - left));
        boolean lit = active && (isHovered() || isFocused());
        graphics.fill(left, cy - 2, right, cy + 2, active ? 0xFF3A4249 : 0xFF2A2F33);
        graphics.fill(left, cy - 2, knob, cy + 2, active ? 0xFF73DCE9 : 0xFF4F5A60);
        graphics.fill(knob - 4, getY() + 3, knob + 4, getY() + height - 3, lit ? 0xFFFAFAFA : active ? 0xFFC9CED1 : 0xFF707378);
    }
}
