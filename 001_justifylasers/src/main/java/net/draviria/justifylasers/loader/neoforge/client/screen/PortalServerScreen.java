/*
 * A container screen for viewing and editing the portal options held by the menu, five options per
 * page, working on a local int array called draft. Each tick it reloads draft from the menu's
 * synced values, except when the player has unsaved edits and the synced revision has not changed.
 * Buttons, sliders and text fields all write into draft, mostly through change. Apply sends draft
 * as comma-separated integers in a settings packet. Paging rebuilds every widget through init, so
 * fields only holds the current page's text boxes.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.PortalServerScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PortalServerScreen extends AbstractContainerScreen<PortalServerScreenHandler> {
    /**
     * Indexed by option ordinal; an entry is null when its option is off the current page or is a
     * toggle or choice option.
     */
    private final EditBox[] fields = new EditBox[PortalConfig.Option.values().length];
    private final int[] draft = new int[PortalConfig.Option.values().length];
    private boolean dirty;
    /**
     * Set while the screen writes field text itself, so the responder ignores those writes and
     * does not mark the draft dirty.
     */
    private boolean updating;
    private int page;
    /**
     * Revision of the values last copied into draft; containerTick compares it with the revision
     * slot.
     */
    private int revision = -1;

    public PortalServerScreen(PortalServerScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 390, 236);
    }

    private Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.server." + key, args);
    }

    /**
     * The slot at COUNT acts as an edit flag; every editing control uses this as its enabled
     * condition.
     */
    private boolean editable() {
        return menu.value(PortalServerScreenHandler.COUNT) != 0;
    }

    private void button(int px, int py, int width, Supplier<Component> text, BooleanSupplier enabled, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + px, topPos + py, width, 22, text, () -> false, enabled, action));
    }

    @Override
    protected void init() {
        super.init();
        // Clears the previous page's boxes so valid and refresh only see fields that exist now.
        Arrays.fill(fields, null);
        for (int row = 0; row < 5; row++) {
            // Option index for this row, e.g. page 2 row 3 gives option 13.
            int k = page * 5 + row;
            if (k >= draft.length) {
                break;
            }
            PortalConfig.Option o = PortalConfig.Option.values()[k];
            int yy = 40 + row * 31;
            if (o.choice()) {
                button(189, yy, 188, () -> t("surface." + draft[k]), this::editable, () -> {
                    // Cycles the surface value 0, 1, 2, 0.
                    draft[k] = (draft[k] + 1) % 3;
                    dirty = true;
                });
            } else if (o.toggle()) {
                button(280, yy, 97, () -> t(draft[k] != 0 ? "on" : "off"), this::editable, () -> {
                    draft[k] = 1 - draft[k];
                    dirty = true;
                });
            } else {
                button(260, yy, 20, () -> Component.literal("\u2212"), this::editable, () -> change(k, draft[k] - 1));
                button(357, yy, 20, () -> Component.literal("+"), this::editable, () -> change(k, draft[k] + 1));
                EditBox f = new EditBox(font, leftPos + 288, topPos + yy + 6, 65, 14, t(o.key));
                fields[k] = f;
                f.setMaxLength(12);
                f.setBordered(false);
                // Typed text updates draft only when it parses; otherwise draft keeps its last
                // good value and the text turns red.
                f.setResponder(s -> {
                    if (updating) {
                        return;
                    }
                    dirty = true;
                    try {
                        int n = parse(o, s);
                        draft[k] = n;
                        f.setTextColor(0xffd6edf4);
                    } catch (IllegalArgumentException e) {
                        f.setTextColor(0xffff6268);
                    }
                });
                addRenderableWidget(f);
                // The boolean is set when the range spans more than 1000 steps.
                addRenderableWidget(new TechSlider(leftPos + 12, topPos + yy + 15, 239, 11, o.min, o.max, 1,
                    o.max - o.min > 1000, () -> draft[k], n -> change(k, n), this::editable));
            }
        }
        // Paging needs every visible field to be valid, because the rebuild refreshes new boxes
        // from draft and invalid text would be lost.
        button(12, 210, 52, () -> Component.literal("<"), () -> page > 0 && valid(), () -> {
            page--;
            rebuild();
        });
        button(69, 210, 52, () -> Component.literal(">"), () -> (page + 1) * 5 < draft.length && valid(), () -> {
            page++;
            rebuild();
        });
        button(130, 210, 84, () -> t("reset"), this::editable, () -> {
            // Resets every option, including those on other pages.
            for (PortalConfig.Option o : PortalConfig.Option.values()) {
                draft[o.ordinal()] = o.defaults;
            }
            dirty = true;
            // Drops focus so refresh rewrites the focused field too, since refresh skips focused
            // boxes.
            setFocused(null);
            refresh();
        });
        // Values go in ordinal order, e.g. a draft of {3, 0, 150} is sent as "3,0,150".
        button(219, 210, 80, () -> t("apply"), () -> editable() && dirty && valid(),
            () -> ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, 0,
                Arrays.stream(draft).mapToObj(Integer::toString).collect(Collectors.joining(",")))));
        button(304, 210, 74, () -> Component.translatable("gui.done"), () -> true, this::onClose);
        refresh();
    }

    private void change(int k, int value) {
        PortalConfig.Option o = PortalConfig.Option.values()[k];
        // Clamps to the option range, e.g. min 0, max 10 and value 12 give 10.
        draft[k] = Math.max(o.min, Math.min(o.max, value));
        dirty = true;
        updating = true;
        if (fields[k] != null) {
            // Scaled options show two decimals, e.g. scale 100 and draft 150 show "1.50".
            fields[k].setValue(o.scale == 1 ? Integer.toString(draft[k]) : String.format(Locale.ROOT, "%.2f", draft[k] / (double) o.scale));
            fields[k].setTextColor(0xffd6edf4);
        }
        updating = false;
    }

    private static int parse(PortalConfig.Option o, String text) {
        // A comma counts as a decimal point, so "1,5" with scale 100 gives 150. Unparseable text
        // throws NumberFormatException, which the callers' IllegalArgumentException catch also
        // handles.
        double d = Double.parseDouble(text.replace(',', '.')) * o.scale;
        // Rejects values that are not finite, not whole after scaling (within 0.0001) or outside
        // min..max; e.g. "1.234" at scale 100 is 123.4 and fails.
        if (!Double.isFinite(d) || Math.abs(d - Math.rint(d)) > 0.0001 || d < o.min || d > o.max) {
            throw new IllegalArgumentException();
        }
        return (int) Math.round(d);
    }

    /**
     * Only checks the text boxes on the current page; draft values for other options come from
     * clamped or synced input.
     */
    private boolean valid() {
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
        // Widgets must be cleared before init, or the old page's widgets would stay alongside the
        // new ones.
        clearWidgets();
        init();
    }

    private void refresh() {
        updating = true;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                PortalConfig.Option o = PortalConfig.Option.values()[i];
                fields[i].setEditable(editable());
                // A focused box is left alone so the refresh on every tick does not overwrite what
                // the player is typing.
                if (!fields[i].isFocused()) {
                    fields[i].setValue(o.scale == 1 ? Integer.toString(draft[i]) : String.format(Locale.ROOT, "%.2f", draft[i] / (double) o.scale));
                    fields[i].setTextColor(0xffd6edf4);
                }
            }
        }
        updating = false;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Slots 0 to COUNT-1 hold the option values and slot COUNT+1 holds the revision.
        int received = menu.value(PortalServerScreenHandler.COUNT + 1);
        // Local edits survive ticks until the revision changes, e.g. after the server accepts an
        // apply; the draft is then replaced and dirty is cleared.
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
        int key = justifyInput.key();
        int scan = justifyInput.scancode();
        int mod = justifyInput.modifiers();
        // While a field has focus, every key except 256 and 257 goes to that field and is
        // consumed, so screen key bindings do not fire while typing.
        for (EditBox f : fields) {
            if (f != null && f.isFocused()) {
                if (key == 256) {
                    break;
                }
                if (key == 257) {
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
    public void extractRenderState(GuiGraphicsExtractor c, int mx, int my, float delta) {
        super.extractRenderState(c, mx, my, delta);
        extractTooltip(c, mx, my);
    }

    public void extractBackground(GuiGraphicsExtractor c) {
        // Dims the whole screen behind the panel.
        c.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor c, int mx, int my, float delta) {
        extractBackground(c);
        renderBg(c, delta, mx, my);
    }

    protected void renderBg(GuiGraphicsExtractor c, float d, int mx, int my) {
        c.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xf0071520);
        PoweredLaserEmitterScreen.panel(c, leftPos, topPos, imageWidth, imageHeight, false);
        for (int row = 0; row < 5; row++) {
            int k = page * 5 + row;
            // Draws the inset box behind the text field, only on numeric rows.
            if (k < draft.length && !PortalConfig.Option.values()[k].toggle() && !PortalConfig.Option.values()[k].choice()) {
                PoweredLaserEmitterScreen.panel(c, leftPos + 284, topPos + 40 + row * 31, 70, 22, false);
            }
        }
        c.fill(leftPos + 8, topPos + 27, leftPos + 382, topPos + 29, 0xff68eff8);
    }

    protected void extractLabels(GuiGraphicsExtractor c, int mx, int my) {
        c.centeredText(font, title, 195, 11, 0xffd6edf4);
        for (int row = 0; row < 5; row++) {
            int k = page * 5 + row;
            if (k < draft.length) {
                Component label = t(PortalConfig.Option.values()[k].key);
                // Shrinks labels that are too wide, never enlarges them: 172 px is allowed on
                // choice rows and 239 px otherwise, e.g. a 300 px label gets scale 239/300 ≈ 0.80.
                float scale = Math.min(1, (PortalConfig.Option.values()[k].choice() ? 172 : 239.0f) / Math.max(1, font.width(label)));
                c.pose().pushMatrix();
                c.pose().translate(12, 43 + row * 31);
                c.pose().scale(scale, scale);
                c.text(font, label, 0, 0, 0xffa5c9d6);
                c.pose().popMatrix();
            }
        }
        c.text(font, t(editable() ? "live" : "readonly"), 12, 195, 0xff68eff8);
        // The page count rounds up, e.g. 12 options give (12 + 4) / 5 = 3 pages.
        c.text(font, Component.literal((page + 1) + " / " + ((draft.length + 4) / 5)), 340, 195, 0xffa5c9d6);
    }
}
