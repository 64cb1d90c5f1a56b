/*
 * Edits the client-side first-person pose of the portal gun: a model toggle, three view presets,
 * and three pages (lens, position, rotation) of slider-plus-text rows that write into
 * ClientSettings' editable pose. Buttons that change state call rebuild, which clears all widgets
 * and runs init again. That recomputes labels, highlights and slider positions from the current
 * settings, while the page field carries over. Each row's slider and text box write the same pose
 * field and update each other. Closing saves the settings and returns to the parent screen.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.render.GuiColors;
import net.draviria.justifylasers.item.PortalGunItem;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PortalGunViewScreen extends Screen {
	private final Screen parent;
	private int page, panelWidth, panelBottom;
	private boolean saveFailed;

	public PortalGunViewScreen(Screen parent) {
		super(label("title"));
		this.parent = parent;
	}
	private static Component label(String key) {
		return Component.translatable("gui.justifylasers.client.gun_view." + key);
	}

	@Override protected void init() {
		// On a large window the panel is 248 wide and ends at 276; smaller windows shrink it to
		// fit.
		panelWidth = Math.min(248, width - 16);
		panelBottom = Math.min(height - 4, 276);
		ClientSettings settings = ClientSettings.get();
		// Any model other than REALISTIC switches to REALISTIC, so the button flips between the
		// two.
		button(12, 26, panelWidth - 12, modelText(), () -> {
			settings.portalGunModel = settings.portalGunModel == ClientSettings.PortalGunModel.REALISTIC
					? ClientSettings.PortalGunModel.DEFAULT : ClientSettings.PortalGunModel.REALISTIC;
			rebuild();
		});

		ClientSettings.PortalGunView[] views = ClientSettings.PortalGunView.values();
		// With a 248-wide panel each third is 78 pixels; buttons are 2 narrower, leaving a gap
		// that the indicator bars in extractBackground match.
		int third = (panelWidth - 12) / 3;
		for(int i = 0; i < views.length; i++) {
			ClientSettings.PortalGunView view = views[i];
			ViewButton button = button(12 + i * third, 47, third - 2,
					Component.translatable("gui.justifylasers.client.portal_view." + view.name().toLowerCase(Locale.ROOT)), () -> {
						settings.portalGunView(view);
						rebuild();
					});
			button.setTooltip(Tooltip.create(label("preset." + view.name().toLowerCase(Locale.ROOT))));
			// The supplier is read at draw time, so the highlight always reflects the current
			// setting.
			button.selected = () -> settings.portalGunView() == view;
		}

		String[] pages = {"lens", "position", "rotation"};
		for(int i = 0; i < pages.length; i++) {
			int selected = i;
			button(12 + i * third, 69, third - 2, label(pages[i]),
					() -> { page = selected; rebuild(); }).selected = () -> page == selected;
		}

		if(page == 0) {
			// Each call gives the row, range, step, and a getter and setter for one pose field;
			// the step also picks the decimals shown.
			value(0, "fov", 30, 110, 1, p -> p.fov, (p, v) -> p.fov = v);
			value(1, "scale", 0.35, 2, 0.01, p -> p.scale, (p, v) -> p.scale = v);
		} else if(page == 1) {
			value(0, "x", -0.75, 0.75, .005, p -> p.x, (p, v) -> p.x = v);
			value(1, "y", -0.75, 0.75, .005, p -> p.y, (p, v) -> p.y = v);
			value(2, "z", -0.5, 0.5, .005, p -> p.z, (p, v) -> p.z = v);
		} else {
			value(0, "pitch", -60, 60, 1, p -> p.pitch, (p, v) -> p.pitch = v);
			value(1, "yaw", -60, 60, 1, p -> p.yaw, (p, v) -> p.yaw = v);
			value(2, "roll", -60, 60, 1, p -> p.roll, (p, v) -> p.roll = v);
		}
		button(12, panelBottom - 23, (panelWidth - 14) / 2, label("reset"), () -> {
			settings.resetPortalGunPose();
			rebuild();
		});
		button(13 + (panelWidth - 14) / 2, panelBottom - 23, (panelWidth - 14) / 2, Component.translatable("gui.done"), this::onClose);
	}

	private Component modelText() {
		return Component.translatable("gui.justifylasers.client.portal_model").copy().append(": " +
				(ClientSettings.get().portalGunModel == ClientSettings.PortalGunModel.REALISTIC ? "Realistic" : "Default"));
	}

	private ViewButton button(int x, int y, int width, Component message, Runnable action) {
		return addRenderableWidget(new ViewButton(x, y, width, message, action));
	}

	private final class ViewButton extends Button {
		/**
		 * Defaults to unselected; init replaces it only for the view preset and page buttons.
		 */
		private BooleanSupplier selected = () -> false;

		ViewButton(int x, int y, int width, Component message, Runnable action) {
			super(x, y, width, 18, message, b -> action.run(), DEFAULT_NARRATION);
		}
		public void renderButton(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
			extractWidgetRenderState(context, mouseX, mouseY, delta);
		}
		public void extractContents(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
			TechGui.button(context, getX(), getY(), getWidth(), getHeight(),
					TechGui.State.of(active, false, isHovered(), isFocused(), selected.getAsBoolean()), false);
			context.centeredText(PortalGunViewScreen.this.font, getMessage(), getX() + getWidth() / 2,
					getY() + 5, GuiColors.text(active ? 0xE7F4FC : 0x6D8A98));
		}
	}

	private void rebuild() { clearWidgets(); init(); }

	private void value(int row, String key, double min, double max, double step,
			ToDoubleFunction<ClientSettings.PortalGunPose> read, BiConsumer<ClientSettings.PortalGunPose, Double> write) {
		// Rows start at 102 and are 33 pixels apart; the text box takes the right 53 pixels and
		// the slider the rest.
		int y = 102 + row * 33, fieldWidth = 53;
		double initial = read.applyAsDouble(ClientSettings.get().portalGunPose());
		EditBox input = new EditBox(font, 12 + panelWidth - 14 - fieldWidth, y, fieldWidth, 18, label(key));
		input.setMaxLength(12);
		input.setValue(format(initial, step));
		AbstractSliderButton slider = new AbstractSliderButton(12, y, panelWidth - 18 - fieldWidth, 18,
				Component.empty(), (initial - min) / (max - min)) {
			// Raised while applyValue rewrites the text box, so typed ignores that change instead
			// of writing the pose again.
			private boolean synchronizing;
			{ setMessage(label(key).copy().append(": " + format(initial, step))); input.setResponder(this::typed); }
			// Maps the 0–1 position to whole steps above min and clamps it to the range. For
			// example, on the x row (−0.75 to 0.75, step 0.005) a position of 0.5 gives 150 steps,
			// and −0.75 + 150·0.005 = 0.
			private double selected() { return Math.max(min, Math.min(max, min + Math.round(value * (max - min) / step) * step)); }
			protected void updateMessage() {
				// The label shows the snapped value that applyValue stores.
				setMessage(label(key).copy().append(": " + format(selected(), step)));
			}
			protected void applyValue() {
				write.accept(ClientSettings.get().editPortalGunPose(), selected());
				synchronizing = true;
				input.setValue(format(selected(), step));
				input.setTextColor(0xFFE7F4FC);
				synchronizing = false;
			}
			// Typed numbers are stored unsnapped and need only be finite and within min–max. The
			// knob moves by assigning value directly, which does not call applyValue, so the pose
			// is not written twice.
			private void typed(String text) {
				if(synchronizing) return;
				try {
					double number = Double.parseDouble(text.replace(',', '.'));
					if(!Double.isFinite(number) || number < min || number > max) throw new NumberFormatException();
					write.accept(ClientSettings.get().editPortalGunPose(), number);
					value = (number - min) / (max - min);
					setMessage(label(key).copy().append(": " + format(number, step)));
					input.setTextColor(0xFFE7F4FC);
				} catch(NumberFormatException invalid) {
					input.setTextColor(0xFFFF7878);
				}
			}
			public void renderButton(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
				extractWidgetRenderState(context, mouseX, mouseY, delta);
			}
			public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
				TechGui.slider(context, getX(), getY(), getWidth(), getHeight(), value,
						TechGui.State.of(active, false, isHovered(), isFocused(), false), false);
				context.centeredText(PortalGunViewScreen.this.font, getMessage(), getX() + getWidth() / 2,
						getY() + 5, 0xFFE7F4FC);
			}
		};
		Tooltip tooltip = Tooltip.create(label(key + ".tooltip"));
		slider.setTooltip(tooltip);
		input.setTooltip(tooltip);
		addRenderableWidget(slider);
		addRenderableWidget(input);
	}

	/**
	 * A step of 1 gives one decimal ("70.0"), 0.01 gives two, and the 0.005 position step gives
	 * three ("0.125").
	 */
	private static String format(double value, double step) {
		return String.format(Locale.ROOT, step >= 1 ? "%.1f" : step >= 0.01 ? "%.2f" : "%.3f", value);
	}

	@Override public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		super.extractRenderState(context, mouseX, mouseY, delta);
	}

	public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		context.fill(6, 4, panelWidth + 6, panelBottom, 0xEC161C24);
		context.fill(6, 4, panelWidth + 6, 6, 0xFF52C9DF);
		context.centeredText(font, title, 6 + panelWidth / 2, 12, 0xFFE7F4FC);
		ClientSettings.PortalGunView view = ClientSettings.get().portalGunView();
		int third = (panelWidth - 12) / 3;
		// The bars under the active view and page span the same width as their buttons, third
		// minus 2.
		context.fill(12 + view.ordinal() * third, 66, 10 + (view.ordinal() + 1) * third, 68, 0xFF52C9DF);
		context.fill(12 + page * third, 88, 10 + (page + 1) * third, 90, 0xFF52C9DF);
		// Status reads "live" only when the player holds a portal gun in either hand with a
		// first-person camera; a failed save takes priority over both messages.
		boolean held = minecraft.player != null && (minecraft.player.getMainHandItem().getItem() instanceof PortalGunItem
				|| minecraft.player.getOffhandItem().getItem() instanceof PortalGunItem)
				&& minecraft.options.getCameraType().isFirstPerson();
		context.text(font, label(saveFailed ? "save_failed" : held ? "live" : "hold_gun"), 12, panelBottom - 39,
				GuiColors.text(saveFailed ? 0xFF7878 : 0x91A2B0));
	}

	// A failed save keeps the screen open once to show the warning
	public void onClose() {
		// Save runs first on every close, so each close retries it; after one failure has been
		// shown, the next close leaves even if saving fails again.
		if(ClientSettings.save() || saveFailed) minecraft.gui.setScreen(parent);
		else saveFailed = true;
	}
	@Override public boolean isPauseScreen() { return false; }
}
