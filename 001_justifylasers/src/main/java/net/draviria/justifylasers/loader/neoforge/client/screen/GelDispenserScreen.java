/*
 * Draws and drives the client side of a gel dispenser menu: buttons, sliders and text fields read
 * the menu's synced values through menu.value and report each change to the server as a
 * LaserSettingsPacket carrying the container id, a setting id and a text argument. The three
 * numeric settings (rate, speed, spread) each have a slider, minus and plus buttons and an edit
 * box, and all three inputs funnel through the edit box's responder, which validates and sends.
 * Every tick, refresh copies synced values back into unfocused fields, and the updating flag keeps
 * those writes from being echoed to the server. Toggle buttons send an empty argument and show
 * whatever value comes back in sync.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.GelDispenserScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class GelDispenserScreen extends AbstractContainerScreen<GelDispenserScreenHandler> {
    /**
     * Indexes 0, 1 and 2 are rate, speed and spread; field i shows menu value i + 2 and sends
     * setting id i + 2.
     */
    private final EditBox[] fields = new EditBox[3];
    /**
     * Last synced value seen per field, so refresh can tell when the server has changed it.
     */
    private final int[] synced = new int[3];
    /**
     * True while refresh writes into the fields, so the responder ignores those writes instead of
     * sending them back.
     */
    private boolean updating;

    public GelDispenserScreen(GelDispenserScreenHandler handler, Inventory playerInventory, Component title) {
        super(handler, playerInventory, title, 344, 260);
    }

    private Component translate(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.gel." + key, args);
    }

    private void send(int id, String arg) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, arg));
    }

    /**
     * Button height is fixed at 22, and positions are offsets from the panel's top-left corner.
     */
    private void button(int left, int top, int width, Supplier<Component> text, Runnable action) {
        addRenderableWidget(new TechTextButton(
                    leftPos + left,
                    topPos + top,
                    width,
                    22,
                    text,
                    () -> false,
                    () -> true,
                    action));
    }

    @Override protected void init() {
        super.init();
        button(12, 39, 150, () -> translate(menu.value(0) != 0 ? "enabled" : "disabled"), () -> send(0, ""));
        button(174, 39, 158, () -> Component.translatable(
                "gui.justify_portal_gun.funnel.redstone." + menu.value(1)), () -> send(1, ""));

        for (int i = 0; i < 3; i++) {
            int index = i;
            int row = 76 + i * 32;
            button(183, row, 24, () -> Component.literal("\u2212"), () -> adjust(index, -1));
            button(294, row, 24, () -> Component.literal("+"), () -> adjust(index, 1));
            // Moving the slider writes formatted text into the field, whose responder then sends
            // the value; the field is created later in this loop body but exists before any slider
            // callback can run.
            addRenderableWidget(new TechSlider(
                        leftPos + 12,
                        topPos + row + 17,
                        162,
                        11,
                        min(index),
                        max(index),
                        1,
                        index != 2,
                        () -> menu.value(index + 2),
                        value -> fields[index].setValue(format(index, value)),
                        () -> true));

            EditBox field = new EditBox(
                        font, leftPos + 220, topPos + row + 6, 66, 14,
                        translate(new String[]{"rate", "speed", "spread"}[i]));
            field.setMaxLength(7);
            field.setBordered(false);
            fields[i] = field;
            // Text that fails to parse or falls outside the setting's range turns red and is not
            // sent.
            field.setResponder(text -> {
                if (updating) {
                    return;
                }
                try {
                    int value = parse(index, text);
                    boolean valid = value >= min(index) && value <= max(index);
                    field.setTextColor(valid ? 0xFFD6EDF4 : 0xFFFF6268);
                    if (valid) {
                        send(index + 2, Integer.toString(value));
                    }
                } catch (NumberFormatException ignored) {
                    field.setTextColor(0xFFFF6268);
                }
            });
            addRenderableWidget(field);
        }

        // The translated kind name from value 6 is nested as an argument inside the kind message.
        button(126, 170, 206, () -> translate(
                "kind", translate("kind." + menu.value(6))), () -> send(6, ""));
        button(12, 199, 150, () -> Component.translatable(
                "gui.justify_portal_gun.inputs.mode." + menu.value(7)), () -> send(7, ""));
        button(174, 199, 158, () -> translate(
                "alternate", translate("kind." + menu.value(8))), () -> send(8, ""));
        // Fills the fields now: synced starts at 0 and empty text fails to parse, so every
        // unfocused field receives the current value.
        refresh();
        button(12, 230, 150, () -> Component.translatable(
                "gui.justify_portal_gun.funnel.reset"), () -> send(5, ""));
        button(174, 230, 158, () -> Component.translatable("gui.justifylasers.close"),
                    this::onClose);
    }

    private static int min(int index) {
        // The ranges are rate 1 to 1200, speed 5 to 800 fifths (shown as 1.0 to 160.0) and spread
        // 0 to 80.
        return index == 0 ? 1 : index == 1 ? 5 : 0;
    }

    private static int max(int index) {
        return index == 0 ? 1200 : index == 1 ? 800 : 80;
    }

    // speed is typed as a decimal value and stored in fifths
    private static int parse(int index, String text) {
        if (index != 1) {
            return Integer.parseInt(text);
        }
        // A comma is accepted as the decimal separator, so "2,4" becomes 2.4, and times 5 that is
        // 12 stored. Values above 1000 are rejected before multiplying, and anything over 160.0
        // still fails the range check later.
        double v = Double.parseDouble(text.replace(',', '.'));
        if (!Double.isFinite(v) || v < 0 || v > 1000) {
            throw new NumberFormatException();
        }
        return (int) Math.round(v * 5);
    }

    private static String format(int index, int value) {
        // A stored speed of 13 prints as 2.6; Locale.ROOT keeps the dot that parse expects.
        return index == 1 ? String.format(Locale.ROOT, "%.1f", value / 5.0) : Integer.toString(value);
    }

    private void adjust(int index, int step) {
        // Starts from the synced value in case the field's text does not parse.
        int value = menu.value(index + 2);
        try {
            value = parse(index, fields[index].getValue());
        } catch (NumberFormatException ignored) {}
        // Speed steps by 5 fifths, which is 1.0 on screen. The result is clamped, and setValue
        // fires the responder, which sends it.
        fields[index].setValue(format(index, Math.max(min(index), Math.min(max(index),
                    value + step * (index == 1 ? 5 : 1)))));
    }

    private void refresh() {
        updating = true;
        for (int i = 0; i < 3; i++) {
            // A focused field is left alone so the text being typed is not overwritten by the
            // synced value each tick. Valid text is only replaced when the synced value changes.
            int value = menu.value(i + 2);
            if (!fields[i].isFocused() && (value != synced[i] || !valid(i))) {
                fields[i].setValue(format(i, value));
                fields[i].setTextColor(0xFFD6EDF4);
            }
            // Recorded even for focused fields, so a value that arrived while typing does not
            // overwrite the text once focus leaves unless that text is invalid.
            synced[i] = value;
        }
        updating = false;
    }

    private boolean valid(int index) {
        try {
            int value = parse(index, fields[index].getValue());
            return value >= min(index) && value <= max(index);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override protected void containerTick() {
        super.containerTick();
        refresh();
    }

    @Override public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        int scan = event.scancode();
        int mod = event.modifiers();
        for (EditBox field : fields) {
            // While a field has focus it takes every key except code 256, which falls through to
            // the screen. Code 257 only drops focus, and either way the key is reported as
            // handled.
            if (field.isFocused() && key != 256) {
                if (key == 257) {
                    field.setFocused(false);
                    return true;
                }
                field.keyPressed(new KeyEvent(key, scan, mod));
                return true;
            }
        }
        return super.keyPressed(new KeyEvent(key, scan, mod));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0x48050810);
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        extractBackground(g);
        renderBg(g, pt, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        // Forces full alpha onto the gel colour from value 9 to draw the line under the title.
        int beam = 0xFF000000 | GelKind.byId(menu.value(9)).rgb;
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 336, topPos + 27, beam);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 8, topPos + 170, 328, 23, false);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // 172 is half of the 344-pixel panel width, which centres the title.
        graphics.centeredText(font, title, 172, 11, 0xFFD6EDF4);
        for (int i = 0; i < 3; i++) {
            graphics.text(font, translate(new String[]{"rate", "speed", "spread"}[i]), 12,
                          83 + i * 32, 0xFF7EA7B6);
        }
        // Value 5 chooses between the active and idle labels.
        graphics.text(font, translate(menu.value(5) != 0 ? "active" : "idle"), 16, 178, 0xFF68EFF8);
    }
}
