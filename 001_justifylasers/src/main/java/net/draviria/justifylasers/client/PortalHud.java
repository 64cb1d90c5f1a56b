/*
 * Draws the two portal gun crosshair halves in first person while a portal gun counts as held,
 * tinted with the gun's setting colors. sprites must be called first; until then the draw returns
 * early. Each half uses its full sprite once the pair on the gun's channel has that color placed.
 * A half is skipped when the gun's mode excludes that color. Temporal guns also get the chamber
 * time HUD at the same center.
 */
package net.draviria.justifylasers.client;

import java.util.UUID;

import net.draviria.justifylasers.client.chambers.ChamberTimeClient;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.portal.PortalGunSettings;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Draws the portal gun crosshair HUD. */
public final class PortalHud {
    private static Identifier leftEmpty;
    private static Identifier leftFull;
    private static Identifier rightEmpty;
    private static Identifier rightFull;

    public static void sprites(Identifier leftEmptySprite,
                               Identifier leftFullSprite,
                               Identifier rightEmptySprite,
                               Identifier rightFullSprite) {
        leftEmpty = leftEmptySprite;
        leftFull = leftFullSprite;
        rightEmpty = rightEmptySprite;
        rightFull = rightFullSprite;
    }

    public static void extractRenderState(GuiGraphicsExtractor context) {
        Minecraft client = Minecraft.getInstance();
        // Only leftEmpty is tested, so it is taken as the sign that all four sprites were set.
        if (leftEmpty == null
                || PortalControls.hand(client) == null
                || client.gui.hud.isHidden()
                || !client.options.getCameraType().isFirstPerson()) {
            return;
        }
        ItemStack stack = client.player.getItemInHand(PortalControls.hand(client));
        PortalGunItem gun = (PortalGunItem) stack.getItem();
        UUID base = gun.channel(stack, client.player.getUUID());
        // The pair is matched on the channel that ChamberTimeClient.channel derives from the gun's
        // base channel, while the time HUD is given the base channel itself.
        UUID channel = ChamberTimeClient.channel(base);
        PortalPair pair = PortalNetwork.pairs(client.level).stream()
                .filter(p -> p.channel().equals(channel))
                .findFirst()
                .orElse(null);
        // Screen center in GUI-scaled units; for example, a scaled size of 854 by 480 gives x 427
        // and y 240.
        int x = client.getWindow().getGuiScaledWidth() / 2;
        int y = client.getWindow().getGuiScaledHeight() / 2;
        if (gun.temporal()) {
            ChamberTimeClient.hud(context, base, x, y);
        }

        PortalGunSettings settings = gun.settings(stack);
        if (settings.mode() != PortalGunItem.Mode.ORANGE_ONLY) {
            sprite(
                    context,
                    x,
                    y,
                    pair != null && pair.blue() != null
                            ? leftFull
                            : leftEmpty,
                    settings.first());
        }
        if (settings.mode() != PortalGunItem.Mode.BLUE_ONLY) {
            sprite(
                    context,
                    x,
                    y,
                    pair != null && pair.orange() != null
                            ? rightFull
                            : rightEmpty,
                    settings.second());
        }
    }

    private static void sprite(
            GuiGraphicsExtractor context,
            int x,
            int y,
            Identifier sprite,
            int color) {
        // Draws a 64 by 64 quad centered on (x, y) by offsetting 32 each way. ORing in 0xFF000000
        // forces full alpha, so a setting color of 0x3399FF draws as 0xFF3399FF.
        context.blit(
                RenderPipelines.GUI_TEXTURED,
                sprite,
                x - 32,
                y - 32,
                0.0F,
                0.0F,
                64,
                64,
                256,
                256,
                256,
                256,
                color | 0xFF000000);
    }

    private PortalHud() {
    }
}
