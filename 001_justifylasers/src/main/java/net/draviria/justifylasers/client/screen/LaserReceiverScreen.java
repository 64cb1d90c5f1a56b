/*
 * Shows a receiver's state from its menu's synced values and changes its filter only through a
 * container button click, which the menu handles. The screen keeps no state of its own. Every
 * label is recomputed each frame, so a new filter or a change in light shows up once the server
 * syncs the values.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.screen.LaserReceiverScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Laser receiver screen: whether it is lit and by which colour, and a button stepping the colour it
 * answers to, which the menu takes as its button 0.
 */
public final class LaserReceiverScreen extends AbstractContainerScreen<LaserReceiverScreenHandler> {
    public LaserReceiverScreen(LaserReceiverScreenHandler handler, Inventory inventory, Component title) {
        // Panel is 280 by 120; leftPos and topPos come from super.init.
        super(handler, inventory, title, 280, 120);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.laser_receiver." + key, args);
    }

    /**
     * Uses the same laser_color keys as the emitter screen, so an index names the same colour in
     * both.
     */
    private static Component color(int index) {
        return Component.translatable("gui.justify_portal_gun.laser_color." + index);
    }

    @Override
    protected void init() {
        super.init();
        // A filter of -1 answers to any colour.
        addRenderableWidget(new TechTextButton(leftPos + 12, topPos + 36, 256, 22,
                () -> menu.value(LaserReceiverScreenHandler.FILTER) < 0 ? t("filter.any")
                        : t("filter", color(menu.value(LaserReceiverScreenHandler.FILTER))),
                () -> false, () -> true, () -> {
                    // With no game mode the click is not sent and the press does nothing.
                    if (minecraft.gameMode != null) {
                        // Sends button 0 for this menu; the label shows the new filter only after
                        // FILTER syncs back.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                    }
                }));
        // The Done button sits below the status line, at the panel's bottom right.
        addRenderableWidget(new TechTextButton(leftPos + 178, topPos + 86, 90, 22,
                () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 1208289296);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        // A two-pixel bar under the title whose colour follows LIT.
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 272, topPos + 28,
                menu.value(LaserReceiverScreenHandler.LIT) != 0 ? -9900040 : -11289614);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.centeredText(font, title, 140, 11, -2691596);
        // The colour is named only while lit; otherwise "unlit" takes no argument.
        graphics.text(font, menu.value(LaserReceiverScreenHandler.LIT) != 0
                ? t("lit", color(menu.value(LaserReceiverScreenHandler.COLOR))) : t("unlit"), 12, 68, -8476746);
    }
}
