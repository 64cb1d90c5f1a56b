/*
 * Integer slider widget that keeps a local preview while the user drags or presses keys, reports
 * changes through a callback, and reads the current value back from a supplier every frame.
 * Positions map either linearly or, when logarithmic, through a sign-preserving log scale, and
 * picked values snap to min plus whole steps. Sends are throttled during drags and forced on
 * release and key presses. After each send the widget keeps its own preview for a short hold, so
 * an older supplied value cannot pull the knob back.
 */
package net.draviria.justifylasers.client.screen;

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
   private long holdUntil;

   public TechSlider(final int x, final int y, final int width, final int height, final int min, final int max, final int step, final boolean logarithmic, final IntSupplier value, final IntConsumer changed, final BooleanSupplier enabled) {
      super(x, y, width, height, Component.empty(), (b) -> {
      }, Button.DEFAULT_NARRATION);
      // Requires a non-empty range and a step of at least 1; otherwise it throws
      // IllegalArgumentException.
      if (max > min && step >= 1) {
         this.min = min;
         this.max = max;
         this.step = step;
         this.logarithmic = logarithmic;
         this.source = value;
         this.changed = changed;
         this.enabled = enabled;
         // Starts level with the source, so nothing is sent until the value actually changes.
         this.preview = this.lastSent = this.clamp(value.getAsInt());
      } else {
         throw new IllegalArgumentException("Invalid slider range");
      }
   }

   private int clamp(final int value) {
      return Math.max(this.min, Math.min(this.max, value));
   }

   private double project(final double value) {
      // Applies log1p to the magnitude and restores the sign, so zero maps to zero and negatives
      // mirror positives; unproject reverses this.
      return this.logarithmic ? Math.copySign(Math.log1p(Math.abs(value)), value) : value;
   }

   private double unproject(final double value) {
      return this.logarithmic ? Math.copySign(Math.expm1(Math.abs(value)), value) : value;
   }

   private double fraction() {
      return (this.project(this.preview) - this.project(this.min)) / (this.project(this.max) - this.project(this.min));
   }

   private void point(final double mouseX) {
      // Maps the mouse onto the same track drawn in extractContents, 4 pixels in from each edge.
      // The max guards against a zero or negative track width.
      double t = Math.max(0.0D, Math.min(1.0D, (mouseX - (double)this.getX() - 4.0D) / Math.max(1.0D, (double)this.width - 8.0D)));
      double raw = this.unproject(this.project(this.min) + t * (this.project(this.max) - this.project(this.min)));
      // The ends snap exactly to min or max; in between, the value rounds to min plus a whole
      // number of steps. For a logarithmic 8..512 range, min and max project to about 2.197 and
      // 6.240. t = 0.5 gives 4.219, which unprojects to about 66.9 and rounds to 67.
      this.preview = t >= 1.0D ? this.max : (t <= 0.0D ? this.min : this.clamp((int)(this.min + Math.round((raw - (double)this.min) / (double)this.step) * this.step)));
      this.publish(false);
   }

   // Sends at most every 50 ms unless forced; holds the preview for 500 ms so stale source values don't snap it back.
   private void publish(final boolean force) {
      long now = System.nanoTime();
      if (this.preview != this.lastSent && (force || now - this.sentAt >= 50000000L)) {
         this.lastSent = this.preview;
         this.sentAt = now;
         this.holdUntil = now + 500000000L;
         this.changed.accept(this.preview);
      }

   }

   public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
      double mouseX = event.x();
      double ignoredMouseY = event.y();
      if (this.enabled.getAsBoolean()) {
         this.dragging = true;
         this.point(mouseX);
      }

   }

   protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
      double mouseX = event.x();
      double ignoredMouseY = event.y();
      if (this.dragging && this.enabled.getAsBoolean()) {
         this.point(mouseX);
      }

   }

   public void onRelease(final MouseButtonEvent event) {
      double mouseX = event.x();
      double ignoredMouseY = event.y();
      if (this.dragging) {
         if (this.enabled.getAsBoolean()) {
            this.point(mouseX);
            // Forces out the final value, since the throttle may have held back the last drag
            // update.
            this.publish(true);
         }

         // Cleared even when disabled, so a later drag does not resume this one.
         this.dragging = false;
      }

   }

   public boolean keyPressed(final KeyEvent input) {
      int key = input.key();
      int scan = input.scancode();
      int mods = input.modifiers();
      if (this.active && this.enabled.getAsBoolean() && this.isFocused()) {
         // Only these four key codes adjust the value: 268 jumps to min, 269 to max, 262 adds one
         // step and 263 subtracts one, with clamping. Any other key falls back to Button's
         // handling.
         if (key != 263 && key != 262 && key != 268 && key != 269) {
            return super.keyPressed(new KeyEvent(key, scan, mods));
         } else {
            this.preview = key == 268 ? this.min : (key == 269 ? this.max : this.clamp(this.preview + (key == 262 ? this.step : -this.step)));
            this.publish(true);
            return true;
         }
      } else {
         // Returns false when inactive, disabled or unfocused, leaving the key unconsumed.
         return false;
      }
   }

   public void renderButton(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      this.extractWidgetRenderState(context, mouseX, mouseY, delta);
   }

   public void extractContents(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      // active follows the enabled supplier each frame, and keyPressed checks both.
      this.active = this.enabled.getAsBoolean();
      int received = this.clamp(this.source.getAsInt());
      // Adopts the source value when not dragging and either the source already equals the preview
      // or the hold after the last send has run out. During the hold, a differing source value is
      // ignored.
      if (!this.dragging && (received == this.preview || System.nanoTime() >= this.holdUntil)) {
         this.preview = this.lastSent = received;
      }

      this.setMessage(Component.literal(Integer.toString(this.preview)));
      int left = this.getX() + 4;
      int right = this.getX() + this.width - 4;
      int cy = this.getY() + this.height / 2;
      // With logarithmic scaling the knob sits at the projected fraction, so for 8..512 the value
      // 67 is drawn near the middle of the track.
      int knob = left + (int)Math.round(this.fraction() * (double)(right - left));
      context.fill(left, cy - 2, right, cy + 2, this.active ? -14598324 : -15259600);
      context.fill(left, cy - 1, knob, cy + 1, this.active ? -9904664 : -13283237);
      context.fill(knob - 3, cy - 4, knob + 3, cy + 4, this.active ? (!this.dragging && !this.isHovered() && !this.isFocused() ? -8799031 : -1704705) : -11968150);
      if (this.isFocused()) {
         context.outline(this.getX(), this.getY(), this.width, this.height, -11372154);
      }

   }
}
