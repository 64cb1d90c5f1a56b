/*
 * Draws the two crosshair portal indicators for a held Portal Gun in first person, once sprites
 * has supplied the four textures. It takes the gun's channel, maps it through
 * ChamberTimeClient.channel, and uses the first portal pair on that channel to choose a full or
 * empty sprite for each side. Each sprite is tinted with a colour from the gun's settings. The
 * shader colour is reset to white in a finally block, so the tint does not carry over to later GUI
 * drawing.
 */
package net.draviria.justifylasers.loader.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.draviria.justifylasers.loader.forge.item.PortalGunItem;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalPair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Draws the two portal indicators and, for temporal guns, the Chamber Time HUD. */
public final class PortalHud {
    private static ResourceLocation leftEmpty;
    private static ResourceLocation leftFull;
    private static ResourceLocation rightEmpty;
    private static ResourceLocation rightFull;

    public static void sprites(
            ResourceLocation le,
            ResourceLocation lf,
            ResourceLocation re,
            ResourceLocation rf) {
        leftEmpty = le;
        leftFull = lf;
        rightEmpty = re;
        rightFull = rf;
    }

    public static void render(GuiGraphics context) {
        Minecraft client = Minecraft.getInstance();
        // Only leftEmpty is checked to see whether sprites has run, since all four are set
        // together.
        if (leftEmpty == null
                || PortalControls.hand(client) == null
                || client.options.hideGui
                || !client.options.getCameraType().isFirstPerson()) {
            return;
        }

        // hand returned non-null above, which also means a player exists and the stack holds a
        // PortalGunItem, so the cast below holds.
        ItemStack stack = client.player.getItemInHand(PortalControls.hand(client));
        PortalGunItem gun = (PortalGunItem) stack.getItem();
        // Only the portals on the held gun's current channel are shown.
        java.util.UUID base = gun.channel(stack, client.player.getUUID());
        // Only the pair lookup uses the mapped channel; the Chamber Time HUD below gets the base
        // channel.
        java.util.UUID channel = net.draviria.justifylasers.loader.forge.client.chambers.ChamberTimeClient.channel(base);
        PortalPair pair = PortalNetwork.pairs(client.level).stream()
                .filter(p -> p.channel().equals(channel))
                .findFirst()
                .orElse(null);
        // Centre of the GUI-scaled screen, used as the anchor for both 64x64 sprites.
        int x = client.getWindow().getGuiScaledWidth() / 2;
        int y = client.getWindow().getGuiScaledHeight() / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            if (gun.temporal()) {
                net.draviria.justifylasers.loader.forge.client.chambers.ChamberTimeClient.hud(context, base, x, y);
            }
            var settings = gun.settings(stack);
            // ORANGE_ONLY hides the left (blue) indicator and BLUE_ONLY hides the right one; any
            // other mode draws both.
            if (settings.mode() != PortalGunItem.Mode.ORANGE_ONLY) {
                sprite(
                        context,
                        x,
                        y,
                        pair != null && pair.blue() != null ? leftFull : leftEmpty,
                        settings.first());
            }
            if (settings.mode() != PortalGunItem.Mode.BLUE_ONLY) {
                sprite(
                        context,
                        x,
                        y,
                        pair != null && pair.orange() != null ? rightFull : rightEmpty,
                        settings.second());
            }
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private static void sprite(GuiGraphics context, int x, int y, ResourceLocation sprite, int color) {
        // Unpacks 0xRRGGBB into 0–1 floats. For example, 0xFF8000 gives 1.0, about 0.502 and 0.0.
        // Alpha is always 1 and any top byte is ignored.
        RenderSystem.setShaderColor(
                (color >> 16 & 0xFF) / 255.0F,
                (color >> 8 & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                1.0F);
        // Scales the whole 256x256 texture down to 64x64, and the 32 offset centres it on x, y.
        context.blit(sprite, x - 32, y - 32, 64, 64, 0.0F, 0.0F, 256, 256, 256, 256);
    }

    private PortalHud() {
    }
}
