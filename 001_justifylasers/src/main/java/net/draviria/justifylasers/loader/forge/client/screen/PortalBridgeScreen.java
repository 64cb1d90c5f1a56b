/*
 * Client screen for a bridge menu. Buttons, a length field, a slider and a colour panel each send
 * a change as a settings packet that carries the container id, a numeric setting id and a text
 * value, and the labels read back the menu's synced values. The length appears in three places:
 * the edit box, the slider and menu value 0. An updating flag stops the screen's own writes to the
 * box from being sent again, and a pending length keeps a just-sent value on screen until the menu
 * reports it. The spectrum panel gets ticks, keys, drags and releases before the screen's own
 * handling.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.PortalBridgeScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class PortalBridgeScreen extends AbstractContainerScreen<PortalBridgeScreenHandler> {
    private SpectrumPanel spectrum;
    private EditBox length;
    /**
     * Set while the screen itself writes into the length box, so the responder ignores that change
     * and does not send it a second time.
     */
    private boolean updating;
    /**
     * The last length sent, or -1 when none is awaited. pendingTicks counts the ticks left to wait
     * for the menu to report it.
     */
    private int pendingLength = -1;
    private int pendingTicks;

    public PortalBridgeScreen(PortalBridgeScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 320;
        this.imageHeight = 232;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.bridge." + key, args);
    }

    /**
     * Setting id 0 is the length, so sending it also starts a 40-tick wait. Integer.parseInt
     * throws on non-numeric text, so id 0 must only ever get validated digits.
     */
    private void send(int id, String text) {
        if (id == 0) {
            pendingLength = Integer.parseInt(text);
            pendingTicks = 40;
        }
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, text));
    }

    /**
     * All buttons are 22 high and placed relative to the panel origin. The message is a supplier,
     * so a label can follow the menu state.
     */
    private void button(int left, int top, int width, java.util.function.Supplier<Component> message, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, message,
                () -> false, () -> true, action));
    }

    @Override protected void init() {
        super.init();

        // Menu value 4 is read as an on/off flag. The button sends id 2 with empty text.
        button(10, 44, 82,
                () -> text(menu.value(4) != 0 ? "enabled" : "disabled"),
                () -> send(2, ""));
        button(10, 74, 82, () -> text("redstone." + menu.value(5)), () -> send(3, ""));
        button(10, 104, 82, () -> text("reset"), () -> send(8, ""));
        button(10, 196, 82, () -> Component.translatable("gui.justifylasers.close"), this::onClose);

        button(104, 51, 24, () -> Component.literal("−"), () -> adjust(-1));
        button(196, 51, 24, () -> Component.literal("+"), () -> adjust(1));
        length = new EditBox(font, leftPos + 134, topPos + 56, 56, 14, text("length"));
        // Three characters are enough for the largest allowed length, 512.
        length.setMaxLength(3);
        length.setBordered(false);
        length.setTooltip(net.minecraft.client.gui.components.Tooltip.create(text("length_hint")));
        // The box is filled before the responder is attached, so the starting value is never sent.
        refreshLength();
        length.setResponder(value -> {
            if (updating) return;
            try {
                int n = Integer.parseInt(value);
                // Only values from 1 to 512 are sent. "600" turns red and is not sent, and "" or
                // "abc" throws and also turns red.
                boolean valid = n >= 1 && n <= 512;
                length.setTextColor(valid ? 0xD6EDF4 : 0xFF6268);
                if (valid) send(0, value);
            } catch (NumberFormatException ignored) {
                length.setTextColor(0xFF6268);
            }
        });
        addRenderableWidget(length);
        button(228, 51, 34, () -> Component.literal("−16"), () -> adjust(-16));
        button(268, 51, 34, () -> Component.literal("+16"), () -> adjust(16));
        // The slider covers 1 to 512 in steps of 1 and reads menu value 0. It writes the box under
        // updating, so the responder stays quiet and the value is sent only once.
        addRenderableWidget(new TechSlider(leftPos + 104, topPos + 76, 198, 10, 1, 512, 1,
                true, () -> menu.value(0), value -> {
            updating = true; length.setValue(Integer.toString(value)); updating = false;
            send(0, Integer.toString(value));
        }, () -> true));

        spectrum = new SpectrumPanel(leftPos + 104, topPos + 100, menu::rgb,
                w -> addRenderableWidget(w), value -> send(1, value));

        button(104, 169, 96, () -> text("facing", direction(6)), () -> send(4, ""));
        button(206, 169, 96, () -> text("mount", direction(7)), () -> send(5, ""));
        // Value 8 is shown in degrees: a stored 3 displays as 135.
        button(104, 196, 96, () -> text("rotation", menu.value(8) * 45), () -> send(6, ""));
        button(206, 196, 96, () -> text("rolled", Component.translatable("gui.justifylasers." +
                (menu.value(9) != 0 ? "on" : "off"))), () -> send(7, ""));
    }

    /**
     * Reads the menu value as a Direction 3D data value and builds a translation key from the
     * direction's name.
     */
    private Component direction(int index) {
        return Component.translatable("direction.justifylasers." +
                Direction.from3DDataValue(menu.value(index)).getName());
    }

    /**
     * Starts from the typed number when it parses and from the menu value when it doesn't, then
     * clamps to 1..512. With "510" in the box, +16 gives 526, which is clamped to 512.
     */
    private void adjust(int amount) {
        int old = menu.value(0);
        try { old = Integer.parseInt(length.getValue()); } catch (NumberFormatException ignored) {}
        int next = Math.max(1, Math.min(512, old + amount));
        updating = true; length.setValue(Integer.toString(next)); updating = false;
        // The clamped result is always valid, so any red error colour is cleared.
        length.setTextColor(0xD6EDF4);
        send(0, Integer.toString(next));
    }

    private void refreshLength() {
        updating = true;
        // A menu value of 0 or less is shown as 1.
        length.setValue(Integer.toString(Math.max(1, menu.value(0))));
        length.setTextColor(0xD6EDF4);
        updating = false;
    }

    @Override protected void containerTick() {
        super.containerTick();
        spectrum.tick();
        // Keep the sent length on screen until the menu reports it or the wait runs out.
        if (pendingLength >= 0 && menu.value(0) != pendingLength && --pendingTicks > 0) return;
        pendingLength = -1;
        // A box the player is editing is never overwritten.
        if (!length.isFocused()) refreshLength();
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (spectrum.keyPressed(key, scan, modifiers)) return true;
        // While the box has focus, every key except Escape goes to it and is consumed, so keys
        // such as the inventory key cannot close the screen. Enter only drops focus.
        if (length.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            if (key == GLFW.GLFW_KEY_ENTER) { length.setFocused(false); return true; }
            length.keyPressed(key, scan, modifiers); return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return spectrum.drag(mx, my, button, dx, dy) || super.mouseDragged(mx, my, button, dx, dy);
    }
    @Override public boolean mouseReleased(double mx, double my, int button) {
        return spectrum.release(mx, my, button) || super.mouseReleased(mx, my, button);
    }

    @Override public void render(GuiGraphics context, int mx, int my, float delta) {
        super.render(context, mx, my, delta);
        renderTooltip(context, mx, my);
    }

    /**
     * Dims the whole window with a translucent fill, in place of the default background.
     */
    public void renderBackground(GuiGraphics context) { context.fill(0, 0, width, height, 0x48050810); }
    @Override public void renderBackground(GuiGraphics context, int mx, int my, float delta) {
        renderBackground(context);
        renderBg(context, delta, mx, my);
    }

    @Override protected void renderBg(GuiGraphics context, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        // An inner frame around the right-hand column of controls.
        PoweredLaserEmitterScreen.panel(context, leftPos + 98, topPos + 30, 210, 194, false);
        // A 2-pixel strip in the current colour. The OR forces full alpha onto the menu's RGB.
        context.fill(leftPos + 8, topPos + 25, leftPos + imageWidth - 8, topPos + 27,
                0xFF000000 | menu.rgb());
        // spectrum is null until init has run.
        if (spectrum != null) spectrum.render(context);
    }

    @Override protected void renderLabels(GuiGraphics context, int mx, int my) {
        context.drawCenteredString(font, title, imageWidth / 2, 11, 0xD6EDF4);
        context.drawString(font, text("length"), 104, 36, 0x7EA7B6);
        context.drawString(font, Component.literal("RGB / HEX"), 104, 87, 0x7EA7B6);
        Component status = text(menu.value(10) != 0 ? "active" : "idle");
        // Scales the status text to fit 78 pixels, capped at 0.80. A 120-pixel-wide label gives
        // 0.65. Math.max keeps empty text from dividing by zero.
        float scale = Math.min(0.80F, 78.0F / Math.max(1, font.width(status)));
        context.pose().pushPose();
        // Label coordinates are relative to the panel, so this centres the status text under the
        // left column.
        context.pose().translate(51.0F, 150.0F, 0.0F);
        context.pose().scale(scale, scale, 1.0F);
        context.drawCenteredString(font, status, 0, 0,
                menu.value(10) != 0 ? 0x68EFF8 : 0x7EA7B6);
        context.pose().popPose();
    }
}
