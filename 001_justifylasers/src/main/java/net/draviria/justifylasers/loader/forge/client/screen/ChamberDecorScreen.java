/*
 * Shows a container screen that edits the settings of a `ChamberDecor` object. The widgets keep no
 * state of their own: each text or selected check reads `menu.value(key)`, and each change sends a
 * `LaserSettingsPacket` carrying the container id, the key and the value as a decimal string. What
 * is shown therefore updates only when the menu's values change. Every kind gets enable and
 * control buttons. Signs add two numeric rows and ten icon toggles packed as bits of key 9.
 * Monitors add an image cycle and two angle rows with a reset.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.forge.client.render.ChamberSignFace;
import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.ChamberDecorScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ChamberDecorScreen extends AbstractContainerScreen<ChamberDecorScreenHandler> {

    public ChamberDecorScreen(final ChamberDecorScreenHandler handler, final Inventory inventory, final Component title) {
        super(handler, inventory, title);

        this.imageWidth = 330;
        // Cameras get a shorter panel, and the Done button is placed relative to `imageHeight`.
        this.imageHeight = handler.kind() == ChamberDecor.CAMERA ? 180 : 240;
    }

    private Component t(final String key, final Object ... arguments) {
        return Component.translatable("gui.justify_portal_gun.decor." + key, arguments);
    }

    private void send(final int key, final int value) {
        ClientPlatform.sendSettings(new LaserSettingsPacket(this.menu.containerId, key, Integer.toString(value)));
    }

    private void button(final int x, final int y, final int width, final Supplier<Component> text, final Runnable action) {
        this.addRenderableWidget(new TechTextButton(this.leftPos + x, this.topPos + y, width, 22, text, () -> false, () -> true, action));
    }

    /**
     * Adds a minus button, a slider and a plus button on one row. The buttons clamp before
     * sending, so plus at 99 with maximum 99 sends 99 again.
     */
    private void number(final int y, final int key, final int minimum, final int maximum) {
        this.button(119, y, 23, () -> Component.literal("−"), () -> this.send(key, Math.max(minimum, this.menu.value(key) - 1)));
        this.addRenderableWidget(new TechSlider(this.leftPos + 149, this.topPos + y + 3, 98, 16, minimum, maximum, 1, false, () -> this.menu.value(key), value -> this.send(key, value), () -> true));
        this.button(254, y, 23, () -> Component.literal("+"), () -> this.send(key, Math.min(maximum, this.menu.value(key) + 1)));
    }

    @Override
    protected void init() {
        super.init();

        final boolean camera = this.menu.kind() == ChamberDecor.CAMERA;

        // Flips key 1 between 0 and 1 using `1 - value`. Cameras get a full-width button; other
        // kinds share the row with the control button.
        this.button(12, 34, camera ? 306 : 148, () -> this.t("enabled." + this.menu.value(1)), () -> this.send(1, 1 - this.menu.value(1)));
        // Cycles key 2 through 0, 1 and 2; from 2 it sends (2 + 1) % 3 = 0.
        this.button(camera ? 12 : 168, camera ? 62 : 34, camera ? 306 : 150, () -> this.t("control." + this.menu.value(2)), () -> this.send(2, (this.menu.value(2) + 1) % 3));

        if (this.menu.kind() == ChamberDecor.SIGN) {
            this.number(66, 3, 1, 99);
            this.number(96, 8, 1, 99);

            for (int i = 0; i < 10; i++) {
                final int icon = i;
                // Icon i uses bit i of key 9, shows as selected while that bit is set, and XORs
                // the bit on click. The grid has 5 columns 62 px apart and 2 rows 34 px apart;
                // icon 7 sits at column 2, row 1, with mask 128.
                final TechTextButton button = new TechTextButton(this.leftPos + 12 + i % 5 * 62, this.topPos + 136 + i / 5 * 34, 58, 30, Component::empty, () -> (this.menu.value(9) & 1 << icon) != 0, () -> true, () -> this.send(9, this.menu.value(9) ^ 1 << icon));

                button.setTooltip(Tooltip.create(this.t("icon." + i)));
                this.addRenderableWidget(button);
            }
        } else if (this.menu.kind().monitor()) {
            // Cycles key 4 through four values, 0 to 3.
            this.button(12, 64, 306, () -> this.t("image." + this.menu.value(4)), () -> this.send(4, (this.menu.value(4) + 1) % 4));
            // Key 6 is limited to -45..45 and key 7 to -35..35; both are drawn with a degree sign.
            this.number(96, 6, -45, 45);
            this.number(128, 7, -35, 35);
            // Sends two separate packets, one per angle.
            this.button(12, 168, 306, () -> this.t("reset_angles"), () -> {
                this.send(6, 0);
                this.send(7, 0);
            });
        }

        this.button(228, this.imageHeight - 34, 90, () -> Component.translatable("gui.done"), this::onClose);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        super.render(graphics, mouseX, mouseY, delta);

        if (this.menu.kind() == ChamberDecor.SIGN) {
            // Icons are drawn after `super.render` so they sit on top of the text-less toggle
            // buttons. Each 128x128 cell of the 1024x1024 atlas is scaled to 26x26, with row r
            // starting at v = 640 + r * 128. Blending is turned on for the draw and turned off
            // afterwards.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            for (int i = 0; i < 10; i++) {
                graphics.blit(ChamberSignFace.ATLAS, this.leftPos + 27 + i % 5 * 62, this.topPos + 138 + i / 5 * 34, 26, 26, i % 5 * 128, 640 + i / 5 * 128, 128, 128, 1024, 1024);
            }

            RenderSystem.disableBlend();
        }

        this.renderTooltip(graphics, mouseX, mouseY);
    }

    public void renderBackground(final GuiGraphics graphics) {
        graphics.fill(0, 0, this.width, this.height, 0x48050810);
    }

    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        // Dims the whole window first, then draws the panel over it.
        this.renderBackground(graphics);
        this.renderBg(graphics, delta, mouseX, mouseY);
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float delta, final int mouseX, final int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xF0071520);
        // The panel body is filled first, so the shared panel decoration and the cyan rule under
        // the title are drawn over it.
        PoweredLaserEmitterScreen.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);

        graphics.fill(this.leftPos + 8, this.topPos + 26, this.leftPos + 322, this.topPos + 28, 0xFF68EFF8);
    }

    private void label(final GuiGraphics graphics, final int y, final int key) {
        graphics.drawString(this.font, this.t("label." + key), 12, y + 7, 0xA5C9D6);
        // Draws the setting's name on the left and its current number on the right, adding a
        // degree sign for the two angle keys.
        graphics.drawString(this.font, Integer.toString(this.menu.value(key)) + (key == 6 || key == 7 ? "°" : ""), 284, y + 7, 0x68EFF8);
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        graphics.drawCenteredString(this.font, this.title, 165, 11, 0xD6EDF4);

        if (this.menu.kind() == ChamberDecor.SIGN) {
            this.label(graphics, 66, 3);
            this.label(graphics, 96, 8);
            graphics.drawString(this.font, this.t("icons"), 12, 123, 0xA5C9D6);
        } else if (this.menu.kind().monitor()) {
            this.label(graphics, 96, 6);
            this.label(graphics, 128, 7);
        } else {
            graphics.drawString(this.font, this.t("tracking"), 12, 104, 0xA5C9D6);
        }
    }
}
