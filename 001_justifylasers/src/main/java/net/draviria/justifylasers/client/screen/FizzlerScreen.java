/*
 * Client-side settings panel for a fizzler block. Every button label is a supplier that re-reads
 * the synced menu values each time it is drawn. Each click or valid length edit goes to the server
 * as a settings packet that carries the container id, a setting id and a text argument. The length
 * can be changed by typing, with the slider or with the −/+ buttons; the slider and the buttons
 * all write into the edit box, so its responder is the one place that validates and sends.
 * containerTick then brings the box back in line with the server value, but it holds a freshly
 * typed number until the server echoes it or 40 ticks pass.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.FizzlerScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Fizzler settings: enablement, redstone, type, signal, input mode and length. */
public final class FizzlerScreen extends AbstractContainerScreen<FizzlerScreenHandler> {
    private EditBox length;
    /**
     * Set while refresh writes the box, so the responder does not treat server-driven text as user
     * input and send it back.
     */
    private boolean updating;
    /**
     * Last valid length sent from the box and not yet confirmed by the server, or -1 when nothing
     * is waiting.
     */
    private int pending = -1;
    /**
     * Ticks left to wait for that confirmation; containerTick counts it down.
     */
    private int pendingTicks;

    public FizzlerScreen(FizzlerScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 344, 236);
    }

    /**
     * Builds a translated component under the fizzler key prefix, passing any arguments through as
     * format arguments.
     */
    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.fizzler." + key, args);
    }

    /**
     * The argument is empty for the toggle buttons and is the number as text for the length.
     */
    private void send(int id, String argument) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, argument));
    }

    /**
     * Offsets are relative to the panel's top-left corner, and labels are suppliers so they follow
     * the latest synced values.
     */
    private TechTextButton button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        return addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22,
                label, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        // The setting ids sent are not the same as the value indices shown; for example, the type
        // button reads value 7 but sends id 4.
        button(12, 29, 150, () -> t(menu.value(1) != 0 ? "enabled" : "disabled"), () -> send(1, ""));
        button(174, 29, 158, () -> Component.translatable("gui.justify_portal_gun.funnel.redstone." + menu.value(2)), () -> send(2, ""));
        button(12, 53, 150, () -> t("type." + menu.value(7)), () -> send(4, ""));
        button(174, 53, 158, () -> t("signal_type." + menu.value(8)), () -> send(5, ""))
                .setTooltip(Tooltip.create(t("signal_type_hint")));
        button(12, 77, 320, () -> Component.translatable("gui.justify_portal_gun.funnel.input_mode." + menu.value(9)), () -> send(6, ""))
                .setTooltip(Tooltip.create(t("input_mode_hint")));

        button(12, 114, 26, () -> Component.literal("−"), () -> adjust(-1));
        button(306, 114, 26, () -> Component.literal("+"), () -> adjust(1));
        length = new EditBox(font, leftPos + 234, topPos + 118, 64, 14, t("length"));
        // Three characters are enough for the largest valid length, 128.
        length.setMaxLength(3);
        length.setBordered(false);
        // The box is filled from the server before the responder is attached, so this first write
        // sends nothing.
        refresh();
        length.setResponder(v -> {
            if (updating) {
                return;
            }
            // Only whole numbers from 1 to 128 are sent. Anything else, including empty text,
            // turns the error colour and stays local. A valid entry also starts a 40-tick hold, so
            // containerTick does not overwrite it before the server catches up.
            try {
                int n = Integer.parseInt(v);
                boolean valid = n >= 1 && n <= 128;
                length.setTextColor(valid ? -2691596 : -40344);
                if (valid) {
                    pending = n;
                    pendingTicks = 40;
                    send(0, v);
                }
            } catch (NumberFormatException ignored) {
                length.setTextColor(-40344);
            }
        });
        addRenderableWidget(length);
        // The slider reads the server length and writes through the edit box, so dragging goes
        // through the same validation and sending as typing.
        addRenderableWidget(new TechSlider(leftPos + 44, topPos + 114, 184, 22, 1,
                128, 1, true,
                () -> menu.value(0), value -> length.setValue(Integer.toString(value)), () -> true));
        button(12, 206, 150, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"), () -> send(3, ""));
        button(174, 206, 158, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    /**
     * Steps from the box's text, or from the server value when the text is not a number, then
     * clamps to 1..128. For example, text "abc" with a server value of 10 and d = 1 gives 11,
     * while "128" with d = 1 stays 128. Setting the box fires the responder, which sends the new
     * value.
     */
    private void adjust(int d) {
        int n = menu.value(0);
        try {
            n = Integer.parseInt(length.getValue());
        } catch (NumberFormatException ignored) {
        }
        length.setValue(Integer.toString(Math.max(1, Math.min(128, n + d))));
    }

    /**
     * Shows the server length, raised to at least 1, in the normal colour; the updating flag keeps
     * the responder from sending it back.
     */
    private void refresh() {
        updating = true;
        length.setValue(Integer.toString(Math.max(1, menu.value(0))));
        length.setTextColor(-2691596);
        updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Keep the typed value until the server reports it or the wait runs out.
        if (pending >= 0 && menu.value(0) != pending && --pendingTicks > 0) {
            return;
        }
        // Reached once the server matches, the wait has run out, or nothing is pending. For
        // example, typing 50 sets 40 ticks; if the server still reports 30, the box keeps 50 for
        // 39 ticks and is reset to 30 on the 40th.
        pending = -1;
        // A focused box is never overwritten, so an edit in progress is not replaced while the
        // user types.
        if (!length.isFocused()) {
            refresh();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int mod = justifyInput.modifiers();
        // 256 = escape, 257 = enter
        if (length.isFocused() && key != 256) {
            // Enter only drops focus, because a valid value was already sent as it was typed.
            if (key == 257) {
                length.setFocused(false);
                return true;
            }
            length.keyPressed(new KeyEvent(key, scan, mod));
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, mod));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Dims the whole screen behind the panel.
     */
    public void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 1208289296);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 8, topPos + 143, 328, 59, false);
        // The thin strip under the title takes one of two colours depending on menu value 6.
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 336, topPos + 27,
                menu.value(6) == 1 ? -49071 : -9381131);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel; 172 is half of the 344-pixel width, which
        // centres the title.
        graphics.centeredText(font, title, 172, 11, -2691596);
        graphics.text(font, t("length"), 12, 103, -8476746);
        graphics.text(font, t("sections", menu.value(5)), 211, 150, -2691596);
        graphics.text(font, t(menu.value(4) == 1 ? "active" : "idle"), 17, 150, -9900040);
        graphics.text(font, t(menu.value(6) == 1 ? "lethal_hint" : "fizzler_hint"), 17, 164, -8476746);
        // Value 9 picks the status line: at 0 it is a single on/off signal from value 3, otherwise
        // an input status built from values 12 and 11.
        if (menu.value(9) == 0) {
            graphics.text(font, Component.translatable("gui.justify_portal_gun.funnel.signal", on(menu.value(3))), 17, 184, -8476746);
        } else {
            graphics.text(font, Component.translatable("gui.justify_portal_gun.inputs.status",
                    menu.value(12), Component.translatable("gui.justify_portal_gun.funnel." + (menu.value(11) != 0 ? "on" : "off"))), 17, 184, -8476746);
        }
    }

    private static Component on(int value) {
        return Component.translatable("gui.justify_portal_gun.funnel." + (value != 0 ? "on" : "off"));
    }

    /**
     * Clamps the ordinal into Direction's range before indexing, so a negative ordinal gives the
     * first direction, one past the end gives the last, and the lookup cannot go out of bounds.
     */
    private static Component edge(int ordinal) {
        Direction[] values = Direction.values();
        return Component.translatable("direction.justifylasers." + values[Math.max(0, Math.min(values.length - 1, ordinal))].getName());
    }
}
