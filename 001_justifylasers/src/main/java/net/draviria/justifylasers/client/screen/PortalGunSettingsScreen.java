/*
 * Edits a portal gun's laser settings from a container screen: two colour spectrum panels, width
 * and height controls, a mode cycle button and a reset. Each change goes to the server as a
 * LaserSettingsPacket. The packet carries the menu's container id, a numeric key (0 and 1 colours,
 * 2 mode, 3 and 4 width and height, 5 reset) and a string value. What is shown is read back from
 * the menu's synced values. The updating flag keeps the screen's own text updates from being sent
 * again, and the editedAt timestamps keep server resyncs from overwriting a field the player has
 * just edited.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.PortalGunSettingsScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;

public final class PortalGunSettingsScreen extends AbstractContainerScreen<PortalGunSettingsScreenHandler> {
	/**
	 * Index 0 is width and 1 is height, matching menu slots 7 and 8 and packet keys 3 and 4.
	 */
	private final EditBox[] dimensions = new EditBox[2];
	private SpectrumPanel first, second;
	private boolean updating;
	/**
	 * Time of the last local change for each axis; containerTick waits 500 ms after it before
	 * copying the server value back into the field.
	 */
	private final long[] editedAt = new long[2];

	public PortalGunSettingsScreen(PortalGunSettingsScreenHandler handler, Inventory inventory, Component title) {
		super(handler, inventory, title, 324, 244);
	}

	private static Component label(String key) {
		return Component.translatable("gui.justify_portal_gun.custom." + key);
	}

	private void send(int key, String value) {
		ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, value));
	}

	/**
	 * Menu slot 7 + axis holds the dimension times 100, so a stored 250 is shown as "2.50".
	 */
	private String number(int axis) {
		return String.format(Locale.ROOT, "%.2f", menu.value(7 + axis) / 100.0D);
	}

	/**
	 * Clamps to 1–5, so 5.07 becomes 5.00. The edit time is stamped first so the next tick does
	 * not overwrite the field with the old server value. The text is set with updating raised so
	 * the responder does not send it, and it is then sent exactly once.
	 */
	private void dimension(int axis, double value) {
		value = Math.max(1.0D, Math.min(5.0D, value));
		editedAt[axis] = Util.getMillis();
		updating = true;
		dimensions[axis].setValue(String.format(Locale.ROOT, "%.2f", value));
		updating = false;
		send(3 + axis, dimensions[axis].getValue());
	}

	private void adjust(int axis, double step) {
		double old = this.menu.value(7 + axis) / 100.0;

		// Typed text that parses to a number takes precedence over the menu value, and a comma is
		// read as a decimal point.
		try { double typed = Double.parseDouble(this.dimensions[axis].getValue().replace(',', '.')); if (!Double.isNaN(typed)) old = typed; } catch (NumberFormatException ignored) {}

		// Example: a field reading "2,5" plus the + step gives 2.55; unparseable text falls back
		// to the menu value.
		dimension(axis, old + step);
	}

	@Override
	protected void init() {
		super.init();
		// Each panel reads its colour from the menu and sends edits under key 0 for the first
		// colour and key 1 for the second.
		first = new SpectrumPanel(leftPos + 12, topPos + 49, () -> menu.rgb(false), this::addRenderableWidget,
				value -> send(0, value));
		second = new SpectrumPanel(leftPos + 12, topPos + 137, () -> menu.rgb(true), this::addRenderableWidget,
				value -> send(1, value));

		for (int axis = 0; axis < 2; axis++) {
			final int a = axis, top = 60 + axis * 78;

			dimensions[a] = new EditBox(font, leftPos + 241, topPos + top + 4, 46, 14, label(a == 0 ? "width" : "height"));
			dimensions[a].setBordered(false);
			dimensions[a].setMaxLength(6);
			dimensions[a].setValue(number(a));
			// Typed text is sent as typed only when it parses to a finite number from 1 to 5;
			// otherwise it turns red and nothing is sent.
			dimensions[a].setResponder(value -> {
				if(!updating) try {
					double v = Double.parseDouble(value.replace(',', '.'));
					boolean ok = Double.isFinite(v) && v >= 1 && v <= 5;
					dimensions[a].setTextColor(ok ? 0xFFD6EDF4 : 0xFFFF6268);
					if(ok) { editedAt[a] = Util.getMillis(); send(3 + a, value); }
				} catch(NumberFormatException ignored) { dimensions[a].setTextColor(0xFFFF6268); }
			});
			addRenderableWidget(dimensions[a]);
			addRenderableWidget(new TechTextButton(leftPos + 216, topPos + top, 20, 22, () -> Component.literal("−"),
					() -> false, () -> true, () -> adjust(a, -0.05)));
			addRenderableWidget(new TechTextButton(leftPos + 292, topPos + top, 20, 22, () -> Component.literal("+"),
					() -> false, () -> true, () -> adjust(a, 0.05)));
			// The slider works in hundredths (100–500), the same scale as the menu value, and
			// routes through dimension, so 250 becomes 2.50.
			addRenderableWidget(new TechSlider(leftPos + 216, topPos + top + 29, 96, 12, 100, 500, 1, false,
					() -> menu.value(7 + a), v -> dimension(a, v / 100.0), () -> true));
		}

		addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 211, 190, 22,
				() -> label("mode." + menu.value(6)), () -> false, () -> true,
				() -> send(2, Integer.toString((menu.value(6) + 1) % 3))));
		addRenderableWidget(new TechTextButton(leftPos + 216, topPos + 185, 96, 20, () -> label("reset"),
				() -> false, () -> true, () -> send(5, "")));
		addRenderableWidget(new TechTextButton(leftPos + 216, topPos + 211, 96, 22,
				() -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		first.tick();
		second.tick();

		// Resync idle, unfocused fields with the server value
		for(int i = 0; i < 2; i++) if(!dimensions[i].isFocused() && Util.getMillis() - editedAt[i] > 500) {
			updating = true;
			dimensions[i].setValue(number(i));
			dimensions[i].setTextColor(0xFFD6EDF4);
			updating = false;
		}
	}

	@Override
	public boolean keyPressed(KeyEvent justifyInput) {
		int key = justifyInput.key(), scan = justifyInput.scancode(), mods = justifyInput.modifiers();

		if (first.keyPressed(new KeyEvent(key, scan, mods)) || second.keyPressed(new KeyEvent(key, scan, mods))) return true;

		// 256 and 257 are GLFW's Escape and Enter. A focused field swallows every other key, so
		// typing cannot trigger screen shortcuts, while Escape still reaches super. Enter only
		// drops focus, which lets the next tick resync after 500 ms.
		for(EditBox field : dimensions) if(field.isFocused() && key != 256) {
			if(key == 257) field.setFocused(false);
			else field.keyPressed(new KeyEvent(key, scan, mods));
			return true;
		}

		return super.keyPressed(new KeyEvent(key, scan, mods));
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent justifyInput, double dx, double dy) {
		double x = justifyInput.x(), y = justifyInput.y();
		int b = justifyInput.button();
		// Short-circuit: once a panel handles the drag, the other panel and the default handling
		// never see it.
		return first.drag(x, y, b, dx, dy) || second.drag(x, y, b, dx, dy)
				|| super.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(b, justifyInput.modifiers())), dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent justifyInput) {
		double x = justifyInput.x(), y = justifyInput.y();
		int b = justifyInput.button();
		return first.release(x, y, b) || second.release(x, y, b)
				|| super.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(b, justifyInput.modifiers())));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		super.extractRenderState(context, mouseX, mouseY, delta);
		extractTooltip(context, mouseX, mouseY);
	}

	public void extractBackground(GuiGraphicsExtractor context) {
		context.fill(0, 0, width, height, 0x48050810);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		extractBackground(context);
		renderBg(context, delta, mouseX, mouseY);
	}

	protected void renderBg(GuiGraphicsExtractor context, float delta, int mouseX, int mouseY) {
		PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
		// The panels are created in init, so this guards a draw that happens before init has run.
		if(first != null) {
			first.extractRenderState(context);
			second.extractRenderState(context);
		}
		// Two 2-pixel strips preview the first and second colours, with the alpha byte forced to
		// full.
		context.fill(leftPos + 12, topPos + 27, leftPos + 155, topPos + 29, 0xFF000000 | menu.rgb(false));
		context.fill(leftPos + 158, topPos + 27, leftPos + 312, topPos + 29, 0xFF000000 | menu.rgb(true));
	}

	protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
		context.centeredText(font, title, imageWidth / 2, 12, 0xFFD6EDF4);
		context.text(font, label("first"), 12, 35, 0xFF7EA7B6);
		context.text(font, label("second"), 12, 123, 0xFF7EA7B6);
		context.text(font, label("width"), 216, 43, 0xFF7EA7B6);
		context.text(font, label("height"), 216, 121, 0xFF7EA7B6);
	}

	public boolean isPauseScreen() {
		return false;
	}
}
