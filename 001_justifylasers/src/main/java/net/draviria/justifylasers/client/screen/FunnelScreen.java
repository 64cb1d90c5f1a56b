/*
 * Builds the client settings panel for a funnel menu. It has buttons whose labels are read from
 * the menu's synced values, plus two numeric rows: length (1–1024) and speed (1–60). Sliders and
 * the − and + buttons only write text into the row's text field, so every numeric edit reaches the
 * server through the field's responder. A sent value is held in pending for up to 40 ticks, so
 * containerTick's sync does not overwrite it with an older server value. refresh raises the
 * updating flag so its own writes are not sent back.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.client.render.GuiColors;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.FunnelScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FunnelScreen extends AbstractContainerScreen<FunnelScreenHandler> {
    private EditBox length;
    private EditBox speed;
    private boolean updating;
    /**
     * Value last sent from each field (index 0 is length, 1 is speed), or -1 when nothing awaits
     * confirmation; pendingTicks holds the ticks left to wait for each.
     */
    private final int[] pending = new int[]{-1, -1};
    private final int[] pendingTicks = new int[]{0, 0};

    public FunnelScreen(FunnelScreenHandler handler, Inventory inv, Component title) {
        super(handler, inv, title, 344, 236);
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.funnel." + key, args);
    }

    /**
     * Every control reports through this method: the id selects the setting, and the argument
     * carries the typed number, or is empty for plain buttons.
     */
    private void send(int id, String argument) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, id, argument));
    }

    /**
     * The label is a supplier that reads menu values. A non-null hint is a key under the funnel
     * translation prefix, used for the tooltip.
     */
    private void button(int left, int top, int width, Supplier<Component> label, Runnable action, String hint) {
        TechTextButton button = this.addRenderableWidget(new TechTextButton(this.leftPos + left, this.topPos + top, width, 22, label, () -> false, () -> true, action));
        if (hint != null) {
            button.setTooltip(Tooltip.create(text(hint)));
        }
    }

    @Override
    protected void init() {
        super.init();
        this.button(12, 29, 150, () -> text(this.menu.value(2) != 0 ? "enabled" : "disabled"), () -> this.send(2, ""), null);
        this.button(174, 29, 158, () -> text("redstone." + this.menu.value(3)), () -> this.send(3, ""), "redstone_hint");
        this.button(12, 53, 150, () -> text("direction." + this.menu.value(4)), () -> this.send(4, ""), "direction_hint");
        this.button(174, 53, 158, () -> text("signal_reverse." + this.menu.value(5)), () -> this.send(5, ""), "signal_reverse_hint");
        // This label reads menu value 9 while the press sends id 7, so value indices and setting
        // ids are separate numberings.
        this.button(12, 77, 320, () -> text("input_mode." + this.menu.value(9)), () -> this.send(7, ""), "input_mode_hint");
        // The fields are created before the sliders, whose callbacks write into them. Max lengths
        // 4 and 2 fit the largest values, 1024 and 60.
        this.length = this.field(0, 234, 118, 64, 4, 1024);
        this.speed = this.field(1, 234, 154, 64, 2, 60);
        // A slider change sets the field text, which fires the field's responder to validate and
        // send it.
        this.addRenderableWidget(new TechSlider(this.leftPos + 44, this.topPos + 114, 184, 22, 1, 1024, 1, true, () -> this.menu.value(0), value -> this.length.setValue(Integer.toString(value)), () -> true));
        this.addRenderableWidget(new TechSlider(this.leftPos + 44, this.topPos + 150, 184, 22, 1, 60, 1, false, () -> this.menu.value(1), value -> this.speed.setValue(Integer.toString(value)), () -> true));
        // The − and + buttons step and clamp the field text, again leaving the send to the
        // responder.
        this.button(12, 114, 26, () -> Component.literal("-"), () -> this.adjust(this.length, 1, 1024, -1), null);
        this.button(306, 114, 26, () -> Component.literal("+"), () -> this.adjust(this.length, 1, 1024, 1), null);
        this.button(12, 150, 26, () -> Component.literal("-"), () -> this.adjust(this.speed, 1, 60, -1), null);
        this.button(306, 150, 26, () -> Component.literal("+"), () -> this.adjust(this.speed, 1, 60, 1), null);
        this.button(12, 206, 150, () -> text("reset"), () -> this.send(6, ""), null);
        this.button(174, 206, 158, () -> Component.translatable("gui.justifylasers.close"), this::onClose, null);
        // Loads the current menu values into the fields; the updating flag set inside refresh
        // stops these writes from being sent.
        this.refresh(0, this.length);
        this.refresh(1, this.speed);
    }

    /**
     * The responder runs on each text change. A number in 1..max is sent at once and marked
     * pending for 40 ticks. Empty or out-of-range text only switches to the error color. Typing 12
     * into speed sends 1, then 12.
     */
    private EditBox field(int id, int left, int top, int width, int digits, int max) {
        EditBox field = new EditBox(this.font, this.leftPos + left, this.topPos + top, width, 14, text(id == 0 ? "length" : "speed"));
        field.setMaxLength(digits);
        field.setBordered(false);
        field.setResponder(value -> {
            if (this.updating) return;
            try {
                int n = Integer.parseInt(value);
                boolean valid = n >= 1 && n <= max;
                field.setTextColor(valid ? -2691596 : -40344);
                if (valid) {
                    this.pending[id] = n;
                    this.pendingTicks[id] = 40;
                    this.send(id, value);
                }
            } catch (NumberFormatException invalid) {
                field.setTextColor(-40344);
            }
        });
        this.addRenderableWidget(field);
        return field;
    }

    /**
     * Starts from the field text and falls back to the menu value when the text does not parse.
     * For example, empty length text with a server value of 10 and delta +1 gives 11. Clamping
     * keeps − at 1 on 1.
     */
    private void adjust(EditBox field, int min, int max, int delta) {
        int id = field == this.length ? 0 : 1;
        int old = this.menu.value(id);
        try {
            old = Integer.parseInt(field.getValue());
        } catch (NumberFormatException ignored) {
        }
        field.setValue(Integer.toString(Math.max(min, Math.min(max, old + delta))));
    }

    /**
     * Math.max shows at least 1 even when the menu reports 0 or less.
     */
    private void refresh(int id, EditBox field) {
        this.updating = true;
        field.setValue(Integer.toString(Math.max(1, this.menu.value(id))));
        field.setTextColor(-2691596);
        this.updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        this.sync(0, this.length);
        this.sync(1, this.speed);
    }

    /**
     * Example: after 300 is sent while the menu still reports 100, the next 39 ticks return early.
     * On the 40th tick the countdown reaches 0, pending is cleared, and an unfocused field reverts
     * to 100.
     */
    private void sync(int id, EditBox field) {
        // Keep the typed value until the server confirms it or the wait runs out.
        if (this.pending[id] >= 0 && this.menu.value(id) != this.pending[id] && --this.pendingTicks[id] > 0) {
            return;
        }
        this.pending[id] = -1;
        if (!field.isFocused()) {
            this.refresh(id, field);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int modifiers = justifyInput.modifiers();
        // If length reports focus, speed is not checked.
        EditBox field = this.length.isFocused() ? this.length : this.speed.isFocused() ? this.speed : null;
        // Escape (256) still reaches the screen; Enter (257) leaves the field.
        if (field != null && key != 256) {
            if (key == 257) {
                field.setFocused(false);
                return true;
            }
            // Other keys go to the field and are consumed, so the container screen's own key
            // handling does not run while a field is focused.
            field.keyPressed(new KeyEvent(key, scan, modifiers));
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        this.extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        // Dims the whole screen behind the panel with one translucent fill.
        graphics.fill(0, 0, this.width, this.height, 1208289296);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.extractBackground(graphics);
        this.renderBg(graphics, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 8, this.topPos + 175, 328, 28, false);
        // A two-pixel strip under the title, whose color depends on whether menu value 8 is
        // nonzero.
        graphics.fill(this.leftPos + 8, this.topPos + 25, this.leftPos + 336, this.topPos + 27, this.menu.value(8) != 0 ? -550345 : -11289614);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.centeredText(this.font, this.title, 172, 11, -2691596);
        graphics.text(this.font, text("length"), 12, 103, -8476746);
        graphics.text(this.font, text("speed"), 12, 139, -8476746);
        // The active or idle status text from value 7 embeds the translated direction name taken
        // from value 8.
        graphics.text(this.font, text(this.menu.value(7) != 0 ? "active" : "idle", text("direction." + this.menu.value(8))), 17, 181, GuiColors.text(this.menu.value(7) != 0 ? 6877176 : 8300470));
        // Value 9 chooses the second status line: zero shows the on/off signal from value 6,
        // anything else shows the input status built from values 12 and 11.
        if (this.menu.value(9) == 0) {
            graphics.text(this.font, text("signal", text(this.menu.value(6) != 0 ? "on" : "off")), 17, 194, -8476746);
        } else {
            graphics.text(this.font, Component.translatable("gui.justify_portal_gun.inputs.status", this.menu.value(12), Component.translatable("gui.justify_portal_gun.funnel." + (this.menu.value(11) != 0 ? "on" : "off"))), 17, 194, -8476746);
        }
    }

    /**
     * Clamps the ordinal into Direction's range, so -1 gives the first constant and too-large
     * values give the last.
     */
    private static Component edge(int ordinal) {
        Direction[] values = Direction.values();
        Direction direction = values[Math.max(0, Math.min(values.length - 1, ordinal))];
        return Component.translatable("direction.justifylasers." + direction.getName());
    }
}
