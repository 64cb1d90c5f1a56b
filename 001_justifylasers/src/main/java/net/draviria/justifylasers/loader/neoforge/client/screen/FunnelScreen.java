/*
 * Client-side settings panel for a funnel with two numeric settings, length (1–1024) and speed
 * (1–60), each edited through an edit box, a slider and −/+ buttons, plus toggle buttons that send
 * a setting id with an empty argument. Ids 0 and 1 serve as the setting id sent, the menu value
 * index, and the index into the pending arrays for length and speed. Sliders and step buttons
 * write into the boxes, and the box responders validate and send. containerTick syncs each box
 * back to the server value, holding a fresh entry until it is echoed or 40 ticks pass.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.client.render.GuiColors;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.FunnelScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Funnel settings: enablement, redstone, direction, length, speed and input. */
public final class FunnelScreen extends AbstractContainerScreen<FunnelScreenHandler> {
    private EditBox length;
    private EditBox speed;
    /**
     * Set while refresh writes a box, so its responder does not send server-driven text back as
     * input.
     */
    private boolean updating;
    /**
     * For each field (0 length, 1 speed), the last valid number sent and not yet confirmed, or -1.
     */
    private final int[] pending = {-1, -1};
    /**
     * Ticks left to wait for each field's confirmation; counted down in sync.
     */
    private final int[] pendingTicks = {0, 0};

    public FunnelScreen(FunnelScreenHandler handler, Inventory inv, Component title) {
        super(handler, inv, title, 344, 236);
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.funnel." + key, args);
    }

