/*
 * Edits the full list of PortalConfig options in a local draft array and shows five options per
 * page. Each page is built by init and is rebuilt from scratch when the page changes. Choice
 * options cycle through 0..2, toggles flip between 0 and 1, and numeric options get minus and plus
 * buttons, a text field and a slider. Apply sends every draft value as one comma-joined string.
 * Each tick, containerTick copies the server's values into the draft unless there are local edits
 * against the same revision, and refresh then pushes the draft into unfocused fields. Menu slot
 * COUNT says whether editing is allowed, and slot COUNT+1 carries the revision.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.PortalServerScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class PortalServerScreen extends AbstractContainerScreen<PortalServerScreenHandler> {
    /**
     * Indexed by option ordinal; only the numeric options on the current page have a non-null
     * entry.
     */
    private final EditBox[] fields = new EditBox[PortalConfig.Option.values().length];
    /**
     * Holds scaled integer values, the same units that min, max and defaults use and that parse
     * returns.
     */
    private final int[] draft = new int[PortalConfig.Option.values().length];
    /**
     * Marks local edits that containerTick must not overwrite until the server's revision changes.
     */
    private boolean dirty;
    private boolean updating;
    private int page;
    private int revision = -1;

    public PortalServerScreen(PortalServerScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 390, 236);
    }

    private Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.server." + key, args);
    }

    private boolean editable() {
        return menu.value(PortalServerScreenHandler.COUNT) != 0;
    }

    private void button(int px, int py, int width, Supplier<Component> text, BooleanSupplier enabled, Runnable action) {
        addRenderableWidget(new TechTextButton(
                leftPos + px, topPos + py, width, 22, text, () -> false, enabled, action));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every page change, so the previous page's fields must be dropped;
        // otherwise valid and refresh would still act on them.
        Arrays.fill(fields, null);
        // Five options per page.
        for (int row = 0; row < 5; row++) {
            int k = page * 5 + row;
            if (k >= draft.length) {
                break;
            }
            PortalConfig.Option o = PortalConfig.Option.values()[k];
            int yy = 40 + row * 31;
            if (o.choice()) {
                button(189, yy, 188, () -> t("surface." + draft[k]), this::editable, () -> {
                    // Cycles 0, 1, 2 and back to 0.
                    draft[k] = (draft[k] + 1) % 3;
                    dirty = true;
                });
            } else if (o.toggle()) {
                button(280, yy, 97, () -> t(draft[k] != 0 ? "on" : "off"), this::editable, () -> {
                    draft[k] = 1 - draft[k];
                    dirty = true;
                });
            } else {
                // Minus
                button(260, yy, 20, () -> Component.literal("\u2212"), this::editable,
                        () -> change(k, draft[k] - 1));
                // Plus
                button(357, yy, 20, () -> Component.literal("+"), this::editable,
                        () -> change(k, draft[k] + 1));
                EditBox f = new EditBox(font, leftPos + 288, topPos + yy + 6, 65, 14, t(o.key));
                fields[k] = f;
                f.setMaxLength(12);
                f.setBordered(false);
                // Any edit marks the draft dirty, even invalid text. On bad text the draft keeps
                // its last good value and the red colour flags the field, while valid() disables
                // apply and page changes.
                f.setResponder(s -> {
                    if (updating) {
                        return;
                    }
                    dirty = true;
                    try {
                        int n = parse(o, s);
                        draft[k] = n;
                        f.setTextColor(0xFFD6EDF4);
                    } catch (IllegalArgumentException e) {
                        f.setTextColor(0xFFFF6268);
                    }
                });
                addRenderableWidget(f);
                addRenderableWidget(new TechSlider(leftPos + 12, topPos + yy + 15, 239, 11,
                        o.min, o.max, 1, o.max - o.min > 1000, () -> draft[k],
                        n -> change(k, n), this::editable));
            }
        }
        button(12, 210, 52, () -> Component.literal("<"), () -> page > 0 && valid(), () -> {
            page--;
            rebuild();
        });
        // Enabled only while another page exists: with 12 options, page 2 gives 15 < 12, which is
        // false.
        button(69, 210, 52, () -> Component.literal(">"), () -> (page + 1) * 5 < draft.length
                && valid(), () -> {
            page++;
            rebuild();
        });
        button(130, 210, 84, () -> t("reset"), this::editable, () -> {
            for (PortalConfig.Option o : PortalConfig.Option.values()) {
                draft[o.ordinal()] = o.defaults;
            }
            dirty = true;
            // Clearing focus first lets refresh overwrite every field, including the one being
            // edited.
            setFocused(null);
            refresh();
        });
        // Sends id 0 with all options in ordinal order, for example "3,1,250". The dirty flag is
        // left set until a new revision arrives.
        button(219, 210, 80, () -> t("apply"), () -> editable() && dirty && valid(), () -> ClientPlatform.sendSettings(
                new LaserSettingsPacket(menu.containerId, 0,
                        Arrays.stream(draft).mapToObj(Integer::toString).collect(Collectors.joining(",")))));
        button(304, 210, 74, () -> Component.translatable("gui.done"), () -> true, this::onClose);
        refresh();
    }

    private void change(int k, int value) {
        PortalConfig.Option o = PortalConfig.Option.values()[k];
        // Clamps to the option's range and writes formatted text; with scale 100, a draft of 250
        // is shown as "2.50". The updating flag stops the responder from parsing that text again.
        draft[k] = Math.max(o.min, Math.min(o.max, value));
        dirty = true;
        updating = true;
        if (fields[k] != null) {
            fields[k].setValue(o.scale == 1 ? Integer.toString(draft[k])
                    : String.format(Locale.ROOT, "%.2f", draft[k] / (double) o.scale));
            fields[k].setTextColor(0xFFD6EDF4);
        }
        updating = false;
    }

    private static int parse(PortalConfig.Option o, String text) {
        // Accepts a comma as the decimal separator and scales to the stored unit. With scale 100,
        // "2,5" gives 250, while "2.505" gives 250.5 and is rejected as not whole.
        double d = Double.parseDouble(text.replace(',', '.')) * o.scale;
        if (!Double.isFinite(d) || Math.abs(d - Math.rint(d)) > 0.0001 || d < o.min || d > o.max) {
            throw new IllegalArgumentException();
        }
        return (int) Math.round(d);
    }

    private boolean valid() {
        // Only the current page's fields are checked, because the other entries are null.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                try {
                    parse(PortalConfig.Option.values()[i], fields[i].getValue());
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
        }
        return true;
    }

    private void rebuild() {
        setFocused(null);
        clearWidgets();
        init();
    }

    private void refresh() {
        updating = true;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                PortalConfig.Option o = PortalConfig.Option.values()[i];
                // Editability is reapplied on every tick, so a change in the server's permission
                // slot takes effect without rebuilding the page.
                fields[i].setEditable(editable());
                if (!fields[i].isFocused()) {
                    fields[i].setValue(o.scale == 1 ? Integer.toString(draft[i])
                            : String.format(Locale.ROOT, "%.2f", draft[i] / (double) o.scale));
                    fields[i].setTextColor(0xFFD6EDF4);
                }
            }
        }
        updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Take server values unless there are local edits for the current revision.
        int received = menu.value(PortalServerScreenHandler.COUNT + 1);
        // A new revision, such as the one following an apply, replaces the draft and discards
        // unapplied edits.
        if (!dirty || received != revision) {
            for (int i = 0; i < draft.length; i++) {
                draft[i] = menu.value(i);
            }
            dirty = false;
            revision = received;
        }
        refresh();
    }

    @Override
    public boolean keyPressed(KeyEvent justifyInput) {
        int key = justifyInput.key(), scan = justifyInput.scancode(), mod = justifyInput.modifiers();
        for (EditBox f : fields) {
            // While a field has focus, it receives every key except Escape and the method returns
            // true, so super never acts on typed keys; Enter only drops focus.
            if (f != null && f.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
                if (key == GLFW.GLFW_KEY_ENTER) {
                    f.setFocused(false);
                    return true;
                }
                f.keyPressed(new KeyEvent(key, scan, mod));
                return true;
            }
        }
        return super.keyPressed(new KeyEvent(key, scan, mod));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        super.extractRenderState(graphics, mx, my, delta);
        this.extractTooltip(graphics, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, this.width, this.height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mx, int my) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        // The loop draws frames only behind the text fields of numeric options, matching the field
        // position set in init.
        for (int row = 0; row < 5; row++) {
            int k = page * 5 + row;
            if (k >= draft.length || PortalConfig.Option.values()[k].toggle()
                    || PortalConfig.Option.values()[k].choice()) {
                continue;
            }
            PoweredLaserEmitterScreen.panel(graphics, leftPos + 284, topPos + 40 + row * 31, 70, 22, false);
        }
        graphics.fill(leftPos + 8, topPos + 27, leftPos + imageWidth - 8, topPos + 29, 0xFF68EFF8);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
        graphics.centeredText(font, title, imageWidth / 2, 11, 0xFFD6EDF4);
        for (int row = 0; row < 5; row++) {
            int k = page * 5 + row;
            if (k >= draft.length) {
                break;
            }
            Component label = t(PortalConfig.Option.values()[k].key);
            // Shrink labels that would overlap the controls.
            float scale = Math.min(1f, (PortalConfig.Option.values()[k].choice() ? 172f : 239f)
                    / Math.max(1, font.width(label)));
            graphics.pose().pushMatrix();
            graphics.pose().translate(12f, 43 + row * 31);
            graphics.pose().scale(scale, scale);
            graphics.text(font, label, 0, 0, 0xFFA5C9D6);
            graphics.pose().popMatrix();
        }
        graphics.text(font, t(editable() ? "live" : "readonly"), 12, 195, 0xFF68EFF8);
        // page + 1 is added before the string joins, and (length + 4) / 5 rounds the page count
        // up, so 12 options on the first page shows "1 / 3".
        graphics.text(font, Component.literal(page + 1 + " / " + ((draft.length + 4) / 5)), 340, 195, 0xFFA5C9D6);
    }
}
