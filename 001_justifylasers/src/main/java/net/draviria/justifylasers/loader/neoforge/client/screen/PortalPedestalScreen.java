/*
 * Container screen for a pedestal block whose controls send LaserSettingsPacket messages carrying
 * the menu's container id, a setting id and a string value, while every label reads synced menu
 * slot values. The interval is shown in seconds but read and sent in ticks, scaled by 20. Its text
 * field, the −/+ buttons and the slider all drive that one setting, and the updating flag mutes
 * the field's responder whenever code sets the field's text. containerTick refreshes the field
 * from the menu unless the player is typing in it.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.PortalPedestalScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PortalPedestalScreen extends AbstractContainerScreen<PortalPedestalScreenHandler> {
    private EditBox seconds;
    /**
     * True while code sets the seconds field's text, so its responder does not send that value
     * again.
     */
    private boolean updating;

    public PortalPedestalScreen(
        final PortalPedestalScreenHandler menu,
        final Inventory inventory,
        final Component title
    ) {
        super(menu, inventory, title, 320, 218);
    }

    private static Component text(final String key, final Object... args) {
        return Component.translatable("gui.justify_portal_gun.pedestal." + key, args);
    }

    /**
     * The id picks the setting on the receiving side; the toggle buttons below send an empty
     * value.
     */
    private void send(final int id, final String value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value));
    }

    private void button(
        final int left,
        final int top,
        final int width,
        final Supplier<Component> title,
        final Runnable action
    ) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, title,
            () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        // Labels are passed as Suppliers over menu slots, so they follow server-synced values
        // rather than local state.
        button(12, 39, 142, () -> text(menu.value(3) == 0 ? "disabled" : "enabled"), () -> send(3, ""));
        // Slot 8 equal to 1 picks the "tank." key prefix, otherwise "side.", and slot 2 is
        // appended.
        button(166, 39, 142, () -> text((menu.value(8) == 1 ? "tank." : "side.") + menu.value(2)),
            () -> send(2, ""));
        button(12, 69, 142, () -> Component.translatable(
            "gui.justify_portal_gun.bridge.redstone." + menu.value(1)), () -> send(1, ""));
        // This button's label reads slot 7, while its press sends setting id 4.
        button(166, 69, 142, () -> Component.translatable(
            "gui.justify_portal_gun.inputs.mode." + menu.value(7)), () -> send(4, ""));

        seconds = new EditBox(font, leftPos + 126, topPos + 121, 68, 16, text("interval"));
        seconds.setMaxLength(3);
        seconds.setBordered(false);
        seconds.setTooltip(Tooltip.create(text("interval_hint")));
        // Slot 0 holds ticks; the shown seconds round down and are at least 1, e.g. 30 ticks shows
        // 1.
        seconds.setValue(Integer.toString(Math.max(1, menu.value(0) / 20)));
        seconds.setResponder(value -> {
            if (updating) {
                return;
            }
            try {
                final int n = Integer.parseInt(value);
                // Only 1..600 seconds are sent, converted to ticks, e.g. 15 sends "300"; anything
                // else just turns the field red.
                final boolean valid = n >= 1 && n <= 600;
                seconds.setTextColor(valid ? 0xFFD6EDF4 : 0xFFFF6268);
                if (valid) {
                    send(0, Integer.toString(n * 20));
                }
            } catch (final NumberFormatException e) {
                seconds.setTextColor(0xFFFF6268);
            }
        });
        addRenderableWidget(seconds);
        // The −/+ buttons set the field text, and with updating false its responder validates and
        // sends the value.
        button(88, 116, 26, () -> Component.literal("-"), () -> adjust(-1));
        button(206, 116, 26, () -> Component.literal("+"), () -> adjust(1));
        addRenderableWidget(new TechSlider(
            leftPos + 12, topPos + 146, 296, 10, 1, 600, 1, true,
            () -> Math.max(1, menu.value(0) / 20),
            value -> {
                // The slider sets the field with the responder muted, then sends the value once
                // itself.
                updating = true;
                seconds.setValue(Integer.toString(value));
                updating = false;
                send(0, Integer.toString(value * 20));
            },
            () -> true));
        button(104, 190, 112, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    private void adjust(final int n) {
        // The step is taken from the synced menu value, not the field text, and clamped to 1..600
        // seconds.
        final int value = Math.max(1, Math.min(600, menu.value(0) / 20 + n));
        seconds.setValue(Integer.toString(value));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The field is skipped while focused so menu syncs don't overwrite text being typed.
        if (seconds != null && !seconds.isFocused()) {
            updating = true;
            seconds.setValue(Integer.toString(Math.max(1, menu.value(0) / 20)));
            seconds.setTextColor(0xFFD6EDF4);
            updating = false;
        }
    }

    @Override
    public void extractRenderState(
        final GuiGraphicsExtractor context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        extractTooltip(context, mouseX, mouseY);
    }

    public void extractBackground(
        final GuiGraphicsExtractor context
    ) {
        // Dims the whole window behind the panel.
        context.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(
        final GuiGraphicsExtractor context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        extractBackground(context);
        renderBg(context, delta, mouseX, mouseY);
    }

    protected void renderBg(
        final GuiGraphicsExtractor context,
        final float delta,
        final int mouseX,
        final int mouseY
    ) {
        context.fillGradient(leftPos + 1, topPos + 2, leftPos + imageWidth - 1,
            topPos + imageHeight - 2, 0xF00A202D, 0xF004101C);
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(context, leftPos + 80, topPos + 112, 160, 30, false);
        // Accent stripe is cyan when slot 2 is 0 and orange otherwise.
        context.fill(leftPos + 8, topPos + 25, leftPos + 312, topPos + 27,
            menu.value(2) == 0 ? 0xFF36CFFF : 0xFFFFAD33);
    }

    @Override
    protected void extractLabels(
        final GuiGraphicsExtractor context,
        final int mouseX,
        final int mouseY
    ) {
        // Label coordinates are relative to the panel; x 160 is the centre of the 320 px image
        // width.
        context.centeredText(font, title, 160, 11, 0xFFD6EDF4);
        context.centeredText(font, text("interval"), 160, 99, 0xFF7EA7B6);
        // With slot 5 at 0 the empty label shows; otherwise slot 4 is a tick countdown shown in
        // seconds to one decimal, e.g. 50 → "2.5".
        context.centeredText(font,
            menu.value(5) == 0 ? text("empty")
                : text("countdown", String.format(Locale.ROOT, "%.1f", menu.value(4) / 20.0D)),
            160, 160, 0xFF68EFF8);
        context.centeredText(font, text("take_hint"), 160, 176, 0xFF7EA7B6);
    }
}
