/*
 * Client-side screen for editing the portal gun's first-person model, view preset and pose, all
 * held in the shared ClientSettings instance. init builds the whole layout from the current
 * settings. Any click that changes what is shown calls rebuild, which clears the widgets and runs
 * init again, so only the page field carries the chosen tab across rebuilds. Each numeric row
 * pairs a slider with a text box; both write into the editable pose and keep each other in step.
 * Closing saves the settings and returns to the parent screen.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PortalGunViewScreen extends Screen {
    private final Screen parent;
    /**
     * Tab index: 0 builds the lens rows, 1 the position rows, and any other value the rotation
     * rows.
     */
    private int page;
    private int panelWidth;
    private int panelBottom;
    /**
     * Set after the first failed save; it switches the status line to the warning and lets the
     * next close leave.
     */
    private boolean saveFailed;

    public PortalGunViewScreen(Screen parent) {
        super(label("title"));
        this.parent = parent;
    }

    private static Component label(String key) {
        return Component.translatable("gui.justifylasers.client.gun_view." + key);
    }

    @Override
    protected void init() {
        // The panel is capped at 248 pixels and keeps an 8-pixel margin on narrow windows, so a
        // width of 200 gives 184.
        panelWidth = Math.min(248, width - 16);
        panelBottom = Math.min(height - 4, 276);
        ClientSettings settings = ClientSettings.get();
        button(12, 26, panelWidth - 12, modelText(), () -> {
            settings.portalGunModel = settings.portalGunModel == ClientSettings.PortalGunModel.REALISTIC
                    ? ClientSettings.PortalGunModel.DEFAULT : ClientSettings.PortalGunModel.REALISTIC;
            rebuild();
        });
        ClientSettings.PortalGunView[] views = ClientSettings.PortalGunView.values();
        // Splits the inner width into three columns; with panelWidth 248 this is 236 / 3 = 78, and
        // each button is 76 wide to leave a 2-pixel gap.
        int third = (panelWidth - 12) / 3;
        for (int i = 0; i < views.length; i++) {
            ClientSettings.PortalGunView view = views[i];
            ViewButton button = button(12 + i * third, 47, third - 2, Component.translatable("gui.justifylasers.client.portal_view." + view.name().toLowerCase(Locale.ROOT)), () -> {
                settings.portalGunView(view);
                rebuild();
            });
            button.setTooltip(Tooltip.create(label("preset." + view.name().toLowerCase(Locale.ROOT))));
            // The supplier reads the setting at draw time, so the highlight follows the current
            // preset without a rebuild.
            button.selected = () -> settings.portalGunView() == view;
        }
        String[] pages = {"lens", "position", "rotation"};
        for (int i = 0; i < pages.length; i++) {
            // Copies the loop index into a local that the lambdas can capture.
            int selected = i;
            button(12 + i * third, 69, third - 2, label(pages[i]), () -> { page = selected; rebuild(); })
                    .selected = () -> page == selected;
        }
        // Only the current tab's rows are created, so switching tabs must rebuild.
        if (page == 0) {
            value(0, "fov", 30, 110, 1, p -> p.fov, (p, v) -> p.fov = v);
            value(1, "scale", 0.35, 2.0, 0.01, p -> p.scale, (p, v) -> p.scale = v);
        } else if (page == 1) {
            value(0, "x", -0.75, 0.75, 0.005, p -> p.x, (p, v) -> p.x = v);
            value(1, "y", -0.75, 0.75, 0.005, p -> p.y, (p, v) -> p.y = v);
            value(2, "z", -0.5, 0.5, 0.005, p -> p.z, (p, v) -> p.z = v);
        } else {
            value(0, "pitch", -60, 60, 1, p -> p.pitch, (p, v) -> p.pitch = v);
            value(1, "yaw", -60, 60, 1, p -> p.yaw, (p, v) -> p.yaw = v);
            value(2, "roll", -60, 60, 1, p -> p.roll, (p, v) -> p.roll = v);
        }
        // Reset and Done share the bottom row; at width 248 each is (248 - 14) / 2 = 117 wide, and
        // Done starts at x 130.
        button(12, panelBottom - 23, (panelWidth - 14) / 2, label("reset"), () -> {
            settings.resetPortalGunPose();
            rebuild();
        });
        button(13 + (panelWidth - 14) / 2, panelBottom - 23, (panelWidth - 14) / 2, Component.translatable("gui.done"), this::onClose);
    }

    /**
     * The model name after the colon is a fixed English word, not a translation key.
     */
    private Component modelText() {
        return Component.translatable("gui.justifylasers.client.portal_model").copy()
                .append(": " + (ClientSettings.get().portalGunModel
                        == ClientSettings.PortalGunModel.REALISTIC ? "Realistic" : "Default"));
    }

    private ViewButton button(int x, int y, int width, Component text, Runnable action) {
        return addRenderableWidget(new ViewButton(x, y, width, text, action));
    }

    private final class ViewButton extends Button {
        private BooleanSupplier selected = () -> false;

        ViewButton(int x, int y, int width, Component text, Runnable action) {
            super(x, y, width, 18, text, b -> action.run(), DEFAULT_NARRATION);
        }

        public void renderButton(GuiGraphics context, int mouseX, int mouseY, float delta) {
            renderWidget(context, mouseX, mouseY, delta);
        }

        @Override
        public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
            // selected.getAsBoolean() is evaluated each frame, so the highlight reflects the live
            // setting.
            TechGui.button(context, getX(), getY(), getWidth(), getHeight(),
                    TechGui.State.of(active, false, isHovered(), isFocused(), selected.getAsBoolean()), false);
            context.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                    getY() + 5, active ? 0xe7f4fc : 0x6d8a98);
        }
    }

    /**
     * Clearing first stops init from adding a second copy of every widget.
     */
    private void rebuild() {
        clearWidgets();
        init();
    }

    private void value(int row, String key, double min, double max, double step,
            ToDoubleFunction<ClientSettings.PortalGunPose> read,
            BiConsumer<ClientSettings.PortalGunPose, Double> write) {
        // Rows start at y 102 and are 33 pixels apart.
        int y = 102 + row * 33;
        int fieldWidth = 53;
        double initial = read.applyAsDouble(ClientSettings.get().portalGunPose());
        // The text box sits at the panel's right edge (x = panelWidth - 55); the slider ends 4
        // pixels before it.
        EditBox input = new EditBox(font, 12 + panelWidth - 14 - fieldWidth, y,
                fieldWidth, 18, label(key));
        input.setMaxLength(12);
        input.setValue(format(initial, step));
        // The starting fraction maps the stored value into 0..1; a field of view of 70 gives (70 -
        // 30) / 80 = 0.5.
        AbstractSliderButton slider = new AbstractSliderButton(12, y, panelWidth - 18 - fieldWidth,
                18, Component.empty(), (initial - min) / (max - min)) {
            // True while applyValue writes into the text box, so the box's responder does not
            // handle that write as typing.
            private boolean synchronizing;

            {
                setMessage(label(key).copy().append(": " + format(initial, step)));
                // The initializer hooks the text box to this slider, so typed text goes through
                // typed below.
                input.setResponder(this::typed);
            }

            // Slider position snapped to the nearest step and clamped to the range.
            private double selected() {
                // Example: scale with value 0.5 gives 0.5 * 1.65 / 0.01 = 82.5, which rounds to 83
                // steps, or 0.35 + 0.83 = 1.18.
                return Math.max(min, Math.min(max, min + Math.round(value * (max - min) / step) * step));
            }

            @Override
            protected void updateMessage() {
                setMessage(label(key).copy().append(": " + format(selected(), step)));
            }

            @Override
            protected void applyValue() {
                // Runs when the slider moves. It stores the snapped value, then mirrors it into
                // the text box under the guard and clears any red error colour.
                write.accept(ClientSettings.get().editPortalGunPose(), selected());
                synchronizing = true;
                input.setValue(format(selected(), step));
                input.setTextColor(0xe7f4fc);
                synchronizing = false;
            }

            private void typed(String text) {
                if (synchronizing) return;
                try {
                    // A comma is accepted as the decimal separator.
                    double number = Double.parseDouble(text.replace(',', '.'));
                    // NaN, infinite and out-of-range input are routed to the catch so they turn
                    // the box red without writing anything.
                    if (!Double.isFinite(number) || number < min || number > max) {
                        throw new NumberFormatException();
                    }
                    write.accept(ClientSettings.get().editPortalGunPose(), number);
                    // Assigning value directly moves the knob without calling applyValue, so the
                    // typed number is stored unsnapped and is not echoed back into the box.
                    value = (number - min) / (max - min);
                    setMessage(label(key).copy().append(": " + format(number, step)));
                    input.setTextColor(0xe7f4fc);
                } catch (NumberFormatException ignored) {
                    input.setTextColor(0xff7878);
                }
            }

            public void renderButton(GuiGraphics context, int mouseX, int mouseY, float delta) {
                renderWidget(context, mouseX, mouseY, delta);
            }

            @Override
            public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
                TechGui.slider(context, getX(), getY(), getWidth(), getHeight(), value,
                        TechGui.State.of(active, false, isHovered(), isFocused(), false), false);
                context.drawCenteredString(font, getMessage(), getX() + getWidth() / 2,
                        getY() + 5, 0xe7f4fc);
            }
        };
        Tooltip tooltip = Tooltip.create(label(key + ".tooltip"));
        slider.setTooltip(tooltip);
        input.setTooltip(tooltip);
        addRenderableWidget(slider);
        addRenderableWidget(input);
    }

    /**
     * Picks decimals from the step size: a step of 1 shows one decimal, 0.01 shows two, and 0.005
     * shows three.
     */
    private static String format(double value, double step) {
        return String.format(Locale.ROOT, step >= 1 ? "%.1f" : step >= 0.01 ? "%.2f" : "%.3f", value);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Draws the panel body, then a 2-pixel accent strip along its top edge.
        context.fill(6, 4, panelWidth + 6, panelBottom, 0xec161c24);
        context.fill(6, 4, panelWidth + 6, 6, 0xff52c9df);
        context.drawCenteredString(font, title, 6 + panelWidth / 2, 12, 0xe7f4fc);
        ClientSettings.PortalGunView view = ClientSettings.get().portalGunView();
        int third = (panelWidth - 12) / 3;
        // Underlines the active preset using the same column math, at y 66 just below the preset
        // row (47 + 18).
        context.fill(12 + view.ordinal() * third, 66, 10 + (view.ordinal() + 1) * third, 68, 0xff52c9df);
        // Underlines the active tab under the tab row, which ends at 69 + 18 = 87.
        context.fill(12 + page * third, 88, 10 + (page + 1) * third, 90, 0xff52c9df);
        // The live hint needs a portal gun in either hand and a first-person camera.
        boolean held = minecraft.player != null && (
                minecraft.player.getMainHandItem().getItem() instanceof PortalGunItem
                        || minecraft.player.getOffhandItem().getItem() instanceof PortalGunItem
        ) && minecraft.options.getCameraType().isFirstPerson();
        // The save warning takes priority over the live and hold-the-gun hints.
        context.drawString(font, label(saveFailed ? "save_failed" : held ? "live" : "hold_gun"), 12,
                panelBottom - 39, saveFailed ? 0xff7878 : 0x91a2b0);
    }

    // A failed save keeps the screen open once to show the warning; closing again leaves anyway.
    @Override
    public void onClose() {
        // A save is attempted on every close; after an earlier failure, the screen leaves even if
        // the save fails again.
        if (ClientSettings.save() || saveFailed) {
            minecraft.setScreen(parent);
        } else {
            saveFailed = true;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }
}
