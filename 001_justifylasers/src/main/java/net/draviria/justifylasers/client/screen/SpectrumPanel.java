package net.draviria.justifylasers.client.screen;

import java.awt.Color;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A colour picker for a menu's RGB colour: a spectrum to click or drag on (hue across; white, full
 * colour and black down), a swatch and a hex field. A choice is sent as six hex digits when the
 * drag ends or six digits are typed. The screen forwards drags, releases and keys to it, and
 * draws it with its background.
 */
public final class SpectrumPanel {
    private static final int WIDTH = 196;
    private static final int HEIGHT = 40;

    private final int x;
    private final int y;
    private final IntSupplier rgb;
    private final Consumer<String> send;
    private final EditBox hex;
    /** The colour under the pointer while dragging; -1 when not dragging. */
    private int preview = -1;
    /** True while code sets the hex text, so the responder does not send it back. */
    private boolean updating;

    public SpectrumPanel(int x, int y, IntSupplier rgb, Consumer<AbstractWidget> add, Consumer<String> send) {
        this.x = x;
        this.y = y;
        this.rgb = rgb;
        this.send = send;
        add.accept(new Spectrum());
        hex = new EditBox(Minecraft.getInstance().font, x + 36, y + HEIGHT + 7, 60, 12, Component.literal("RGB / HEX"));
        hex.setMaxLength(6);
        hex.setBordered(false);
        hex.setValue(format(rgb.getAsInt()));
        hex.setResponder(text -> {
            if (updating) return;
            boolean valid = text.matches("[0-9a-fA-F]{6}");
            hex.setTextColor(valid ? 0xFFD6EDF4 : 0xFFFF6268);
            if (valid) send.accept(text.toUpperCase(Locale.ROOT));
        });
        add.accept(hex);
    }

    private static String format(int rgb) {
        return String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }

    /** The colour at a point of the spectrum, both coordinates 0 to 1. */
    private static int colorAt(double across, double down) {
        int pure = Color.HSBtoRGB((float) across, 1.0F, 1.0F);
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double channel = (pure >> shift & 255) / 255.0;
            // The upper half blends from white into the hue, the lower half from the hue into black.
            double value = down < 0.5 ? 1.0 + (channel - 1.0) * down * 2.0 : channel * (2.0 - down * 2.0);
            result |= (int) Math.round(value * 255.0) << shift;
        }
        return result;
    }

    /** Keeps the hex field on the menu's colour while it is not being edited. */
    public void tick() {
        if (hex.isFocused() || preview >= 0) return;
        updating = true;
        hex.setValue(format(rgb.getAsInt()));
        hex.setTextColor(0xFFD6EDF4);
        updating = false;
    }

    /** While the hex field is focused it takes every key but Escape; Enter leaves it. */
    public boolean keyPressed(KeyEvent event) {
        if (!hex.isFocused() || event.key() == GLFW.GLFW_KEY_ESCAPE) return false;
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) hex.setFocused(false);
        else hex.keyPressed(event);
        return true;
    }

    public boolean drag(double mouseX, double mouseY, int button, double dx, double dy) {
        if (preview < 0 || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        pick(mouseX, mouseY);
        return true;
    }

    /** Ends a drag begun on the spectrum and sends the colour it ended on. */
    public boolean release(double mouseX, double mouseY, int button) {
        if (preview < 0 || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        pick(mouseX, mouseY);
        String chosen = format(preview);
        preview = -1;
        send.accept(chosen);
        return true;
    }

    private void pick(double mouseX, double mouseY) {
        preview = colorAt(Math.max(0.0, Math.min(1.0, (mouseX - x) / (WIDTH - 1))),
                Math.max(0.0, Math.min(1.0, (mouseY - y) / (HEIGHT - 1))));
        updating = true;
        hex.setValue(format(preview));
        updating = false;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        PoweredLaserEmitterScreen.panel(graphics, x - 1, y - 1, WIDTH + 2, HEIGHT + 2, true);
        for (int column = 0; column < WIDTH; column++) {
            int pure = Color.HSBtoRGB(column / (float) (WIDTH - 1), 1.0F, 1.0F) | 0xFF000000;
            graphics.fillGradient(x + column, y, x + column + 1, y + HEIGHT / 2, 0xFFFFFFFF, pure);
            graphics.fillGradient(x + column, y + HEIGHT / 2, x + column + 1, y + HEIGHT, pure, 0xFF000000);
        }
        int shown = preview >= 0 ? preview : rgb.getAsInt() & 0xFFFFFF;
        // The marker sits where the shown colour lies: greys and tints in the upper half by their
        // saturation, shades in the lower half by their brightness.
        float[] hsb = Color.RGBtoHSB(shown >> 16 & 255, shown >> 8 & 255, shown & 255, null);
        double down = hsb[2] < 1.0F ? 0.5 + (1.0 - hsb[2]) / 2.0 : hsb[1] / 2.0;
        int markX = x + Math.round(hsb[0] * (WIDTH - 1)), markY = y + (int) Math.round(down * (HEIGHT - 1));
        graphics.outline(markX - 2, markY - 2, 5, 5, 0xFFE7F4FC);
        PoweredLaserEmitterScreen.panel(graphics, x, y + HEIGHT + 4, 30, 14, true);
        graphics.fill(x + 1, y + HEIGHT + 5, x + 29, y + HEIGHT + 17, 0xFF000000 | shown);
        PoweredLaserEmitterScreen.panel(graphics, x + 33, y + HEIGHT + 4, 66, 14, true);
    }

    /** The spectrum area as a widget, so it takes the screen's clicks and starts a drag. */
    private final class Spectrum extends Button {
        Spectrum() {
            super(x, y, WIDTH, HEIGHT, Component.literal("RGB"), button -> {}, DEFAULT_NARRATION);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            pick(event.x(), event.y());
        }
    }
}
