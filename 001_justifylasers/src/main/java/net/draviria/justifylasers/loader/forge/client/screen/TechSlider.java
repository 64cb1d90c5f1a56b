/*
 * An integer slider, drawn as a track and knob, that reads its value from source and reports
 * changes through changed. Optional logarithmic spacing gives small values more of the track.
 * Clicks and drags move a local preview, and publish throttles what is sent; step keys send at
 * once. Each frame, renderWidget re-reads source and adopts it unless a drag is under way or a
 * recently sent value is still being held.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class TechSlider extends Button {
	private final int min, max, step;
	private final boolean logarithmic;
	private final IntSupplier source;
	private final IntConsumer changed;
	private final BooleanSupplier enabled;
	private boolean dragging;
	private int preview, lastSent;
	private long sentAt, holdUntil;

	public TechSlider(int x, int y, int width, int height, int min, int max, int step, boolean logarithmic,
					  IntSupplier source, IntConsumer changed, BooleanSupplier enabled) {
		super(x, y, width, height, Component.empty(), b -> {}, DEFAULT_NARRATION);
		// Rejects empty ranges and steps below 1 before any field is set.
		if (max <= min || step < 1) throw new IllegalArgumentException("Invalid slider range");
		this.min = min;
		this.max = max;
		this.step = step;
		this.logarithmic = logarithmic;
		this.source = source;
		this.changed = changed;
		this.enabled = enabled;
		preview = lastSent = clamp(source.getAsInt());
	}

	private int clamp(int value) {
		return Math.max(min, Math.min(max, value));
	}

	private double project(double value) {
		// A signed log1p keeps zero at zero and stays defined for negative values. With a range of
		// 8..512, the track ends project to ln 9 ≈ 2.20 and ln 513 ≈ 6.24.
		return logarithmic ? Math.copySign(Math.log1p(Math.abs(value)), value) : value;
	}

	private double unproject(double value) {
		return logarithmic ? Math.copySign(Math.expm1(Math.abs(value)), value) : value;
	}

	private double fraction() {
		// Gives the position of preview along the projected range. Preview 32 on 8..512 gives (ln
		// 33 - ln 9) / (ln 513 - ln 9) ≈ 0.32.
		return (project(preview) - project(min)) / (project(max) - project(min));
	}

	private void point(double mouseX) {
		// Maps the mouse to 0..1 across the track, inset 4 pixels at each side. max(1, ...) avoids
		// dividing by zero on very narrow widgets.
		double t = Math.max(0, Math.min(1, (mouseX - getX() - 4) / Math.max(1, width - 8.0)));
		double raw = unproject(project(min) + t * (project(max) - project(min)));
		// At the ends this returns exactly min or max. Inside, the value is rounded to a whole
		// number of steps above min and clamped.
		preview = t >= 1 ? max : t <= 0 ? min
				: clamp((int) (min + Math.round((raw - min) / step) * step));
		publish(false);
	}

	// Sends at most every 50 ms unless forced; the sent value is kept on screen for 500 ms
	// so a stale value from the source does not pull the knob back.
	private void publish(boolean force) {
		long now = System.nanoTime();
		// Nothing is sent while preview still equals the last sent value, so dragging over the
		// same spot makes no calls.
		if (preview != lastSent && (force || now - sentAt >= 50_000_000L)) {
			lastSent = preview;
			sentAt = now;
			holdUntil = now + 500_000_000L;
			changed.accept(preview);
		}
	}

	@Override
	public void onClick(double mx, double my) {
		if (enabled.getAsBoolean()) {
			dragging = true;
			point(mx);
		}
	}

	@Override
	protected void onDrag(double mx, double my, double dx, double dy) {
		if (dragging && enabled.getAsBoolean()) point(mx);
	}

	@Override
	public void onRelease(double mx, double my) {
		if (dragging) {
			if (enabled.getAsBoolean()) {
				point(mx);
				// The forced publish sends the final position even if the 50 ms window has not
				// passed.
				publish(true);
			}
			dragging = false;
		}
	}
	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		if (!active || !enabled.getAsBoolean() || !isFocused()) return false;
		// Code 262 steps up by step and 263 steps down, 268 jumps to min and 269 to max. Any other
		// key goes to Button.
		if (key != 263 && key != 262 && key != 268 && key != 269) return super.keyPressed(key, scan, mods);
		preview = key == 268 ? min : key == 269 ? max
				: clamp(preview + (key == 262 ? step : -step));
		publish(true);
		return true;
	}

	public void renderButton(GuiGraphics c, int mx, int my, float delta) {
		renderWidget(c, mx, my, delta);
	}

	@Override
	public void renderWidget(GuiGraphics c, int mx, int my, float delta) {
		// active follows enabled every frame, so the slider greys out and ignores keys as soon as
		// the supplier turns false.
		active = enabled.getAsBoolean();
		int received = clamp(source.getAsInt());
		// An outside value is taken when it already matches the preview or the 500 ms hold has
		// passed. During a drag, the preview is never overwritten.
		if (!dragging && (received == preview || System.nanoTime() >= holdUntil)) preview = lastSent = received;
		setMessage(Component.literal(Integer.toString(preview)));
		int left = getX() + 4;
		int right = getX() + width - 4;
		int cy = getY() + height / 2;
		int knob = left + (int) Math.round(fraction() * (right - left));
		c.fill(left, cy - 2, right, cy + 2, active ? 0xff213f4c : 0xff172830);
		c.fill(left, cy - 1, knob, cy + 1, active ? 0xff68dde8 : 0xff35505b);
		c.fill(knob - 3, cy - 4, knob + 3, cy + 4, active
				? (dragging || isHovered() || isFocused() ? 0xffe5fcff : 0xff79bcc9) : 0xff49616a);
		if (isFocused()) c.renderOutline(getX(), getY(), width, height, 0xff527986);
	}
}
