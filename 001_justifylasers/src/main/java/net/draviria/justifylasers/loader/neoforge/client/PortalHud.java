/*
 * Draws two 64-pixel frame sprites over the screen center for a held portal gun in first person:
 * blue on the left, orange on the right, each tinted with the gun's colour and shown full when
 * that portal of the gun's pair exists. sprites must be called first; until then nothing is drawn.
 * Temporal guns additionally get the ChamberTimeClient overlay.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberTimeClient;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.portal.PortalGunSettings;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class PortalHud {
    /**
     * Set together by sprites; only leftEmpty is checked as the readiness test.
     */
    private static Identifier leftEmpty, leftFull, rightEmpty, rightFull;

    private PortalHud() {}

    public static void sprites(Identifier leftFrameEmpty, Identifier leftFrameFull,
                               Identifier rightFrameEmpty, Identifier rightFrameFull) {
        leftEmpty = leftFrameEmpty;
        leftFull = leftFrameFull;
        rightEmpty = rightFrameEmpty;
        rightFull = rightFrameFull;
    }

    public static void extractRenderState(GuiGraphicsExtractor context) {
        Minecraft client = Minecraft.getInstance();
        if (leftEmpty == null || PortalControls.hand(client) == null
                || client.gui.hud.isHidden() || !client.options.getCameraType().isFirstPerson()) return;

        ItemStack stack = client.player.getItemInHand(PortalControls.hand(client));
        // hand() only returns a hand holding a PortalGunItem, so the cast matches.
        PortalGunItem gun = (PortalGunItem) stack.getItem();
        UUID base = gun.channel(stack, client.player.getUUID());
        // The pair is looked up by the mapped channel, while the temporal overlay below receives
        // the unmapped one.
        UUID channel = ChamberTimeClient.channel(base);
        PortalPair pair = PortalNetwork.pairs(client.level).stream()
                .filter(candidate -> candidate.channel().equals(channel))
                .findFirst().orElse(null);
        int x = client.getWindow().getGuiScaledWidth() / 2;
        int y = client.getWindow().getGuiScaledHeight() / 2;
        if (gun.temporal()) ChamberTimeClient.hud(context, base, x, y);
        PortalGunSettings settings = gun.settings(stack);
        // ORANGE_ONLY hides the blue frame and BLUE_ONLY the orange one; any other mode shows
        // both.
        if (settings.mode() != PortalGunItem.Mode.ORANGE_ONLY)
            sprite(context, x, y, pair != null && pair.blue() != null ? leftFull : leftEmpty,
                    settings.first()); // blue
        if (settings.mode() != PortalGunItem.Mode.BLUE_ONLY)
            sprite(context, x, y, pair != null && pair.orange() != null ? rightFull : rightEmpty,
                    settings.second()); // orange
    }

    private static void sprite(GuiGraphicsExtractor context, int x, int y,
                               Identifier sprite, int color) {
        // Offsetting by 32 centers the 64-pixel sprite; OR-ing 0xFF000000 forces full alpha, so a
        // colour of 0x3399FF is drawn as 0xFF3399FF.
        context.blit(RenderPipelines.GUI_TEXTURED, sprite, x - 32, y - 32,
                0, 0, 64, 64, 256, 256, 256, 256, 0xFF000000 | color);
    }
}
