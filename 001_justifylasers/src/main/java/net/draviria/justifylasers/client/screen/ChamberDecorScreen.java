/*
 * Container screen for editing a decoration block's settings. Every control reads its current
 * value from the menu by integer key and sends the new value as a LaserSettingsPacket for the
 * menu's container id. The screen therefore stores no setting itself, and what it shows changes
 * only when the menu's values do. Every kind gets an enable toggle and a control-mode button.
 * Signs add two number rows and ten icon toggles with icons drawn over them, monitors add an image
 * cycler and two angle rows, and the remaining kinds show a tracking note.
 */
package net.draviria.justifylasers.client.screen;

import java.util.function.Supplier;

import net.draviria.justifylasers.chamber.ChamberDecor;
import net.draviria.justifylasers.client.render.ChamberSignFace;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.ChamberDecorScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ChamberDecorScreen extends AbstractContainerScreen<ChamberDecorScreenHandler> {
    public ChamberDecorScreen(ChamberDecorScreenHandler handler, Inventory inventory, Component title) {
        // Cameras get a 180-pixel panel because they only hold the two stacked top buttons and the
        // done button; other kinds get 240.
        super(handler, inventory, title, 330, handler.kind() == ChamberDecor.CAMERA ? 180 : 240);
    }

    private Component translate(String key, Object... args) {
        return Component.translatable("gui.justify_portal_gun.decor." + key, args);
    }

    private void send(int key, int value) {
        // Values are sent as decimal strings, paired with the menu's container id.
        ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId, key, Integer.toString(value)));
    }

    private void button(int left, int top, int width, Supplier<Component> label, Runnable action) {
        addRenderableWidget(new TechTextButton(leftPos + left, topPos + top, width, 22, label, () -> false, () -> true, action));
    }

    /**
     * Builds a minus button, slider and plus button for one key at the given row; the step buttons
     * clamp before sending, so pressing minus at 1 on a 1..99 row sends 1 again.
     */
    private void number(int top, int key, int min, int max) {
        button(119, top, 23, () -> Component.literal("−"), () -> send(key, Math.max(min, menu.value(key) - 1)));
        addRenderableWidget(new TechSlider(leftPos + 149, topPos + top + 3, 98, 16, min, max, 1, false, () -> menu.value(key),
                v -> send(key, v), () -> true));
        button(254, top, 23, () -> Component.literal("+"), () -> send(key, Math.min(max, menu.value(key) + 1)));
    }

    @Override
    protected void init() {
        super.init();
        boolean camera = menu.kind() == ChamberDecor.CAMERA;
        // Sending 1 minus the value flips key 1 between 0 and 1, and the label key includes the
        // current value.
        button(12, 34, camera ? 306 : 148, () -> translate("enabled." + menu.value(1)),
                () -> send(1, 1 - menu.value(1)));
        // Key 2 cycles 0, 1, 2 and back to 0; for cameras both buttons span the full width, one
        // below the other.
        button(camera ? 12 : 168, camera ? 62 : 34, camera ? 306 : 150, () -> translate("control." + menu.value(2)),
                () -> send(2, (menu.value(2) + 1) % 3));
        if (menu.kind() == ChamberDecor.SIGN) {
            number(66, 3, 1, 99);
            number(96, 8, 1, 99);
            for (int i = 0; i < 10; i++) {
                int icon = i;
                // Value 9 holds one bit per sign icon
                var button = new TechTextButton(leftPos + 12 + i % 5 * 62, topPos + 136 + i / 5 * 34, 58, 30, () -> Component.empty(),
                        () -> (menu.value(9) & 1 << icon) != 0, () -> true,
                        () -> send(9, menu.value(9) ^ 1 << icon));
                button.setTooltip(Tooltip.create(translate("icon." + i)));
                addRenderableWidget(button);
            }
        } else if (menu.kind().monitor()) {
            // Key 4 cycles through 0..3.
            button(12, 64, 306, () -> translate("image." + menu.value(4)), () -> send(4, (menu.value(4) + 1) % 4));
            number(96, 6, -45, 45);
            number(128, 7, -35, 35);
            // Resets both angle keys, sending one packet for each.
            button(12, 168, 306, () -> translate("reset_angles"), () -> { send(6, 0); send(7, 0); });
        }
        // Placed 34 pixels above the panel's bottom, so it follows whichever height the kind
        // chose.
        button(228, imageHeight - 34, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (menu.kind() == ChamberDecor.SIGN) for (int i = 0; i < 10; i++) {
            // Drawn after the widgets so each icon lands on its blank-labelled button, using the
            // same 62 by 34 grid as init; sources are 128-pixel cells from v 640 of the atlas,
            // scaled to 26 pixels.
            graphics.blit(RenderPipelines.GUI_TEXTURED, ChamberSignFace.ATLAS, leftPos + 27 + i % 5 * 62,
                    topPos + 138 + i / 5 * 34, i % 5 * 128, 640 + i / 5 * 128, 26, 26, 128, 128, 1024, 1024);
        }
        // The tooltip is drawn last so it sits above the icons.
        extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics);
        renderBg(graphics, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor graphics, float delta, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0071520);
        PoweredLaserEmitterScreen.panel(graphics, leftPos, topPos, imageWidth, imageHeight, false);
        graphics.fill(leftPos + 8, topPos + 26, leftPos + 322, topPos + 28, 0xFF68EFF8);
    }

    private void label(GuiGraphicsExtractor graphics, int top, int key) {
        graphics.text(font, translate("label." + key), 12, top + 7, 0xFFA5C9D6);
        // Keys 6 and 7 are the two values reset by reset_angles, so they get a degree sign.
        graphics.text(font, Integer.toString(menu.value(key)) + (key == 6 || key == 7 ? "°" : ""), 284, top + 7, 0xFF68EFF8);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // 165 is half the 330-pixel panel width, which centres the title.
        graphics.centeredText(font, title, 165, 11, 0xFFD6EDF4);
        if (menu.kind() == ChamberDecor.SIGN) {
            label(graphics, 66, 3);
            label(graphics, 96, 8);
            graphics.text(font, translate("icons"), 12, 123, 0xFFA5C9D6);
        } else if (menu.kind().monitor()) {
            label(graphics, 96, 6);
            label(graphics, 128, 7);
        } else
            graphics.text(font, translate("tracking"), 12, 104, 0xFFA5C9D6);
    }
}
