/*
 * Provides the base for menu screens drawn on a fixed 960x540 canvas that is scaled and centered
 * in the window. init clears the widgets, stamps the entry time and calls the subclass's build.
 * extractRenderState applies the canvas transform around paint and widget rendering. Mouse events
 * are mapped into canvas coordinates so widget hit-tests line up with what is drawn. Navigation
 * goes through go, which, when transitions are on, holds the action for 480 ms while a tile
 * animation covers the window, and swallows clicks, drags and keys in the meantime.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.draviria.justifylasers.loader.neoforge.client.ChamberClient;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuMedia;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMenuSettings;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberTypography;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public abstract class ChamberScreen extends Screen {
	public static final Identifier FONT = ChamberMenuMedia.id("menu");
	protected final Screen parent;
	/**
	 * entered and leaving are nanoTime stamps that drive the tile animation; destination is the
	 * pending navigation action.
	 */
	private long entered, leaving;
	private Runnable destination;

	protected ChamberScreen(Screen parent, Component title) {
		super(title);
		this.parent = parent;
	}

	@Override
	protected final void init() {
		ChamberMenuSettings.load();
		ChamberClient.menuActive = true;
		clearWidgets();
		entered = System.nanoTime();
		build();
	}

	protected abstract void build();
	protected abstract void paint(GuiGraphicsExtractor graphics, int mx, int my, float delta);

	// Screens are laid out on a fixed 960x540 canvas scaled to fit the window
	public float canvasScale() {
		// For example, a 1920x1200 window gives min(2, 2.22) = 2, so the canvas fills 1920x1080
		// with 60 px bands above and below.
		return Math.min(width / 960f, height / 540f);
	}

	public double canvasX(double x) {
		// Removes the centering offset and then undoes the scale; with the window above,
		// canvasY(600) = (600 - 60) / 2 = 270.
		return (x - (width - 960f * canvasScale()) / 2f) / canvasScale();
	}

	public double canvasY(double y) {
		return (y - (height - 540f * canvasScale()) / 2f) / canvasScale();
	}

	protected ChamberButton button(int x, int y, int w, int h, Component text, int size, BooleanSupplier selected, BooleanSupplier available, Runnable action) {
		// Every button is also disabled while ChamberClient.busy is set.
		return addRenderableWidget(new ChamberButton(x, y, w, h, () -> text, size, selected,
				() -> !ChamberClient.busy && available.getAsBoolean(), action));
	}

	protected ChamberButton button(int x, int y, int w, String key, Runnable action) {
		return button(x, y, w, 29, ChamberClient.text(key), 18, () -> false, () -> true, action);
	}

	protected ChamberField field(int x, int y, int w, String value, int max, boolean editable) {
		ChamberField f = new ChamberField(x, y, w, 30);
		f.setMaxLength(max);
		f.setValue(value);
		f.setEditable(editable);
		f.active = editable;
		addRenderableWidget(f);
		return f;
	}

	protected void slider(int x, int y, int w, double min, double max, DoubleSupplier value, DoubleConsumer change) {
		addRenderableWidget(new ChamberSlider(x, y, w, min, max, value, change));
	}

	public void go(Runnable action) {
		// A second call is ignored while an action is pending or the client is busy.
		if (destination != null || ChamberClient.busy) return;
		if (!ChamberMenuSettings.transitions) {
			action.run();
			return;
		}
		ChamberMenuMedia.sound("flip");
		destination = action;
		leaving = System.nanoTime();
	}

	protected void page(Screen screen) {
		go(() -> {
			ChamberClient.status = Component.empty();
			minecraft.gui.setScreen(screen);
		});
	}

	@Override
	public void tick() {
		// Runs the action through minecraft.schedule once 480 ms have passed, and restamps entered
		// so the reveal animation follows.
		if (destination != null && System.nanoTime() - leaving > 480_000_000L) {
			Runnable action = destination;
			destination = null;
			entered = System.nanoTime();
			minecraft.schedule(action);
		}
	}

	public void onClose() {
		if (ChamberClient.busy) return;
		ChamberMenuMedia.sound("back");
		go(() -> {
			// menuActive is cleared only when leaving for a screen outside this hierarchy.
			if (!(parent instanceof ChamberScreen)) ChamberClient.menuActive = false;
			minecraft.gui.setScreen(parent);
		});
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double x = event.x();
		double y = event.y();
		int b = event.button();
		// Returning true while a transition is pending consumes the click.
		return destination != null || super.mouseClicked(
				new MouseButtonEvent(canvasX(x), canvasY(y), new MouseButtonInfo(b, event.modifiers())), doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		double x = event.x();
		double y = event.y();
		int b = event.button();
		return super.mouseReleased(new MouseButtonEvent(canvasX(x), canvasY(y), new MouseButtonInfo(b, event.modifiers())));
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		double x = event.x();
		double y = event.y();
		int b = event.button();
		return destination != null || super.mouseDragged(
				new MouseButtonEvent(canvasX(x), canvasY(y), new MouseButtonInfo(b, event.modifiers())),
				dx / canvasScale(), dy / canvasScale());
	}

	/**
	 * Both scroll overloads use only the vertical amount; the default scroll consumes nothing.
	 */
	public boolean mouseScrolled(double x, double y, double amount) {
		return scroll(amount);
	}

	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		return scroll(vertical);
	}

	protected boolean scroll(double amount) {
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		int scan = event.scancode();
		int mods = event.modifiers();
		// While a transition is pending every key is consumed, including Escape.
		return destination != null || super.keyPressed(new KeyEvent(key, scan, mods));
	}

	/**
	 * Left empty because the backdrop is drawn by ChamberMenuMedia.background inside
	 * extractRenderState.
	 */
	public void extractBackground(GuiGraphicsExtractor graphics) {
	}

	public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
	}

	@Override
	public final void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
		ChamberMenuMedia.background(graphics, width, height);
		Matrix3x2fStack m = graphics.pose();
		m.pushMatrix();
		try {
			float scale = canvasScale();
			// Translates before scaling, mirroring canvasX and canvasY, so painting and input
			// share one coordinate space.
			m.translate((width - 960f * scale) / 2f, (height - 540f * scale) / 2f);
			m.scale(scale, scale);
			int x = (int) canvasX(mx);
			int y = (int) canvasY(my);
			paint(graphics, x, y, delta);
			super.extractRenderState(graphics, x, y, delta);
			// The status label is narrowed while busy to leave room for the progress bar at x 570.
			if (!ChamberClient.status.getString().isEmpty()) label(graphics, ChamberClient.status, 105, 508, 13, 0xFFB9D1D7, ChamberClient.busy ? 445 : 740);
			if (ChamberClient.busy && !(this instanceof ChamberLoadingScreen)) progressBar(graphics, 570, 512, 230, ChamberClient.progress);
		} finally {
			m.popMatrix();
		}
		// Drawn after the pop, so the tiles cover the whole window in pixel space.
		tiles(graphics);
	}

	protected void header(GuiGraphicsExtractor graphics, String key) {
		graphics.fill(80, 70, 884, 486, 0x9A090B12);
		label(graphics, ChamberClient.text(key).getString().toUpperCase(Locale.ROOT), 104, 91, 29, 0xFFE5E5E5, 746);
		graphics.fill(104, 135, 856, 136, 0x638D959C);
	}

	protected static void progressBar(GuiGraphicsExtractor graphics, int x, int y, int width, int percentage) {
		// Clamps to 0–100; with width 230 and 40 %, the filled part is 92 px.
		int p = Math.max(0, Math.min(100, percentage));
		graphics.fill(x, y, x + width, y + 8, 0xFF424955);
		graphics.fill(x, y, x + width * p / 100, y + 8, 0xFFC7E9F2);
		label(graphics, p + "%", x + width + 12, y - 6, 18, 0xFFEDEDED, 65);
	}

	protected void back(GuiGraphicsExtractor graphics) {
		// These four screens draw the hint at y 492, and every other screen at 478.
		int y = this instanceof ChamberSettingsPage || this instanceof ChamberMenuOptionsScreen || this instanceof ChamberServerSettingsScreen || this instanceof ChamberHelpScreen ? 492 : 478;
		label(graphics, "ESC", 104, y, 12, 0xFFA4A4AA, 50);
		label(graphics, ChamberClient.text("back"), 132, y - 2, 15, 0xFFCCCCCF, 160);
	}

	public static Component type(Component text) {
		return text.copy().setStyle(text.getStyle().withFont(new FontDescription.Resource(FONT)));
	}

	public static float textWidth(String text, float size) {
		return ChamberTypography.width(text, size);
	}

	public static void label(GuiGraphicsExtractor graphics, String text, float x, float y, float size, int color, float maxWidth) {
		label(graphics, Component.literal(text), x, y, size, color, maxWidth);
	}

	public static void label(GuiGraphicsExtractor graphics, Component text, float x, float y, float size, int color, float maxWidth) {
		ChamberTypography.draw(graphics, text.getString(), x, y, size, color, maxWidth);
	}

	/**
	 * Wraps words greedily, advancing each line by size+7; a word wider than w still gets a line
	 * of its own.
	 */
	protected static void paragraph(GuiGraphicsExtractor graphics, Component text, int x, int y, int w, int size, int color) {
		String line = "";
		for (String word : text.getString().split("\\s+")) {
			String next = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && textWidth(next, size) > w) {
				label(graphics, line, x, y, size, color, w);
				y += size + 7;
				line = word;
			} else {
				line = next;
			}
		}
		if (!line.isEmpty()) label(graphics, line, x, y, size, color, w);
	}

	private void tiles(GuiGraphicsExtractor graphics) {
		if (!ChamberMenuSettings.transitions) return;
		boolean exit = destination != null;
		// Seconds since leaving started or since entry; after 0.52 s nothing is drawn.
		double t = (System.nanoTime() - (exit ? leaving : entered)) / 1_000_000_000.0;
		if (t > 0.52) return;
		// Tiles are 68 canvas units in window pixels, at least 20 px, and nx and ny round up so
		// the window is fully covered.
		int tile = Math.max(20, Math.round(68 * canvasScale()));
		int nx = (width + tile - 1) / tile;
		int ny = (height + tile - 1) / tile;
		Identifier id = ChamberMenuMedia.id("textures/gui/tile.png");
		for (int row = 0; row < ny; row++) {
			for (int col = 0; col < nx; col++) {
				// The delay grows diagonally up to 0.17 s and each tile animates for 0.29 s, so
				// the last one finishes by 0.46 s.
				double delay = (double) (col + row) / (nx + ny) * 0.17;
				double phase = Math.max(0, Math.min(1, (t - delay) / 0.29));
				// On exit the coverage grows from 0 to 1; on entry it shrinks from 1 to 0.
				double cover = exit ? phase : 1 - phase;
				if (cover < 0.002) continue;
				// Sine easing narrows each tile around its center and darkens it to as little as
				// 30 % brightness.
				double extent = Math.sin(cover * Math.PI / 2);
				int w = (int) Math.ceil(tile * extent);
				float shade = (float) (0.3 + 0.7 * extent);
				// Multiplying by 0x10101 copies the shade into red, green and blue, so full extent
				// gives 0xFFFFFFFF.
				int tint = 0xFF000000 | Math.round(shade * 255f) * 0x10101;
				graphics.blit(RenderPipelines.GUI_TEXTURED, id, col * tile + (tile - w) / 2, row * tile,
						0f, 0f, w, tile, 128, 128, 128, 128, tint);
			}
		}
	}
}
