/*
 * Lets the player set width, depth and height for a chamber world before it is created. Each
 * dimension has a minus button, a logarithmic slider, a plus button and a text field, all reading
 * and writing the shared sizes array. Done turns the sizes into a new TestChamberGenerator and
 * installs it as the overworld generator of the parent world-creation screen. Cancel returns
 * without applying anything.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.world.ChamberGenerator;
import net.draviria.justifylasers.loader.forge.world.TestChamberGenerator;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

public final class TestChamberScreen extends Screen {
	private final CreateWorldScreen parent;
	private final ChamberGenerator generator;
	/**
	 * Index 0 holds width, 1 depth and 2 height. Height is limited to 4..192 and the other two to
	 * 8..512.
	 */
	private final int[] sizes;
	private final EditBox[] fields = new EditBox[3];
	private int left, top;
	public TestChamberScreen(CreateWorldScreen parent, ChamberGenerator generator) {
		super(t("title"));
		this.parent = parent;
		this.generator = generator;
		sizes = new int[] {generator.width(), generator.depth(), generator.height()};
	}
	private static Component t(String key, Object... args) {
		return Component.translatable("gui.justify_portal_gun.chamber_world." + key, args);
	}
	private void size(int i, int v) {
		// Clamps, then refreshes the text field, so size(2, 200) stores 192 and the field shows
		// "192".
		sizes[i] = Math.max(i == 2 ? 4 : 8, Math.min(i == 2 ? 192 : 512, v));
		fields[i].setValue(Integer.toString(sizes[i]));
	}
	private void button(int x, int y, int w, Component text, Runnable run) {
		addRenderableWidget(new TechTextButton(x, y, w, 22, () -> text, () -> false, () -> true, run));
	}
	@Override
	protected void init() {
		left = (width - 332) / 2;
		top = Math.max(4, (height - 230) / 2);
		for (int i = 0; i < 3; i++) {
			int k = i;
			int y = top + 55 + i * 38;
			EditBox f = new EditBox(font, left + 259, y + 2, 60, 18, t("size." + i));
			// Three characters are enough for the largest allowed value, 512.
			f.setMaxLength(3);
			f.setValue(Integer.toString(sizes[i]));
			fields[i] = f;
			addRenderableWidget(f);
			button(left + 94, y, 22, Component.literal("\u2212"), () -> size(k, sizes[k] - 1));
			// The slider reads sizes[k] as its source, so changes from the buttons or from typing
			// move the knob. Its own changes go through size, so the field text follows.
			addRenderableWidget(new TechSlider(left + 122, y + 3, 103, 16, i == 2 ? 4 : 8, i == 2 ? 192 : 512, 1,
					true, () -> sizes[k], v -> size(k, v), () -> true));
			button(left + 230, y, 22, Component.literal("+"), () -> size(k, sizes[k] + 1));
			f.setResponder(text -> {
				try {
					int v = Integer.parseInt(text);
					// Only complete, in-range numbers are stored. Out-of-range or partial text
					// leaves sizes unchanged until Done.
					if (v >= (k == 2 ? 4 : 8) && v <= (k == 2 ? 192 : 512)) sizes[k] = v;
				} catch (NumberFormatException ignored) {
				}
			});
		}
		button(left + 12, top + 194, 96, t("reset"), () -> {
			size(0, 32);
			size(1, 32);
			size(2, 12);
		});
		button(left + 116, top + 194, 96, Component.translatable("gui.cancel"), this::onClose);
		button(left + 220, top + 194, 100, Component.translatable("gui.done"), () -> {
			for (int i = 0; i < 3; i++) {
				try {
					// Each field is parsed again, so an out-of-range entry is clamped rather than
					// ignored; "900" in the width field becomes 512. Text that does not parse is
					// replaced by the stored value.
					size(i, Integer.parseInt(fields[i].getValue()));
				} catch (NumberFormatException ignored) {
					size(i, sizes[i]);
				}
			}
			parent.getUiState().updateDimensions((registries, dimensions) -> dimensions
					.replaceOverworldGenerator(registries, new TestChamberGenerator(generator.biome(),
							sizes[0], sizes[1], sizes[2])));
			onClose();
		});
	}
	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}
	/**
	 * Both background overloads draw nothing, because render paints its own dimming and panel.
	 */
	public void renderBackground(GuiGraphics c) {
	}
	@Override
	public void renderBackground(GuiGraphics c, int mx, int my, float delta) {
	}
	@Override
	public void render(GuiGraphics c, int mx, int my, float delta) {
		// Draws the full-screen fill first, then the panel, labels and hint, then calls
		// super.render so the widgets appear on top.
		c.fill(0, 0, width, height, 0xf0050b11);
		c.fill(left, top, left + 332, top + 230, 0xff0b1a26);
		PoweredLaserEmitterScreen.panel(c, left, top, 332, 230, false);
		c.drawCenteredString(font, title, width / 2, top + 15, 0xd6edf4);
		for (int i = 0; i < 3; i++) c.drawString(font, t("size." + i), left + 12, top + 62 + i * 38, 0xa5c9d6);
		c.drawCenteredString(font, t("hint"), width / 2, top + 173, 0x91b4c2);
		super.render(c, mx, my, delta);
	}
}
