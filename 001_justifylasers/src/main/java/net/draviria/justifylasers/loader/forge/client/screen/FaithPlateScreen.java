/*
 * Builds a client settings panel for a container menu, made of cycle or toggle buttons plus five
 * numeric rows (X, Y and Z offsets, minimum flight, cooldown), each with an edit box, a slider and
 * −/+ buttons. The screen never stores setting values itself: every action sends a
 * LaserSettingsPacket with the menu's container id, a setting id and a string value, and every
 * label, slider and box reads the current value back from menu.value. Row index i maps to a
 * setting id through {5,6,7,2,3} and to its range through minimum and maximum, so all three must
 * keep the same order. Each tick refresh copies menu values into unfocused boxes, and the updating
 * flag stops those writes from being sent again.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.FaithPlateScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FaithPlateScreen extends AbstractContainerScreen<FaithPlateScreenHandler> {
    /**
     * Indexed by row 0–4 in the same order as the ids array and the minimum and maximum ranges.
     */
    private final EditBox[] fields = new EditBox[5];
    /**
     * True only while refresh is writing into the boxes, so the responders return early instead of
     * sending the value straight back.
     */
    private boolean updating;

    public FaithPlateScreen(FaithPlateScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // Set before init runs, because the base class centres the panel by computing leftPos and
        // topPos from imageWidth and imageHeight.
        imageWidth = 374;
        imageHeight = 240;
    }

    private Component translate(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.faith." + key, args);
    }

    /**
     * Cycle and toggle buttons pass an empty string, so the setting id alone names the action.
     */
    private void send(int id, String value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, value));
    }

    /**
     * Positions are relative to the panel origin. Labels are suppliers, so they are re-read on
     * each render and follow the menu's values without rebuilding widgets.
     */
    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22,
                label, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        button(12, 35, 160,
                () -> Component.translatable("gui.justify_portal_gun.dropper." + (menu.value(0) != 0 ? "enabled" : "disabled")),
                () -> send(0, ""));
        button(184, 35, 178,
                () -> Component.translatable("gui.justify_portal_gun.dropper.redstone." + menu.value(1)),
                () -> send(1, ""));
        button(12, 62, 170, () -> translate("filter." + menu.value(4)), () -> send(4, ""));
        button(192, 62, 170, () -> translate("precision." + (menu.value(11) != 0 ? "on" : "off")), () -> send(8, ""));

        // Setting ids for the X, Y, Z offsets, minimum flight and cooldown fields
        int[] ids = {5,6,7,2,3};
        for (int i = 0; i < 5; i++) {
            int slot = i;
            // Offset rows sit three across at 119-pixel steps and the other two sit two across at
            // 180-pixel steps. For example, i=1 gives left 131 and top 104, and i=4 gives left 192
            // and top 160.
            int left = i < 3 ? 12 + i * 119 : 12 + (i-3) * 180;
            int top = i < 3 ? 104 : 160;
            EditBox box = new EditBox(font, leftPos + left + (i < 3 ? 34 : 26),
                    topPos + top + 5, i < 3 ? 51 : 116, 14, translate("value"));
            // Five characters are enough for the widest accepted text, "-1024".
            fields[i] = box; box.setMaxLength(5); box.setBordered(false);
            box.setResponder(text -> {
                if (updating) return;
                try {
                    // For example, typing 1500 in the Y box (slot 1) fails the ±1024 range, so the
                    // box turns the invalid colour and nothing is sent. Text such as "-" throws
                    // NumberFormatException, which this catch handles as its subclass.
                    int value = Integer.parseInt(text);
                    int min = minimum(slot), max = maximum(slot);
                    boolean ok = value >= min && value <= max;
                    box.setTextColor(ok ? 0xD6EDF4 : 0xFF6268);
                    if (ok) send(ids[slot], Integer.toString(value));
                } catch (IllegalArgumentException ignored) { box.setTextColor(0xFF6268); }
            });
            addRenderableWidget(box);
            int sliderWidth = i < 3 ? 111 : 170;
            addRenderableWidget(new TechSlider(leftPos + left, topPos + top + 26, sliderWidth, 14,
                    minimum(i), maximum(i), 1, false, () -> menu.value(ids[slot]),
                    value -> send(ids[slot], Integer.toString(value)), () -> true));
            // In offset rows the − button is shifted 13 pixels to leave room for the X/Y/Z letter
            // drawn at the row's left edge.
            button(left + (i < 3 ? 13 : 0), top, 18, () -> Component.literal("−"), () -> adjust(slot, -1));
            button(left + sliderWidth - 20, top, 20, () -> Component.literal("+"), () -> adjust(slot, 1));
        }
        // Runs after every box exists, so each box starts with the menu's value rather than empty
        // text.
        refresh();
        button(262, 212, 100, () -> Component.translatable("gui.done"), this::onClose);
    }

    /**
     * Offsets allow −1024 to 1024, minimum flight 10 to 1200, and cooldown 20 to 600.
     */
    private int minimum(int i) { return i < 3 ? -1024 : i == 3 ? 10 : 20; }
    private int maximum(int i) { return i < 3 ? 1024 : i == 3 ? 1200 : 600; }
    /**
     * Clamps the menu's current value plus delta. For example, Z at 1024 plus 1 gives 1025, which
     * is clamped to 1024, and a cooldown of 20 minus 1 gives 19, which is raised back to 20.
     */
    private void adjust(int i, int delta) { send(new int[]{5,6,7,2,3}[i], Integer.toString(Math.max(minimum(i), Math.min(maximum(i), menu.value(new int[]{5,6,7,2,3}[i]) + delta)))); }

    private void refresh() {
        updating = true;
        for (int i = 0; i < 5; i++) {
            // A focused box is skipped so that the per-tick refresh does not overwrite what the
            // player is typing.
            if (!fields[i].isFocused()) { fields[i].setValue(Integer.toString(menu.value(new int[]{5,6,7,2,3}[i]))); fields[i].setTextColor(0xD6EDF4); }
        }
        updating = false;
    }

    @Override protected void containerTick() { super.containerTick(); refresh(); }
    /**
     * While a box has focus, key code 257 removes its focus and every other code except 256 goes
     * only to that box and is consumed. Code 256 falls through to the screen's default handling.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (EditBox field : fields) if (field.isFocused()) {
            if (keyCode == 256) continue;
            if (keyCode == 257) { field.setFocused(false); return true; }
            field.keyPressed(keyCode, scanCode, modifiers); return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta); renderTooltip(graphics, mouseX, mouseY);
    }
    public void renderBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0x48050810); }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics); renderBg(graphics, delta, mouseX, mouseY);
    }

    @Override protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        // Drawing order matters: the opaque fill, then the frame, then the divider under the
        // title, then the row panels, which sit just behind the edit boxes at y 101 and y 157.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 366, topPos + 28, 0xFF68EFF8);
        for (int i = 0; i < 3; i++) {
            PoweredLaserEmitterScreen.panel(graphics, leftPos + 12 + i * 119, topPos + 101, 111, 24, false);
        }
        for (int i = 0; i < 2; i++) {
            PoweredLaserEmitterScreen.panel(graphics, leftPos + 12 + i * 180, topPos + 157, 170, 24, false);
        }
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, and 187 is half the 374-pixel width.
        graphics.drawCenteredString(font, title, 187, 11, 0xD6EDF4);
        graphics.drawString(font, translate("offset"), 12, 88, 0xA5C9D6);
        for (int i = 0; i < 3; i++) graphics.drawString(font, Component.literal(new String[]{"X","Y","Z"}[i]), 14 + i * 119, 110, 0x68EFF8);
        graphics.drawString(font, translate("minimum_flight"), 12, 145, 0xA5C9D6);
        graphics.drawString(font, translate("cooldown"), 192, 145, 0xA5C9D6);
        graphics.drawString(font, translate("duration_hint", menu.value(10)), 12, 202, 0xA5C9D6);
        graphics.drawString(font, translate("status." + menu.value(8)), 12, 222, 0x68EFF8);
    }
}
