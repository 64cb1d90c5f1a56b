/*
 * Shows the settings screen for a pedestal container, reading every displayed value from the
 * menu's synced integer slots and sending each change as a LaserSettingsPacket made of an id and a
 * string. The toggle buttons send an empty value for their id and display whatever state comes
 * back through the menu. The interval can be set four ways: the text field, the minus and plus
 * buttons, the slider, and the server value pulled in on each tick. All four send id 0 with a tick
 * count. The updating flag stops the field's responder from sending again when the code itself
 * rewrites the text.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.PortalPedestalScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PortalPedestalScreen
        extends AbstractContainerScreen<PortalPedestalScreenHandler> {

    private EditBox seconds;
    /**
     * Set while the code writes into the seconds field, so the responder ignores that write and
     * nothing is echoed back to the server.
     */
    private boolean updating;

    public PortalPedestalScreen(PortalPedestalScreenHandler handler, Inventory inventory, Component title) {
        // The panel is 320 by 218 pixels; all widget offsets below are relative to leftPos and
        // topPos inside it.
        super(handler, inventory, title, 320, 218);
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.pedestal." + key, args);
    }

    /**
     * The value string is sent as given; for the toggle buttons it is empty, so the id alone
     * identifies the action.
     */
    private void send(int id, String value) {
        ClientPlatform.sendSettings(
                new LaserSettingsPacket(menu.containerId, id, value));
    }

    private void button(int left, int top, int width, Supplier<Component> title, Runnable action) {
        addRenderableWidget(new TechTextButton(
                leftPos + left, topPos + top, width, 22, title, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        // Each button's label supplier reads the menu when drawn, so labels follow server updates
        // without rebuilding the widgets.
        button(12, 39, 142, () -> text(menu.value(3) == 0 ? "disabled" : "enabled"), () -> send(3, ""));
        button(166, 39, 142, () -> text((menu.value(8) == 1 ? "tank." : "side.") + menu.value(2)), () -> send(2, ""));
        button(12, 69, 142,
                () -> Component.translatable("gui.justify_portal_gun.bridge.redstone." + menu.value(1)),
                () -> send(1, ""));
        button(166, 69, 142,
                () -> Component.translatable("gui.justify_portal_gun.inputs.mode." + menu.value(7)),
                () -> send(4, ""));
        // Interval is entered in seconds and sent in ticks.
        seconds = new EditBox(font, leftPos + 126, topPos + 121, 68, 16, text("interval"));
        seconds.setMaxLength(3);
        seconds.setBordered(false);
        seconds.setTooltip(Tooltip.create(text("interval_hint")));
        // Integer division truncates and the result is raised to at least 1, so 30 ticks shows "1"
        // and 10 ticks also shows "1".
        seconds.setValue(Integer.toString(Math.max(1, menu.value(0) / 20)));
        seconds.setResponder(value -> {
            if (updating) {
                return;
            }
            try {
                int n = Integer.parseInt(value);
                // Accepts 1 to 600 seconds, which the next lines send as 20 to 12000 ticks, so "5"
                // is sent as "100"; out-of-range or non-numeric text is only recoloured and
                // nothing is sent.
                boolean valid = n >= 1 && n <= 600;
                seconds.setTextColor(valid ? 0xFFD6EDF4 : 0xFFFF6268);
                if (valid) {
                    send(0, Integer.toString(n * 20));
                }
            } catch (NumberFormatException e) {
                seconds.setTextColor(0xFFFF6268);
            }
        });
        addRenderableWidget(seconds);
        button(88, 116, 26, () -> net.minecraft.network.chat.Component.literal("-"), () -> adjust(-1));
        button(206, 116, 26, () -> net.minecraft.network.chat.Component.literal("+"), () -> adjust(1));
        addRenderableWidget(new TechSlider(leftPos + 12, topPos + 146, 296, 10, 1, 600, 1, true,
                () -> Math.max(1, menu.value(0) / 20),
                value -> {
                    // Raising the flag keeps the responder from sending a second packet; the
                    // slider sends exactly once, on the following line.
                    updating = true;
                    seconds.setValue(Integer.toString(value));
                    updating = false;
                    send(0, Integer.toString(value * 20));
                },
                () -> true));
        button(104, 190, 112, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    private void adjust(int delta) {
        // Steps from the server's current value, not from the field text, and clamps to 1..600.
        // For example, with 100 ticks, adjust(1) gives 6; setting the field then runs the
        // responder, which sends "120".
        int value = Math.max(1, Math.min(600, menu.value(0) / 20 + delta));
        seconds.setValue(Integer.toString(value));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Skipped while the field is focused so the server value does not overwrite text the
        // player is typing. Otherwise the field is resynced every tick and its invalid colour is
        // cleared.
        if (seconds != null && !seconds.isFocused()) {
            updating = true;
            seconds.setValue(Integer.toString(Math.max(1, menu.value(0) / 20)));
            seconds.setTextColor(0xFFD6EDF4);
            updating = false;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        super.extractRenderState(graphics, mx, my, delta);
        this.extractTooltip(graphics, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, this.width, this.height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mx, int my) {
        graphics.fillGradient(leftPos + 1, topPos + 2, leftPos + imageWidth - 1, topPos + imageHeight - 2,
                0xF00A202D, 0xF004101C);
        // Draws the outer frame and then a smaller panel behind the interval field and its minus
        // and plus buttons.
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 80, topPos + 112, 160, 30, false);
        // The divider's colour depends on whether menu slot 2 is zero.
        graphics.fill(leftPos + 8, topPos + 25, leftPos + imageWidth - 8, topPos + 27,
                menu.value(2) == 0 ? 0xFF36CFFF : 0xFFFFAD33);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
        graphics.centeredText(font, title, imageWidth / 2, 11, 0xFFD6EDF4);
        graphics.centeredText(font, text("interval"), imageWidth / 2, 99, 0xFF7EA7B6);
        // Slot 5 at zero shows the "empty" text; otherwise slot 4 is shown in seconds to one
        // decimal, so 50 becomes "2.5".
        Component next = menu.value(5) == 0 ? text("empty")
                : text("countdown", String.format(Locale.ROOT, "%.1f", menu.value(4) / 20.0));
        graphics.centeredText(font, next, imageWidth / 2, 160, 0xFF68EFF8);
        graphics.centeredText(font, text("take_hint"), imageWidth / 2, 176, 0xFF7EA7B6);
    }
}
