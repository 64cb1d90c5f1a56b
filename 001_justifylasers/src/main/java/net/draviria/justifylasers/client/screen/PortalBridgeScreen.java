/*
 * Edits a portal bridge's length (1 to 512), colour, facing, mount, rotation, roll, enabled state
 * and redstone mode through a container screen. Every control sends a LaserSettingsPacket with an
 * id and a string; many buttons send an empty string and let the id alone select the action.
 * Length can change through the text field, ±1 and ±16 buttons and the slider, all ending in
 * send(0, ...), which records a pending length so containerTick does not overwrite the field with
 * the old server value. The updating flag keeps the field's responder from echoing text that the
 * code sets itself.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.client.render.GuiColors;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.PortalBridgeScreenHandler;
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
import org.lwjgl.glfw.GLFW;

public final class PortalBridgeScreen extends AbstractContainerScreen<PortalBridgeScreenHandler> {
    private SpectrumPanel spectrum;
    private EditBox length;
    /**
     * Held true around programmatic setValue calls so the responder returns without sending.
     */
    private boolean updating;
    /**
     * -1 means no length is awaiting confirmation; pendingTicks counts down the wait.
     */
    private int pendingLength = -1;
    private int pendingTicks;

    public PortalBridgeScreen(PortalBridgeScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 320, 232);
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.bridge." + key, args);
    }

    /**
     * For id 0 the value must be an integer string or parseInt throws; each caller passes
     * Integer.toString output or text it has already parsed. 40 ticks is two seconds at 20 ticks
     * per second.
     */
    private void send(int id, String value) {
        // Remember the requested length so the field is not overwritten before the server confirms it.
        if (id == 0) { pendingLength = Integer.parseInt(value); pendingTicks = 40; }
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22,
                label, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        // Left-column buttons send only an id; their labels read the enabled flag (value 4) and
        // redstone mode (value 5).
        button(10, 44, 82, () -> text(menu.value(4) != 0 ? "enabled" : "disabled"),
                () -> send(2, ""));
        button(10, 74, 82, () -> text("redstone." + menu.value(5)),
                () -> send(3, ""));
        button(10, 104, 82, () -> text("reset"), () -> send(8, ""));
        button(10, 196, 82, () -> Component.translatable("gui.justifylasers.close"), this::onClose);

        button(104, 51, 24, () -> Component.literal("\u2212"), () -> adjust(-1));
        button(196, 51, 24, () -> Component.literal("+"), () -> adjust(1));
        length = new EditBox(font, leftPos + 134, topPos + 56, 56, 14, text("length"));
        length.setMaxLength(3); length.setBordered(false); length.setTooltip(Tooltip.create(text("length_hint")));
        refreshLength();
        // Text outside 1 to 512 or not a number turns red and is not sent; valid text is sent on
        // every keystroke, so typing "12" sends "1" and then "12".
        length.setResponder(value -> { if (updating) return;
            try { int n = Integer.parseInt(value); boolean valid = n >= 1 && n <= 512;
                length.setTextColor(valid ? 0xFFD6EDF4 : 0xFFFF6268); if (valid) send(0, value); }
            catch (NumberFormatException ignored) { length.setTextColor(0xFFFF6268); } });
        addRenderableWidget(length);
        button(228, 51, 34, () -> Component.literal("\u221216"), () -> adjust(-16));
        button(268, 51, 34, () -> Component.literal("+16"), () -> adjust(16));
        // Slider shows the server length; on change it writes the field with updating set, then
        // sends.
        addRenderableWidget(new TechSlider(leftPos + 104, topPos + 76, 198, 10,
                1, 512, 1, true,
                () -> menu.value(0), v -> {
                    updating = true;
                    length.setValue(Integer.toString(v));
                    updating = false;
                    send(0, Integer.toString(v));
                }, () -> true));

        // The panel reads the current colour from menu.rgb, registers its own widgets through the
        // callback, and sends its value under id 1.
        spectrum = new SpectrumPanel(leftPos + 104, topPos + 100, menu::rgb,
                w -> addRenderableWidget(w), value -> send(1, value));
        button(104, 169, 96, () -> text("facing", direction(6)),
                () -> send(4, ""));
        button(206, 169, 96, () -> text("mount", direction(7)),
                () -> send(5, ""));
        // Value 8 counts 45-degree steps, e.g. 3 shows 135.
        button(104, 196, 96, () -> text("rotation", menu.value(8) * 45),
                () -> send(6, ""));
        button(206, 196, 96, () -> text("rolled", Component.translatable("gui.justifylasers." +
                        (menu.value(9) != 0 ? "on" : "off"))),
                () -> send(7, ""));
    }

    private Component direction(int index) {
        // Indexes come from the menu values and are turned into a Direction through
        // Direction.from3DDataValue for its translation key.
        return Component.translatable("direction.justifylasers." +
                Direction.from3DDataValue(menu.value(index)).getName());
    }

    /**
     * Starts from the typed text when it parses, otherwise the server value, so repeated clicks
     * before confirmation add up: 10, +16 gives 26, +16 again gives 42. The result is clamped to 1
     * to 512 and the colour reset.
     */
    private void adjust(int amount) {
        int old = menu.value(0);
        try { old = Integer.parseInt(length.getValue()); } catch (NumberFormatException ignored) { }
        int next = Math.max(1,
                Math.min(512, old + amount));
        updating = true; length.setValue(Integer.toString(next)); updating = false;
        length.setTextColor(0xFFD6EDF4); send(0, Integer.toString(next));
    }

    private void refreshLength() {
        updating = true;
        // Shows at least 1, so a server length of 0 appears as 1.
        length.setValue(Integer.toString(Math.max(1,
                menu.value(0))));
        length.setTextColor(0xFFD6EDF4); updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick(); spectrum.tick();
        if (pendingLength >= 0) {
            // While a length is pending, refreshing waits until the server value matches or 40
            // ticks pass; e.g. sending 30 while the server still reports 20 holds the field for up
            // to two seconds.
            if (menu.value(0) != pendingLength && --pendingTicks > 0) return;
            pendingLength = -1;
        }
        if (!length.isFocused()) refreshLength();
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key(); int scan = justifyInput.scancode(); int modifiers = justifyInput.modifiers();
        // Keys go first to the spectrum panel, then to a focused length field (Enter only
        // unfocuses), then to the default handling.
        if (spectrum.keyPressed(new KeyEvent(key, scan, modifiers))) return true;
        if (length.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            if (key == GLFW.GLFW_KEY_ENTER) length.setFocused(false);
            else length.keyPressed(new KeyEvent(key, scan, modifiers));
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent justifyInput, double dx, double dy) {
        double mx = justifyInput.x(); double my = justifyInput.y(); int button = justifyInput.button();
        // Drags and releases go to the spectrum panel first, so a drag inside it never reaches
        // other widgets.
        return spectrum.drag(mx, my, button, dx, dy)
                || super.mouseDragged(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, justifyInput.modifiers())), dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent justifyInput) {
        double mx = justifyInput.x(); double my = justifyInput.y(); int button = justifyInput.button();
        return spectrum.release(mx, my, button) || super.mouseReleased(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, justifyInput.modifiers())));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mx, int my, float delta) {
        super.extractRenderState(context, mx, my, delta);
        extractTooltip(context, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor context) { context.fill(0, 0, this.width, this.height, 0x48050810); }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mx, int my, float delta) { extractBackground(context); renderBg(context, delta, mx, my); }

    protected void renderBg(GuiGraphicsExtractor context, float delta, int mx, int my) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        PoweredLaserEmitterScreen.panel(context, leftPos + 98, topPos + 30, 210, 194, false);
        // Divider line is tinted with the current colour, with alpha forced to opaque.
        context.fill(leftPos + 8, topPos + 25, leftPos + imageWidth - 8, topPos + 27,
                0xFF000000 | menu.rgb());
        // Guarded because spectrum is only assigned in init.
        if (spectrum != null) spectrum.extractRenderState(context);
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mx, int my) {
        context.centeredText(font, title, imageWidth / 2, 11, 0xFFD6EDF4);
        context.text(font, text("length"), 104, 36, 0xFF7EA7B6);
        context.text(font, Component.literal("RGB / HEX"), 104, 87, 0xFF7EA7B6);
        Component status = text(menu.value(10) != 0 ? "active" : "idle");
        // Shrinks the status to fit 78 pixels, capped at 0.8: text 120 pixels wide gives 0.65.
        // Max(1, ...) avoids dividing by zero. It is drawn centred at (51, 150) in the left
        // column.
        float scale = Math.min(0.8F, 78.0F / Math.max(1, font.width(status)));
        context.pose().pushMatrix();
        context.pose().translate(51.0F, 150.0F);
        context.pose().scale(scale, scale);
        context.centeredText(font, status, 0, 0, GuiColors.text(menu.value(10) != 0 ? 0x68EFF8 : 0x7EA7B6));
        context.pose().popMatrix();
    }
}