    private void send(int id, String argument) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, argument));
    }

    /**
     * A null hint leaves the button without a tooltip.
     */
    private void button(int left, int top, int width, Supplier<Component> label, Runnable action, String hint) {
        TechTextButton button = addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
        if (hint != null) {
            button.setTooltip(Tooltip.create(text(hint)));
        }
    }

    @Override
    protected void init() {
        super.init();
        button(12, 29, 150, () -> text(menu.value(2) != 0 ? "enabled" : "disabled"), () -> send(2, ""), null);
        button(174, 29, 158, () -> text("redstone." + menu.value(3)), () -> send(3, ""), "redstone_hint");
        button(12, 53, 150, () -> text("direction." + menu.value(4)), () -> send(4, ""), "direction_hint");
        button(174, 53, 158, () -> text("signal_reverse." + menu.value(5)), () -> send(5, ""), "signal_reverse_hint");
        // The ids sent are not always the value indices shown; for example, input mode reads value
        // 9 but sends id 7.
        button(12, 77, 320, () -> text("input_mode." + menu.value(9)), () -> send(7, ""), "input_mode_hint");
        // Four digits fit the length maximum of 1024 and two fit the speed maximum of 60. A typed
        // value such as 2000 fits the box but turns the error colour and is not sent.
        length = field(0, 234, 118, 64, 4, 1024);
        speed = field(1, 234, 154, 64, 2, 60);
        // Each slider reads the server value and writes through its edit box, so dragging uses the
        // box's validation and sending.
        addRenderableWidget(new TechSlider(leftPos + 44, topPos + 114, 184, 22, 1, 1024, 1,
                true, () -> menu.value(0), value -> length.setValue(Integer.toString(value)), () -> true));
        addRenderableWidget(new TechSlider(leftPos + 44, topPos + 150, 184, 22, 1, 60, 1,
                false, () -> menu.value(1), value -> speed.setValue(Integer.toString(value)), () -> true));
        button(12, 114, 26, () -> Component.literal("-"), () -> adjust(length, 1, 1024, -1), null);
        button(306, 114, 26, () -> Component.literal("+"), () -> adjust(length, 1, 1024, 1), null);
        button(12, 150, 26, () -> Component.literal("-"), () -> adjust(speed, 1, 60, -1), null);
        button(306, 150, 26, () -> Component.literal("+"), () -> adjust(speed, 1, 60, 1), null);
        button(12, 206, 150, () -> text("reset"), () -> send(6, ""), null);
        button(174, 206, 158, () -> Component.translatable("gui.justifylasers.close"), this::onClose, null);
        // Runs after the fields exist; the updating flag keeps these writes from being sent.
        refresh(0, length);
        refresh(1, speed);
    }

    private EditBox field(int id, int left, int top, int width, int digits, int max) {
        EditBox field = new EditBox(font, leftPos + left, topPos + top, width, 14, text(id == 0 ? "length" : "speed"));
        field.setMaxLength(digits);
        field.setBordered(false);
        // Sends the value under this field's id only when it is a whole number from 1 to max, and
        // starts a 40-tick hold in pending. Other text, including an empty box, only turns the
        // error colour.
        field.setResponder(value -> {
            if (updating) {
                return;
            }
            try {
                int n = Integer.parseInt(value);
                boolean valid = n >= 1 && n <= max;
                field.setTextColor(valid ? -2691596 : -40344);
                if (valid) {
                    pending[id] = n;
                    pendingTicks[id] = 40;
                    send(id, value);
                }
            } catch (NumberFormatException invalid) {
                field.setTextColor(-40344);
            }
        });
        addRenderableWidget(field);
        return field;
    }

    private void adjust(EditBox field, int min, int max, int delta) {
        // The setting id is found by identity against the length box. The step starts from the
        // box's text, or the server value when that is not a number, and is clamped; for example,
        // speed text "60" with +1 stays 60.
        int id = field == length ? 0 : 1;
        int old = menu.value(id);
        try {
            old = Integer.parseInt(field.getValue());
        } catch (NumberFormatException ignored) {
        }
        field.setValue(Integer.toString(Math.max(min, Math.min(max, old + delta))));
    }

    private void refresh(int id, EditBox field) {
        updating = true;
        // Shows the server value, raised to at least 1, in the normal colour.
        field.setValue(Integer.toString(Math.max(1, menu.value(id))));
        field.setTextColor(-2691596);
        updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        sync(0, length);
        sync(1, speed);
    }

    // Keeps the typed value until the server reports it or the wait runs out.
    private void sync(int id, EditBox field) {
        if (pending[id] >= 0 && menu.value(id) != pending[id] && --pendingTicks[id] > 0) {
            return;
        }
        // For example, typing 300 sets 40 ticks; if the server still reports 200, the box keeps
        // 300 for 39 ticks and falls back to 200 on the 40th, unless it has focus.
        pending[id] = -1;
        if (!field.isFocused()) {
            refresh(id, field);
        }
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int modifiers = justifyInput.modifiers();
        // Length wins if both report focus; with neither focused, keys reach the screen as usual.
        EditBox field = length.isFocused() ? length : speed.isFocused() ? speed : null;
        // 256 = escape, 257 = enter
        if (field != null && key != 256) {
            // Enter only drops focus, since valid values were already sent while typing; escape
            // falls through to the screen.
            if (key == 257) {
                field.setFocused(false);
                return true;
            }
            field.keyPressed(new net.minecraft.client.input.KeyEvent(key, scan, modifiers));
            return true;
        }
        return super.keyPressed(new net.minecraft.client.input.KeyEvent(key, scan, modifiers));
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
        // Dims the whole screen behind the panel.
        graphics.fill(0, 0, width, height, 1208289296);
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    protected void renderBg(net.minecraft.client.gui.GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 8, topPos + 175, 328, 28, false);
        // The thin strip under the title takes one of two colours depending on whether menu value
        // 8 is nonzero.
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 336, topPos + 27,
                menu.value(8) != 0 ? -550345 : -11289614);
    }

    protected void extractLabels(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.centeredText(font, title, 172, 11, -2691596);
        graphics.text(font, text("length"), 12, 103, -8476746);
        graphics.text(font, text("speed"), 12, 139, -8476746);
        // The activity line nests the direction label for value 8, and its colour comes from
        // GuiColors.text with one of two inputs chosen by value 7.
        graphics.text(font, text(menu.value(7) != 0 ? "active" : "idle", text("direction." + menu.value(8))),
                17, 181, GuiColors.text(menu.value(7) != 0 ? 6877176 : 8300470));
        // Value 9 picks the status line: at 0 a single on/off signal from value 6, otherwise an
        // input status built from values 12 and 11.
        if (menu.value(9) == 0) {
            graphics.text(font, text("signal", text(menu.value(6) != 0 ? "on" : "off")), 17, 194, -8476746);
        } else {
            graphics.text(font, Component.translatable("gui.justify_portal_gun.inputs.status", menu.value(12),
                    Component.translatable("gui.justify_portal_gun.funnel." + (menu.value(11) != 0 ? "on" : "off"))),
                    17, 194, -8476746);
        }
    }

    /**
     * Clamps the ordinal into Direction's range before indexing, so out-of-range ordinals give the
     * first or last direction instead of failing.
     */
    private static Component edge(int ordinal) {
        Direction[] values = Direction.values();
        Direction direction = values[Math.max(0, Math.min(values.length - 1, ordinal))];
        return Component.translatable("direction.justifylasers." + direction.getName());
    }
}
