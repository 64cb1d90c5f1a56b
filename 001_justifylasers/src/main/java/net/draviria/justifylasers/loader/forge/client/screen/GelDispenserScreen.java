/*
 * Settings screen for a gel dispenser with two toggle buttons, three numeric rows (rate, speed and
 * spread), three cycling buttons and reset/close. Each row's slider and -/+ buttons write into
 * that row's text field, and the field responder is the single place that parses, range-checks and
 * sends the value as packet id index+2. Menu values 2..4 hold the stored numbers, and speed is
 * shown as the stored value divided by 5. refresh runs once in init and on every tick, copying
 * server values into unfocused fields and using synced to detect changes.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.GelDispenserScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class GelDispenserScreen
        extends AbstractContainerScreen<GelDispenserScreenHandler> {
    /**
     * Index order is rate, speed, spread, matching min, max, parse and format.
     */
    private final EditBox[] fields = new EditBox[3];
    /**
     * The menu value seen on the previous refresh, used to notice when the server changes a
     * number.
     */
    private final int[] synced = new int[3];
    /**
     * Set only while refresh writes fields, so the responders skip those programmatic changes.
     */
    private boolean updating;

    public GelDispenserScreen(GelDispenserScreenHandler handler, Inventory inv,
            Component title) {
        super(handler, inv, title);
        this.imageWidth = 344;
        this.imageHeight = 260;
    }

    private Component text(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.gel." + key, args);
    }

    private void send(int id, String arg) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, id, arg));
    }

    private void button(int left, int top, int width, Supplier<Component> text,
            Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, text,
                () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        button(12, 39, 150, () -> text(menu.value(0) != 0 ? "enabled" : "disabled"),
                () -> send(0, ""));
        button(174, 39, 158, () -> Component.translatable(
                "gui.justify_portal_gun.funnel.redstone." + menu.value(1)),
                () -> send(1, ""));
        for (int i = 0; i < 3; i++) {
            // index is a fresh variable each pass, so every lambda captures its own row number
            // instead of the shared loop counter.
            int index = i;
            // Rows are 32 pixels apart, starting at 76.
            int row = 76 + i * 32;
            button(183, row, 24, () -> Component.literal("\u2212"), () -> adjust(index, -1));
            button(294, row, 24, () -> Component.literal("+"), () -> adjust(index, 1));
            addRenderableWidget(new TechSlider(leftPos + 12, topPos + row + 17, 162, 11,
                    min(index), max(index), 1, index != 2, () -> menu.value(index + 2),
                    value -> fields[index].setValue(format(index, value)),
                    () -> true));
            EditBox field = new EditBox(font, leftPos + 220, topPos + row + 6, 66, 14,
                    text(new String[] { "rate", "speed", "spread" }[i]));
            field.setMaxLength(7);
            field.setBordered(false);
            fields[i] = field;
            field.setResponder(fieldText -> {
                if (updating) return;
                try {
                    int parsed = parse(index, fieldText);
                    boolean valid = parsed >= min(index) && parsed <= max(index);
                    field.setTextColor(valid ? 0xD6EDF4 : 0xFF6268);
                    // The parsed number is sent, not the raw text, so the speed text "2.6" goes
                    // out as "13".
                    if (valid) send(index + 2, Integer.toString(parsed));
                } catch (NumberFormatException ignored) {
                    field.setTextColor(0xFF6268);
                }
            });
            addRenderableWidget(field);
        }
        button(126, 170, 206, () -> text("kind",
                text("kind." + menu.value(6))), () -> send(6, ""));
        button(12, 199, 150, () -> Component.translatable(
                "gui.justify_portal_gun.inputs.mode." + menu.value(7)),
                () -> send(7, ""));
        button(174, 199, 158, () -> text("alternate",
                text("kind." + menu.value(8))), () -> send(8, ""));
        refresh();
        button(12, 230, 150, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"),
                () -> send(5, ""));
        button(174, 230, 158, () -> Component.translatable("gui.justifylasers.close"),
                this::onClose);
    }

    private static int min(int index) {
        // These are limits on stored values. Speed's stored 5..800 appears as 1.0..160.0 in the
        // field.
        return index == 0 ? 1 : index == 1 ? 5 : 0;
    }

    private static int max(int index) {
        return index == 0 ? 1_200 : index == 1 ? 800 : 80;
    }

    // The speed field shows the stored value divided by 5, with one decimal.
    private static int parse(int index, String text) {
        if (index != 1) return Integer.parseInt(text);
        // A comma is accepted as the decimal mark. For example, "2,5" becomes 2.5, then 12.5, and
        // Math.round gives 13.
        double value = Double.parseDouble(text.replace(',', '.'));
        // NaN, infinities, negatives and anything over 1000 are rejected before the multiply, so
        // the int cast cannot overflow. Values up to 1000 still become up to 5000 and are then
        // rejected by the caller's max of 800.
        if (!Double.isFinite(value) || value < 0d || value > 1_000d)
            throw new NumberFormatException();
        return (int) Math.round(value * 5d);
    }

    private static String format(int index, int value) {
        // Locale.ROOT always writes a dot, so parse can read back what format produced. For
        // example, 13 becomes "2.6".
        return index == 1 ? String.format(Locale.ROOT, "%.1f", value / 5d)
                : Integer.toString(value);
    }

    private void adjust(int index, int delta) {
        int value = menu.value(index + 2);
        try {
            value = parse(index, fields[index].getValue());
        } catch (NumberFormatException ignored) {
        }
        // Speed steps by 5 stored units, which is 1.0 on screen, so "2.6" plus 1 becomes "3.6".
        // The result is clamped to the row's limits, and setValue then triggers the send.
        fields[index].setValue(format(index, Math.max(min(index),
                Math.min(max(index), value + delta * (index == 1 ? 5 : 1)))));
    }

    private void refresh() {
        updating = true;
        // Runs every tick. Only a focused field keeps its typed text; valid text is replaced only
        // when the synced value changes.
        for (int i = 0; i < 3; i++) {
            int value = menu.value(i + 2);
            // An unfocused field is also overwritten when its text is invalid. This also fills the
            // initially empty fields during init.
            if (!fields[i].isFocused() && (value != synced[i] || !valid(i))) {
                fields[i].setValue(format(i, value));
                fields[i].setTextColor(0xD6EDF4);
            }
            // This is updated even for a focused field, so a server change made while the user
            // types does not overwrite the field once focus leaves, unless the text is invalid.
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

    @Override
    protected void containerTick() {
        super.containerTick();
        refresh();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (EditBox editBox : fields) {
            // The first focused field swallows every key except Escape (256), and Enter (257) only
            // unfocuses it. This keeps keys such as the inventory key from closing the screen
            // while the user types.
            if (editBox.isFocused() && keyCode != 256) {
                if (keyCode == 257) editBox.setFocused(false);
                else editBox.keyPressed(keyCode, scanCode, modifiers);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
    }

    public void renderBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight,
                false);
        graphics.fill(leftPos + 8, topPos + 25, leftPos + 336, topPos + 27,
                0xFF000000 | GelKind.byId(menu.value(9)).rgb);
        PoweredLaserEmitterScreen.panel(graphics, leftPos + 8, topPos + 170, 328, 23,
                false);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, 172, 11, 0xD6EDF4);
        for (int i = 0; i < 3; i++)
            graphics.drawString(font, text(new String[] { "rate", "speed", "spread" }[i]),
                    12, 83 + i * 32, 0x7EA7B6);
        // The status text reads active or idle from menu value 5.
        graphics.drawString(font, text(menu.value(5) != 0 ? "active" : "idle"), 16, 178,
                0x68EFF8);
    }
}
