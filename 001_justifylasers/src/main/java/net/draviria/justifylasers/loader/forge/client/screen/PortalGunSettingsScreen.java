/*
 * Client screen for portal gun settings. It has two colour panels, a width row and a height row
 * that each have a text field, step buttons and a slider, plus mode, reset and done buttons. Each
 * change is sent as a settings packet with the container id, a key and a text value. Menu value 6
 * holds the mode, and values 7 and 8 hold the dimensions in hundredths. An updating flag stops the
 * screen's own field writes from being sent again, and per-axis edit times hold off the resync
 * from the menu for 500 ms after an edit.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.PortalGunSettingsScreenHandler;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class PortalGunSettingsScreen extends AbstractContainerScreen<PortalGunSettingsScreenHandler> {
    /**
     * Index 0 is the width and index 1 the height. The same axis index picks menu value 7 + axis
     * and send key 3 + axis.
     */
    private final EditBox[] dimensions = new EditBox[2];
    private SpectrumPanel first;
    private SpectrumPanel second;
    private boolean updating;
    /**
     * The time of the last edit for each axis, in milliseconds from Util.getMillis. Both start at
     * 0, so the first tick resyncs at once.
     */
    private final long[] editedAt = new long[2];

    public PortalGunSettingsScreen(PortalGunSettingsScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 324;
        this.imageHeight = 244;
    }

    private static Component label(String key) {
        return Component.translatable("gui.justify_portal_gun.custom." + key);
    }

    private void send(int key, String text) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, text));
    }

    /**
     * The menu holds hundredths, so a stored 250 displays as "2.50". Locale.ROOT keeps the decimal
     * point a dot.
     */
    private String number(int axis) {
        return String.format(java.util.Locale.ROOT, "%.2f", menu.value(7 + axis) / 100.0);
    }

    /**
     * Clamps to 1.0..5.0, formats to two decimals and sends the formatted text. 5.03 becomes
     * "5.00", and that is what gets sent.
     */
    private void dimension(int axis, double value) {
        value = Math.max(1.0, Math.min(5.0, value));
        editedAt[axis] = Util.getMillis();
        updating = true;
        dimensions[axis].setValue(String.format(java.util.Locale.ROOT, "%.2f", value));
        updating = false;
        send(3 + axis, dimensions[axis].getValue());
    }

    /**
     * Field "1,02" with a step of -0.05 gives 0.97, which dimension clamps to 1.00.
     */
    private void adjust(int axis, double step) {
        double old = menu.value(7 + axis) / 100.0;
        // Accepts a comma as the decimal separator. Typed text that is a number wins over the
        // menu value.
        try { double typed = Double.parseDouble(dimensions[axis].getValue().replace(',', '.')); if (!Double.isNaN(typed)) old = typed; }
        catch (NumberFormatException ignored) {}
        dimension(axis, old + step);
    }

    @Override protected void init() {
        super.init();
        // The first panel shows rgb(false) and sends key 0. The second shows rgb(true) and sends
        // key 1.
        first = new SpectrumPanel(leftPos + 12, topPos + 49, () -> menu.rgb(false),
                w -> addRenderableWidget(w), value -> send(0, value));
        second = new SpectrumPanel(leftPos + 12, topPos + 137, () -> menu.rgb(true),
                w -> addRenderableWidget(w), value -> send(1, value));

        for (int axis = 0; axis < 2; axis++) {
            final int a = axis;
            // The rows sit 78 pixels apart: 60 for the width and 138 for the height.
            int top = 60 + axis * 78;
            dimensions[a] = new EditBox(font, leftPos + 241, topPos + top + 4, 46, 14,
                    label(a == 0 ? "width" : "height"));
            dimensions[a].setBordered(false);
            dimensions[a].setMaxLength(6);
            // Filled before the responder is attached, so the starting value is not sent.
            dimensions[a].setValue(number(a));
            dimensions[a].setResponder(value -> {
                if (updating) return;
                try {
                    double v = Double.parseDouble(value.replace(',', '.'));
                    // isFinite rejects "NaN", which parseDouble accepts and which fits in six
                    // characters.
                    boolean valid = Double.isFinite(v) && v >= 1.0 && v <= 5.0;
                    dimensions[a].setTextColor(valid ? 0xD6EDF4 : 0xFF6268);
                    // Sends the text as typed, comma included. The timestamp holds off the resync
                    // once Enter drops focus.
                    if (valid) { editedAt[a] = Util.getMillis(); send(3 + a, value); }
                } catch (NumberFormatException ignored) {
                    dimensions[a].setTextColor(0xFF6268);
                }
            });
            addRenderableWidget(dimensions[a]);
            addRenderableWidget(new TechTextButton(leftPos + 216, topPos + top, 20, 22, () -> Component.literal("−"),
                    () -> false, () -> true, () -> adjust(a, -0.05)));
            addRenderableWidget(new TechTextButton(leftPos + 292, topPos + top, 20, 22, () -> Component.literal("+"),
                    () -> false, () -> true, () -> adjust(a, 0.05)));
            // Works in hundredths from 100 to 500, reading menu value 7 or 8. Each move goes
            // through dimension, so it is clamped, formatted, timestamped and sent.
            addRenderableWidget(new TechSlider(leftPos + 216, topPos + top + 29, 96, 12, 100, 500, 1,
                    false, () -> menu.value(7 + a), v -> dimension(a, v / 100.0), () -> true));
        }

        // Cycles the mode through 0, 1 and 2 by sending the next value, so a current 2 sends "0".
        addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 211, 190, 22,
                () -> label("mode." + menu.value(6)), () -> false, () -> true,
                () -> send(2, Integer.toString((menu.value(6) + 1) % 3))));
        // Reset sends key 5 with empty text.
        addRenderableWidget(new TechTextButton(leftPos + 216, topPos + 185, 96, 20,
                () -> label("reset"), () -> false, () -> true, () -> send(5, "")));
        addRenderableWidget(new TechTextButton(leftPos + 216, topPos + 211, 96, 22,
                () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
    }

    @Override protected void containerTick() {
        super.containerTick();
        first.tick();
        second.tick();
        // Resync unfocused fields from the menu once a recent edit has had time to arrive.
        for (int i = 0; i < 2; i++) {
            // The field is overwritten only when it has no focus and more than 500 ms have passed
            // since the last edit to that axis.
            if (!dimensions[i].isFocused() && Util.getMillis() - editedAt[i] > 500L) {
                updating = true;
                dimensions[i].setValue(number(i));
                // The menu value is taken as valid, so any red colour is cleared.
                dimensions[i].setTextColor(0xD6EDF4);
                updating = false;
            }
        }
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        // The first panel is asked first. The second gets the key only if the first declines it.
        if (first.keyPressed(key, scan, mods) || second.keyPressed(key, scan, mods)) return true;
        // The focused field consumes every key except Escape. Enter only drops focus, and the next
        // resync then shows the menu's value.
        for (EditBox field : dimensions) {
            if (field.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
                if (key == GLFW.GLFW_KEY_ENTER) field.setFocused(false); else field.keyPressed(key, scan, mods);
                return true;
            }
        }
        return super.keyPressed(key, scan, mods);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return first.drag(x, y, button, dx, dy) || second.drag(x, y, button, dx, dy) || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        return first.release(x, y, button) || second.release(x, y, button) || super.mouseReleased(x, y, button);
    }

    @Override public void render(GuiGraphics context, int mx, int my, float delta) {
        super.render(context, mx, my, delta);
        renderTooltip(context, mx, my);
    }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    public void renderBackground(GuiGraphics context) { context.fill(0, 0, width, height, 0x48050810); }
    @Override public void renderBackground(GuiGraphics context, int mx, int my, float delta) {
        renderBackground(context);
        renderBg(context, delta, mx, my);
    }

    @Override protected void renderBg(GuiGraphics context, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        // Both panels are created together in init, so checking the first is enough before the
        // first init.
        if (first != null) { first.render(context); second.render(context); }
        // Two strips split across the top, the left one in the first colour and the right one in
        // the second.
        context.fill(leftPos + 12, topPos + 27, leftPos + 155, topPos + 29, 0xFF000000 | menu.rgb(false));
        context.fill(leftPos + 158, topPos + 27, leftPos + 312, topPos + 29, 0xFF000000 | menu.rgb(true));
    }

    /**
     * Drawn in panel-local coordinates. The width and height captions sit above their rows.
     */
    @Override protected void renderLabels(GuiGraphics context, int mx, int my) {
        context.drawCenteredString(font, title, imageWidth / 2, 12, 0xD6EDF4);
        context.drawString(font, label("first"), 12, 35, 0x7EA7B6);
        context.drawString(font, label("second"), 12, 123, 0x7EA7B6);
        context.drawString(font, label("width"), 216, 43, 0x7EA7B6);
        context.drawString(font, label("height"), 216, 121, 0x7EA7B6);
    }
}
