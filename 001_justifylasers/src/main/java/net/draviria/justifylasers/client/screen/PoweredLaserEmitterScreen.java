package net.draviria.justifylasers.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The look of the laser emitter's settings screen, which the device and weapon settings screens
 * share: dark glass panels with a lit frame, and recessed wells for slots and fields.
 */
public final class PoweredLaserEmitterScreen {
    /** A raised panel, or with inset a recessed well lit from below right. */
    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean inset) {
        if (inset) {
            graphics.fill(x, y, x + width, y + height, 0xFF050C12);
            graphics.fill(x, y, x + width, y + 1, 0xFF010407);
            graphics.fill(x, y, x + 1, y + height, 0xFF010407);
            graphics.fill(x, y + height - 1, x + width, y + height, 0xFF2B4A57);
            graphics.fill(x + width - 1, y, x + width, y + height, 0xFF2B4A57);
            return;
        }
        graphics.fill(x, y, x + width, y + height, 0xF0091824);
        graphics.outline(x, y, width, height, 0xFF2B5363);
        // A lit line along the top edge, inside the frame.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFF52C9DF);
    }

    private PoweredLaserEmitterScreen() {
    }
}
