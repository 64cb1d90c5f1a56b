/*
 * Shows a container screen that edits a `ChamberDevice`, with rows that change by kind: buttons
 * get a strength row and a retrigger or reset row, doors get two toggles, and emitters get a
 * second toggle and a status line. Values are read from `menu.value(key)` and changes go out as
 * `LaserSettingsPacket`s, as in the decor screen. Numeric rows also have a text box, recorded in
 * `fields` by key. Each tick refreshes every unfocused box from the menu, and `keyPressed` routes
 * keys to a focused box so that Enter can submit its number.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.ChamberDeviceScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ChamberDeviceScreen extends AbstractContainerScreen<ChamberDeviceScreenHandler> {

    /**
     * Maps each settings key to its edit box. It is cleared at the start of `init` so boxes from
     * an earlier `init` are not refreshed or sent.
     */
    private final Map<Integer, EditBox> fields = new HashMap<>();

    public ChamberDeviceScreen(final ChamberDeviceScreenHandler handler, final Inventory inventory, final Component title) {
        super(handler, inventory, title);

        this.imageWidth = 340;
        this.imageHeight = 258;
    }

    private Component t(final String key, final Object ... arguments) {
        return Component.translatable("gui.justify_portal_gun.chamber." + key, arguments);
    }

    private void send(final int key, final int value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, key, Integer.toString(value)));
    }

    private void button(final int x, final int y, final int width, final Supplier<Component> text, final Runnable action) {
        this.addRenderableWidget(new TechTextButton(this.leftPos + x, this.topPos + y, width, 22, text, () -> false, () -> true, action));
    }

    private void toggle(final int row, final int key, final String label) {
        // The label key combines the base name and the current value, such as "enabled.1", and a
        // click flips the value between 0 and 1.
        this.button(12, 34 + row * 28, 316, () -> this.t(label + "." + this.menu.value(key)), () -> this.send(key, 1 - this.menu.value(key)));
    }

    private void number(final int row, final int key, final int maximum) {
        final int y = 34 + row * 28;

        // The minus button never goes below 1, which is also the slider's minimum.
        this.button(88, y, 22, () -> Component.literal("−"), () -> this.send(key, Math.max(1, this.menu.value(key) - 1)));
        this.addRenderableWidget(new TechSlider(this.leftPos + 115, this.topPos + y + 3, 95, 16, 1, maximum, 1, maximum > 100, () -> this.menu.value(key), value -> this.send(key, value), () -> true));
        this.button(215, y, 22, () -> Component.literal("+"), () -> this.send(key, Math.min(maximum, this.menu.value(key) + 1)));

        final EditBox field = new EditBox(this.font, this.leftPos + 243, this.topPos + y + 2, 53, 18, this.t("value"));

        // Five characters fit the largest maximum used here, 32767.
        field.setMaxLength(5);
        field.setValue(Integer.toString(this.menu.value(key)));
        this.fields.put(key, field);
        this.addRenderableWidget(field);
        // The typed number is sent as parsed; text that does not parse is ignored and nothing is
        // sent.
        this.button(301, y, 27, () -> Component.literal("✓"), () -> {
            try {
                this.send(key, Integer.parseInt(field.getValue()));
            } catch (final NumberFormatException ignored) {
            }
        });
    }

    @Override
    protected void init() {
        super.init();
        this.fields.clear();

        this.toggle(0, 1, "enabled");

        final ChamberDevice kind = this.menu.kind();

        // Buttons cycle key 2 through three modes and other kinds through four, so a door in mode
        // 3 goes to 0.
        this.button(12, 62, 316, () -> this.t(kind.id + ".control." + this.menu.value(2)), () -> this.send(2, (this.menu.value(2) + 1) % (kind == ChamberDevice.BUTTON ? 3 : 4)));
        // Emitters edit key 9, the channel, up to 32767. Other kinds edit key 3, the timer, up to
        // 12000, which the footer shows as 600.00.
        this.number(2, kind == ChamberDevice.EMITTER ? 9 : 3, kind == ChamberDevice.EMITTER ? 32767 : 12000);

        if (kind == ChamberDevice.BUTTON) {
            this.number(3, 4, 15);
            // In control mode 2 this button sends key 14 with 0 and is labelled as a reset.
            // Otherwise it flips key 5.
            this.button(12, 146, 316, () -> this.menu.value(2) == 2 ? this.t("reset_press") : this.t("retrigger." + this.menu.value(5)), () -> this.send(this.menu.value(2) == 2 ? 14 : 5, this.menu.value(2) == 2 ? 0 : 1 - this.menu.value(5)));
        } else if (kind == ChamberDevice.DOOR) {
            this.toggle(3, 7, "manual");
            this.toggle(4, 8, "safe");
        } else {
            this.toggle(3, 10, "second");
            // The empty action makes this button display only; it shows key 13.
            this.button(12, 146, 316, () -> this.t("emitter.status." + this.menu.value(13)), () -> {
            });
        }

        this.toggle(5, 6, "sounds");
        this.button(238, 222, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Focused boxes are skipped, so a periodic refresh does not overwrite what the user is
        // typing.
        this.fields.forEach((key, field) -> {
            if (!field.isFocused()) {
                field.setValue(Integer.toString(this.menu.value(key)));
            }
        });
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int modifiers) {
        // A focused box takes every key except Escape. Enter sends the parsed value, and the box
        // loses focus only when parsing succeeds. The key is consumed even when parsing fails, so
        // typing never reaches the screen's own key handling.
        for (final Map.Entry<Integer, EditBox> entry : this.fields.entrySet()) {
            if (entry.getValue().isFocused() && key != InputConstants.KEY_ESCAPE) {
                if (key == InputConstants.KEY_RETURN) {
                    try {
                        this.send(entry.getKey(), Integer.parseInt(entry.getValue().getValue()));
                        entry.getValue().setFocused(false);
                    } catch (final NumberFormatException ignored) {
                    }
                    return true;
                }

                entry.getValue().keyPressed(key, scan, modifiers);
                return true;
            }
        }

        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    public void renderBackground(final GuiGraphics graphics) {
        graphics.fill(0, 0, this.width, this.height, 0x48050810);
    }

    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        this.renderBackground(graphics);
        this.renderBg(graphics, delta, mouseX, mouseY);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float delta, final int mouseX, final int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);

        graphics.fill(this.leftPos + 8, this.topPos + 26, this.leftPos + 332, this.topPos + 28, 0xFF68EFF8);
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        graphics.drawCenteredString(this.font, this.title, 170, 11, 0xD6EDF4);
        graphics.drawString(this.font, this.t(this.menu.kind() == ChamberDevice.EMITTER ? "label.channel" : "label.timer"), 12, 97, 0xA5C9D6);

        if (this.menu.kind() == ChamberDevice.BUTTON) {
            graphics.drawString(this.font, this.t("label.strength"), 12, 125, 0xA5C9D6);
        }

        // Timer ticks are shown as seconds to two decimals, so 30 becomes "1.50". `Locale.ROOT`
        // keeps the decimal point a dot.
        final Component detail = this.menu.kind() == ChamberDevice.EMITTER ? this.t("channel", this.menu.value(9)) : this.t("timer", String.format(Locale.ROOT, "%.2f", this.menu.value(3) / 20.0D));

        graphics.drawString(this.font, detail, 12, 205, 0xA5C9D6);
        // The active line reads key 11.
        graphics.drawString(this.font, this.t("active." + this.menu.value(11)), 12, 231, 0x68EFF8);
    }
}
