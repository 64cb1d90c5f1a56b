/*
 * Container screen for a portal pedestal. It shows values synced into the menu and sends each
 * change to the server as a LaserSettingsPacket, which carries the container id, a setting id and
 * a string. Toggle buttons send an empty string for their setting. The interval is edited in
 * seconds through a text box, minus and plus buttons and a slider, and is sent in ticks (seconds ×
 * 20). Labels and the idle text box are refreshed from the synced slots, and an updating flag
 * stops the box from re-sending text that code sets.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.PortalPedestalScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PortalPedestalScreen extends AbstractContainerScreen<PortalPedestalScreenHandler> {
    private EditBox seconds;
    /**
     * True while code sets the text box, so its responder does not send that value again.
     */
    private boolean updating;

    public PortalPedestalScreen(PortalPedestalScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        imageWidth = 320;
        imageHeight = 218;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.pedestal." + key, args);
    }

    private void send(int id, String value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value));
    }

    private void button(int left, int top, int width, Supplier<Component> title, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22,
                title, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        // Slot 3 being zero shows the disabled label.
        button(12, 39, 142, () -> text(menu.value(3) == 0 ? "disabled" : "enabled"), () -> send(3, ""));
        // Slot 8 equal to 1 picks the tank key prefix over the side prefix, and slot 2 is appended
        // to it.
        button(166, 39, 142, () -> text((menu.value(8) == 1 ? "tank." : "side.") + menu.value(2)), () -> send(2, ""));
        button(12, 69, 142, () -> Component.translatable("gui.justify_portal_gun.bridge.redstone." + menu.value(1)), () -> send(1, ""));
        // The label reads slot 7 but the click sends setting id 4, so slot indices and setting ids
        // differ.
        button(166, 69, 142, () -> Component.translatable("gui.justify_portal_gun.inputs.mode." + menu.value(7)), () -> send(4, ""));
        seconds = new EditBox(font, leftPos + 126, topPos + 121, 68, 16, text("interval"));
        seconds.setMaxLength(3);
        seconds.setBordered(false);
        seconds.setTooltip(Tooltip.create(text("interval_hint")));
        // Converts ticks to whole seconds with a floor of 1: 100 ticks shows 5, and 10 ticks shows
        // 1 rather than 0.
        seconds.setValue(Integer.toString(Math.max(1, menu.value(0) / 20)));
        seconds.setResponder(value -> {
            if (updating) return;
            try {
                int n = Integer.parseInt(value);
                // The accepted range is 1 to 600 seconds, which is sent as 20 to 12000 ticks.
                boolean valid = n >= 1 && n <= 600;
                seconds.setTextColor(valid ? 0xd6edf4 : 0xff6268);
                // Every valid keystroke sends a packet at once.
                if (valid) send(0, Integer.toString(n * 20));
            } catch (NumberFormatException ignored) {
                seconds.setTextColor(0xff6268);
            }
        });
        addRenderableWidget(seconds);
        button(88, 116, 26, () -> Component.literal("-"), () -> adjust(-1));
        button(206, 116, 26, () -> Component.literal("+"), () -> adjust(1));
        // Slider over 1 to 600 seconds, read from the synced tick value.
        addRenderableWidget(new TechSlider(leftPos + 12, topPos + 146, 296, 10, 1, 600, 1, true,
                () -> Math.max(1, menu.value(0) / 20),
                value -> {
                    // The box is updated under the guard so its responder does not send too; the
                    // single send follows.
                    updating = true;
                    seconds.setValue(Integer.toString(value));
                    updating = false;
                    send(0, Integer.toString(value * 20));
                },
                () -> true));
        button(104, 190, 112, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    private void adjust(int delta) {
        // The step starts from the synced interval, not the typed text. Setting the box without
        // the guard lets its responder check the value and send it, so 100 ticks plus one gives 6
        // seconds, sent as 120.
        int value = Math.max(1, Math.min(600, menu.value(0) / 20 + delta));
        seconds.setValue(Integer.toString(value));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The box is skipped while focused so syncing never overwrites what the player is typing;
        // the null check covers ticks before init.
        if (seconds == null || seconds.isFocused()) return;
        updating = true;
        seconds.setValue(Integer.toString(Math.max(1, menu.value(0) / 20)));
        // Synced values are shown as valid, so any red error colour is cleared.
        seconds.setTextColor(0xd6edf4);
        updating = false;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        renderTooltip(context, mouseX, mouseY);
    }

    public void renderBackground(GuiGraphics context) {
        context.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        renderBackground(context);
        renderBg(context, delta, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        context.fillGradient(leftPos + 1, topPos + 2, leftPos + imageWidth - 1, topPos + imageHeight - 2,
                0xf00a202d, 0xf004101c);
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(context, leftPos + 80, topPos + 112, 160, 30, false);
        // The accent line under the title changes colour when slot 2 is not zero.
        context.fill(leftPos + 8, topPos + 25, leftPos + 312, topPos + 27, menu.value(2) == 0 ? 0xff36cfff : 0xffffad33);
    }

    @Override
    protected void renderLabels(GuiGraphics context, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel; x 160 is half of imageWidth 320.
        context.drawCenteredString(font, title, 160, 11, 0xd6edf4);
        context.drawCenteredString(font, text("interval"), 160, 99, 0x7ea7b6);
        // Slot 5 being zero shows the empty text. Otherwise slot 4 is shown in seconds with one
        // decimal, so 30 ticks reads 1.5.
        context.drawCenteredString(font, menu.value(5) == 0 ? text("empty")
                : text("countdown", String.format(Locale.ROOT, "%.1f", menu.value(4) / 20.0)),
                160, 160, 0x68eff8);
        context.drawCenteredString(font, text("take_hint"), 160, 176, 0x7ea7b6);
    }
}
