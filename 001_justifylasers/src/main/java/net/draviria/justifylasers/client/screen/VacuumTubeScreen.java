/*
 * Builds the tube's buttons and labels from menu.value(key): key 1 is on or off, 2 the control
 * mode, 3 the speed, 4 the output and 5 whether the tube is active. Each button's label supplier
 * is read again every frame, so pressing one only sends a packet and waits for the synced value to
 * change the text. Each packet carries the menu's container id, the key and the new value.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.VacuumTubeScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Settings screen for a vacuum tube: on or off, redstone control, speed and output port. Each
 * button sends a setting key with its new value, and the labels show what the menu has synced back.
 */
public final class VacuumTubeScreen extends AbstractContainerScreen<VacuumTubeScreenHandler> {
    public VacuumTubeScreen(VacuumTubeScreenHandler handler, Inventory inventory, Component title) {
        // The 280 by 200 panel sets imageWidth and imageHeight, which the background and the
        // button row from 12 to 268 rely on.
        super(handler, inventory, title, 280, 200);
    }

    private static Component t(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.tube." + key, args);
    }

    /**
     * The value travels as decimal text, so turning an enabled tube off sends "0".
     */
    private void send(int key, int value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, Integer.toString(value)));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        // Offsets are relative to the panel's corner; these buttons are 22 high, never shown as
        // selected and always available.
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    @Override
    protected void init() {
        // The superclass init sets leftPos and topPos, which every button position below adds to.
        super.init();
        // 1 - value flips 0 and 1: an enabled tube (1) sends 0, a disabled one sends 1.
        button(12, 36, 256, () -> t("enabled." + menu.value(1)), () -> send(1, 1 - menu.value(1)));
        // Control modes 0 to 3: always, powered, unpowered, and output switched by redstone.
        button(12, 64, 256, () -> t("control." + menu.value(2)), () -> send(2, (menu.value(2) + 1) % 4));
        // The tube clamps the speed to 1..16 and wraps the output around its ports.
        button(12, 92, 26, () -> Component.literal("-"), () -> send(3, menu.value(3) - 1));
        button(242, 92, 26, () -> Component.literal("+"), () -> send(3, menu.value(3) + 1));
        button(12, 120, 256, () -> t("output", menu.value(4)), () -> send(4, menu.value(4) + 1));
        button(178, 164, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Tooltips come after the widgets so they draw over them.
        extractTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 1208289296);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        // A two-pixel bar under the title whose colour follows value(5), the same value that picks
        // the active or idle text.
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 272, topPos + 28, menu.value(5) != 0 ? -9900040 : -11289614);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label positions are relative to the panel, so x 140 centres text on its 280 width.
        graphics.centeredText(font, title, 140, 11, -2691596);
        graphics.centeredText(font, t("speed", menu.value(3)), 140, 99, -2691596);
        graphics.text(font, t("kind", menu.kind().id), 12, 152, -8476746);
        graphics.text(font, t(menu.value(5) != 0 ? "active" : "idle"), 12, 170, -8476746);
    }
}
