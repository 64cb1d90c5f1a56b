/*
 * Screen, returning to a CreateWorldScreen, for choosing the width, depth and height of a test
 * chamber world. It edits a local sizes array seeded from the given generator. Each axis has minus
 * and plus buttons, a logarithmic TechSlider and a text field, all funnelled through size so that
 * values stay in range and the field text follows. Done re-reads the fields and replaces the
 * overworld generator in the parent's UI state with a TestChamberGenerator built from the
 * generator's biome and the sizes. Cancel returns without changing it.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.world.ChamberGenerator;
import net.draviria.justifylasers.world.TestChamberGenerator;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class TestChamberScreen extends Screen {
   private final CreateWorldScreen parent;
   private final ChamberGenerator generator;
   /**
    * The order is width, depth, height, matching the indices of fields and the label keys; index 2
    * has the smaller range.
    */
   private final int[] sizes;
   private final EditBox[] fields = new EditBox[3];
   private int left;
   private int top;

   public TestChamberScreen(final CreateWorldScreen parent, final ChamberGenerator generator) {
      super(t("title", new Object[0]));
      this.parent = parent;
      this.generator = generator;
      this.sizes = new int[]{generator.width(), generator.depth(), generator.height()};
   }

   private static Component t(final String key, final Object... args) {
      return Component.translatable("gui.justify_portal_gun.chamber_world." + key, args);
   }

   private void size(final int i, final int v) {
      // Height is kept to 4..192 and the other two axes to 8..512, so size(2, 200) stores 192. It
      // writes to fields[i], so it works only once init has filled that array.
      this.sizes[i] = Math.max(i == 2 ? 4 : 8, Math.min(i == 2 ? 192 : 512, v));
      this.fields[i].setValue(Integer.toString(this.sizes[i]));
   }

   private void button(final int x, final int y, final int w, final Component text, final Runnable run) {
      this.addRenderableWidget(new TechTextButton(x, y, w, 22, () -> text, () -> false, () -> true, run));
   }

   protected void init() {
      this.left = (this.width - 332) / 2;
      this.top = Math.max(4, (this.height - 230) / 2);

      for(int i = 0; i < 3; ++i) {
         int index = i;
         int y = this.top + 55 + i * 38;
         EditBox field = new EditBox(this.font, this.left + 259, y + 2, 60, 18, t("size." + i, new Object[0]));
         field.setMaxLength(3);
         field.setValue(Integer.toString(this.sizes[i]));
         // Stored before the buttons and slider are added, because their callbacks call size,
         // which writes to this field.
         this.fields[i] = field;
         this.addRenderableWidget(field);
         this.button(this.left + 94, y, 22, Component.literal("−"), () -> this.size(index, this.sizes[index] - 1));
         // Reads and writes sizes directly. A slider change goes through size, so the field text
         // updates as well.
         this.addRenderableWidget(new TechSlider(this.left + 122, y + 3, 103, 16, i == 2 ? 4 : 8, i == 2 ? 192 : 512, 1, true, () -> this.sizes[index], (v) -> this.size(index, v), () -> true));
         this.button(this.left + 230, y, 22, Component.literal("+"), () -> this.size(index, this.sizes[index] + 1));
         field.setResponder((text) -> {
            try {
               int v = Integer.parseInt(text);
               // Out-of-range or partial input is not stored. While typing 12, the intermediate 1
               // leaves the previous size in place, and the field keeps showing the typed text
               // until Done.
               if (v >= (index == 2 ? 4 : 8) && v <= (index == 2 ? 192 : 512)) {
                  this.sizes[index] = v;
               }
            } catch (NumberFormatException ignored) {
            }

         });
      }

      this.button(this.left + 12, this.top + 194, 96, t("reset", new Object[0]), () -> {
         // Reset restores 32 by 32 by 12.
         this.size(0, 32);
         this.size(1, 32);
         this.size(2, 12);
      });
      this.button(this.left + 116, this.top + 194, 96, Component.translatable("gui.cancel"), this::onClose);
      this.button(this.left + 220, this.top + 194, 100, Component.translatable("gui.done"), () -> {
         for(int i = 0; i < 3; ++i) {
            try {
               // Re-clamps each field, so "600" becomes 512 for width. Unparsable text, such as an
               // empty field, falls back to the current size, which also rewrites the field.
               this.size(i, Integer.parseInt(this.fields[i].getValue()));
            } catch (NumberFormatException ignored) {
               this.size(i, this.sizes[i]);
            }
         }

         this.parent.getUiState().updateDimensions((registries, dimensions) -> dimensions.replaceOverworldGenerator(registries, new TestChamberGenerator(this.generator.biome(), this.sizes[0], this.sizes[1], this.sizes[2])));
         this.onClose();
      });
   }

   public void onClose() {
      this.minecraft.gui.setScreen(this.parent);
   }

   /**
    * Both background hooks are empty. extractRenderState paints the dimmed overlay and the panel
    * itself, then calls super, so the widgets are drawn on top.
    */
   public void extractBackground(final GuiGraphicsExtractor context) {
   }

   public void extractBackground(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
   }

   public void extractRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      context.fill(0, 0, this.width, this.height, -268104943);
      context.fill(this.left, this.top, this.left + 332, this.top + 230, -16049626);
      PoweredLaserEmitterScreen.panel(context, this.left, this.top, 332, 230, false);
      context.centeredText(this.font, this.title, this.width / 2, this.top + 15, -2691596);

      for(int i = 0; i < 3; ++i) {
         context.text(this.font, t("size." + i, new Object[0]), this.left + 12, this.top + 62 + i * 38, -5912106);
      }

      context.centeredText(this.font, t("hint", new Object[0]), this.width / 2, this.top + 173, -7228222);
      super.extractRenderState(context, mouseX, mouseY, delta);
   }
}
