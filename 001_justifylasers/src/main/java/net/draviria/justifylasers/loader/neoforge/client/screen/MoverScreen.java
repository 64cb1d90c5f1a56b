/*
 * Edits the settings of a mover block through its container menu, using a movement page and a
 * control page. Every shown value is read from menu.value(key). Every change is sent to the server
 * as a LaserSettingsPacket that carries the container id, the setting key and the new integer as
 * text, so new values appear only once the menu reflects them. Switching pages sets page and
 * rebuilds the widgets through init. Numeric rows keep their text boxes in fields, which
 * containerTick refreshes and keyPressed routes typing into.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.client.render.GuiColors;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.MoverScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class MoverScreen extends AbstractContainerScreen<MoverScreenHandler> {
    /**
     * Text boxes of the current page, keyed by setting key; number fills it and each init empties
     * it.
     */
    private final Map<Integer, EditBox> fields = new HashMap<>();
    /**
     * 0 shows the movement rows and 1 the control rows; it survives rebuildWidgets because only
     * the widgets are recreated.
     */
    private int page;

    public MoverScreen(MoverScreenHandler h, Inventory inv, Component title) {
        super(h, inv, title, 356, 254);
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

    /**
     * Flips a 0/1 setting by sending 1 minus the current value; the label key gains the current
     * value, as in "enabled.1".
     */
    private void toggle(int row, int key, String label) {
        button(12, 64 + row * 30, 332, () -> t(label + "." + menu.value(key)), () -> send(key, 1 - menu.value(key)));
    }

    // Keys 3 and 4 are stored in hundredths, key 5 in twentieths
    private String value(int key, int v) {
        // For example, key 3 with 250 shows "2.50", key 5 with 30 shows "1.50", and any other key
        // shows the raw integer.
        return key == 3 || key == 4
                ? String.format(Locale.ROOT, "%.2f", v * 0.01)
                : key == 5
                ? String.format(Locale.ROOT, "%.2f", v * 0.05)
                : Integer.toString(v);
    }

    /**
     * Builds one row at y = 64 + row*30: minus button, slider, plus button, text box and a check
     * button that submits the box; the two step buttons clamp to min and max.
     */
    private void number(int row, int key, int min, int max) {
        int top = 64 + row * 30;
        button(110, top, 22, () -> Component.literal("\u2212"), () -> send(key, Math.max(min, menu.value(key) - 1)));
        addRenderableWidget(new TechSlider(leftPos + 137, topPos + top + 3, 99, 16, min, max, 1,
                max > 100, () -> menu.value(key), v -> send(key, v), () -> true));
        button(241, top, 22, () -> Component.literal("+"), () -> send(key, Math.min(max, menu.value(key) + 1)));
        EditBox field = new EditBox(font, leftPos + 269, topPos + top + 2, 46, 18, t("label." + key));
        field.setMaxLength(8);
        field.setValue(value(key, menu.value(key)));
        fields.put(key, field);
        addRenderableWidget(field);
        button(319, top, 25, () -> Component.literal("\u2713"), () -> submit(key, field));
    }

    /**
     * A comma is accepted as the decimal separator and the value is scaled back to stored units,
     * so "1,5" for key 5 becomes round(1.5*20) = 30. Non-numeric text is ignored and leaves the
     * box focused, while an infinite or NaN value sends nothing but still unfocuses it.
     */
    private void submit(int key, EditBox field) {
        try {
            double v = Double.parseDouble(field.getValue().replace(',', '.'));
            if (Double.isFinite(v)) send(key, (int)Math.round(v * (key == 3
                    || key == 4 ? 100 : key == 5 ? 20 : 1)));
            field.setFocused(false);
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    protected void init() {
        super.init();
        // rebuildWidgets runs init again on each page switch, so boxes from the previous page must
        // be dropped, or containerTick and keyPressed would keep using them.
        fields.clear();
        button(12, 32, 162, () -> t("movement"), () -> {
            page = 0;
            rebuildWidgets();
        });
        button(182, 32, 162, () -> t("control"), () -> {
            page = 1;
            rebuildWidgets();
        });
        if (page == 0) {
            if (menu.kind() == MoverKind.LIFT) {
                // Lifts replace the travel row with a button that shows setting 14 and setting 15
                // in hundredths; pressing it sends 1 to key 16.
                button(12, 64, 332, () -> t("rail." + menu.value(14), value(3, menu.value(15))), () -> send(16, 1));
            } else {
                // Travel is in hundredths: elevators start at 600 (6.00), and the maximum is
                // maxTravel*100, so a maxTravel of 10 allows up to 10.00.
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
            button(12, 94, 332, () -> t("mode." + menu.value(2)),
                    () -> send(2, (menu.value(2) + 1) % 5));
            toggle(2, 9, "dual");
            toggle(3, 8, "sounds");
            if (menu.kind() == MoverKind.ARM) {
                button(12, 184, 332, () -> t("surface." + menu.value(13)),
                        () -> send(13,
                                (menu.value(13) + 1) % 3));
            }
        }
        button(254, 220, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Unfocused boxes follow the menu, so slider and button changes appear in them; the
        // focused box is left alone so typing is not overwritten.
        fields.forEach((k, f) -> {
            if (!f.isFocused()) f.setValue(value(k, menu.value(k)));
        });
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int modifiers = justifyInput.modifiers();
        for (var e : fields.entrySet()) {
            // 256 and 257 are the GLFW codes for Escape and Enter. While a box has focus, every
            // other key is consumed, so keys such as the inventory key type into the box instead
            // of closing the screen; Escape still reaches super.
            if (e.getValue().isFocused() && key != 256) {
                if (key == 257) submit(e.getKey(), e.getValue());
                else e.getValue().keyPressed(new KeyEvent(key, scan, modifiers));
                return true;
            }
        }
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mx, int my, float delta) {
        super.extractRenderState(c, mx, my, delta);
        extractTooltip(c, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor c) {
        c.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor c, int mx, int my, float delta) {
        extractBackground(c);
        renderBg(c, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor c, float delta, int mx, int my) {
        c.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(c, leftPos, topPos, imageWidth, imageHeight, false);
        // A two-pixel divider under the title, inset 8 pixels from each side of the panel.
        c.fill(leftPos + 8, topPos + 26, leftPos + 348, topPos + 28, 0xFF68EFF8);
    }

    protected void extractLabels(GuiGraphicsExtractor c, int mx, int my) {
        c.centeredText(font, title, 178, 11, 0xFFD6EDF4);
        if (page == 0) {
            int row = 0;
            for (int key : new int[] {3, 4,
                    5, 6, 7}) {
                // Keys 6 and 7 exist only for arms, matching the rows added in init.
                if (key >= 6 && menu.kind() != MoverKind.ARM) break;
                // Lifts skip the travel label but still advance the row, because the rail button
                // fills row 0 with its own text.
                if (key == 3 && menu.kind() == MoverKind.LIFT) {
                    row++;
                    continue;
                }
                // 71 + row*30 places each label 7 pixels below the top of its widget row.
                c.text(font, t("label." + key), 12, 71 + row++ * 30, 0xFFA5C9D6);
            }
        }
        if (page == 0 && menu.kind() == MoverKind.LIFT) {
            c.text(font, t("rail.help.1"), 12, 160, 0xFFA5C9D6);
            c.text(font, t("rail.help.2"), 12, 176, 0xFFA5C9D6);
            c.text(font, t("rail.help.3"), 12, 192, 0xFFA5C9D6);
        } else if (menu.kind() != MoverKind.ARM) {
            c.text(font, t("hint.1"), 12, 187, 0xFFA5C9D6);
            c.text(font, t("hint.2"), 12, 200, 0xFFA5C9D6);
        }
        // Setting 10 selects the status text and turns it orange when it is 2; setting 11 is
        // divided by 10 before it is passed as the text's argument.
        c.text(font, t("status." + menu.value(10), menu.value(11) / 10), 12, 228,
                GuiColors.text(menu.value(10) == 2 ? 0xFFB25C : 0x68EFF8));
    }
}
