/*
 * Client screen for a dropper's settings, with two pages that share the bottom row of buttons.
 * Each button, field or slider sends a settings packet carrying the container id, a setting id and
 * a string argument. The values it shows are read back through menu.value. Delay, interval and
 * limit each get a text field, minus and plus buttons and a slider, all writing to setting ids 2
 * to 4. refresh runs once in init and then every tick to copy server values into the fields. The
 * updating flag keeps text the screen writes itself from being sent back as user input.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.ItemDropperScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ItemDropperScreen extends AbstractContainerScreen<ItemDropperScreenHandler> {
    private final EditBox[] fields = new EditBox[3];
    /**
     * Last server value seen for each field; refresh compares against it to tell whether the
     * server value changed.
     */
    private final int[] synced = new int[3];
    /**
     * Set while the screen writes field text itself, so the field responders skip sending.
     */
    private boolean updating;
    private boolean inventoryPage;

    public ItemDropperScreen(ItemDropperScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 304;
        this.imageHeight = 256;
    }

    private Component translate(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.dropper." + key, args);
    }

    private void send(int id, String arg) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, arg));
    }

    private void button(int left, int top, int width, Supplier<Component> text, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 20, text, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        menu.setInventoryVisible(inventoryPage);
        // Drops references left from the previous page; on the inventory page the entries stay
        // null, which refresh and keyPressed check for.
        Arrays.fill(fields, null);
        button(12, 33, 136, () -> translate(menu.value(0) != 0 ? "enabled" : "disabled"), () -> send(0, ""));
        button(156, 33, 136, () -> translate("redstone." + menu.value(1)), () -> send(1, ""));
        button(100, 66, 132, () -> translate(menu.value(6) != 0 ? "replace.on" : "replace.off"), () -> send(6, ""));
        button(236, 66, 56, () -> translate("release"), () -> send(7, ""));
        if (!inventoryPage) button(12, 94, 280, () -> translate(menu.value(9) != 0 ? "signal.replace" : "signal.issue"), () -> send(8, ""));
        if (!inventoryPage) {
            for (int k = 0; k < 3; k++) {
                int index = k, row = 124 + k * 30;
                // Delay and interval are in ticks: 0 to 12000 and 80 to 12000, that is 0 to 600
                // seconds and 4 to 600 seconds. The limit is a count from 1 to 16.
                int min = k == 0 ? 0 : k == 1 ? 80 : 1, max = k == 2 ? 16 : 12_000;
                button(184, row, 22, () -> Component.literal("−"), () -> adjust(index, -1));
                button(270, row, 22, () -> Component.literal("+"), () -> adjust(index, 1));
                EditBox field = new EditBox(font, leftPos + 212, topPos + row + 5, 54, 14,
                        translate(new String[]{"delay", "interval", "limit"}[k]));
                field.setMaxLength(6);
                field.setBordered(false);
                fields[k] = field;
                // Sends only text that parses and is in range, for example delay "2.5" gives 50
                // ticks and send(2, "50"). Otherwise the field turns red and nothing is sent.
                field.setResponder(text -> {
                    if (updating) return;
                    try {
                        int n = parse(index, text);
                        boolean valid = n >= min && n <= max;
                        field.setTextColor(valid ? 0xd6_edf4 : 0xff_6268);
                        if (valid) send(index + 2, Integer.toString(n));
                    } catch (NumberFormatException ignored) {
                        field.setTextColor(0xff_6268);
                    }
                });
                addRenderableWidget(field);
                // The slider reads the synced value and, on change, writes the field text with
                // updating set, so the responder does not send a second packet before the explicit
                // send.
                addRenderableWidget(new TechSlider(leftPos + 100, topPos + row + 20, 192, 10, min, max, k == 2 ? 1 : 2, k != 2,
                        () -> menu.value(index + 2), value -> {
                    updating = true;
                    field.setValue(format(index, value));
                    updating = false;
                    send(index + 2, Integer.toString(value));
                }, () -> true));
            }
        }
        // Fills the new fields from the current server values before the first tick.
        refresh();
        button(12, 228, 88, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"), () -> send(5, ""));
        button(108, 228, 88, () -> translate(inventoryPage ? "page.settings" : "page.inventory"), () -> {
            // Switching page rebuilds every widget, because init adds the settings widgets only on
            // the settings page.
            inventoryPage = !inventoryPage;
            clearWidgets();
            init();
        });
        button(204, 228, 88, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    // Delay and interval are entered in seconds and stored in ticks; the limit is a plain count.
    private static int parse(int k, String text) {
        if (k == 2) return Integer.parseInt(text);
        // Accepts a comma as decimal separator, so "1,5" is read as 1.5 seconds and becomes 30
        // ticks.
        double v = Double.parseDouble(text.replace(',', '.'));
        // NaN, infinities, negatives and values over 600 seconds are reported the same way as
        // malformed text.
        if (!Double.isFinite(v) || v < 0 || v > 600) throw new NumberFormatException();
        return (int) Math.round(v * 20);
    }

    private static String format(int k, int value) {
        // Locale.ROOT always writes a dot, which parse reads back, for example 50 ticks becomes
        // "2.5".
        return k == 2 ? Integer.toString(value) : String.format(Locale.ROOT, "%.1f", value / 20.0);
    }

    private void adjust(int k, int step) {
        int n = menu.value(k + 2);
        // Unparseable text falls back to the synced value as the base for the step.
        try { n = parse(k, fields[k].getValue()); } catch (NumberFormatException ignored) {}
        // Steps are 20 ticks (one second) or one item, clamped to the field's range. Interval
        // "4.0" minus gives 60, clamped to 80, so the text stays "4.0". Since updating is false
        // here, setValue fires the responder, which sends the value.
        fields[k].setValue(format(k, Math.max(k == 0 ? 0 : k == 1 ? 80 : 1, Math.min(k == 2 ? 16 : 12_000, n + step * (k == 2 ? 1 : 20)))));
    }

    private void refresh() {
        updating = true;
        // Valid text is replaced only when the synced value changes.
        for (int i = 0; i < 3; i++) {
            int value = menu.value(i + 2);
            // A focused field is never overwritten while being edited. An unfocused field is reset
            // when the server value changed or when its text is invalid.
            if (fields[i] != null && !fields[i].isFocused() && (value != synced[i] || !valid(i))) {
                fields[i].setValue(format(i, value));
                fields[i].setTextColor(0xd6_edf4);
            }
            // Updated even for a skipped focused field, so a change that arrives during editing
            // does not later overwrite valid text.
            synced[i] = value;
        }
        updating = false;
    }

    private boolean valid(int k) {
        try {
            int n = parse(k, fields[k].getValue());
            return n >= (k == 0 ? 0 : k == 1 ? 80 : 1) && n <= (k == 2 ? 16 : 12_000);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refresh();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // A focused field takes every key so screen shortcuts do not fire. Escape (256) falls
        // through to the default handling, and Enter (257) only removes focus.
        for (EditBox f : fields) if (f != null && f.isFocused()) {
            if (key == 256) continue;
            if (key == 257) { f.setFocused(false); return true; }
            f.keyPressed(key, scan, mod);
            return true;
        }
        return super.keyPressed(key, scan, mod);
    }

    @Override
    public void render(GuiGraphics graphics, int mx, int my, float delta) {
        super.render(graphics, mx, my, delta);
        renderTooltip(graphics, mx, my);
    }

    /**
     * Dims the whole window behind the panel.
     */
    public void renderBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0x48_050810);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mx, int my, float delta) {
        renderBackground(graphics);
        renderBg(graphics, delta, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 296, topPos + 27, 0xff_68eff8);
        // Frame next to the "template" label.
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 12, topPos + 66, 20, 20, true);
        if (inventoryPage) {
            // Slot frames on an 18-pixel grid, shown only on the inventory page: three rows of
            // nine, then one more row at y 161.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) {
                PoweredLaserEmitterScreen.panel(graphics, leftPos + 69 + col * 18, topPos + 103 + row * 18, 18, 18, true);
            }
            for (int col = 0; col < 9; col++) PoweredLaserEmitterScreen.panel(graphics, leftPos + 69 + col * 18, topPos + 161, 18, 18, true);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mx, int my) {
        graphics.drawCenteredString(font, title, 152, 11, 0xd6_edf4);
        graphics.drawString(font, translate("template"), 36, 72, 0x7e_a7b6);
        if (!inventoryPage) for (int i = 0; i < 3; i++) graphics.drawString(font,
                translate(new String[]{"delay", "interval", "limit"}[i]), 12, 130 + i * 30, 0x7e_a7b6);
        // The status text key comes from value 5, with value 8 passed as its argument.
        graphics.drawString(font, translate("status." + menu.value(5), menu.value(8)), 12, 217, 0x68_eff8);
    }
}
