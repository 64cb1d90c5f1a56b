/*
 * Builds a client settings screen for placing the tag gun in first person, with a model toggle,
 * one button per view preset, three page tabs, and rows of slider plus text field that edit the
 * pose held by ClientSettings. Every button except Done changes a setting or the page and then
 * calls rebuild, which clears all widgets and reruns init. That rerun rebuilds labels, highlights
 * and the rows for the current page from the current state. In each row, the slider and the text
 * field both write into editTagGunPose and keep each other in step. Closing saves the settings,
 * and it only returns to the parent screen once a save succeeds or has already failed once.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.item.TagGunItem;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TagGunViewScreen extends Screen {
	private final Screen parent;
	private int page;
	private int panelWidth;
	private int panelBottom;
	private boolean saveFailed;

	public TagGunViewScreen(Screen parent) {
		super(Component.translatable("gui.justifylasers.client.tag_view.title"));
		this.parent = parent;
	}

	private static Component label(String key) {
		return Component.translatable("gui.justifylasers.client.gun_view." + key);
	}

	@Override
	protected void init() {
		// The panel is at most 248 wide and always 16 narrower than the screen. Its bottom edge
		// stops at 276, or 4 above the screen's bottom edge if that is higher.
		panelWidth = Math.min(248, width - 16);
		panelBottom = Math.min(height - 4, 276);
		ClientSettings settings = ClientSettings.get();
		button(12, 26, panelWidth - 12, modelText(), () -> {
			// Any model other than REALISTIC switches to REALISTIC, and REALISTIC switches back to
			// DEFAULT. rebuild then refreshes the label through modelText.
			settings.tagGunModel = settings.tagGunModel == ClientSettings.PortalGunModel.REALISTIC
					? ClientSettings.PortalGunModel.DEFAULT : ClientSettings.PortalGunModel.REALISTIC;
			rebuild();
		});
		ClientSettings.PortalGunView[] views = ClientSettings.PortalGunView.values();
		// With panelWidth 248, third is (248 - 12) / 3 = 78, so the buttons in a row start at x
		// 12, 90 and 168. Each is 76 wide, which leaves a 2-pixel gap between them.
		int third = (panelWidth - 12) / 3;
		for (int i = 0; i < views.length; i++) {
			ClientSettings.PortalGunView view = views[i];
			ViewButton viewButton = button(12 + i * third, 47, third - 2,
					Component.translatable("gui.justifylasers.client.portal_view."
							+ view.name().toLowerCase(Locale.ROOT)), () -> {
				settings.tagGunView(view);
				rebuild();
			});
			viewButton.setTooltip(Tooltip.create(label("preset." + view.name().toLowerCase(Locale.ROOT))));
			// The highlight is a supplier read at draw time, so it follows the setting with no
			// extra bookkeeping.
			viewButton.selected = () -> settings.tagGunView() == view;
		}
		String[] pages = {"lens", "position", "rotation"};
		for (int i = 0; i < pages.length; i++) {
			// A per-iteration copy of i, so each lambda captures its own page index.
			int selected = i;
			button(12 + i * third, 69, third - 2, label(pages[i]), () -> {
				page = selected;
				rebuild();
			}).selected = () -> page == selected;
		}
		// Page 0 shows lens values and page 1 position values; any other page shows rotation.
		if (page == 0) {
			value(0, "fov", 30, 110, 1, p -> p.fov, (p, v) -> p.fov = v);
			value(1, "scale", 0.35, 2, 0.01, p -> p.scale, (p, v) -> p.scale = v);
		} else if (page == 1) {
			value(0, "x", -0.75, 0.75, 0.005, p -> p.x, (p, v) -> p.x = v);
			value(1, "y", -0.75, 0.75, 0.005, p -> p.y, (p, v) -> p.y = v);
			value(2, "z", -0.5, 0.5, 0.005, p -> p.z, (p, v) -> p.z = v);
		} else {
			value(0, "pitch", -60, 60, 1, p -> p.pitch, (p, v) -> p.pitch = v);
			value(1, "yaw", -60, 60, 1, p -> p.yaw, (p, v) -> p.yaw = v);
			value(2, "roll", -60, 60, 1, p -> p.roll, (p, v) -> p.roll = v);
		}
		// Both bottom buttons are (panelWidth - 14) / 2 wide. At panelWidth 248 that is 117, and
		// Done starts at 130, one pixel after Reset ends.
		button(12, panelBottom - 23, (panelWidth - 14) / 2, label("reset"), () -> {
			settings.resetTagGunPose();
			rebuild();
		});
		button(13 + (panelWidth - 14) / 2, panelBottom - 23, (panelWidth - 14) / 2,
				Component.translatable("gui.done"), this::onClose);
	}

	private Component modelText() {
		return Component.translatable("gui.justifylasers.client.tag_model").copy()
				.append(": ").append(Component.translatable("gui.justifylasers.client.tag_model."
						+ ClientSettings.get().tagGunModel.name().toLowerCase(Locale.ROOT)));
	}

	private ViewButton button(int x, int y, int width, Component text, Runnable action) {
		// addRenderableWidget returns the widget it was given, so callers get the new ViewButton
		// back to set its tooltip and selected supplier.
		return (ViewButton) addRenderableWidget(new ViewButton(x, y, width, text, action));
	}

	private final class ViewButton extends Button {
		/**
		 * Draw-time highlight source; it stays false unless init replaces it.
		 */
		private BooleanSupplier selected = () -> false;

		ViewButton(int x, int y, int width, Component text, Runnable action) {
			super(x, y, width, 18, text, b -> action.run(), DEFAULT_NARRATION);
		}

		public void renderButton(GuiGraphics context, int mouseX, int mouseY, float delta) {
			// Forwards to renderWidget so both draw entry points produce the same look.
			renderWidget(context, mouseX, mouseY, delta);
		}

		@Override
		public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
			TechGui.button(context, getX(), getY(), getWidth(), getHeight(),
					TechGui.State.of(active, false, isHovered(), isFocused(), selected.getAsBoolean()), false);
			context.drawCenteredString(font, getMessage(), getX() + getWidth() / 2, getY() + 5,
					active ? 0xe7f4fc : 0x6d8a98);
		}
	}

	private void rebuild() {
		// page and saveFailed live in fields and the values live in ClientSettings, so all of them
		// survive the clear and re-init.
		clearWidgets();
		init();
	}

	private void value(int row, String key, double min, double max, double step,
					ToDoubleFunction<ClientSettings.PortalGunPose> read,
					BiConsumer<ClientSettings.PortalGunPose, Double> write) {
		// Rows sit at y 102, 135 and 168. The text field is right-aligned in the panel and the
		// slider fills the width to its left.
		int y = 102 + row * 33;
		int fieldWidth = 53;
		double initial = read.applyAsDouble(ClientSettings.get().tagGunPose());
		EditBox input = new EditBox(font, 12 + panelWidth - 14 - fieldWidth, y, fieldWidth, 18, label(key));
		input.setMaxLength(12);
		input.setValue(format(initial, step));
		// The slider starts at the fraction of the range, so an fov of 70 gives (70 - 30) / (110 -
		// 30) = 0.5.
		AbstractSliderButton slider = new AbstractSliderButton(12, y, panelWidth - 18 - fieldWidth, 18,
				Component.empty(), (initial - min) / (max - min)) {
			// Set while applyValue writes into the text field. setValue notifies the responder,
			// and without this flag typed would write the value a second time and move the slider.
			private boolean synchronizing;
			{
				setMessage(label(key).copy().append(": " + format(initial, step)));
				// The responder is attached after the field's first setValue, so filling in the
				// initial text does not write to the pose.
				input.setResponder(this::typed);
			}

			private double selected() {
				// Snaps the raw 0..1 position to a whole number of steps above min, then clamps
				// it. For fov, a value of 0.52 gives 30 + round(41.6) * 1 = 72.
				return Math.max(min, Math.min(max, min + Math.round(value * (max - min) / step) * step));
			}

			@Override
			protected void updateMessage() {
				setMessage(label(key).copy().append(": " + format(selected(), step)));
			}

			@Override
			protected void applyValue() {
				// Writes the snapped value, not the raw position, then shows it in the field in
				// the normal colour.
				write.accept(ClientSettings.get().editTagGunPose(), selected());
				synchronizing = true;
				input.setValue(format(selected(), step));
				input.setTextColor(0xe7f4fc);
				synchronizing = false;
			}

			private void typed(String text) {
				if (synchronizing) return;
				try {
					// Accepts a comma as the decimal separator, so "1,5" parses as 1.5.
					double number = Double.parseDouble(text.replace(',', '.'));
					// Non-finite or out-of-range input takes the same path as unparseable text:
					// the text turns red and the pose and slider stay unchanged.
					if (!Double.isFinite(number) || number < min || number > max) throw new NumberFormatException();
					write.accept(ClientSettings.get().editTagGunPose(), number);
					// A typed number is stored as entered, without snapping to step. Only the
					// slider position and label change to match it.
					value = (number - min) / (max - min);
					setMessage(label(key).copy().append(": " + format(number, step)));
					input.setTextColor(0xe7f4fc);
				} catch (NumberFormatException invalid) {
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
				context.drawCenteredString(font, getMessage(), getX() + getWidth() / 2, getY() + 5, 0xe7f4fc);
			}
		};
		// One tooltip instance is shared by both widgets in the row.
		Tooltip tooltip = Tooltip.create(label(key + ".tooltip"));
		slider.setTooltip(tooltip);
		input.setTooltip(tooltip);
		addRenderableWidget(slider);
		addRenderableWidget(input);
	}

	private static String format(double value, double step) {
		// The number of decimals follows the step: steps of 1 or more show one, steps down to 0.01
		// show two, and smaller steps show three. The 0.005 position step therefore prints values
		// such as "0.125".
		return String.format(Locale.ROOT, step >= 1 ? "%.1f" : step >= 0.01 ? "%.2f" : "%.3f", value);
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		super.render(context, mouseX, mouseY, delta);
	}

	@Override
	public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
		context.fill(6, 4, panelWidth + 6, panelBottom, 0xec161c24);
		context.fill(6, 4, panelWidth + 6, 6, 0xff52c9df);
		context.drawCenteredString(font, title, 6 + panelWidth / 2, 12, 0xe7f4fc);
		ClientSettings.PortalGunView view = ClientSettings.get().tagGunView();
		int third = (panelWidth - 12) / 3;
		// Underlines are third - 2 wide, like the buttons above them; view ordinal 1 with third 78
		// covers x 90 to 166. The page underline uses the same arithmetic under the tabs.
		context.fill(12 + view.ordinal() * third, 66, 10 + (view.ordinal() + 1) * third, 68, 0xff52c9df);
		context.fill(12 + page * third, 88, 10 + (page + 1) * third, 90, 0xff52c9df);
		// The "live" hint appears only when the player holds a TagGunItem in either hand and the
		// camera is in first person. The save-failed message overrides both hints.
		boolean held = minecraft.player != null
				&& (minecraft.player.getMainHandItem().getItem() instanceof TagGunItem
						|| minecraft.player.getOffhandItem().getItem() instanceof TagGunItem)
				&& minecraft.options.getCameraType().isFirstPerson();
		context.drawString(font, saveFailed ? label("save_failed")
				: Component.translatable("gui.justifylasers.client.tag_view." + (held ? "live" : "hold_gun")),
				12, panelBottom - 39, saveFailed ? 0xff7878 : 0x91a2b0);
	}

	@Override
	public void onClose() {
		// A save is tried on every close. The first failure keeps the screen open and shows the
		// error; a later attempt leaves the screen whether or not it saves, as does any successful
		// save.
		if (!ClientSettings.save() && !saveFailed) saveFailed = true;
		else minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false means opening this screen does not pause the game.
		return false;
	}
}
