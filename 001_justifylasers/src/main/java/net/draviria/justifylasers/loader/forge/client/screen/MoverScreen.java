/*
 * Builds the settings screen for a mover container, with two pages switched by rebuilding the
 * widgets. Every control reads its current value from the menu by integer key and changes it only
 * by sending a LaserSettingsPacket with the container id, key and value as text. Each numeric key
 * gets a row with a minus button, a slider, a plus button, a text field and a confirm button. The
 * field map lets each tick refresh those fields and lets key presses reach the focused one, and
 * the mover kind decides which rows appear.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.MoverScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class MoverScreen extends AbstractContainerScreen<MoverScreenHandler> {
    /**
     * Holds the text fields by setting key; init clears and refills it on every rebuild, so it
     * holds only the fields of the page on screen.
     */
    private final Map<Integer, EditBox> fields = new HashMap<>();
    private int page;

    public MoverScreen(MoverScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        imageWidth = 356;
        imageHeight = 254;
    }

    private Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.mover." + key, args);
    }

    private void send(int key, int value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, Integer.toString(value)));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    private void toggle(int row, int key, String label) {
        // Rows sit 30 pixels apart from y 64, so row 2 lands at 124; a click sends 1 minus the
        // current value, flipping 0 and 1, and the label key ends in that value.
        button(12, 64 + (row * 30), 332, () -> t(label + "." + menu.value(key)), () -> send(key, 1 - menu.value(key)));
    }

    // Keys 3 and 4 are stored in hundredths, key 5 in twentieths.
    private String value(int key, int v) {
        // For example, key 3 with 250 shows 2.50 and key 5 with 30 shows 1.50; Locale.ROOT keeps
        // the decimal mark a dot.
        return key == 3 || key == 4
                ? String.format(Locale.ROOT, "%.2f", v * 0.01)
                : key == 5
                ? String.format(Locale.ROOT, "%.2f", v * 0.05)
                : Integer.toString(v);
    }

    private void number(int row, int key, int min, int max) {
        int top = 64 + (row * 30);
        // The step buttons move one stored unit, clamped to min and max, so on key 3 one click is
        // 0.01.
        button(110, top, 22, () -> Component.literal("−"), () -> send(key, Math.max(min, menu.value(key) - 1)));
        addRenderableWidget(new TechSlider(leftPos + 137, topPos + top + 3, 99, 16, min, max, 1,
                max > 100, () -> menu.value(key), value -> send(key, value), () -> true));
        button(241, top, 22, () -> Component.literal("+"), () -> send(key, Math.min(max, menu.value(key) + 1)));
        EditBox field = new EditBox(font, leftPos + 269, topPos + top + 2, 46, 18,
                t("label." + key));
        field.setMaxLength(8);
        field.setValue(value(key, menu.value(key)));
        fields.put(key, field);
        addRenderableWidget(field);
        button(319, top, 25, () -> Component.literal("✓"), () -> submit(key, field));
    }

    private void submit(int key, EditBox field) {
        try {
            // Commas count as decimal marks; text that does not parse is dropped and the field
            // keeps focus.
            double v = Double.parseDouble(field.getValue().replace(',', '.'));
            // Scales back to stored units, e.g. "1,25" on key 3 becomes 1.25 × 100 = 125;
            // non-finite input is not sent but still unfocuses the field.
            if (Double.isFinite(v)) send(key, (int) Math.round(v * (key == 3 || key == 4 ? 100 : key == 5 ? 20 : 1)));
            field.setFocused(false);
        } catch (NumberFormatException ignored) {
        }
    }

    @Override protected void init() {
        super.init();
        // Every page switch runs init again through rebuildWidgets, so the other page's fields
        // must go.
        fields.clear();
        button(12, 32, 162, () -> t("movement"), () -> { page = 0; rebuildWidgets(); });
        button(182, 32, 162, () -> t("control"), () -> { page = 1; rebuildWidgets(); });
        if (page == 0) {
            if (menu.kind() == MoverKind.LIFT) {
                // A lift gets one button in row 0 instead of a number row: its label combines key
                // 14 with key 15 in hundredths, and a click sends 1 for key 16.
                button(12, 64, 332, () -> t("rail." + menu.value(14), value(3, menu.value(15))),
                        () -> send(16, 1));
            } else {
                // The travel limits are in hundredths too, so an elevator's range starts at 6.00
                // and ends at maxTravel times 100.
                number(0, 3, menu.kind() == MoverKind.ELEVATOR ? 600 : 0, menu.kind().maxTravel * 100);
            }
            number(1, 4, 10, 800);
            number(2, 5, 0, 1200);
            if (menu.kind() == MoverKind.ARM) {
                number(3, 6, 0, 90);
                number(4, 7, 0, 90);
            }
        } else {
            toggle(0, 1, "enabled");
            // Row 1 cycles through five values, so 4 wraps to 0.
            button(12, 94, 332, () -> t("mode." + menu.value(2)), () -> send(2, (menu.value(2) + 1) % 5));
            toggle(2, 9, "dual");
            toggle(3, 8, "sounds");
            if (menu.kind() == MoverKind.ARM) button(12, 184, 332, () -> t("surface." + menu.value(13)),
                    () -> send(13, (menu.value(13) + 1) % 3));
        }
        button(254, 220, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Each tick rewrites unfocused fields from the menu so changes the menu reports show up,
        // while the field being typed in is left alone.
        fields.forEach((k, f) -> { if (!f.isFocused()) f.setValue(value(k, menu.value(k))); });
    }

    // A focused field takes every key except Escape (256); Enter (257) submits it.
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Returning true for a focused field stops the base screen from acting on keys while
        // typing; Escape falls through to the base handling, which closes the screen.
        for (var e : fields.entrySet()) if (e.getValue().isFocused()) {
            if (key == 256) continue;
            if (key == 257) submit(e.getKey(), e.getValue());
            else e.getValue().keyPressed(key, scan, modifiers);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Dims the whole window; the four-argument override below draws this first and then the panel.
     */
    public void renderBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0x48050810);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    @Override protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 348, topPos + 28, 0xFF68EFF8);
    }

    @Override protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, 178, 11, 0xD6EDF4);
        if (page == 0) {
            int row = 0;
            for (int key : new int[]{3, 4, 5, 6, 7}) {
                // Keys 6 and 7 appear only for arms; for a lift, key 3's row is counted but left
                // unlabelled because the rail button fills it.
                if (key >= 6 && menu.kind() != MoverKind.ARM) break;
                if (key == 3 && menu.kind() == MoverKind.LIFT) row++;
                else graphics.drawString(font, t("label." + key), 12, 71 + row++ * 30, 0xA5C9D6);
            }
        }
        if (page == 0 && menu.kind() == MoverKind.LIFT) {
            graphics.drawString(font, t("rail.help.1"), 12, 160, 0xA5C9D6);
            graphics.drawString(font, t("rail.help.2"), 12, 176, 0xA5C9D6);
            graphics.drawString(font, t("rail.help.3"), 12, 192, 0xA5C9D6);
        } else if (menu.kind() != MoverKind.ARM) {
            graphics.drawString(font, t("hint.1"), 12, 187, 0xA5C9D6);
            graphics.drawString(font, t("hint.2"), 12, 200, 0xA5C9D6);
        }
        // Key 11 goes through integer division by ten, so 57 shows as 5; status 2 is drawn in
        // orange.
        graphics.drawString(font, t("status." + menu.value(10),
                        menu.value(11) / 10), 12, 228,
                menu.value(10) == 2 ? 0xFFB25C : 0x68EFF8);
    }
}
