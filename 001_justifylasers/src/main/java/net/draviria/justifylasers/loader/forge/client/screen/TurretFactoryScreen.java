/*
 * Shows a turret factory's container menu as three toggle buttons and a status line. Each button
 * reads the current setting from menu.value and sends the next value as a LaserSettingsPacket,
 * keyed by the setting's index. The screen itself keeps no setting state. Index 2 is only read,
 * for the status line.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.TurretFactoryScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class TurretFactoryScreen extends AbstractContainerScreen<TurretFactoryScreenHandler> {
	public TurretFactoryScreen(TurretFactoryScreenHandler h, Inventory inv, Component title) {
		super(h, inv, title);
		imageWidth = 280;
		imageHeight = 200;
	}
	private Component t(String key) {
		return Component.translatable("gui.justify_portal_gun.factory." + key);
	}
	private void send(int key, int value) {
		// The value is sent as a decimal string, along with the menu's container id.
		ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, Integer.toString(value)));
	}
	@Override
	protected void init() {
		super.init();
		addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 36, 256, 24,
				() -> t("enabled." + menu.value(0)), () -> false, () -> true, () -> send(0, 1 - menu.value(0))));
		addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 68, 256, 24,
				() -> t("control." + menu.value(1)), () -> false, () -> true, () -> send(1, (menu.value(1) + 1) % 3)));
		addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 100, 256, 24,
				() -> t("sounds." + menu.value(3)), () -> false, () -> true, () -> send(3, 1 - menu.value(3))));
		addRenderableWidget(new TechTextButton(leftPos + 178, topPos + 164, 90, 22,
				() -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
	}
	@Override
	public void render(GuiGraphics c, int mx, int my, float delta) {
		super.render(c, mx, my, delta);
		// Tooltips are drawn after the widgets so they appear on top.
		renderTooltip(c, mx, my);
	}
	public void renderBackground(GuiGraphics c) {
		c.fill(0, 0, width, height, 0x48050810);
	}
	@Override
	public void renderBackground(GuiGraphics c, int mx, int my, float delta) {
		// Dims the whole screen, then draws the panel through renderBg.
		renderBackground(c);
		renderBg(c, delta, mx, my);
	}
	@Override
	protected void renderBg(GuiGraphics c, float delta, int mx, int my) {
		c.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xf0071520);
		PoweredLaserEmitterScreen.panel(c, leftPos, topPos, imageWidth, imageHeight, false);
		c.fill(leftPos + 8, topPos + 26, leftPos + 272, topPos + 28, 0xff68eff8);
	}
	@Override
	protected void renderLabels(GuiGraphics c, int mx, int my) {
		c.drawCenteredString(font, title, 140, 11, 0xd6edf4);
		// Label coordinates are relative to the panel, so x 140 is the centre of the 280-wide
		// image. A nonzero setting 2 shows "playing"; otherwise a nonzero setting 0 shows
		// "waiting", and anything else shows "paused".
		c.drawCenteredString(font, t(menu.value(2) != 0 ? "playing" : menu.value(0) != 0 ? "waiting" : "paused"),
				140, 141, 0xa5c9d6);
	}
}
