/*
 * Provides an integer slider widget that reads its value from a supplier and reports user changes
 * to a consumer. Clicking or dragging maps the pointer through an optional sign-preserving
 * logarithmic scale, snaps the result to the step and stores it in preview. publish passes preview
 * on, throttled during drags and forced on release or key presses. Each frame, extractContents
 * adopts the source value unless a drag is running or a recent send is still held, then draws the
 * track, fill and knob.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class TechSlider extends Button {
  private final int min;
  private final int max;
  private final int step;
  private final boolean logarithmic;
  private final IntSupplier source;
  private final IntConsumer changed;
  private final BooleanSupplier enabled;
  private boolean dragging;
  private int preview;
  private int lastSent;
  private long sentAt;
  /**
   * Deadline half a second after the last send. Until then, a source value that still differs from
   * preview is ignored, so the knob does not jump back before the source reflects the change.
   */
  private long holdUntil;

  public TechSlider(int x, int y, int width, int height, int min, int max, int step,
    boolean logarithmic, IntSupplier source, IntConsumer changed, BooleanSupplier enabled) {
    super(x, y, width, height, Component.empty(), button -> {}, DEFAULT_NARRATION);
    // Rejects empty or inverted ranges and steps below 1. This also keeps the fraction
    // denominators non-zero.
    if (max <= min || step < 1) throw new IllegalArgumentException("Invalid slider range");
    this.min = min;
    this.max = max;
    this.step = step;
    this.logarithmic = logarithmic;
    this.source = source;
    this.changed = changed;
    this.enabled = enabled;
    this.preview = this.lastSent = clamp(source.getAsInt());
  }

  private int clamp(int value) { return Math.max(min, Math.min(max, value)); }
  /**
   * Logarithmic mode maps v to sign(v)·ln(1+|v|). With range 8..512 the ends project to about
   * 2.197 and 6.240, so the track's middle is about 4.22, which unproject turns into 67 rather
   * than the linear 260.
   */
  private double project(double value) { return logarithmic ? Math.copySign(Math.log1p(Math.abs(value)), value) : value; }
  private double unproject(double value) { return logarithmic ? Math.copySign(Math.expm1(Math.abs(value)), value) : value; }
  private double fraction() { return (project(preview) - project(min)) / (project(max) - project(min)); }

  private void point(double mouseX) {
    // The track is inset 4 pixels at each end, and Math.max keeps the divisor at least 1 on very
    // narrow widgets.
    double t = Math.max(0D, Math.min(1D, (mouseX - getX() - 4D) / Math.max(1D, width - 8D)));
    double raw = unproject(project(min) + t * (project(max) - project(min)));
    // The exact ends give exact min and max. Elsewhere the value is snapped to the step counted
    // from min, so rounding in the log mapping cannot leave the grid.
    preview = t >= 1D ? max : t <= 0D ? min : clamp((int) (min + Math.round((raw - min) / step) * step));
    publish(false);
  }

  private void publish(boolean force) {
    long now = System.nanoTime();
    // Unchanged values are never resent, and unforced sends go out at most once every 50 ms.
    if (preview == lastSent || !force && now - sentAt < 50_000_000L) return;
    lastSent = preview; sentAt = now; holdUntil = now + 500_000_000L; changed.accept(preview);
  }

  @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
    double mx = event.x(); event.y();
    if (enabled.getAsBoolean()) { dragging = true; point(mx); }
  }

  @Override protected void onDrag(MouseButtonEvent event, double dx, double dy) {
    double mx = event.x(); event.y();
    if (dragging && enabled.getAsBoolean()) point(mx);
  }

  @Override public void onRelease(MouseButtonEvent event) {
    double mx = event.x(); event.y();
    if (dragging) {
      // A forced send on release delivers the final position even if the last drag update was
      // throttled.
      if (enabled.getAsBoolean()) { point(mx); publish(true); }
      dragging = false;
    }
  }

  @Override public boolean keyPressed(KeyEvent event) {
    int key = event.key(); int scan = event.scancode(); int mods = event.modifiers();
    if (!active || !enabled.getAsBoolean() || !isFocused()) return false;
    if (key == 263 || key == 262 || key == 268 || key == 269) {
      // 268 and 269 jump to min and max, while 262 and 263 add or subtract one step, clamped to
      // the range.
      preview = key == 268 ? min : key == 269 ? max : clamp(preview + (key == 262 ? step : -step));
      publish(true);
      return true;
    }
    return super.keyPressed(new KeyEvent(key, scan, mods));
  }

  public void renderButton(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
  }

  public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    active = enabled.getAsBoolean();
    int received = clamp(source.getAsInt());
    // While not dragging, the source wins once it matches preview or the hold has expired. Before
    // that, preview keeps the user's choice.
    if (!dragging && (received == preview || System.nanoTime() >= holdUntil)) preview = lastSent = received;
    setMessage(Component.literal(Integer.toString(preview)));
    int left = getX() + 4, right = getX() + width - 4, cy = getY() + height / 2;
    // The knob sits at the projected fraction across the inset track, so on a logarithmic slider
    // small values take up more of the track.
    int knob = left + (int) Math.round(fraction() * (right - left));
    graphics.fill(left, cy - 2, right, cy + 2, active ? 0xff213f4c : 0xff172830);
    graphics.fill(left, cy - 1, knob, cy + 1, active ? 0xff68dde8 : 0xff35505b);
    graphics.fill(knob - 3, cy - 4, knob + 3, cy + 4, active ? dragging || isHovered() || isFocused() ? 0xffe5fcff : 0xff79bcc9 : 0xff49616a);
    if (isFocused()) graphics.outline(getX(), getY(), width, height, 0xff527986);
  }
}
