/*
 * Shows a settings panel for a container menu: four cycle or toggle buttons (setting ids 0–3) and
 * two numeric rows (ids 4 and 5), each with −/+ buttons around a slider. The screen keeps no
 * values of its own: each action sends a LaserSettingsPacket with the container id, setting id and
 * value, and each label reads the current values back from the menu. Row 0 covers 1 to 15 and row
 * 1 covers 0 to 1200, and the release label also shows that tick count in seconds.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.FloorButtonScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FloorButtonScreen extends AbstractContainerScreen<FloorButtonScreenHandler> {
    public FloorButtonScreen(FloorButtonScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        imageWidth = 334; imageHeight = 236;
    }

    private Component translate(String key, Object... args) { return Component.translatable("gui.justify_portal_gun.button." + key, args); }
    /**
     * Cycle and toggle buttons pass an empty string, so the setting id alone names the action.
     */
    private void send(int id, String value) { ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value)); }
    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    @Override protected void init() {
        super.init();
        button(12, 34, 310, () -> translate("mode." + menu.value(0)), () -> send(0, ""));
        button(12, 61, 150, () -> translate(menu.value(1) == 1 ? "enabled" : "disabled"), () -> send(1, ""));
        button(172, 61, 150, () -> translate("inverted." + menu.value(2)), () -> send(2, ""));
        button(12, 88, 310, () -> translate("sounds." + menu.value(3)), () -> send(3, ""));
        for (int row = 0; row < 2; row++) {
            // These per-row locals are captured by the lambdas below. For example, row 1 uses id
            // 5, top 176 and the range 0 to 1200.
            int id = 4 + row, top = 132 + row * 44, min = row == 0 ? 1 : 0, max = row == 0 ? 15 : 1200;
            // Each step starts from the value the menu last reported and is clamped only at the
            // row's minimum.
            button(12, top, 22, () -> Component.literal("−"), () -> send(id, Integer.toString(Math.max(min, menu.value(id) - 1))));
            addRenderableWidget(new TechSlider(leftPos + 40, topPos + top + 3, 254, 16, min, max, 1, false,
                    () -> menu.value(id), value -> send(id, Integer.toString(value)), () -> true));
            // Clamped at the row's maximum. For example, strength 15 plus 1 stays 15.
            button(300, top, 22, () -> Component.literal("+"), () -> send(id, Integer.toString(Math.min(max, menu.value(id) + 1))));
        }
        button(232, 206, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) { super.render(graphics, mouseX, mouseY, delta); renderTooltip(graphics, mouseX, mouseY); }
    public void renderBackground(GuiGraphics graphics) { graphics.fill(0,0,width,height,0x48050810); }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) { renderBackground(graphics); renderBg(graphics, delta, mouseX, mouseY); }
    @Override protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 326, topPos + 28, 0xFF68EFF8);
    }
    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, 167, 11, 0xD6EDF4);
        graphics.drawString(font, translate("strength", menu.value(4)), 12, 118, 0xA5C9D6);
        // Divides the tick count by 20 to get seconds. For example, 30 ticks shows as "1.50", and
        // Locale.ROOT keeps the decimal point regardless of the player's locale.
        graphics.drawString(font, translate("release", menu.value(5), String.format(Locale.ROOT, "%.2f", menu.value(5) / 20.0)), 12, 162, 0xA5C9D6);
        graphics.drawString(font, translate("output", menu.value(7)), 12, 214, 0x68EFF8);
    }
}
