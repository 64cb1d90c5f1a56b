/*
 * Offers a create-world sub-screen that sets the width, depth and height of a test chamber. On
 * Done, it replaces the overworld generator of the parent CreateWorldScreen with a
 * TestChamberGenerator of those sizes and the original biome. sizes holds the working values,
 * seeded from the given generator, and each row's minus and plus buttons, logarithmic TechSlider
 * and text box read or write the same entry. Cancel returns without touching the world settings.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.world.ChamberGenerator;
import net.draviria.justifylasers.loader.neoforge.world.TestChamberGenerator;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

public final class TestChamberScreen extends Screen {
  private final CreateWorldScreen parent;
  private final ChamberGenerator generator;
  /**
   * Index 0 is width, 1 is depth and 2 is height. Width and depth stay within 8..512 and height
   * within 4..192.
   */
  private final int[] sizes;
  private final EditBox[] fields = new EditBox[3];
  private int left, top;

  public TestChamberScreen(CreateWorldScreen parent, ChamberGenerator generator) {
    super(t("title"));
    this.parent = parent;
    this.generator = generator;
    this.sizes = new int[] {generator.width(), generator.depth(), generator.height()};
  }

  private static Component t(String key, Object... args) { return Component.translatable("gui.justify_portal_gun.chamber_world." + key, args); }
  /**
   * Clamps to the row's limits and rewrites its text box, so it needs init to have filled fields
   * first. For example, 600 for width becomes 512.
   */
  private void size(int i, int v) { sizes[i] = Math.max(i == 2 ? 4 : 8, Math.min(i == 2 ? 192 : 512, v)); fields[i].setValue(Integer.toString(sizes[i])); }
  private void button(int x, int y, int w, Component text, Runnable run) { addRenderableWidget(new TechTextButton(x, y, w, 22, () -> text, () -> false, () -> true, run)); }

  @Override protected void init() {
    left = (width - 332) / 2; top = Math.max(4, (height - 230) / 2);
    for (int i = 0; i < 3; i++) {
      final int row = i, y = top + 55 + i * 38;
      EditBox field = new EditBox(font, left + 259, y + 2, 60, 18, t("size." + i));
      field.setMaxLength(3); field.setValue(Integer.toString(sizes[i])); fields[i] = field; addRenderableWidget(field);
      // Minus and plus rely on size to clamp, so they change nothing once a limit is reached.
      button(left + 94, y, 22, Component.literal("−"), () -> size(row, sizes[row] - 1));
      // The slider reads sizes on every frame and writes back through size, so its knob also
      // follows the buttons and the text box.
      addRenderableWidget(new TechSlider(left + 122, y + 3, 103, 16, i == 2 ? 4 : 8, i == 2 ? 192 : 512, 1, true, () -> sizes[row], v -> size(row, v), () -> true));
      button(left + 230, y, 22, Component.literal("+"), () -> size(row, sizes[row] + 1));
      field.setResponder(text -> {
        // Typed values count only inside the limits. Out-of-range or unparsable text leaves sizes
        // as it was and the box as typed.
        try { int value = Integer.parseInt(text); if (value >= (row == 2 ? 4 : 8) && value <= (row == 2 ? 192 : 512)) sizes[row] = value; } catch (NumberFormatException ignored) {}
      });
    }
    // Reset goes through size so the text boxes show 32, 32 and 12 at once.
    button(left + 12, top + 194, 96, t("reset"), () -> { size(0,32); size(1,32); size(2,12); });
    button(left + 116, top + 194, 96, Component.translatable("gui.cancel"), this::onClose);
    button(left + 220, top + 194, 100, Component.translatable("gui.done"), () -> {
      // Each box is reparsed and clamped. A box holding unparsable text is reset to the current
      // size instead.
      for (int i = 0; i < 3; i++) try { size(i, Integer.parseInt(fields[i].getValue())); } catch (NumberFormatException ignored) { size(i, sizes[i]); }
      parent.getUiState().updateDimensions((registries, dimensions) -> dimensions.replaceOverworldGenerator(registries, new TestChamberGenerator(generator.biome(), sizes[0], sizes[1], sizes[2])));
      onClose();
    });
  }

  @Override public void onClose() { minecraft.gui.setScreen(parent); }
  public void extractBackground(GuiGraphicsExtractor graphics) {}
  /**
   * Left empty so the only backdrop is the dark fill drawn in extractRenderState before the
   * widgets.
   */
  @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
  @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(0, 0, width, height, 0xf0050b11); graphics.fill(left, top, left + 332, top + 230, 0xff0b1a26);
    PoweredLaserEmitterScreen.panel(graphics, left, top, 332, 230, false);
    graphics.centeredText(font, title, width / 2, top + 15, 0xffd6edf4);
    for (int i = 0; i < 3; i++) graphics.text(font, t("size." + i), left + 12, top + 62 + i * 38, 0xffa5c9d6);
    graphics.centeredText(font, t("hint"), width / 2, top + 173, 0xff91b4c2);
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
  }
}
