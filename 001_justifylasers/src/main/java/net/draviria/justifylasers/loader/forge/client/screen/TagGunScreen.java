/*
 * Shows a two-column picker where the left and right sides each choose one gel kind. The picker
 * draws one button per kind in each column and a colour strip above each column in that side's
 * current kind. A click does not change the selection locally; it sends a button id built from the
 * side and kind through the game mode's inventory-button path. Each button's highlight and each
 * strip read the menu's kind on every frame, so they change only when the menu's state changes.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.screen.TagGunScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class TagGunScreen extends AbstractContainerScreen<TagGunScreenHandler> {
    public TagGunScreen(TagGunScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // Panel is 326 wide: columns start at x 12 and 170 and are 144 wide, ending at 156 and
        // 314, which leaves a 12 px margin on each edge.
        this.imageWidth = 326;
        this.imageHeight = 209;
    }

    private static Component label(String key) {
        return Component.translatable("gui.justify_portal_gun.tag." + key);
    }

    @Override
    protected void init() {
        super.init();
        TechTextButton initial = null;
        for (boolean right : new boolean[]{false, true}) {
            for (GelKind kind : GelKind.values()) {
                // Rows step by 28, a 24 px button plus a 4 px gap, ordered by the kind's ordinal.
                TechTextButton button = addRenderableWidget(new TechTextButton(
                        leftPos + (right ? 170 : 12), topPos + 56 + kind.ordinal() * 28, 144, 24,
                        () -> Component.translatable("gui.justify_portal_gun.gel.kind." + kind.ordinal()),
                        () -> menu.kind(right) == kind, () -> true,
                        () -> {
                            if (minecraft.gameMode != null) {
                                minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                                        TagGunScreenHandler.buttonId(right, kind));
                            }
                        }));
                // Starting focus goes to the selected kind on the side the menu reports as
                // focused.
                if (right == menu.focusRight() && menu.kind(right) == kind) initial = button;
            }
        }
        addRenderableWidget(new TechTextButton(leftPos + 92, topPos + 177, 142, 22,
                () -> Component.translatable("gui.done"), () -> false, () -> true, this::onClose));
        if (initial != null) setInitialFocus(initial);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        renderTooltip(context, mouseX, mouseY);
    }

    // Translucent dim over the whole screen behind the panel.
    public void renderBackground(GuiGraphics context) {
        context.fill(0, 0, this.width, this.height, 0x48050810);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        renderBackground(context);
        // The dim must be filled before the panel so the panel paints over it.
        renderBg(context, delta, mouseX, mouseY);
    }

    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        PoweredLaserEmitterScreen.panel(context, leftPos, topPos, imageWidth, imageHeight, false);
        for (boolean right : new boolean[]{false, true}) {
            int left = leftPos + (right ? 170 : 12);
            // OR-ing in 0xFF000000 makes the 3 px strip opaque whatever the top byte of rgb holds.
            context.fill(left, topPos + 48, left + 144, topPos + 51, 0xFF000000 | menu.kind(right).rgb);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics context, int mouseX, int mouseY) {
        // Label coordinates are panel-relative, and 84 and 242 are the column centres (12+72 and
        // 170+72).
        context.drawCenteredString(font, this.title, imageWidth / 2, 12, 0xD6EDF4);
        context.drawCenteredString(font, label("left"), 84, 34, 0xA7BAC9);
        context.drawCenteredString(font, label("right"), 242, 34, 0xA7BAC9);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
