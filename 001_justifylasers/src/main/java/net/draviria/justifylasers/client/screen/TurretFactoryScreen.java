/*
 * Container screen for a turret factory that shows three settings and a status line, all read from
 * the menu's values. Each button sends a LaserSettingsPacket carrying the container id, a settings
 * key and the new value as text, rather than changing anything locally. Button text is given as a
 * supplier over menu.value, so it follows the menu's values rather than the click. Value index 2
 * is only displayed, as the status.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.TurretFactoryScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class TurretFactoryScreen extends AbstractContainerScreen<TurretFactoryScreenHandler> {
   public TurretFactoryScreen(final TurretFactoryScreenHandler handler, final Inventory inv, final Component title) {
      super(handler, inv, title, 280, 200);
   }

   private Component t(final String key) {
      return Component.translatable("gui.justify_portal_gun.factory." + key);
   }

   private void send(final int key, final int value) {
      ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, key, Integer.toString(value)));
   }

   protected void init() {
      super.init();
      // Key 0 toggles between 0 and 1. Key 1 cycles 0, 1, 2 and back to 0, so a current 2 sends 0.
      // Key 3 toggles like key 0.
      this.addRenderableWidget(new TechTextButton(this.leftPos + 12, this.topPos + 36, 256, 24, () -> this.t("enabled." + this.menu.value(0)), () -> false, () -> true, () -> this.send(0, 1 - this.menu.value(0))));
      this.addRenderableWidget(new TechTextButton(this.leftPos + 12, this.topPos + 68, 256, 24, () -> this.t("control." + this.menu.value(1)), () -> false, () -> true, () -> this.send(1, (this.menu.value(1) + 1) % 3)));
      this.addRenderableWidget(new TechTextButton(this.leftPos + 12, this.topPos + 100, 256, 24, () -> this.t("sounds." + this.menu.value(3)), () -> false, () -> true, () -> this.send(3, 1 - this.menu.value(3))));
      this.addRenderableWidget(new TechTextButton(this.leftPos + 178, this.topPos + 164, 90, 22, () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
   }

   public void extractRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      super.extractRenderState(context, mouseX, mouseY, delta);
      this.extractTooltip(context, mouseX, mouseY);
   }

   public void extractBackground(final GuiGraphicsExtractor context) {
      context.fill(0, 0, this.width, this.height, 1208289296);
   }

   public void extractBackground(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float delta) {
      this.extractBackground(context);
      // Dims the whole screen first, then draws the panel and the rule under the title.
      this.renderBg(context, delta, mouseX, mouseY);
   }

   protected void renderBg(final GuiGraphicsExtractor context, final float delta, final int mouseX, final int mouseY) {
      context.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, -267971296);
      PoweredLaserEmitterScreen.panel(context, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);
      context.fill(this.leftPos + 8, this.topPos + 26, this.leftPos + 272, this.topPos + 28, -9900040);
   }

   protected void extractLabels(final GuiGraphicsExtractor context, final int mouseX, final int mouseY) {
      // x 140 is half of the 280-pixel image width.
      context.centeredText(this.font, this.title, 140, 11, -2691596);
      // The status is "playing" whenever value 2 is non-zero. Otherwise it is "waiting" if value 0
      // is non-zero and "paused" if not.
      context.centeredText(this.font, this.t(this.menu.value(2) != 0 ? "playing" : (this.menu.value(0) != 0 ? "waiting" : "paused")), 140, 141, -5912106);
   }
}
