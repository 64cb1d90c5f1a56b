/*
 * Client-side settings panel for a floor button, where each control sends its setting id and
 * argument straight to the server as a settings packet, and every label re-reads the synced menu
 * values when drawn. It keeps no local state: the −/+ buttons and sliders work out the new number
 * from the current server value and send it at once.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.FloorButtonScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Floor-button settings: mode, enablement, inversion, sounds, strength and release delay. */
public final class FloorButtonScreen extends AbstractContainerScreen<FloorButtonScreenHandler> {
    public FloorButtonScreen(FloorButtonScreenHandler handler, Inventory inv, Component title) {
        super(handler, inv, title, 334, 236);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.button." + key, args);
    }

    private void send(int id, String arg) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, arg));
    }

    /**
     * Offsets are relative to the panel corner; labels are suppliers so they follow the synced
     * values.
     */
    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        // These toggles send an empty argument, and here the id sent matches the value index
        // shown.
        button(12, 34, 310, () -> t("mode." + menu.value(0)), () -> send(0, ""));
        button(12, 61, 150, () -> t(menu.value(1) == 1 ? "enabled" : "disabled"), () -> send(1, ""));
        button(172, 61, 150, () -> t("inverted." + menu.value(2)), () -> send(2, ""));
        button(12, 88, 310, () -> t("sounds." + menu.value(3)), () -> send(3, ""));

        // Row 0: signal strength (1-15), row 1: release delay in ticks (0-1200).
        for (int i = 0; i < 2; i++) {
            // Copied into per-iteration locals because the lambdas below cannot capture the
            // changing loop variable i; row 0 uses id 4 for both sending and reading, and row 1
            // uses id 5.
            int id = 4 + i;
            int top = 132 + i * 44;
            int min = i == 0 ? 1 : 0;
            int max = i == 0 ? 15 : 1200;
            // Each step starts from the server value and is clamped. For example, strength at 1
            // with − still sends "1", and a release of 1200 with + sends "1200".
            button(12, top, 22, () -> Component.literal("−"),
                    () -> send(id, Integer.toString(Math.max(min, menu.value(id) - 1))));
            // The slider sends each new value directly as text under the row's id.
            addRenderableWidget(new TechSlider(leftPos + 40, topPos + top + 3, 254, 16, min,
                    max, 1, false, () -> menu.value(id), value -> send(id, Integer.toString(value)), () -> true));
            button(300, top, 22, () -> Component.literal("+"),
                    () -> send(id, Integer.toString(Math.min(max, menu.value(id) + 1))));
        }

        // Closes the screen; changes were already sent as they were made.
        button(232, 206, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        // Dims the whole screen behind the panel.
        graphics.fill(0, 0, width, height, 1208289296);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
        // A solid fill goes under the shared panel frame, and a thin accent strip is drawn under
        // the title.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, -267971296);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 326, topPos + 28, -9900040);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // 167 is half of the 334-pixel width, which centres the title.
        graphics.centeredText(font, title, 167, 11, -2691596);
        graphics.text(font, t("strength", menu.value(4)), 12, 118, -5912106);
        // Release is shown in ticks and in seconds at 20 ticks per second; for example, 30 shows
        // "1.50". Locale.ROOT keeps the decimal point the same whatever the player's language.
        graphics.text(font, t("release", menu.value(5), String.format(Locale.ROOT, "%.2f", menu.value(5) / 20.0)),
                12, 162, -5912106);
        // Value 7 is shown as the button's current output.
        graphics.text(font, t("output", menu.value(7)), 12, 214, -9900040);
    }
}
