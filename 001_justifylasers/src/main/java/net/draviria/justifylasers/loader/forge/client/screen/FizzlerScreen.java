/*
 * Shows a settings panel for a container menu: cycle buttons, a length row with a slider, −/+
 * buttons and an edit box, plus status lines read from menu values. All length changes go through
 * the edit box, because the slider and the −/+ buttons only set its text and the box's responder
 * sends setting 0. Typed values are kept in pending so that the per-tick refresh does not replace
 * them before the server reports the new length. The wait lasts at most 40 ticks, after which the
 * menu value wins.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.FizzlerScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FizzlerScreen extends AbstractContainerScreen<FizzlerScreenHandler> {
    private EditBox length;
    private boolean updating;
    /**
     * A pending value of -1 means nothing is awaited. Otherwise it holds the last length sent, and
     * pendingTicks counts down the ticks left to wait for it.
     */
    private int pending = -1, pendingTicks;

    public FizzlerScreen(FizzlerScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        imageWidth = 344; imageHeight = 236;
    }

    private Component translate(String key, Object... args) { return Component.translatable("gui.justify_portal_gun.fizzler." + key, args); }
    private void send(int id, String value) { ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value)); }
    private TechTextButton button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        // Returns the widget so that callers can chain setTooltip onto it.
        return addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    @Override protected void init() {
        super.init();
        button(12, 29, 150, () -> translate(menu.value(1) != 0 ? "enabled" : "disabled"), () -> send(1, ""));
        button(174, 29, 158, () -> Component.translatable("gui.justify_portal_gun.funnel.redstone." + menu.value(2)), () -> send(2, ""));
        button(12, 53, 150, () -> translate("type." + menu.value(7)), () -> send(4, ""));
        button(174, 53, 158, () -> translate("signal_type." + menu.value(8)), () -> send(5, "")).setTooltip(Tooltip.create(translate("signal_type_hint")));
        button(12, 77, 320, () -> Component.translatable("gui.justify_portal_gun.funnel.input_mode." + menu.value(9)), () -> send(6, "")).setTooltip(Tooltip.create(translate("input_mode_hint")));
        button(12, 114, 26, () -> Component.literal("−"), () -> adjust(-1));
        button(306, 114, 26, () -> Component.literal("+"), () -> adjust(1));
        length = new EditBox(font, leftPos + 234, topPos + 118, 64, 14, translate("length"));
        // refresh runs after length is built, because it writes into the box, and before the
        // responder is attached, so the initial value is not sent.
        length.setMaxLength(3); length.setBordered(false); refresh();
        length.setResponder(text -> {
            if (updating) return;
            try {
                // Accepts lengths 1 to 128. For example, "0" or "200" turns the box the invalid
                // colour and sends nothing.
                int value = Integer.parseInt(text); boolean ok = value >= 1 && value <= 128;
                length.setTextColor(ok ? 0xD6EDF4 : 0xFF6268);
                // Sends the text as typed. For example, "007" is in range, so pending becomes 7
                // and "007" is sent.
                if (ok) { pending = value; pendingTicks = 40; send(0, text); }
            } catch (NumberFormatException ignored) { length.setTextColor(0xFF6268); }
        });
        addRenderableWidget(length);
        addRenderableWidget(new TechSlider(leftPos + 44, topPos + 114, 184, 22, 1, 128, 1, true,
                () -> menu.value(0), value -> length.setValue(Integer.toString(value)), () -> true));
        button(12, 206, 150, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"), () -> send(3, ""));
        button(174, 206, 158, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    private void adjust(int delta) {
        int value = menu.value(0);
        // Prefers the box text over the menu value, so repeated clicks build on each other before
        // the server answers. It falls back to menu.value(0) when the text does not parse.
        try { value = Integer.parseInt(length.getValue()); } catch (NumberFormatException ignored) {}
        // Clamped to 1–128. For example, a box showing "128" plus 1 gives 129, which is clamped to
        // 128.
        length.setValue(Integer.toString(Math.max(1, Math.min(128, value + delta))));
    }

    /**
     * Shows at least 1, even when the menu reports 0.
     */
    private void refresh() { updating = true; length.setValue(Integer.toString(Math.max(1, menu.value(0)))); length.setTextColor(0xD6EDF4); updating = false; }
    @Override protected void containerTick() {
        super.containerTick();
        // Keep the typed length until the server reports it or the wait runs out
        if (pending >= 0 && menu.value(0) != pending && --pendingTicks > 0) return;
        pending = -1; if (!length.isFocused()) refresh();
    }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the box has focus, key code 257 removes its focus and every other code except 256
        // goes only to the box.
        if (length.isFocused() && keyCode != 256) { if (keyCode == 257) { length.setFocused(false); return true; }
            length.keyPressed(keyCode, scanCode, modifiers); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) { super.render(graphics, mouseX, mouseY, delta); renderTooltip(graphics, mouseX, mouseY); }
    public void renderBackground(GuiGraphics graphics) { graphics.fill(0,0,width,height,0x48050810); }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) { renderBackground(graphics); renderBg(graphics, delta, mouseX, mouseY); }
    @Override protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 8, topPos + 143, 328, 59, false);
        // The divider colour follows menu value 6, the same flag that chooses the lethal hint text
        // below.
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 336, topPos + 27, menu.value(6) == 1 ? 0xFFFF4051 : 0xFF70DAF5);
    }
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, 172, 11, 0xD6EDF4);
        graphics.drawString(font, translate("length"), 12, 103, 0x7EA7B6);
        graphics.drawString(font, translate("sections", menu.value(5)), 211, 150, 0xD6EDF4);
        graphics.drawString(font, translate(menu.value(4) == 1 ? "active" : "idle"), 17, 150, 0x68EFF8);
        graphics.drawString(font, translate(menu.value(6) == 1 ? "lethal_hint" : "fizzler_hint"), 17, 164, 0x7EA7B6);
        // Value 9 equal to 0 shows the single signal state from value 3. Any other value shows the
        // inputs status, built from value 12 and the on/off state of value 11.
        if (menu.value(9) == 0) graphics.drawString(font, Component.translatable("gui.justify_portal_gun.funnel.signal", on(menu.value(3))), 17, 184, 0x7EA7B6);
        else graphics.drawString(font, Component.translatable("gui.justify_portal_gun.inputs.status", menu.value(12), Component.translatable("gui.justify_portal_gun.funnel." + (menu.value(11) != 0 ? "on" : "off"))), 17, 184, 0x7EA7B6);
    }
    private static Component on(int value) { return Component.translatable("gui.justify_portal_gun.funnel." + (value != 0 ? "on" : "off")); }
    /**
     * Clamps the ordinal into the Direction range before indexing. For example, 9 becomes 5 and -1
     * becomes 0.
     */
    private static Component edge(int ordinal) { var values = Direction.values(); return Component.translatable("direction.justifylasers." + values[Math.max(0, Math.min(values.length - 1, ordinal))].getName()); }
}
