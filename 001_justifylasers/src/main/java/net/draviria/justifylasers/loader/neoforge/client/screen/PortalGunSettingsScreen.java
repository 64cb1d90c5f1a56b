/*
 * Client settings screen for a portal gun. Two spectrum panels edit a first and a second color,
 * and two numeric fields with sliders and ±0.05 buttons edit width and height from 1.00 to 5.00.
 * Further buttons cycle a mode, reset or close. Each change goes out as a LaserSettingsPacket with
 * the container id, a setting id and a string value: ids 0 and 1 for the colors, 2 for the mode, 3
 * and 4 for the sizes, 5 for reset. Sizes are synced as hundredths in menu values 7 and 8.
 * editedAt and focus decide when containerTick may overwrite a field, and updating mutes the
 * responders during the code's own writes.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;

import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.PortalGunSettingsScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;

public final class PortalGunSettingsScreen extends AbstractContainerScreen<PortalGunSettingsScreenHandler> {
    /**
     * Index 0 is width and 1 is height. The same index selects menu value 7 + index and setting id
     * 3 + index.
     */
    private final EditBox[] dimensions = new EditBox[2];
    private SpectrumPanel first;
    private SpectrumPanel second;
    private boolean updating;
    // Time of the last local edit per axis, so server sync does not overwrite it right away
    private final long[] editedAt = new long[2];

    public PortalGunSettingsScreen(PortalGunSettingsScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 324, 244);
    }

    private static Component label(String key) {
        return Component.translatable("gui.justify_portal_gun.custom." + key);
    }

    private void send(int key, String value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, value));
    }

    private String number(int axis) {
        // Synced values are hundredths, so 250 shows "2.50". Locale.ROOT keeps a dot as the
        // decimal separator.
        return String.format(Locale.ROOT, "%.2f", menu.value(7 + axis) / 100.0);
    }

    private void dimension(int axis, double value) {
        // Clamps before formatting, e.g. 5.03 becomes 5.00 and 0.95 becomes 1.00.
        value = Math.max(1.0, Math.min(5.0, value));
        // The timestamp holds off the tick refresh for 500 ms, so a stale synced value does not
        // replace the new text.
        editedAt[axis] = Util.getMillis();
        updating = true;
        dimensions[axis].setValue(String.format(Locale.ROOT, "%.2f", value));
        updating = false;
        // Sends the formatted text, so 1.374 goes out as "1.37".
        send(3 + axis, dimensions[axis].getValue());
    }

    /**
     * Starts from the typed text when it parses to a number, accepting a comma decimal, and
     * otherwise from the synced value. At 1.00, a -0.05 step clamps back to 1.00.
     */
    private void adjust(int axis, double step) {
        double old = menu.value(7 + axis) / 100.0;
        try {
            double typed = Double.parseDouble(dimensions[axis].getValue().replace(',', '.'));
            // "NaN" parses without an exception and is checked here. Infinities pass through and
            // are clamped in dimension.
            if (!Double.isNaN(typed)) old = typed;
        } catch (NumberFormatException ignored) {}
        dimension(axis, old + step);
    }

    @Override
    protected void init() {
        super.init();
        first = new SpectrumPanel(leftPos + 12, topPos + 49, () -> menu.rgb(false), widget -> addRenderableWidget(widget),
                value -> send(0, value));
        second = new SpectrumPanel(leftPos + 12, topPos + 137, () -> menu.rgb(true), widget -> addRenderableWidget(widget),
                value -> send(1, value));

        for (int axis = 0; axis < 2; axis++) {
            final int a = axis;
            // Rows sit 78 pixels apart, width at 60 and height at 138, level with the two spectrum
            // panels.
            int top = 60 + axis * 78;
            dimensions[a] = new EditBox(font, leftPos + 241, topPos + top + 4, 46, 14, label(a == 0 ? "width" : "height"));
            dimensions[a].setBordered(false);
            dimensions[a].setMaxLength(6);
            dimensions[a].setValue(number(a));
            // A comma is accepted as the decimal point. A finite value from 1 to 5 is stamped and
            // sent as typed; other text only turns red.
            dimensions[a].setResponder(value -> {
                if (updating) return;
                try {
                    double v = Double.parseDouble(value.replace(',', '.'));
                    boolean valid = Double.isFinite(v) && v >= 1.0 && v <= 5.0;
                    dimensions[a].setTextColor(valid ? 0xffd6edf4 : 0xffff6268);
                    if (valid) {
                        editedAt[a] = Util.getMillis();
                        send(3 + a, value);
                    }
                } catch (NumberFormatException ignored) {
                    dimensions[a].setTextColor(0xffff6268);
                }
            });
            addRenderableWidget(dimensions[a]);
            addRenderableWidget(new TechTextButton(leftPos + 216, topPos + top, 20, 22, () -> Component.literal("−"), () -> false, () -> true, () -> adjust(a, -0.05)));
            addRenderableWidget(new TechTextButton(leftPos + 292, topPos + top, 20, 22, () -> Component.literal("+"), () -> false, () -> true, () -> adjust(a, 0.05)));
            // The slider works in hundredths from 100 to 500. For example, 237 becomes 2.37
            // through dimension, which stamps, formats and sends it.
            addRenderableWidget(new TechSlider(leftPos + 216, topPos + top + 29, 96, 12, 100, 500, 1, false,
                    () -> menu.value(7 + a), v -> dimension(a, v / 100.0), () -> true));
        }

        // Cycles the synced mode through 0, 1 and 2; from 2 it sends "0".
        addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 211, 190, 22,
                () -> label("mode." + menu.value(6)), () -> false, () -> true,
                () -> send(2, Integer.toString((menu.value(6) + 1) % 3))));
        addRenderableWidget(new TechTextButton(leftPos + 216, topPos + 185, 96, 20,
                () -> label("reset"), () -> false, () -> true, () -> send(5, "")));
        addRenderableWidget(new TechTextButton(leftPos + 216, topPos + 211, 96, 22, () -> Component.translatable("gui.done"),
                () -> false, () -> true, this::onClose));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        first.tick();
        second.tick();
        for (int i = 0; i < 2; i++) {
            // editedAt starts at 0, so the first tick refreshes both unfocused fields. After an
            // edit, a field keeps its text until it is unfocused and 500 ms have passed.
            if (!dimensions[i].isFocused() && Util.getMillis() - editedAt[i] > 500L) {
                updating = true;
                dimensions[i].setValue(number(i));
                dimensions[i].setTextColor(0xffd6edf4);
                updating = false;
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int mods = justifyInput.modifiers();
        // Both panels see each key before the size fields, the first panel ahead of the second.
        if (first.keyPressed(new KeyEvent(key, scan, mods)) || second.keyPressed(new KeyEvent(key, scan, mods))) {
            return true;
        }
        // 256 = Escape, 257 = Enter
        for (EditBox field : dimensions) {
            // A focused size field takes every key except Escape. Enter only drops focus, and
            // other keys are forwarded and consumed.
            if (field.isFocused() && key != 256) {
                if (key == 257) field.setFocused(false);
                else field.keyPressed(new KeyEvent(key, scan, mods));
                return true;
            }
        }
        return super.keyPressed(new KeyEvent(key, scan, mods));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent justifyInput, double dx, double dy) {
        double x = justifyInput.x();
        double y = justifyInput.y();
        int b = justifyInput.button();
        // Drags go to the first panel, then the second, then the default handling.
        return first.drag(x, y, b, dx, dy) || second.drag(x, y, b, dx, dy)
                || super.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(b, justifyInput.modifiers())), dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent justifyInput) {
        double x = justifyInput.x();
        double y = justifyInput.y();
        int b = justifyInput.button();
        return first.release(x, y, b) || second.release(x, y, b)
                || super.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(b, justifyInput.modifiers())));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mx, int my, float delta) {
        super.extractRenderState(context, mx, my, delta);
        extractTooltip(context, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor context) {
        context.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mx, int my, float delta) {
        extractBackground(context);
        renderBg(context, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor context, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        // init creates both panels together, so checking first also covers second.
        if (first != null) {
            first.extractRenderState(context);
            second.extractRenderState(context);
        }
        // Opaque color strips under the title: the left one shows the first color and the right
        // one the second.
        context.fill(leftPos + 12, topPos + 27, leftPos + 155, topPos + 29, 0xff000000 | menu.rgb(false));
        context.fill(leftPos + 158, topPos + 27, leftPos + 312, topPos + 29, 0xff000000 | menu.rgb(true));
    }

    public boolean isPauseScreen() {
        return false;
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mx, int my) {
        context.centeredText(font, title, imageWidth / 2, 12, 0xffd6edf4);
        context.text(font, label("first"), 12, 35, 0xff7ea7b6);
        context.text(font, label("second"), 12, 123, 0xff7ea7b6);
        context.text(font, label("width"), 216, 43, 0xff7ea7b6);
        context.text(font, label("height"), 216, 121, 0xff7ea7b6);
    }
}
