/*
 * Edits a mover's settings on two pages, movement and control, reading each current value from
 * menu.value(key) and sending every change as a LaserSettingsPacket that carries the container id,
 * a numeric key and the new integer as a string. Switching pages stores the page index and calls
 * rebuildWidgets, which reruns init so that only that page's widgets exist. Each numeric row
 * combines minus and plus buttons, a slider, a text field and a confirm button. The fields are
 * kept by key so that containerTick can resync them with server values and keyPressed can route
 * typing to the focused one. Label rows in extractLabels must line up with the rows laid out in
 * init.
 */
package net.draviria.justifylasers.client.screen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.draviria.justifylasers.client.render.GuiColors;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.MoverScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

/** Client editor for the mechanical mover family. */
public final class MoverScreen extends AbstractContainerScreen<MoverScreenHandler> {
    /**
     * Text field for each numeric key on the current page; init clears it, so fields from the
     * other page are neither resynced nor given keystrokes.
     */
    private final Map<Integer, EditBox> fields = new HashMap<>();
    /**
     * 0 shows movement settings and 1 shows control settings; being a field, it survives
     * rebuildWidgets.
     */
    private int page;

    public MoverScreen(MoverScreenHandler handler, Inventory inventory, Component title) {
        // Image is 356 by 254; every widget offset below is relative to leftPos and topPos.
        super(handler, inventory, title, 356, 254);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.mover." + key, args);
    }

