/*
 * Shows a container screen where the player picks a gel kind separately for a left and a right
 * column. Each kind button sends a button id to the menu through the game mode, and the buttons
 * and colour strips read the current choice back from the menu when drawn. Setup lays out one
 * button per kind per column plus a done button, and the background draws the panel with a strip
 * in each column's chosen colour.
 */
package net.draviria.justifylasers.client.screen;

import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.screen.TagGunScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Two-column gel-kind chooser for the tag gun: one column for the left side,
 * one for the right, drawn over the shared panel backdrop.
 */
public final class TagGunScreen extends AbstractContainerScreen<TagGunScreenHandler> {
    public TagGunScreen(TagGunScreenHandler handler, Inventory inventory, Component title) {
        // 326 by 209 is the image size; leftPos and topPos place this area, and every offset below
        // is relative to it.
        super(handler, inventory, title, 326, 209);
    }

    private static Component label(String key) {
        return Component.translatable("gui.justify_portal_gun.tag." + key);
    }

    @Override
    protected void init() {
        super.init();

        // Focus starts on the selected kind of the column the menu marks as focused.
        TechTextButton initialFocus = null;

        for (boolean right : new boolean[] {false, true}) {
            for (GelKind kind : GelKind.values()) {
                // Buttons stack 28 pixels apart by ordinal from offset 56, in columns at x 12 and
                // 170; for example, ordinal 2 on the right sits at leftPos+170, topPos+112.
                TechTextButton button = this.addRenderableWidget(new TechTextButton(
                    this.leftPos + (right ? 170 : 12), this.topPos + 56 + kind.ordinal() * 28, 144, 24,
                    () -> Component.translatable("gui.justify_portal_gun.gel.kind." + kind.ordinal()),
                    () -> this.menu.kind(right) == kind,
                    () -> true,
                    () -> {
                        // With no game mode present, the click sends nothing.
                        if (this.minecraft.gameMode != null) {
                            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                                TagGunScreenHandler.buttonId(right, kind));
                        }
                    }));
                // Only the button matching both the focused column and that column's current kind
                // becomes the initial focus; if none matches, focus stays at its default.
                if (right == this.menu.focusRight() && this.menu.kind(right) == kind) {
                    initialFocus = button;
                }
            }
        }

        // 92 + 142/2 = 163, half of 326, so the done button is centred.
        this.addRenderableWidget(new TechTextButton(this.leftPos + 92, this.topPos + 177, 142, 22,
            () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));

        if (initialFocus != null) {
            this.setInitialFocus(initialFocus);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        this.extractTooltip(context, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor context) {
        // Dims the whole window with a translucent fill before the panel is drawn.
        context.fill(0, 0, this.width, this.height, 0x48050810);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.extractBackground(context);
        this.renderBg(context, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphicsExtractor context, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(context, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, false);

        for (boolean right : new boolean[] {false, true}) {
            int x = this.leftPos + (right ? 170 : 12);
            // OR-ing 0xFF000000 makes the kind's colour fully opaque; the strip is 3 pixels tall
            // and spans the column's width.
            context.fill(x, this.topPos + 48, x + 144, this.topPos + 51,
                0xFF000000 | this.menu.kind(right).rgb);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.centeredText(this.font, this.title, this.imageWidth / 2, 12, 0xFFD6EDF4);
        // 84 and 242 are the column centres, 12+72 and 170+72.
        context.centeredText(this.font, label("left"), 84, 34, 0xFFA7BAC9);
        context.centeredText(this.font, label("right"), 242, 34, 0xFFA7BAC9);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
