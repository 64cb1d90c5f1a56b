/*
 * Settings screen for a funnel block whose controls send changes to the server as
 * LaserSettingsPacket messages and read the current state back from the menu's synced values.
 * Toggle buttons send a setting id with an empty argument. The length and speed fields send their
 * typed text, and the sliders and -/+ buttons write into those fields so that the same responder
 * sends the value. Each tick, sync uses the pending arrays to hold a sent number on screen until
 * the server echoes it, and the updating flag stops refresh-driven text changes from being sent
 * back.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.FunnelScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FunnelScreen extends AbstractContainerScreen<FunnelScreenHandler> {
    private EditBox length;
    private EditBox speed;
    /**
     * Set only while refresh writes a field, so the responder ignores that change instead of
     * sending it to the server.
     */
    private boolean updating;
    /**
     * Per field (0 length, 1 speed), the last value sent and not yet confirmed, or -1 when nothing
     * is waiting.
     */
    private final int[] pending = { -1, -1 };
    /**
     * Ticks left to wait for the server to confirm the matching pending entry.
     */
    private final int[] pendingTicks = { 0, 0 };

    public FunnelScreen(FunnelScreenHandler handler, Inventory inv, Component title) {
        super(handler, inv, title);
        this.imageWidth = 344;
        this.imageHeight = 236;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.funnel." + key, args);
    }

    private void send(int id, String argument) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, argument));
    }

    private void button(int left, int top, int width,
            Supplier<Component> label, Runnable action, String hint) {
        // The label is a supplier, so the button text can follow menu values that change after
        // init.
        TechTextButton button = addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
        if (hint != null) button.setTooltip(Tooltip.create(text(hint)));
    }

    @Override
    protected void init() {
        super.init();
        // These buttons send only their setting id with an empty argument. The input-mode button
        // reads menu value 9 but sends id 7.
        button(12, 29, 150, () -> text(menu.value(2) != 0 ? "enabled" : "disabled"), () -> send(2, ""), null);
        button(174, 29, 158, () -> text("redstone." + menu.value(3)), () -> send(3, ""),
                "redstone_hint");
        button(12, 53, 150, () -> text("direction." + menu.value(4)),
                () -> send(4, ""), "direction_hint");
        button(174, 53, 158, () -> text("signal_reverse." + menu.value(5)), () -> send(5, ""),
                "signal_reverse_hint");
        button(12, 77, 320, () -> text("input_mode." + menu.value(9)),
                () -> send(7, ""), "input_mode_hint");
        // The field id is both the packet id and the menu index for that number. Four digits fit
        // the 1024 maximum and two fit 60.
        length = field(0, 234, 118, 64, 4, 1024);
        speed = field(1, 234, 154, 64, 2, 60);
        // Slider changes go through length.setValue, which fires the field responder, so the value
        // is sent from that one place.
        addRenderableWidget(new TechSlider(leftPos + 44, topPos + 114, 184, 22, 1, 1024, 1,
                true, () -> menu.value(0), value -> length.setValue(Integer.toString(value)),
                () -> true));
        addRenderableWidget(new TechSlider(leftPos + 44, topPos + 150, 184, 22, 1, 60, 1,
                false, () -> menu.value(1), value -> speed.setValue(Integer.toString(value)),
                () -> true));
        button(12, 114, 26, () -> Component.literal("-"), () -> adjust(length, 1, 1024, -1), null);
        button(306, 114, 26, () -> Component.literal("+"), () -> adjust(length, 1, 1024, 1), null);
        button(12, 150, 26, () -> Component.literal("-"), () -> adjust(speed, 1, 60, -1), null);
        button(306, 150, 26, () -> Component.literal("+"), () -> adjust(speed, 1, 60, 1), null);
        button(12, 206, 150, () -> text("reset"), () -> send(6, ""), null);
        button(174, 206, 158, () -> Component.translatable("gui.justifylasers.close"), this::onClose, null);
        // Fills both fields from the menu with updating set, so opening the screen sends nothing.
        refresh(0, length);
        refresh(1, speed);
    }

    private EditBox field(int id, int left, int top, int width, int digits, int max) {
        EditBox field = new EditBox(font, leftPos + left, topPos + top, width, 14,
                text(id == 0 ? "length" : "speed"));
        field.setMaxLength(digits);
        field.setBordered(false);
        // Only whole numbers in 1..max are sent. For example, "2000" in the length field turns the
        // text the error colour and sends nothing, while "512" records pending[0]=512, starts a
        // 40-tick wait and sends the raw text.
        field.setResponder(value -> {
            if (updating) return;
            try {
                int parsed = Integer.parseInt(value);
                boolean valid = parsed >= 1 && parsed <= max;
                field.setTextColor(valid ? 0xD6EDF4 : 0xFF6268);
                if (valid) {
                    pending[id] = parsed;
                    pendingTicks[id] = 40;
                    send(id, value);
                }
            } catch (NumberFormatException invalid) {
                field.setTextColor(0xFF6268);
            }
        });
        addRenderableWidget(field);
        return field;
    }

    private void adjust(EditBox field, int min, int max, int delta) {
        // The field is matched by identity to find its id. If its text is not a number, the synced
        // menu value is used as the starting point instead.
        int id = field == length ? 0 : 1;
        int old = menu.value(id);
        try {
            old = Integer.parseInt(field.getValue());
        } catch (NumberFormatException ignored) {
        }
        // The result is clamped, so "1024" plus 1 stays at 1024. setValue fires the responder,
        // which sends the clamped value.
        field.setValue(Integer.toString(Math.max(min, Math.min(max, old + delta))));
    }

    private void refresh(int id, EditBox field) {
        updating = true;
        // Math.max keeps a synced 0 from showing as 0, which the field would reject as invalid.
        field.setValue(Integer.toString(Math.max(1, menu.value(id))));
        field.setTextColor(0xD6EDF4);
        updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        sync(0, length);
        sync(1, speed);
    }

    // Keeps a sent value on screen until the server reports it or the wait runs out.
    private void sync(int id, EditBox field) {
        // While a sent value differs from the menu, the field is left alone for up to 39 ticks. On
        // the 40th call the decrement reaches 0 and the field falls through to the menu value. A
        // match clears pending at once.
        if (pending[id] >= 0 && menu.value(id) != pending[id] && --pendingTicks[id] > 0) return;
        pending[id] = -1;
        // A focused field keeps what the user is typing.
        if (!field.isFocused()) refresh(id, field);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a field has focus, every key except Escape (GLFW 256) is handled here. This stops
        // keys such as the inventory key from reaching the container screen, which would close it.
        // Enter (257) only removes focus.
        EditBox field = length.isFocused() ? length : speed.isFocused() ? speed : null;
        if (field != null && keyCode != 256) {
            if (keyCode == 257) field.setFocused(false);
            else field.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
    }

    public void renderBackground(GuiGraphics graphics) {
        // The one-argument overload only tints the whole screen. The four-argument override below
        // adds the panel on top of it.
        graphics.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 8, topPos + 175, 328, 28, false);
        // The accent strip under the title changes colour depending on whether menu value 8 is
        // nonzero.
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 336, topPos + 27,
                menu.value(8) != 0 ? 0xFFF79A37 : 0xFF53BBF2);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, not to the window.
        graphics.drawCenteredString(font, title, 172, 11, 0xD6EDF4);
        graphics.drawString(font, text("length"), 12, 103, 0x7EA7B6);
        graphics.drawString(font, text("speed"), 12, 139, 0x7EA7B6);
        graphics.drawString(font, text(menu.value(7) != 0 ? "active" : "idle",
                text("direction." + menu.value(8))), 17, 181,
                menu.value(7) != 0 ? 0x68EFF8 : 0x7EA7B6);
        // With input mode 0 the status line shows the redstone signal from value 6. Otherwise it
        // shows the inputs status built from value 12 and the on/off state of value 11.
        if (menu.value(9) == 0) graphics.drawString(font, text("signal",
                text(menu.value(6) != 0 ? "on" : "off")), 17, 194, 0x7EA7B6);
        else graphics.drawString(font,
                Component.translatable("gui.justify_portal_gun.inputs.status",
                        menu.value(12), Component.translatable(
                                "gui.justify_portal_gun.funnel." +
                                        (menu.value(11) != 0 ? "on" : "off"))),
                17, 194, 0x7EA7B6);
    }

    private static Component edge(int ordinal) {
        Direction[] values = Direction.values();
        // Out-of-range ordinals are clamped to the ends of Direction.values(), so -1 gives DOWN
        // and 9 gives EAST.
        Direction direction = values[Math.max(0, Math.min(values.length - 1, ordinal))];
        return Component.translatable("direction.justifylasers." + direction.getName());
    }
}