    private void send(int id, int value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(
                menu.containerId, id, Integer.toString(value)));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label,
                () -> false, () -> true, action));
    }

    /**
     * Flips 0 and 1 with 1 - value; the label key appends the current value, e.g. "enabled.1".
     * Rows start at y 64 and are 30 pixels apart.
     */
    private void toggle(int row, int key, String label) {
        button(12, 64 + row * 30, 332,
                () -> t(label + "." + menu.value(key)), () -> send(key, 1 - menu.value(key)));
    }

    // Keys 3 and 4 are stored in hundredths, key 5 in ticks (1/20 s).
    private String value(int key, int v) {
        // Display conversion: key 3 stored as 250 shows "2.50", and key 5 stored as 30 ticks shows
        // "1.50". Locale.ROOT forces a dot separator that submit can parse back.
        if (key == 3 || key == 4) {
            return String.format(Locale.ROOT, "%.2f", v * 0.01);
        }
        if (key == 5) {
            return String.format(Locale.ROOT, "%.2f", v * 0.05);
        }
        return Integer.toString(v);
    }

    private void number(int row, int key, int min, int max) {
        // Row layout: minus at x 110, slider from 137, plus at 241, field at 269, confirm at 319;
        // minus and plus clamp to [min, max] before sending.
        int top = 64 + row * 30;
        button(110, top, 22, () -> Component.literal("\u2212"),
                () -> send(key, Math.max(min, menu.value(key) - 1)));
        addRenderableWidget(new TechSlider(leftPos + 137, topPos + top + 3, 99, 16, min, max, 1,
                max > 100, () -> menu.value(key), v -> send(key, v), () -> true));
        button(241, top, 22, () -> Component.literal("+"),
                () -> send(key, Math.min(max, menu.value(key) + 1)));
        EditBox field = new EditBox(font, leftPos + 269, topPos + top + 2, 46, 18, t("label." + key));
        field.setMaxLength(8);
        field.setValue(value(key, menu.value(key)));
        fields.put(key, field);
        addRenderableWidget(field);
        button(319, top, 25, () -> Component.literal("\u2713"), () -> submit(key, field));
    }

    private void submit(int key, EditBox field) {
        try {
            // Accepts a comma as the decimal separator and scales display units back to stored
            // ones, e.g. "1,5" on key 5 gives round(1.5 * 20) = 30 ticks.
            double v = Double.parseDouble(field.getValue().replace(',', '.'));
            if (Double.isFinite(v)) {
                send(key, (int) Math.round(v * (key == 3
                        || key == 4 ? 100
                        : key == 5 ? 20 : 1)));
            }
            // A non-finite value such as "Infinity" is dropped but still unfocuses the field; an
            // unparsable string keeps focus so it can be corrected.
            field.setFocused(false);
        } catch (NumberFormatException ignored) {
            // Invalid number: nothing is sent.
        }
    }

    @Override
    protected void init() {
        super.init();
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
            // Lift movers replace row 0 with one button that shows rail state value 14 and value
            // 15 in hundredths, and sends key 16 with 1. Other movers edit key 3 from 600 for
            // elevators (0 otherwise) up to maxTravel * 100.
            if (menu.kind() == MoverKind.LIFT) {
                button(12, 64, 332,
                        () -> t("rail." + menu.value(14),
                                value(3, menu.value(15))),
                        () -> send(16, 1));
            } else {
                number(0, 3,
                        menu.kind() == MoverKind.ELEVATOR ? 600 : 0, menu.kind().maxTravel * 100);
            }
            number(1, 4, 10, 800);
            number(2, 5, 0, 1_200);
            if (menu.kind() == MoverKind.ARM) {
                number(3, 6, 0, 90);
                number(4, 7, 0, 90);
            }
        } else {
            toggle(0, 1, "enabled");
            // Mode cycles 0 to 4 and wraps through % 5; y 94 is row 1 of the 64 + row * 30 grid.
            button(12, 94, 332, () -> t("mode." + menu.value(2)),
                    () -> send(2,
                            (menu.value(2) + 1) % 5));
            toggle(2, 9, "dual");
            toggle(3, 8, "sounds");
            if (menu.kind() == MoverKind.ARM) {
                // Arm surface sits on row 4 (y 184) and cycles 0 to 2.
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
        // Unfocused fields are rewritten every tick so server-confirmed values appear, while a
        // focused field keeps what the user is typing.
        fields.forEach((k, f) -> {
            if (!f.isFocused()) {
                f.setValue(value(k, menu.value(k)));
            }
        });
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key(); int scan = justifyInput.scancode(); int modifiers = justifyInput.modifiers();
        // A focused field takes every key except Escape, with Enter submitting, and returning true
        // keeps those keys from the container screen's own bindings.
        for (Map.Entry<Integer, EditBox> entry : fields.entrySet()) {
            if (entry.getValue().isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
                if (key == GLFW.GLFW_KEY_ENTER) {
                    submit(entry.getKey(), entry.getValue());
                } else {
                    entry.getValue().keyPressed(new KeyEvent(key, scan, modifiers));
                }
                return true;
            }
        }
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mx, int my, float delta) {
        super.extractRenderState(context, mx, my, delta); extractTooltip(context, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor context) { context.fill(0, 0, this.width, this.height, 0x48050810); }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mx, int my, float delta) { extractBackground(context); renderBg(context, delta, mx, my); }

    protected void renderBg(GuiGraphicsExtractor context, float delta, int mx, int my) {
        context.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        context.fill(leftPos + 8, topPos + 26, leftPos + 348, topPos + 28, 0xFF68EFF8);
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mx, int my) {
        context.centeredText(font, title, 178, 11, 0xFFD6EDF4);
        if (page == 0) {
            int row = 0;
            // Walks keys in row order; non-arm movers stop at key 6. A lift skips the label for
            // key 3 but still advances the row, so keys 4 and 5 land on rows 1 and 2. Each label
            // sits 7 pixels below its row's top.
            for (int key : new int[]{
                    3, 4,
                    5, 6,
                    7}) {
                if (key >= 6 && menu.kind() != MoverKind.ARM) {
                    break;
                }
                if (key == 3 && menu.kind() == MoverKind.LIFT) {
                    row++;
                } else {
                    context.text(font, t("label." + key), 12, 71 + row++ * 30, 0xFFA5C9D6);
                }
            }
        }
        if (page == 0 && menu.kind() == MoverKind.LIFT) {
            context.text(font, t("rail.help.1"), 12, 160, 0xFFA5C9D6);
            context.text(font, t("rail.help.2"), 12, 176, 0xFFA5C9D6);
            context.text(font, t("rail.help.3"), 12, 192, 0xFFA5C9D6);
        } else if (menu.kind() != MoverKind.ARM) {
            context.text(font, t("hint.1"), 12, 187, 0xFFA5C9D6);
            context.text(font, t("hint.2"), 12, 200, 0xFFA5C9D6);
        }
        // Value 10 selects the status text and value 11 / 10 is its argument after integer
        // division (57 gives 5); status 2 draws in orange.
        context.text(font, t("status." + menu.value(10),
                menu.value(11) / 10), 12, 228,
                GuiColors.text(menu.value(10) == 2 ? 0xFFB25C : 0x68EFF8));
    }
}
