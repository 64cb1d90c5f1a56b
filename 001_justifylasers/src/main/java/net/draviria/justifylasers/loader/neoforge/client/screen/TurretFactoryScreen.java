/*
 * Shows the turret factory's settings menu as three setting buttons and a status line. Labels read
 * the menu's values each time they are drawn. Clicks send a LaserSettingsPacket with the container
 * id, the setting index and the new value as text, and change nothing locally, so a label changes
 * only when the menu value does.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.screen.TurretFactoryScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class TurretFactoryScreen
  extends AbstractContainerScreen<TurretFactoryScreenHandler> {
  public TurretFactoryScreen(TurretFactoryScreenHandler handler, Inventory inventory, Component title) {
    super(handler, inventory, title, 280, 200);
  }

  private Component t(String key) { return Component.translatable("gui.justify_portal_gun.factory." + key); }
  private void send(int key, int value) {
    ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, Integer.toString(value)));
  }

  @Override
  protected void init() {
    super.init();
    // Indexes 0 and 3 flip between 0 and 1 via 1 - value. Index 1 cycles 0, 1, 2 and back to 0 via
    // (value + 1) % 3, so 2 sends 0.
    addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 36, 256, 24, () -> t("enabled." + menu.value(0)), () -> false, () -> true, () -> send(0, 1 - menu.value(0))));
    addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 68, 256, 24, () -> t("control." + menu.value(1)), () -> false, () -> true, () -> send(1, (menu.value(1) + 1) % 3)));
    addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 100, 256, 24, () -> t("sounds." + menu.value(3)), () -> false, () -> true, () -> send(3, 1 - menu.value(3))));
    addRenderableWidget(new TechTextButton(leftPos + 178, topPos + 164, 90, 22, () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
  }

  @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    this.extractTooltip(graphics, mouseX, mouseY);
  }
  public void extractBackground(GuiGraphicsExtractor graphics) {
    graphics.fill(0, 0, width, height, 0x48050810);
  }
  /**
   * Draws the screen-wide tint first and the panel after it, so the panel sits on top.
   */
  @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    this.extractBackground(graphics);
    this.renderBg(graphics, partialTick, mouseX, mouseY);
  }
  protected void renderBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
    graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xf0071520);
    PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
    graphics.fill(leftPos + 8, topPos + 26, leftPos + 272, topPos + 28, 0xff68eff8);
  }
  /**
   * Coordinates here are relative to the panel, so the centre is imageWidth / 2.
   */
  protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    graphics.centeredText(font, title, imageWidth / 2, 11, 0xffd6edf4);
    // Index 2 is only read here. A nonzero value shows playing; otherwise an enabled factory shows
    // waiting and a disabled one shows paused.
    graphics.centeredText(font, t(menu.value(2) != 0 ? "playing" : menu.value(0) != 0 ? "waiting" : "paused"), imageWidth / 2, 141, 0xffa5c9d6);
  }
}
