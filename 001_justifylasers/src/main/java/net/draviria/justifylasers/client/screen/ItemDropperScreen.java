/*
 * Builds the item dropper's settings screen, whose buttons, text fields and sliders each send a
 * LaserSettingsPacket naming the open container, a numeric target and a string value, and whose
 * labels read back the menu's synced values. The screen has a settings page and an inventory page;
 * flipping the page clears every widget and reruns init, which rebuilds only the controls that
 * page needs. For delay, interval and limit, each row's field, slider and ± buttons share one
 * EditBox, and refresh copies synced values into unfocused fields every container tick while the
 * updating flag keeps those screen-made edits from being sent back.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.ItemDropperScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ItemDropperScreen extends AbstractContainerScreen<ItemDropperScreenHandler> {
   /**
    * Indexed by row: 0 delay, 1 interval, 2 limit, each mapping to menu value and packet target
    * row + 2. Entries stay null on the inventory page, so refresh and keyPressed check for null.
    */
   private final EditBox[] fields = new EditBox[3];
   /**
    * Last menu value seen per row by refresh, so a field is rewritten only when its value changes
    * or its text is invalid.
    */
   private final int[] synced = new int[3];
   /**
    * Raised while the screen itself writes into a field, so the responder neither parses nor
    * sends.
    */
   private boolean updating;
   /**
    * Kept across init calls, since the page button flips it before rerunning init; init also
    * passes it to the menu's inventory visibility.
    */
   private boolean inventoryPage;

   public ItemDropperScreen(ItemDropperScreenHandler handler, Inventory playerInventory, Component title) {
      super(handler, playerInventory, title, 304, 256);
   }

   private Component translate(String key, Object... arguments) {
      return Component.translatable("gui.justify_portal_gun.dropper." + key, arguments);
   }

   /**
    * Toggle-style buttons pass an empty value; numeric rows pass the stored number as decimal
    * text.
    */
   private void send(int target, String value) {
      ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, target, value));
   }

   private void button(int x, int y, int width, Supplier<Component> message, Runnable action) {
      // Coordinates are relative to the panel's top-left corner, and every button is 20 pixels
      // high.
      this.addRenderableWidget(new TechTextButton(this.leftPos + x, this.topPos + y, width, 20, message, () -> false, () -> true, action));
   }

   protected void init() {
      super.init();
      this.menu.setInventoryVisible(this.inventoryPage);
      // Clears rows left from the settings page, so on the inventory page no stale EditBox is
      // refreshed or gets key input.
      Arrays.fill(this.fields, null);
      this.button(12, 33, 136, () -> this.translate(this.menu.value(0) != 0 ? "enabled" : "disabled"), () -> this.send(0, ""));
      this.button(156, 33, 136, () -> this.translate("redstone." + this.menu.value(1)), () -> this.send(1, ""));
      this.button(100, 66, 132, () -> this.translate(this.menu.value(6) != 0 ? "replace.on" : "replace.off"), () -> this.send(6, ""));
      this.button(236, 66, 56, () -> this.translate("release"), () -> this.send(7, ""));
      if (!this.inventoryPage) {
         this.button(12, 94, 280, () -> this.translate(this.menu.value(9) != 0 ? "signal.replace" : "signal.issue"), () -> this.send(8, ""));
      }
      if (!this.inventoryPage) {
         for (int row = 0; row < 3; row++) {
            int field = row;
            // Rows sit 30 pixels apart from y=124, giving 124, 154 and 184.
            int separator = 124 + row * 30;
            // Bounds in stored units. Delay and interval are ticks (0–12000 and 80–12000, i.e. up
            // to 600 s), and the limit is a count (1–16). adjust and valid repeat these bounds and
            // must stay in step.
            int low = field == 0 ? 0 : field == 1 ? 80 : 1;
            int high = field == 2 ? 16 : 12000;
            this.button(184, separator, 22, () -> Component.literal("−"), () -> this.adjust(field, -1));
            this.button(270, separator, 22, () -> Component.literal("+"), () -> this.adjust(field, 1));
            EditBox editBox = new EditBox(this.font, this.leftPos + 212, this.topPos + separator + 5, 54, 14,
               this.translate(new String[]{"delay", "interval", "limit"}[field]));
            editBox.setMaxLength(6);
            editBox.setBordered(false);
            this.fields[field] = editBox;
            // Typed text is parsed, coloured, and sent only when in range; for example "1,5" in
            // the interval field becomes 30 ticks, which is below 80, so it turns red and nothing
            // is sent.
            editBox.setResponder(value -> {
               if (!this.updating) {
                  try {
                     int parsed = parse(field, value);
                     boolean valid = parsed >= low && parsed <= high;
                     editBox.setTextColor(valid ? -2691596 : -40344);
                     if (valid) {
                        this.send(field + 2, Integer.toString(parsed));
                     }
                  } catch (NumberFormatException ignored) {
                     editBox.setTextColor(-40344);
                  }
               }
            });
            this.addRenderableWidget(editBox);
            this.addRenderableWidget(new TechSlider(
               this.leftPos + 100,
               this.topPos + separator + 20,
               192,
               10,
               low,
               high,
               field == 2 ? 1 : 2,
               field != 2,
               () -> this.menu.value(field + 2),
               value -> {
                  // The flag brackets setValue so the responder doesn't send a second packet; the
                  // slider's value goes out once, just below.
                  this.updating = true;
                  editBox.setValue(format(field, value));
                  this.updating = false;
                  this.send(field + 2, Integer.toString(value));
               },
               () -> true
            ));
         }
      }
      // Runs after the rows exist so fresh fields start with the synced values; on the inventory
      // page it only records them.
      this.refresh();
      this.button(12, 228, 88, () -> Component.translatable("gui.justify_portal_gun.funnel.reset"), () -> this.send(5, ""));
      // The page flip rebuilds the whole screen, so the old page's widgets are dropped before init
      // adds the new set.
      this.button(108, 228, 88, () -> this.translate(this.inventoryPage ? "page.settings" : "page.inventory"), () -> {
         this.inventoryPage = !this.inventoryPage;
         this.clearWidgets();
         this.init();
      });
      this.button(204, 228, 88, () -> Component.translatable("gui.justifylasers.close"), this::onClose);
   }

   // The limit field is a plain count; the other fields are entered in seconds and stored as ticks.
   private static int parse(int field, String value) {
      if (field == 2) {
         return Integer.parseInt(value);
      } else {
         // A comma is accepted as the decimal separator; "2.5" gives 50 ticks, while "600.1"
         // throws before any rounding.
         double seconds = Double.parseDouble(value.replace(',', '.'));
         if (!Double.isFinite(seconds) || seconds < 0.0 || seconds > 600.0) {
            throw new NumberFormatException();
         } else {
            return (int)Math.round(seconds * 20.0);
         }
      }
   }

   private static String format(int field, int value) {
      // Ticks are shown as seconds with one decimal in Locale.ROOT, so 90 ticks gives "4.5", which
      // parse reads back as 90.
      return field == 2 ? Integer.toString(value) : String.format(Locale.ROOT, "%.1f", value / 20.0);
   }

   private void adjust(int field, int direction) {
      int current = this.menu.value(field + 2);

      // Starts from the field's text when it parses, falling back to the synced value, so repeated
      // clicks build on edits not yet sent.
      try {
         current = parse(field, this.fields[field].getValue());
      } catch (NumberFormatException ignored) {
      }

      // Steps 20 ticks (one second) for delay and interval or 1 for the limit, then clamps; an
      // interval of 85 stepped down gives 65, clamped to 80. With updating clear, the new text
      // goes through the responder, which sends it.
      this.fields[field]
         .setValue(
            format(
               field,
               Math.max(
                  field == 0 ? 0 : field == 1 ? 80 : 1, Math.min(field == 2 ? 16 : 12000, current + direction * (field == 2 ? 1 : 20))
               )
            )
         );
   }

   private void refresh() {
      this.updating = true;

      for (int index = 0; index < 3; index++) {
         // A focused field is left alone so each tick's refresh doesn't overwrite what the user is
         // typing. Valid text is only replaced when the synced value changes.
         int value = this.menu.value(index + 2);
         if (this.fields[index] != null && !this.fields[index].isFocused() && (value != this.synced[index] || !this.valid(index))) {
            this.fields[index].setValue(format(index, value));
            this.fields[index].setTextColor(-2691596);
         }
         // Recorded even when the field is skipped, so a value synced while the user types won't
         // later overwrite their text unless that text becomes invalid.
         this.synced[index] = value;
      }

      this.updating = false;
   }

   /**
    * Applies the same bounds as init and adjust to the field's current text; unparsable text
    * counts as invalid.
    */
   private boolean valid(int index) {
      try {
         int parsed = parse(index, this.fields[index].getValue());
         return parsed >= (index == 0 ? 0 : index == 1 ? 80 : 1) && parsed <= (index == 2 ? 16 : 12000);
      } catch (NumberFormatException e) {
         return false;
      }
   }

   protected void containerTick() {
      super.containerTick();
      // Keeps fields and their synced copies current on each tick.
      this.refresh();
   }

   @Override
   public boolean keyPressed(KeyEvent justifyInput) {
      int key = justifyInput.key();
      int scan = justifyInput.scancode();
      int mod = justifyInput.modifiers();
      // A focused field takes every key except 256 (GLFW Escape), so typing doesn't reach the
      // container's own key handling; 257 (GLFW Enter) only drops focus, and the key counts as
      // handled either way.
      for (EditBox field : this.fields) {
         if (field != null && field.isFocused() && key != 256) {
            if (key == 257) {
               field.setFocused(false);
               return true;
            }
            field.keyPressed(new KeyEvent(key, scan, mod));
            return true;
         }
      }
      return super.keyPressed(new KeyEvent(key, scan, mod));
   }

   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
      super.extractRenderState(graphics, mouseX, mouseY, delta);
      this.extractTooltip(graphics, mouseX, mouseY);
   }

   public void extractBackground(GuiGraphicsExtractor graphics) {
      // Covers the whole window behind the panel with one fill.
      graphics.fill(0, 0, this.width, this.height, 1208289296);
   }

   public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
      this.extractBackground(graphics);
      this.renderBg(graphics, delta, mouseX, mouseY);
   }

   protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
      // Outer panel, a divider under the title, and an inset at (12, 66) beside the template
      // label.
      PoweredLaserEmitterScreen.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);
      graphics.fill(this.leftPos + 8, this.topPos + 25, this.leftPos + 296, this.topPos + 27, -9900040);
      PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 12, this.topPos + 66, 20, 20, true);
      // On the inventory page only, draws three rows of nine slot insets from y=103 and a separate
      // row of nine at y=161, all 18 pixels apart.
      if (this.inventoryPage) {
         for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
               PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 69 + column * 18, this.topPos + 103 + row * 18, 18, 18, true);
            }
         }

         for (int column = 0; column < 9; column++) {
            PoweredLaserEmitterScreen.panel(graphics, this.leftPos + 69 + column * 18, this.topPos + 161, 18, 18, true);
         }
      }
   }

   protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
      graphics.centeredText(this.font, this.title, 152, 11, -2691596);
      graphics.text(this.font, this.translate("template"), 36, 72, -8476746);
      if (!this.inventoryPage) {
         for (int row = 0; row < 3; row++) {
            graphics.text(this.font, this.translate(new String[]{"delay", "interval", "limit"}[row]), 12, 130 + row * 30, -8476746);
         }
      }

      // The status key comes from menu value 5, with menu value 8 passed as its argument.
      graphics.text(this.font, this.translate("status." + this.menu.value(5), this.menu.value(8)), 12, 217, -9900040);
   }
}
