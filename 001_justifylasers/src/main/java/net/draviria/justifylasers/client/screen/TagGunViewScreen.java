/*
 * Client screen that edits the tag gun's model, view preset and pose in ClientSettings, changing
 * the settings directly as widgets are used. init builds the widget set from the current settings
 * and the selected page. The model, view, page and reset actions each change a setting or the page
 * and then call rebuild, which clears the widgets and re-runs init so that labels and highlights
 * match. Each pose value gets a slider paired with a text field; both write into the same pose
 * field and keep each other in step. Settings are saved only on close, and a failed save keeps the
 * screen open once to show a warning.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.render.GuiColors;
import net.draviria.justifylasers.item.TagGunItem;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TagGunViewScreen extends Screen {
   private final Screen parent;
   /**
    * Index of the pose page shown: 0 is lens, 1 is position, and any other value is rotation.
    * Because it is a field, it survives rebuild, which is how the chosen tab stays selected.
    */
   private int page;
   private int panelWidth;
   /**
    * Panel size, recomputed in init. The width caps at 248 and the bottom at 276, but both shrink
    * with the window; a 200-pixel-wide window gives a 184-wide panel.
    */
   private int panelBottom;
   /**
    * Set after the first failed save. It switches the status line to the failure message and lets
    * the next close leave even if saving fails again.
    */
   private boolean saveFailed;

   public TagGunViewScreen(final Screen parent) {
      super(Component.translatable("gui.justifylasers.client.tag_view.title"));
      this.parent = parent;
   }

   private static Component label(final String key) {
      return Component.translatable("gui.justifylasers.client.gun_view." + key);
   }

   protected void init() {
      this.panelWidth = Math.min(248, this.width - 16);
      this.panelBottom = Math.min(this.height - 4, 276);
      ClientSettings settings = ClientSettings.get();
      this.button(12, 26, this.panelWidth - 12, this.modelText(), () -> {
         // Two-state toggle: REALISTIC becomes DEFAULT, and any other model becomes REALISTIC.
         settings.tagGunModel = settings.tagGunModel == ClientSettings.PortalGunModel.REALISTIC ? ClientSettings.PortalGunModel.DEFAULT : ClientSettings.PortalGunModel.REALISTIC;
         this.rebuild();
      });
      ClientSettings.PortalGunView[] views = ClientSettings.PortalGunView.values();
      // Width of one of three columns shared by the view and page rows. With panelWidth 248 it is
      // 78, so buttons start at x 12, 90 and 168 and are 76 wide, leaving a 2-pixel gap.
      // extractBackground repeats this arithmetic for its underline markers.
      int third = (this.panelWidth - 12) / 3;

      for(int i = 0; i < views.length; ++i) {
         ClientSettings.PortalGunView view = views[i];
         ViewButton viewButton = this.button(12 + i * third, 47, third - 2, Component.translatable("gui.justifylasers.client.portal_view." + view.name().toLowerCase(Locale.ROOT)), () -> {
            settings.tagGunView(view);
            this.rebuild();
         });
         viewButton.setTooltip(Tooltip.create(label("preset." + view.name().toLowerCase(Locale.ROOT))));
         // The highlight is a supplier that extractContents reads while drawing, so it reflects
         // the setting at draw time rather than at construction.
         viewButton.selected = () -> settings.tagGunView() == view;
      }

      String[] pages = new String[]{"lens", "position", "rotation"};

      for(int ix = 0; ix < pages.length; ++ix) {
         // Copied into a local so each lambda captures its own index rather than the loop
         // variable.
         int selected = ix;
         this.button(12 + ix * third, 69, third - 2, label(pages[ix]), () -> {
            this.page = selected;
            this.rebuild();
         }).selected = () -> this.page == selected;
      }

      // Only the current page's rows are created; rows 0 to 2 sit at y 102, 135 and 168.
      if (this.page == 0) {
         this.value(0, "fov", 30.0D, 110.0D, 1.0D, (p) -> p.fov, (p, v) -> p.fov = v);
         this.value(1, "scale", 0.35D, 2.0D, 0.01D, (p) -> p.scale, (p, v) -> p.scale = v);
      } else if (this.page == 1) {
         this.value(0, "x", -0.75D, 0.75D, 0.005D, (p) -> p.x, (p, v) -> p.x = v);
         this.value(1, "y", -0.75D, 0.75D, 0.005D, (p) -> p.y, (p, v) -> p.y = v);
         this.value(2, "z", -0.5D, 0.5D, 0.005D, (p) -> p.z, (p, v) -> p.z = v);
      } else {
         this.value(0, "pitch", -60.0D, 60.0D, 1.0D, (p) -> p.pitch, (p, v) -> p.pitch = v);
         this.value(1, "yaw", -60.0D, 60.0D, 1.0D, (p) -> p.yaw, (p, v) -> p.yaw = v);
         this.value(2, "roll", -60.0D, 60.0D, 1.0D, (p) -> p.roll, (p, v) -> p.roll = v);
      }

      // Reset and Done split the inner width; with panelWidth 248 each is 117 wide, at x 12 and x
      // 130.
      this.button(12, this.panelBottom - 23, (this.panelWidth - 14) / 2, label("reset"), () -> {
         settings.resetTagGunPose();
         this.rebuild();
      });
      this.button(13 + (this.panelWidth - 14) / 2, this.panelBottom - 23, (this.panelWidth - 14) / 2, Component.translatable("gui.done"), this::onClose);
   }

   private Component modelText() {
      return Component.translatable("gui.justifylasers.client.tag_model").copy().append(": ").append(Component.translatable("gui.justifylasers.client.tag_model." + ClientSettings.get().tagGunModel.name().toLowerCase(Locale.ROOT)));
   }

   private ViewButton button(final int x, final int y, final int width, final Component text, final Runnable action) {
      return this.addRenderableWidget(new ViewButton(x, y, width, text, action));
   }

   /**
    * Rebuilds from scratch instead of patching widgets. page persists because it is a field, but
    * any half-typed text in a value field is replaced by the stored value.
    */
   private void rebuild() {
      this.clearWidgets();
      this.init();
   }

   /**
    * Adds one labelled slider and numeric field for a pose component. read and write select the
    * component, min and max bound both inputs, and step sets the slider's snapping and the display
    * precision.
    */
   private void value(final int row, final String key, final double min, final double max, final double step, final ToDoubleFunction<ClientSettings.PortalGunPose> read, final BiConsumer<ClientSettings.PortalGunPose, Double> write) {
      int y = 102 + row * 33;
      int fieldWidth = 53;
      double initial = read.applyAsDouble(ClientSettings.get().tagGunPose());
      // The field is right-aligned. With panelWidth 248 it starts at x 193, and the slider, 177
      // wide from x 12, ends 4 pixels before it.
      EditBox input = new EditBox(this.font, 12 + this.panelWidth - 14 - fieldWidth, y, fieldWidth, 18, label(key));
      input.setMaxLength(12);
      input.setValue(format(initial, step));
      // The starting fraction maps initial into 0..1; fov 70 in the range 30..110 gives 0.5.
      AbstractSliderButton slider = new AbstractSliderButton(12, y, this.panelWidth - 18 - fieldWidth, 18, Component.empty(), (initial - min) / (max - min)) {
         // True while applyValue rewrites the field text, so the field's responder ignores that
         // echo instead of writing the value again and moving the slider.
         private boolean synchronizing;

         {
            this.setMessage(TagGunViewScreen.label(key).copy().append(": " + format(initial, step)));
            // The responder is wired inside the slider so it can reach the slider's value and the
            // synchronizing flag.
            input.setResponder(this::typed);
         }

         private double selected() {
            // Snaps the fraction to a step grid starting at min. For fov, a fraction of 0.503
            // gives 0.503 × 80 = 40.24, which rounds to 40 steps, so 70. The result is then
            // clamped back into range.
            double raw = min + (double)Math.round(this.value * (max - min) / step) * step;
            return Math.max(min, Math.min(max, raw));
         }

         protected void updateMessage() {
            // The label shows the snapped value that applyValue stores.
            this.setMessage(TagGunViewScreen.label(key).copy().append(": " + format(this.selected(), step)));
         }

         protected void applyValue() {
            // Slider moves store the snapped value, not the raw fraction, so the slider only ever
            // puts step-grid values into the pose.
            write.accept(ClientSettings.get().editTagGunPose(), this.selected());
            this.synchronizing = true;
            input.setValue(format(this.selected(), step));
            input.setTextColor(-1575684);
            this.synchronizing = false;
         }

         private void typed(final String text) {
            if (!this.synchronizing) {
               try {
                  // Accepts a comma as the decimal separator, so "0,25" parses as 0.25.
                  double number = Double.parseDouble(text.replace(',', '.'));
                  // Non-finite or out-of-range input goes to the same catch as unparsable text:
                  // the field is recoloured and the pose is left unchanged.
                  if (!Double.isFinite(number) || number < min || number > max) {
                     throw new NumberFormatException();
                  }

                  // Typed values are stored exactly, without snapping. A scale of 0.333 is kept as
                  // typed, the slider moves to match, and its label shows 0.33.
                  write.accept(ClientSettings.get().editTagGunPose(), number);
                  this.value = (number - min) / (max - min);
                  this.setMessage(TagGunViewScreen.label(key).copy().append(": " + format(number, step)));
                  input.setTextColor(-1575684);
               } catch (NumberFormatException invalid) {
                  input.setTextColor(-34696);
               }

            }
         }

         public void renderButton(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
            // Both drawing entry points lead to the same custom drawing.
            this.extractWidgetRenderState(context, mouseX, mouseY, delta);
         }

         public void extractWidgetRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
            TechGui.slider(context, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.value, TechGui.State.of(this.active, false, this.isHovered(), this.isFocused(), false), false);
            context.centeredText(TagGunViewScreen.this.font, this.getMessage(), this.getX() + this.getWidth() / 2, this.getY() + 5, -1575684);
         }
      };
      Tooltip tooltip = Tooltip.create(label(key + ".tooltip"));
      slider.setTooltip(tooltip);
      input.setTooltip(tooltip);
      this.addRenderableWidget(slider);
      this.addRenderableWidget(input);
   }

   /**
    * The number of decimals follows the step: a step of 1 or more gives one, 0.01 up to 1 gives
    * two, and finer steps give three, so x at step 0.005 shows 0.125. Locale.ROOT keeps a dot as
    * the separator.
    */
   private static String format(final double value, final double step) {
      return String.format(Locale.ROOT, step >= 1.0D ? "%.1f" : (step >= 0.01D ? "%.2f" : "%.3f"), value);
   }

   public void extractRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      super.extractRenderState(context, mouseX, mouseY, delta);
   }

   public void extractBackground(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      context.fill(6, 4, this.panelWidth + 6, this.panelBottom, -334095324);
      context.fill(6, 4, this.panelWidth + 6, 6, -11351585);
      context.centeredText(this.font, this.title, 6 + this.panelWidth / 2, 12, -1575684);
      ClientSettings.PortalGunView view = ClientSettings.get().tagGunView();
      int third = (this.panelWidth - 12) / 3;
      // Underlines the selected view and page buttons using the same column width as init. For
      // ordinal 1 and third 78, the bar spans x 90 to 166, matching the button's 76-pixel width.
      context.fill(12 + view.ordinal() * third, 66, 10 + (view.ordinal() + 1) * third, 68, -11351585);
      context.fill(12 + this.page * third, 88, 10 + (this.page + 1) * third, 90, -11351585);
      // The status reads "live" only when a TagGunItem is in either hand and the camera is first
      // person; otherwise it asks the player to hold the gun.
      boolean held = this.minecraft.player != null && (this.minecraft.player.getMainHandItem().getItem() instanceof TagGunItem || this.minecraft.player.getOffhandItem().getItem() instanceof TagGunItem) && this.minecraft.options.getCameraType().isFirstPerson();
      context.text(this.font, this.saveFailed ? label("save_failed") : Component.translatable("gui.justifylasers.client.tag_view." + (held ? "live" : "hold_gun")), 12, this.panelBottom - 39, GuiColors.text(this.saveFailed ? 16742520 : 9544368));
   }

   public void onClose() {
      // save runs on every close attempt. The first failure keeps the screen open with the
      // warning; the next attempt retries the save and then leaves whatever the result.
      if (ClientSettings.save() || this.saveFailed) {
         this.minecraft.gui.setScreen(this.parent);
      } else {
         this.saveFailed = true;
      }

   }

   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Button whose selected look comes from a supplier the screen can replace after construction;
    * by default it is never selected.
    */
   private final class ViewButton extends Button {
      private BooleanSupplier selected;

      ViewButton(final int x, final int y, final int width, final Component text, final Runnable action) {
         super(x, y, width, 18, text, (button) -> action.run(), Button.DEFAULT_NARRATION);
         this.selected = () -> false;
      }

      public void renderButton(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
         this.extractWidgetRenderState(context, mouseX, mouseY, delta);
      }

      public void extractContents(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
         TechGui.button(context, this.getX(), this.getY(), this.getWidth(), this.getHeight(), TechGui.State.of(this.active, false, this.isHovered(), this.isFocused(), this.selected.getAsBoolean()), false);
         context.centeredText(TagGunViewScreen.this.font, this.getMessage(), this.getX() + this.getWidth() / 2, this.getY() + 5, GuiColors.text(this.active ? 15201532 : 7178904));
      }
   }
}
