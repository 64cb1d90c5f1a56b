/*
 * Builds the settings panel for one chamber device, with rows chosen by `menu.kind()`. Every
 * control reads its current value from `menu.value(key)` each time it draws. Each change goes to
 * the server as a `LaserSettingsPacket` carrying the container id, the setting key and the value
 * as decimal text. The screen never writes values locally, so what it shows always comes from the
 * menu. The `fields` map ties each number text box to its setting key: `containerTick` refreshes
 * the unfocused boxes, and `keyPressed` sends typed keys to the focused box.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDeviceScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ChamberDeviceScreen extends AbstractContainerScreen<ChamberDeviceScreenHandler> {
    /**
     * Number-entry boxes keyed by setting key; `containerTick` and `keyPressed` iterate it, and
     * `init` clears it before building the widgets again.
     */
    private final Map<Integer, EditBox> fields = new HashMap<>();

    public ChamberDeviceScreen(ChamberDeviceScreenHandler handler, Inventory inventory, Component title) {
        // The panel is 340 by 258; every widget position below is an offset from `leftPos` and
        // `topPos`.
        super(handler, inventory, title, 340, 258);
    }

    private Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.chamber." + key, args);
    }

    private void send(int key, int value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, Integer.toString(value)));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22,
                label, () -> false, () -> true, action));
    }

    /**
     * The label key joins the label with the current value, for example "enabled.0". Clicking
     * sends `1 - value`, so a value of 1 becomes 0 and 0 becomes 1.
     */
    private void toggle(int row, int key, String label) {
        button(12, 34 + row * 28, 316, () -> t(label + "." + menu.value(key)), () -> send(key, 1 - menu.value(key)));
    }

    /**
     * A number row holds, in order: minus, slider, plus, text box and a confirm button. The row
     * top is `34 + row * 28`, so row 2 sits at 90.
     */
    private void number(int row, int key, int maximum) {
        int top = 34 + row * 28;
        // Minus never sends less than 1, and plus never sends more than `maximum`. The text box
        // and confirm button send the typed number without clamping it.
        button(88, top, 22, () -> Component.literal("\u2212"), () -> send(key, Math.max(1, menu.value(key) - 1)));
        addRenderableWidget(new TechSlider(leftPos + 115, topPos + top + 3, 95, 16, 1, maximum, 1,
                maximum > 100, () -> menu.value(key), v -> send(key, v), () -> true));
        button(215, top, 22, () -> Component.literal("+"), () -> send(key, Math.min(maximum, menu.value(key) + 1)));
        EditBox field = new EditBox(font, leftPos + 243, topPos + top + 2, 53, 18, t("value"));
        field.setMaxLength(5);
        field.setValue(Integer.toString(menu.value(key)));
        fields.put(key, field);
        addRenderableWidget(field);
        // Confirm sends the parsed text; anything that is not an integer is silently dropped.
        button(301, top, 27, () -> Component.literal("\u2713"), () -> {
            try {
                send(key, Integer.parseInt(field.getValue()));
            } catch (NumberFormatException ignored) {
            }
        });
    }

    @Override
    protected void init() {
        super.init();
        fields.clear();
        toggle(0, 1, "enabled");
        ChamberDevice kind = menu.kind();
        button(12, 62, 316, () -> t(kind.id + ".control." + menu.value(2)),
                () -> send(2, (menu.value(2) + 1) % (kind == ChamberDevice.BUTTON ? 3 : 4)));
        // An emitter edits key 9 (labelled as its channel) up to 32767. Other kinds edit key 3
        // (the timer) up to 12000.
        number(2, kind == ChamberDevice.EMITTER ? 9 : 3,
                kind == ChamberDevice.EMITTER ? 32767 : 12000);
        if (kind == ChamberDevice.BUTTON) {
            number(3, 4, 15);
            // In control mode 2 this button sends key 14 with 0, under the "reset_press" label.
            // Otherwise it flips key 5 between 0 and 1.
            button(12, 146, 316,
                    () -> menu.value(2) == 2 ? t("reset_press") : t("retrigger." + menu.value(5)),
                    () -> send(menu.value(2) == 2 ? 14 : 5, menu.value(2) == 2
                            ? 0
                            : 1 - menu.value(5)));
        } else if (kind == ChamberDevice.DOOR) {
            toggle(3, 7, "manual");
            toggle(4, 8, "safe");
        } else {
            toggle(3, 10, "second");
            // The action is empty, so this button only displays the emitter status held in key 13.
            button(12, 146, 316, () -> t("emitter.status." + menu.value(13)), () -> {
            });
        }
        toggle(5, 6, "sounds");
        button(238, 222, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Only unfocused boxes are overwritten, so text the user is still typing is not replaced
        // by the menu value.
        fields.forEach((key, field) -> {
            if (!field.isFocused()) {
                field.setValue(Integer.toString(menu.value(key)));
            }
        });
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int modifiers = justifyInput.modifiers();
        for (Map.Entry<Integer, EditBox> entry : fields.entrySet()) {
            // Key 256 skips every box and reaches `super.keyPressed`. Any other key is taken by
            // the focused box.
            if (entry.getValue().isFocused() && key != 256) {
                // Key 257 submits the box's number and removes focus. On a parse failure, focus
                // stays and the key is still consumed.
                if (key == 257) {
                    try {
                        send(entry.getKey(), Integer.parseInt(entry.getValue().getValue()));
                        entry.getValue().setFocused(false);
                    } catch (NumberFormatException ignored) {
                    }
                    return true;
                }
                // The event is rebuilt from its key, scancode and modifiers before it is passed to
                // the box.
                entry.getValue().keyPressed(new KeyEvent(key, scan, modifiers));
                return true;
            }
        }
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        extractTooltip(guiGraphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        // Covers the whole screen in a translucent dark layer behind the panel.
        graphics.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(guiGraphics);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        // Draws a thin accent line under the title area.
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 332, topPos + 28, 0xFF68EFF8);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.centeredText(font, title, 170, 11, 0xFFD6EDF4);
        graphics.text(font, t(menu.kind() == ChamberDevice.EMITTER ? "label.channel" : "label.timer"),
                12, 97, 0xFFA5C9D6);
        if (menu.kind() == ChamberDevice.BUTTON) {
            graphics.text(font, t("label.strength"), 12, 125, 0xFFA5C9D6);
        }
        // An emitter shows its channel. Other kinds show the timer divided by 20 to two decimals,
        // so 100 shows "5.00".
        Component detail = menu.kind() == ChamberDevice.EMITTER
                ? t("channel", menu.value(9))
                : t("timer", String.format(Locale.ROOT, "%.2f", menu.value(3) / 20.0));
        graphics.text(font, detail, 12, 205, 0xFFA5C9D6);
        graphics.text(font, t("active." + menu.value(11)), 12, 231, 0xFF68EFF8);
    }
}
