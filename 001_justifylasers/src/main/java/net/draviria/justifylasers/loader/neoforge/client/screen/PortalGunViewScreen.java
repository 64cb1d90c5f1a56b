/*
 * Client screen for tuning how the held portal gun looks in first person. It offers a model
 * toggle, a row of view presets, three page tabs and, per page, sliders paired with number fields
 * that edit the pose in ClientSettings. Every button action changes settings and then calls
 * rebuild, which recreates all widgets from current settings and the current page, so labels and
 * values stay in step. Each slider and its text field write the same pose value and update each
 * other, with a flag that stops the echo. Closing saves the settings, and a failed save shows a
 * warning and needs a second close.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.render.GuiColors;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PortalGunViewScreen extends Screen {
    private final Screen parent;
    /**
     * Tab index: 0 builds the lens rows, 1 the position rows and any other value the rotation
     * rows; being a field, it survives rebuild.
     */
    private int page;
    private int panelWidth;
    private int panelBottom;
    /**
     * Set by a failed save in onClose; it switches the status line to the warning and lets the
     * next close leave.
     */
    private boolean saveFailed;

    public PortalGunViewScreen(final Screen parent) {
        super(label("title"));
        this.parent = parent;
    }

    private static Component label(final String key) {
        return Component.translatable("gui.justifylasers.client.gun_view." + key);
    }

    @Override
    protected void init() {
        // The panel is capped at 248 px and shrinks on narrow windows to leave a 16 px margin,
        // e.g. width 200 gives 184.
        panelWidth = Math.min(248, width - 16);
        panelBottom = Math.min(height - 4, 276);
        final ClientSettings settings = ClientSettings.get();
        button(12, 26, panelWidth - 12, modelText(), () -> {
            settings.portalGunModel = settings.portalGunModel == ClientSettings.PortalGunModel.REALISTIC
                ? ClientSettings.PortalGunModel.DEFAULT : ClientSettings.PortalGunModel.REALISTIC;
            rebuild();
        });
        final ClientSettings.PortalGunView[] views = ClientSettings.PortalGunView.values();
        // The preset and tab rows split the panel into three columns; at panelWidth 248, third is
        // 78 and each button is 76 wide, leaving a 2 px gap.
        final int third = (panelWidth - 12) / 3;
        for (int i = 0; i < views.length; i++) {
            final ClientSettings.PortalGunView view = views[i];
            final ViewButton button = button(12 + i * third, 47, third - 2,
                Component.translatable("gui.justifylasers.client.portal_view." + view.name().toLowerCase(Locale.ROOT)), () -> {
                    settings.portalGunView(view);
                    rebuild();
                });
            button.setTooltip(Tooltip.create(label("preset." + view.name().toLowerCase(Locale.ROOT))));
            // The supplier is read when the button draws, so the highlight follows the stored view
            // rather than the button last pressed.
            button.selected = () -> settings.portalGunView() == view;
        }
        final String[] pages = {"lens", "position", "rotation"};
        for (int i = 0; i < pages.length; i++) {
            final int selected = i;
            button(12 + i * third, 69, third - 2, label(pages[i]), () -> {
                page = selected;
                rebuild();
            }).selected = () -> page == selected;
        }
        if (page == 0) {
            value(0, "fov", 30.0D, 110.0D, 1.0D, p -> p.fov, (p, v) -> p.fov = v);
            value(1, "scale", 0.35D, 2.0D, 0.01D, p -> p.scale, (p, v) -> p.scale = v);
        } else if (page == 1) {
            value(0, "x", -0.75D, 0.75D, 0.005D, p -> p.x, (p, v) -> p.x = v);
            value(1, "y", -0.75D, 0.75D, 0.005D, p -> p.y, (p, v) -> p.y = v);
            value(2, "z", -0.5D, 0.5D, 0.005D, p -> p.z, (p, v) -> p.z = v);
        } else {
            value(0, "pitch", -60.0D, 60.0D, 1.0D, p -> p.pitch, (p, v) -> p.pitch = v);
            value(1, "yaw", -60.0D, 60.0D, 1.0D, p -> p.yaw, (p, v) -> p.yaw = v);
            value(2, "roll", -60.0D, 60.0D, 1.0D, p -> p.roll, (p, v) -> p.roll = v);
        }
        // Reset and Done share the bottom row in two halves with a 2 px gap; rebuild after reset
        // makes the slider rows reread the restored pose.
        button(12, panelBottom - 23, (panelWidth - 14) / 2, label("reset"), () -> {
            settings.resetPortalGunPose();
            rebuild();
        });
        button(13 + (panelWidth - 14) / 2, panelBottom - 23, (panelWidth - 14) / 2,
            Component.translatable("gui.done"), this::onClose);
    }

    private Component modelText() {
        return Component.translatable("gui.justifylasers.client.portal_model").copy()
            .append(": " + (ClientSettings.get().portalGunModel == ClientSettings.PortalGunModel.REALISTIC
                ? "Realistic" : "Default"));
    }

    private ViewButton button(
        final int x,
        final int y,
        final int width,
        final Component text,
        final Runnable action
    ) {
        return addRenderableWidget(new ViewButton(x, y, width, text, action));
    }

    /**
     * Button drawn in TechGui style whose selected supplier marks the active preset or page tab.
     */
    private final class ViewButton extends Button {
        private BooleanSupplier selected = () -> false;

        ViewButton(final int x, final int y, final int width, final Component text, final Runnable action) {
            super(x, y, width, 18, text, b -> action.run(), DEFAULT_NARRATION);
        }

        public void renderButton(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
            extractWidgetRenderState(context, mouseX, mouseY, delta);
        }

        public void extractContents(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
            TechGui.button(context, getX(), getY(), getWidth(), getHeight(),
                TechGui.State.of(active, false, isHovered(), isFocused(), selected.getAsBoolean()), false);
            context.centeredText(font, getMessage(), getX() + getWidth() / 2,
                getY() + 5, GuiColors.text(active ? 0xE7F4FC : 0x6D8A98));
        }
    }

    /**
     * Clearing first keeps init from stacking a second copy of every widget; init then reads fresh
     * settings.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    private void value(
        final int row,
        final String key,
        final double min,
        final double max,
        final double step,
        final ToDoubleFunction<ClientSettings.PortalGunPose> read,
        final BiConsumer<ClientSettings.PortalGunPose, Double> write
    ) {
        // Rows are spaced 33 px from y 102, so row 2 sits at 168.
        final int y = 102 + row * 33;
        final int fieldWidth = 53;
        final double initial = read.applyAsDouble(ClientSettings.get().portalGunPose());
        // The field is right-aligned to the panel edge, and the slider takes the width left of it.
        final EditBox input = new EditBox(font, 12 + panelWidth - 14 - fieldWidth, y,
            fieldWidth, 18, label(key));
        input.setMaxLength(12);
        input.setValue(format(initial, step));
        // The slider's start position is the value normalised to 0..1, e.g. fov 70 in 30..110
        // gives 0.5.
        final AbstractSliderButton slider = new AbstractSliderButton(12, y, panelWidth - 18 - fieldWidth, 18,
            Component.empty(), (initial - min) / (max - min)) {
            // True while applyValue writes into the field, so the field's responder skips that
            // self-made change.
            private boolean synchronizing;

            {
                setMessage(label(key).copy().append(": " + format(initial, step)));
                // Set in the initializer because the responder is this slider's own typed method.
                input.setResponder(this::typed);
            }

            private double selected() {
                // Maps the 0..1 knob position back to the range, snaps it to the nearest step and
                // clamps it; e.g. fov at 0.5 gives 30 + round(0.5 × 80 / 1) × 1 = 70.
                return Math.max(min, Math.min(max, min + Math.round(value * (max - min) / step) * step));
            }

            @Override
            protected void updateMessage() {
                setMessage(label(key).copy().append(": " + format(selected(), step)));
            }

            @Override
            protected void applyValue() {
                // Dragging writes the snapped value through editPortalGunPose, then mirrors it
                // into the field and clears any red error colour.
                write.accept(ClientSettings.get().editPortalGunPose(), selected());
                synchronizing = true;
                input.setValue(format(selected(), step));
                input.setTextColor(0xFFE7F4FC);
                synchronizing = false;
            }

            // Commas count as decimal points; unparsable, non-finite or out-of-range text only
            // turns the field red and writes nothing.
            private void typed(final String text) {
                if (synchronizing) {
                    return;
                }
                try {
                    final double number = Double.parseDouble(text.replace(',', '.'));
                    if (!Double.isFinite(number) || number < min || number > max) {
                        // Range failures are thrown so they share the parse-error handling below.
                        throw new NumberFormatException();
                    }
                    write.accept(ClientSettings.get().editPortalGunPose(), number);
                    // Moving the knob by assigning value does not run applyValue, so the typed
                    // number is stored as entered rather than snapped to the step.
                    value = (number - min) / (max - min);
                    setMessage(label(key).copy().append(": " + format(number, step)));
                    input.setTextColor(0xFFE7F4FC);
                } catch (final NumberFormatException invalid) {
                    input.setTextColor(0xFFFF7878);
                }
            }

            public void renderButton(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
                extractWidgetRenderState(context, mouseX, mouseY, delta);
            }

            public void extractWidgetRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
                TechGui.slider(context, getX(), getY(), getWidth(), getHeight(), value,
                    TechGui.State.of(active, false, isHovered(), isFocused(), false), false);
                context.centeredText(font, getMessage(), getX() + getWidth() / 2,
                    getY() + 5, 0xFFE7F4FC);
            }
        };
        final Tooltip tooltip = Tooltip.create(label(key + ".tooltip"));
        slider.setTooltip(tooltip);
        input.setTooltip(tooltip);
        addRenderableWidget(slider);
        addRenderableWidget(input);
    }

    /**
     * The number of decimals comes from the step: 1 or more gives one, 0.01 or more gives two and
     * smaller steps give three, so step 0.005 shows 0.125 as "0.125".
     */
    private static String format(final double value, final double step) {
        return String.format(Locale.ROOT, step >= 1.0D ? "%.1f" : step >= 0.01D ? "%.2f" : "%.3f", value);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    /**
     * Draws the panel, its top accent bar, the underlines under the active preset and tab, and a
     * status line, using the same column math as init.
     */
    public void extractBackground(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
        context.fill(6, 4, panelWidth + 6, panelBottom, 0xEC161C24);
        context.fill(6, 4, panelWidth + 6, 6, 0xFF52C9DF);
        context.centeredText(font, title, 6 + panelWidth / 2, 12, 0xFFE7F4FC);
        final ClientSettings.PortalGunView view = ClientSettings.get().portalGunView();
        final int third = (panelWidth - 12) / 3;
        // Each underline runs from its column start to 2 px before the next column, matching the
        // buttons' third − 2 width.
        context.fill(12 + view.ordinal() * third, 66, 10 + (view.ordinal() + 1) * third, 68, 0xFF52C9DF);
        context.fill(12 + page * third, 88, 10 + (page + 1) * third, 90, 0xFF52C9DF);
        // The status reads "live" only with a portal gun in either hand and a first-person camera;
        // otherwise it asks the player to hold the gun.
        final boolean held = minecraft.player != null
            && (minecraft.player.getMainHandItem().getItem() instanceof PortalGunItem
                || minecraft.player.getOffhandItem().getItem() instanceof PortalGunItem)
            && minecraft.options.getCameraType().isFirstPerson();
        context.text(font, label(saveFailed ? "save_failed" : held ? "live" : "hold_gun"), 12, panelBottom - 39,
            GuiColors.text(saveFailed ? 0xFF7878 : 0x91A2B0));
    }

    // The first failed save keeps the screen open so the warning is shown; a second close leaves anyway.
    @Override
    public void onClose() {
        if (ClientSettings.save() || saveFailed) {
            minecraft.gui.setScreen(parent);
        } else {
            saveFailed = true;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
