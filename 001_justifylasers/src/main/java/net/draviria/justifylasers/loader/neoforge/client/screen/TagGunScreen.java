/*
 * Client screen where the player picks a gel kind for each of two sides, left and right, of a tag
 * gun menu. The selection lives in the menu: buttons read menu.kind to show which kind is
 * selected, and a click sends a container button id from TagGunScreenHandler.buttonId. The screen
 * changes nothing locally. Rendering draws a dimmed overlay, then the panel, then a strip per side
 * tinted with that side's chosen kind.
 */
package net.draviria.justifylasers.loader.neoforge.client.screen;

import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.screen.TagGunScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class TagGunScreen extends AbstractContainerScreen<TagGunScreenHandler> {
    public TagGunScreen(TagGunScreenHandler handler, net.minecraft.world.entity.player.Inventory inventory, Component title) {
        super(handler, inventory, title, 326, 209);
    }

    private static Component label(String key) {
        return Component.translatable("gui.justify_portal_gun.tag." + key);
    }

    @Override
    protected void init() {
        super.init();
        TechTextButton initial = null;
        // One column of gel kind buttons per side; the current selection of the focused side gets initial focus.
        for (boolean right : new boolean[] {false, true}) {
            for (GelKind kind : GelKind.values()) {
                // Buttons stack 28 pixels apart by ordinal, so kind 0 sits at topPos + 56 and kind
                // 1 at topPos + 84, leaving a 4-pixel gap under each 24-pixel button.
                TechTextButton button = addRenderableWidget(new TechTextButton(
                        leftPos + (right ? 170 : 12), topPos + 56 + kind.ordinal() * 28, 144, 24,
                        () -> Component.translatable("gui.justify_portal_gun.gel.kind." + kind.ordinal()),
                        () -> menu.kind(right) == kind,
                        () -> true,
                        () -> {
                            // With no gameMode the click is dropped. The highlight only moves once
                            // menu.kind reports the new kind.
                            if (minecraft.gameMode != null) {
                                minecraft.gameMode.handleInventoryButtonClick(
                                        menu.containerId,
                                        TagGunScreenHandler.buttonId(right, kind));
                            }
                        }));
                // Only one kind per side can match, so this picks the selected button of the
                // focused side.
                if (right == menu.focusRight() && menu.kind(right) == kind) {
                    initial = button;
                }
            }
        }
        // Centred: 92 + 142 / 2 = 163, half of the 326-pixel width.
        addRenderableWidget(new TechTextButton(leftPos + 92, topPos + 177, 142, 22,
                () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
        if (initial != null) {
            setInitialFocus(initial);
        }
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        extractTooltip(context, mouseX, mouseY);
    }

    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor context) {
        // The top byte 0x48 makes this dark fill partly transparent, so the world stays visible
        // behind it.
        context.fill(0, 0, width, height, 0x48050810);
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        extractBackground(context);
        // The overlay must come first, or it would dim the panel too.
        renderBg(context, delta, mouseX, mouseY);
    }

    protected void renderBg(net.minecraft.client.gui.GuiGraphicsExtractor context, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        for (boolean right : new boolean[] {false, true}) {
            int left = leftPos + (right ? 170 : 12);
            // OR-ing 0xff000000 forces full alpha whatever rgb holds. The 3-pixel strip sits just
            // above the buttons, which start at 56.
            context.fill(left, topPos + 48, left + 144, topPos + 51, 0xff000000 | menu.kind(right).rgb);
        }
    }

    protected void extractLabels(net.minecraft.client.gui.GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.centeredText(font, title, imageWidth / 2, 12, 0xFFD6EDF4);
        // 84 is the centre of the left column (12 + 144 / 2) and 242 the right (170 + 72), in
        // panel-relative coordinates like the title.
        context.centeredText(font, label("left"), 84, 34, 0xFFA7BAC9);
        context.centeredText(font, label("right"), 242, 34, 0xFFA7BAC9);
    }

    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
