/*
 * Builds the client settings panel for a gel dispenser. Plain buttons send their id with an empty
 * argument. Three numeric rows (rate, speed and spread) each have a slider, − and + buttons and a
 * text field. Sliders and buttons write formatted text into the field, and its responder parses,
 * range-checks and sends the number as setting index+2, matching menu value index+2. Each tick,
 * refresh copies server values into unfocused fields, using synced to detect changes and updating
 * to keep those writes from being sent.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.GelDispenserScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class GelDispenserScreen extends AbstractContainerScreen<GelDispenserScreenHandler> {
    private final EditBox[] fields = new EditBox[3];
    /**
     * Starts at 0 for every row, so the first refresh fills any field whose menu value is nonzero
     * or whose empty text fails validation.
     */
    private final int[] synced = new int[3];
    private boolean updating;

    public GelDispenserScreen(GelDispenserScreenHandler handler, Inventory inv, Component title) {
        super(handler, inv, title, 344, 260);
    }

    private Component gelText(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.gel." + key, args);
    }

    private void send(int id, String arg) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, id, arg));
    }

    private void button(int left, int top, int width, Supplier<Component> text, Runnable action) {
        this.addRenderableWidget(new TechTextButton(this.leftPos + left, this.topPos + top, width, 22, text, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        super.init();
        this.button(12, 39, 150, () -> gelText(this.menu.value(0) != 0 ? "enabled" : "disabled"), () -> send(0, ""));
        this.button(174, 39, 158, () -> Component.translatable("gui.justify_portal_gun.funnel.redstone." + this.menu.value(1)), () -> send(1, ""));
        for (int i = 0; i < 3; i++) {
            // index copies i for use in the lambdas. Rows sit 32 pixels apart, starting at y 76.
            int index = i;
            int row = 76 + i * 32;
            this.button(183, row, 24, () -> Component.literal("\u2212"), () -> adjust(index, -1));
            this.button(294, row, 24, () -> Component.literal("+"), () -> adjust(index, 1));
            // The slider writes formatted text, so a stored speed of 25 appears as 5.0.
            this.addRenderableWidget(new TechSlider(this.leftPos + 12, this.topPos + row + 17, 162, 11, min(index), max(index), 1, index != 2, () -> this.menu.value(index + 2), n -> this.fields[index].setValue(format(index, n)), () -> true));
            EditBox field = new EditBox(this.font, this.leftPos + 220, this.topPos + row + 6, 66, 14, gelText(new String[]{"rate", "speed", "spread"}[i]));
            field.setMaxLength(7);
            field.setBordered(false);
            this.fields[index] = field;
            // Example: typing 2,4 into speed parses to 12 fifths, which lies in 5..800, so "12" is
            // sent with id 3. Text that is out of range or does not parse is only colored as an
            // error.
            field.setResponder(text -> {
                if (updating) return;
                try {
                    int n = parse(index, text);
                    boolean valid = n >= min(index) && n <= max(index);
                    field.setTextColor(valid ? -2691596 : -40344);
                    if (valid) send(index + 2, Integer.toString(n));
                } catch (NumberFormatException ignored) {
                    field.setTextColor(-40344);
                }
            });
            this.addRenderableWidget(field);
        }
        // The kind label nests a second translated name built from menu value 6; the alternate
        // button does the same with value 8.
        this.button(126, 170, 206, () -> gelText("kind", gelText("kind." + this.menu.value(6))), () -> send(6, ""));
        this.button(12, 199, 150, () -> Component.translatable("gui.justify_portal_gun.inputs.mode." + this.menu.value(7)), () -> send(7, ""));
        this.button(174, 199, 158, () -> gelText("alternate", gelText("kind." + this.menu.value(8))), () -> send(8, ""));
        // Runs before the last two buttons are added; it needs only the three fields, which exist
        // by this point.
        this.refresh();
        this.button(12, 230, 150, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"), () -> send(5, ""));
        this.button(174, 230, 158, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
    }

    /**
     * Per-row minimums: rate 1, speed 5 fifths (shown as 1.0), spread 0.
     */
    private static int min(int index) {
        return index == 0 ? 1 : index == 1 ? 5 : 0;
    }

    /**
     * Per-row maximums: rate 1200, speed 800 fifths (shown as 160.0), spread 80.
     */
    private static int max(int index) {
        return index == 0 ? 1200 : index == 1 ? 800 : 80;
    }

    // Speed is typed as a decimal and stored in fifths.
    private static int parse(int index, String text) {
        if (index != 1) return Integer.parseInt(text);
        // A comma is accepted as the decimal separator. Non-finite, negative or over-1000 input is
        // rejected before scaling, for example 2.4 becomes 12.
        double v = Double.parseDouble(text.replace(',', '.'));
        if (!Double.isFinite(v) || v < 0.0 || v > 1000.0) throw new NumberFormatException();
        return (int) Math.round(v * 5.0);
    }

    private static String format(int index, int value) {
        // Locale.ROOT always writes a dot, so formatted text parses back unchanged: 37 becomes
        // 7.4.
        return index == 1 ? String.format(java.util.Locale.ROOT, "%.1f", value / 5.0) : Integer.toString(value);
    }

    private void adjust(int index, int step) {
        int n = this.menu.value(index + 2);
        try {
            n = parse(index, this.fields[index].getValue());
        } catch (NumberFormatException ignored) {
        }
        // Speed steps by 5 fifths, one whole unit on screen: 7.4 (37) with + becomes 42, shown as
        // 8.4. Results are clamped to the row's range.
        this.fields[index].setValue(format(index, Math.max(min(index), Math.min(max(index), n + step * (index == 1 ? 5 : 1)))));
    }

    private void refresh() {
        this.updating = true;
        // Runs every tick. Unfocused fields take the server value when it changes or their text is
        // invalid, and the updating guard keeps these writes from being sent.
        for (int i = 0; i < 3; i++) {
            int value = this.menu.value(i + 2);
            if (!this.fields[i].isFocused() && (value != this.synced[i] || !this.valid(i))) {
                this.fields[i].setValue(format(i, value));
                this.fields[i].setTextColor(-2691596);
            }
            this.synced[i] = value;
        }
        this.updating = false;
    }

    /**
     * Used by refresh to replace unparsable or out-of-range text in an unfocused field even when
     * the server value has not changed.
     */
    private boolean valid(int index) {
        try {
            int n = parse(index, this.fields[index].getValue());
            return n >= min(index) && n <= max(index);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        this.refresh();
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int mod = justifyInput.modifiers();
        // Escape (256) still reaches the screen; Enter (257) leaves the field.
        for (EditBox field : this.fields) if (field.isFocused() && key != 256) {
            if (key == 257) { field.setFocused(false); return true; }
            field.keyPressed(new KeyEvent(key, scan, mod));
            return true;
        }
        return super.keyPressed(new KeyEvent(key, scan, mod));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        this.extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        // Dims the whole screen behind the panel with one translucent fill.
        graphics.fill(0, 0, this.width, this.height, 1208289296);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.extractBackground(graphics);
        this.renderBg(graphics, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);
        // The title strip takes the color of the gel kind selected by menu value 9, with the alpha
        // forced opaque by OR with 0xff000000.
        graphics.fill(this.leftPos + 8, this.topPos + 25, this.leftPos + 336, this.topPos + 27, 0xff000000 | GelKind.byId(this.menu.value(9)).rgb);
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 8, this.topPos + 170, 328, 23, false);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.centeredText(this.font, this.title, 172, 11, -2691596);
        for (int i = 0; i < 3; i++) graphics.text(this.font, gelText(new String[]{"rate", "speed", "spread"}[i]), 12, 83 + i * 32, -8476746);
        // The status line reads menu value 5: nonzero shows active, zero shows idle.
        graphics.text(this.font, gelText(this.menu.value(5) != 0 ? "active" : "idle"), 16, 178, -9900040);
    }
}
