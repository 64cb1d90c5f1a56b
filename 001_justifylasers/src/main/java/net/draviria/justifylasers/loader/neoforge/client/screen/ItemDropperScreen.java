/*
 * Client screen for the item dropper menu, with toggle buttons and, on its settings page, three
 * numeric settings (delay, interval, limit), each edited through a text field, minus/plus buttons
 * and a slider. Every user action becomes a LaserSettingsPacket carrying the container id, a
 * setting id and a text argument. The screen never writes menu values itself; the values it shows
 * come back through menu.value(...) and are copied into the fields by refresh on each container
 * tick. The updating flag mutes the field responders while the code itself sets text, so those
 * writes send no packet. Switching page clears every widget and reruns init.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.InputConstants;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.ItemDropperScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ItemDropperScreen extends AbstractContainerScreen<ItemDropperScreenHandler> {
    /**
     * Index 0 is delay, 1 interval, 2 limit; entries stay null on the inventory page, so refresh
     * checks for null.
     */
    private final EditBox[] fields = new EditBox[3];
    /**
     * Last menu value refresh saw for each field, used to tell a server-side change from an
     * unchanged value.
     */
    private final int[] synced = new int[3];
    private boolean updating;
    private boolean inventoryPage;

    public ItemDropperScreen(ItemDropperScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 304, 256);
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
        // init reruns on each page switch, so old fields must go; otherwise refresh would keep
        // writing into widgets that were removed.
        Arrays.fill(fields, null);
        button(12, 33, 136, () -> translate(menu.value(0) != 0 ? "enabled" : "disabled"), () -> send(0, ""));
        button(156, 33, 136, () -> translate("redstone." + menu.value(1)), () -> send(1, ""));
        button(100, 66, 132, () -> translate(menu.value(6) != 0 ? "replace.on" : "replace.off"), () -> send(6, ""));
        button(236, 66, 56, () -> translate("release"), () -> send(7, ""));
        if (!inventoryPage) button(12, 94, 280, () -> translate(menu.value(9) != 0 ? "signal.replace" : "signal.issue"), () -> send(8, ""));
        if (!inventoryPage) for (int i = 0; i < 3; i++) {
            // Delay and interval bounds are in ticks (delay 0 to 12000, interval 80 to 12000, that
            // is 4 to 600 seconds); the limit runs from 1 to 16.
            int index = i, row = 124 + i * 30, min = index == 0 ? 0 : index == 1 ? 80 : 1, max = index == 2 ? 16 : 12_000;
            button(184, row, 22, () -> Component.literal("\u2212"), () -> adjust(index, -1));
            button(270, row, 22, () -> Component.literal("+"), () -> adjust(index, 1));
            EditBox field = new EditBox(font, leftPos + 212, topPos + row + 5, 54, 14, translate(new String[]{"delay", "interval", "limit"}[index]));
            field.setMaxLength(6);
            field.setBordered(false);
            fields[index] = field;
            // Typed text is parsed on every change and sent as setting index + 2 only when in
            // range; for example "2,5" in the delay field becomes 50 ticks and sends "50", while
            // out-of-range or unparsable text only turns the field to the error colour.
            field.setResponder(text -> {
                if (updating) return;
                try {
                    int number = parse(index, text);
                    boolean valid = number >= min && number <= max;
                    field.setTextColor(valid ? -2691596 : -40344);
                    if (valid) send(index + 2, Integer.toString(number));
                } catch (NumberFormatException ignored) {
                    field.setTextColor(-40344);
                }
            });
            addRenderableWidget(field);
            // Slider moves set the field text under updating, so the responder does not send a
            // second packet, then send the value once.
            addRenderableWidget(new TechSlider(leftPos + 100, topPos + row + 20, 192, 10, min, max, index == 2 ? 1 : 2, index != 2, () -> menu.value(index + 2), value -> {
                updating = true;
                field.setValue(format(index, value));
                updating = false;
                send(index + 2, Integer.toString(value));
            }, () -> true));
        }
        // Newly built fields are empty and so invalid, which makes refresh fill them from the menu
        // right away.
        refresh();
        button(12, 228, 88, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"), () -> send(5, ""));
        button(108, 228, 88, () -> translate(inventoryPage ? "page.settings" : "page.inventory"), () -> {
            inventoryPage = !inventoryPage;
            clearWidgets();
            init();
        });
        button(204, 228, 88, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    // Delay and interval are entered in seconds and stored in ticks; the limit is a plain count.
    private static int parse(int index, String text) {
        if (index == 2) return Integer.parseInt(text);
        double value = Double.parseDouble(text.replace(',', '.'));
        // Rejects NaN, infinity and values outside 0 to 600 seconds before scaling, so the rounded
        // tick count fits an int; "1.23" gives 24.6, which rounds to 25 ticks.
        if (!Double.isFinite(value) || value < 0 || value > 600) throw new NumberFormatException();
        return (int) Math.round(value * 20);
    }

    private static String format(int index, int value) {
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale; 50 ticks formats
        // as "2.5".
        return index == 2 ? Integer.toString(value) : String.format(Locale.ROOT, "%.1f", value / 20D);
    }

    /**
     * Starts from the menu value and prefers the field text when it parses. Steps are 20 ticks
     * (one second) for delay and interval and 1 for the limit, clamped to the bounds. Setting the
     * text outside updating lets the responder send the new value; for example minus on an
     * interval of "4.0" gives 60, which is clamped back to 80 and shows "4.0".
     */
    private void adjust(int index, int delta) {
        int number = menu.value(index + 2);
        try {
            number = parse(index, fields[index].getValue());
        } catch (NumberFormatException ignored) {
        }
        fields[index].setValue(format(index, Math.max(index == 0 ? 0 : index == 1 ? 80 : 1, Math.min(index == 2 ? 16 : 12_000, number + delta * (index == 2 ? 1 : 20)))));
    }

    private void refresh() {
        updating = true;
        // A focused field is skipped so that server updates do not overwrite text while it is
        // being typed. Valid text is only replaced when the synced value changes.
        for (int i = 0; i < 3; i++) {
            int value = menu.value(i + 2);
            // Unfocused text is rewritten only when the menu value changed or the current text is
            // invalid, so valid text that matches is left alone.
            if (fields[i] != null && !fields[i].isFocused() && (value != synced[i] || !valid(i))) {
                fields[i].setValue(format(i, value));
                fields[i].setTextColor(-2691596);
            }
            // Recorded even for skipped fields, so a change that arrives while typing is not
            // applied later unless the text turns invalid.
            synced[i] = value;
        }
        updating = false;
    }

    private boolean valid(int index) {
        try {
            int number = parse(index, fields[index].getValue());
            return number >= (index == 0 ? 0 : index == 1 ? 80 : 1) && number <= (index == 2 ? 16 : 12_000);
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
    public boolean keyPressed(net.minecraft.client.input.KeyEvent justifyInput) {
        int key = justifyInput.key(), scan = justifyInput.scancode(), mod = justifyInput.modifiers();
        // A focused field takes every key except Escape, which falls through to the normal
        // handling, and Enter, which only drops focus; this keeps typed keys from reaching the
        // screen's own key handling.
        for (EditBox field : fields) if (field != null && field.isFocused()) {
            if (key == InputConstants.KEY_ESCAPE) break;
            if (key == InputConstants.KEY_RETURN) {
                field.setFocused(false);
                return true;
            }
            field.keyPressed(new net.minecraft.client.input.KeyEvent(key, scan, mod));
            return true;
        }
        return super.keyPressed(new net.minecraft.client.input.KeyEvent(key, scan, mod));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        super.extractRenderState(graphics, mx, my, delta);
        extractTooltip(graphics, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        // Fills the whole window with a translucent overlay behind the panel.
        graphics.fill(0, 0, width, height, 1208289296);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 296, topPos + 27, -9900040);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 12, topPos + 66, 20, 20, true);
        if (!inventoryPage) return;
        // Slot frames for three inventory rows of nine, followed by the hotbar row at a y offset
        // of 161.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) PoweredLaserEmitterScreen.panel(graphics, leftPos + 69 + col * 18, topPos + 103 + row * 18, 18, 18, true);
        for (int col = 0; col < 9; col++) PoweredLaserEmitterScreen.panel(graphics, leftPos + 69 + col * 18, topPos + 161, 18, 18, true);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
        graphics.centeredText(font, title, 152, 11, -2691596);
        graphics.text(font, translate("template"), 36, 72, -8476746);
        if (!inventoryPage) for (int i = 0; i < 3; i++) graphics.text(font, translate(new String[]{"delay", "interval", "limit"}[i]), 12, 130 + i * 30, -8476746);
        // Status text key comes from menu value 5, with value 8 passed as its argument.
        graphics.text(font, translate("status." + menu.value(5), menu.value(8)), 12, 217, -9900040);
    }
}
