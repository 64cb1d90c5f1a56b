/*
 * Client screen for a portal bridge menu. Buttons, a length field with a slider and step buttons,
 * and a color spectrum panel each send a LaserSettingsPacket that carries the menu's container id,
 * a setting id and a string value. Labels and fields read the menu's synced values back on every
 * draw or tick. Setting id 0 carries the bridge length (1 to 512) and id 1 the color. Ids 2 to 8
 * go out with an empty value. The updating flag mutes the field's responder while the code writes
 * text itself, so those writes are not sent again.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.client.render.GuiColors;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.PortalBridgeScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PortalBridgeScreen extends AbstractContainerScreen<PortalBridgeScreenHandler> {
    /**
     * Created in init and null before then, which renderBg checks.
     */
    private SpectrumPanel spectrum;
    private EditBox length;
    /**
     * True only while the code itself writes the length text.
     */
    private boolean updating;
    // Length sent to the server that the synced menu value has not caught up with yet
    private int pendingLength = -1;
    /**
     * Set to 40 on every length send and counted down in containerTick while the synced value
     * still differs.
     */
    private int pendingTicks;

    public PortalBridgeScreen(PortalBridgeScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 320, 232);
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.bridge." + key, args);
    }

    private void send(int id, String value) {
        // Only length sends (id 0) are tracked, so the value must parse as an int; every length
        // caller passes Integer.toString output or text that has already parsed.
        if (id == 0) {
            pendingLength = Integer.parseInt(value);
            pendingTicks = 40;
        }
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();

        // The label is rebuilt from menu value 4 on each draw, so it follows server sync. The
        // click sends only the setting id.
        button(10, 44, 82, () -> text(menu.value(4) != 0 ? "enabled" : "disabled"), () -> send(2, ""));
        button(10, 74, 82, () -> text("redstone." + menu.value(5)), () -> send(3, ""));
        button(10, 104, 82, () -> text("reset"), () -> send(8, ""));
        button(10, 196, 82, () -> Component.translatable("gui.justifylasers.close"), this::onClose);

        button(104, 51, 24, () -> Component.literal("−"), () -> adjust(-1));
        button(196, 51, 24, () -> Component.literal("+"), () -> adjust(1));
        length = new EditBox(font, leftPos + 134, topPos + 56, 56, 14, text("length"));
        // Three characters fit the largest allowed length, 512.
        length.setMaxLength(3);
        length.setBordered(false);
        length.setTooltip(Tooltip.create(text("length_hint")));
        refreshLength();
        // Only whole numbers from 1 to 512 are sent. Text such as "600" or "ab" turns red and
        // sends nothing.
        length.setResponder(value -> {
            if (updating) return;
            try {
                int n = Integer.parseInt(value);
                boolean valid = n >= 1 && n <= 512;
                length.setTextColor(valid ? 0xffd6edf4 : 0xffff6268);
                if (valid) {
                    send(0, value);
                }
            } catch (NumberFormatException ignored) {
                length.setTextColor(0xffff6268);
            }
        });
        addRenderableWidget(length);
        button(228, 51, 34, () -> Component.literal("−16"), () -> adjust(-16));
        button(268, 51, 34, () -> Component.literal("+16"), () -> adjust(16));
        // The slider covers the same range of 1 to 512 in steps of 1 and reads the synced length.
        // On change it writes the field under the updating flag and then sends once.
        addRenderableWidget(new TechSlider(leftPos + 104, topPos + 76, 198, 10, 1, 512, 1, true,
                () -> menu.value(0), value -> {
                    updating = true;
                    length.setValue(Integer.toString(value));
                    updating = false;
                    send(0, Integer.toString(value));
                }, () -> true));

        spectrum = new SpectrumPanel(leftPos + 104, topPos + 100, menu::rgb,
                w -> addRenderableWidget(w), value -> send(1, value));

        button(104, 169, 96, () -> text("facing", direction(6)), () -> send(4, ""));
        button(206, 169, 96, () -> text("mount", direction(7)), () -> send(5, ""));
        // Shows the synced rotation step times 45 degrees, e.g. 3 shows 135.
        button(104, 196, 96, () -> text("rotation", menu.value(8) * 45), () -> send(6, ""));
        button(206, 196, 96, () -> text("rolled", Component.translatable("gui.justifylasers." + (menu.value(9) != 0 ? "on" : "off"))), () -> send(7, ""));
    }

    private Component direction(int index) {
        // The menu value is a 3D data value index, mapped to a Direction whose name completes the
        // translation key.
        return Component.translatable("direction.justifylasers." + Direction.from3DDataValue(menu.value(index)).getName());
    }

    private void adjust(int amount) {
        // Falls back to the synced length when the field text is not a number.
        int old = menu.value(0);
        try {
            old = Integer.parseInt(length.getValue());
        } catch (NumberFormatException ignored) {}
        // Clamps to 1..512, e.g. 510 + 16 gives 512 and 1 - 16 gives 1.
        int next = Math.max(1, Math.min(512, old + amount));
        updating = true;
        length.setValue(Integer.toString(next));
        updating = false;
        // A clamped value is always in range, so any red color from earlier typing is cleared.
        length.setTextColor(0xffd6edf4);
        send(0, Integer.toString(next));
    }

    private void refreshLength() {
        updating = true;
        // Max with 1 shows a synced 0 as 1.
        length.setValue(Integer.toString(Math.max(1, menu.value(0))));
        length.setTextColor(0xffd6edf4);
        updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        spectrum.tick();
        // Keep the typed length until the server confirms it or the wait runs out
        if (pendingLength >= 0 && menu.value(0) != pendingLength && --pendingTicks > 0) {
            return;
        }
        // With pendingTicks at 40, the hold returns for 39 ticks, and the tick that counts down to
        // 0 falls through. Once the hold is cleared, an unfocused field is refreshed from the menu
        // on every tick.
        pendingLength = -1;
        // A focused field is never overwritten by sync while the user types.
        if (!length.isFocused()) {
            refreshLength();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int modifiers = justifyInput.modifiers();
        // The spectrum panel sees each key first; if it handles the key, nothing else does.
        if (spectrum.keyPressed(new KeyEvent(key, scan, modifiers))) return true;
        // 256 = Escape, 257 = Enter
        if (length.isFocused() && key != 256) {
            // Enter only drops focus. Any other key goes to the field and is reported as handled,
            // so keys typed into the field never reach the screen's own key handling. Escape skips
            // this branch.
            if (key == 257) {
                length.setFocused(false);
                return true;
            }
            length.keyPressed(new KeyEvent(key, scan, modifiers));
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent justifyInput, double dx, double dy) {
        double mx = justifyInput.x();
        double my = justifyInput.y();
        int button = justifyInput.button();
        // The panel gets the drag first; the event is rebuilt from its parts for the default
        // handling.
        return spectrum.drag(mx, my, button, dx, dy) || super.mouseDragged(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, justifyInput.modifiers())), dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent justifyInput) {
        double mx = justifyInput.x();
        double my = justifyInput.y();
        int button = justifyInput.button();
        return spectrum.release(mx, my, button) || super.mouseReleased(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, justifyInput.modifiers())));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mx, int my, float delta) {
        super.extractRenderState(context, mx, my, delta);
        extractTooltip(context, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor context) {
        context.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mx, int my, float delta) {
        extractBackground(context);
        renderBg(context, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor context, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(context, leftPos + 98, topPos + 30, 210, 194, false);
        // A two-pixel strip under the title in the current color. ORing in 0xff000000 forces full
        // alpha.
        context.fill(leftPos + 8, topPos + 25, leftPos + imageWidth - 8, topPos + 27, 0xff000000 | menu.rgb());
        if (spectrum != null) {
            spectrum.extractRenderState(context);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mx, int my) {
        context.centeredText(font, title, imageWidth / 2, 11, 0xffd6edf4);
        context.text(font, text("length"), 104, 36, 0xff7ea7b6);
        context.text(font, Component.literal("RGB / HEX"), 104, 87, 0xff7ea7b6);
        Component status = text(menu.value(10) != 0 ? "active" : "idle");
        // Shrinks the status text to fit 78 pixels, capped at 0.8 scale. A 120-pixel label gets
        // 0.65, and a 60-pixel one stays at 0.8. Math.max avoids dividing by zero.
        float scale = Math.min(0.8F, 78.0F / Math.max(1, font.width(status)));
        context.pose().pushMatrix();
        // Translating to the center point before scaling keeps the text centered there at any
        // scale.
        context.pose().translate(51.0F, 150.0F);
        context.pose().scale(scale, scale);
        context.centeredText(font, status, 0, 0, GuiColors.text(menu.value(10) != 0 ? 0x68eff8 : 0x7ea7b6));
        context.pose().popMatrix();
    }
}
