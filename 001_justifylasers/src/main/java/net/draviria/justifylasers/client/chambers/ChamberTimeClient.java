/*
 * Caches the last chamber timeline received on the client, together with the connection that was
 * live when it arrived, and hands it out only while a level is loaded and that same connection is
 * still current, so a timeline from an earlier session is ignored. channel() swaps a portal
 * channel for its future variant when the player stands in era 1. hud() draws a small square frame
 * and a present or future label below the given point.
 */
package net.draviria.justifylasers.client.chambers;

import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberTimeline;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.TemporalPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ChamberTimeClient {
    private static ChamberTimeline timeline;
    /**
     * Held only for an identity comparison against the current connection in timeline().
     */
    private static Object connection;

    public static void receive(ChamberTimeline value) {
        timeline = value;
        connection = Minecraft.getInstance().getConnection();
    }

    public static ChamberTimeline timeline() {
        Minecraft mc = Minecraft.getInstance();
        // Compared by reference, so reconnecting makes the cached timeline read as null until a
        // new one is received.
        return mc.level == null || mc.getConnection() != connection ? null : timeline;
    }

    public static UUID channel(UUID base) {
        ChamberTimeline line = timeline();
        Minecraft mc = Minecraft.getInstance();
        // Only era 1 switches to the future channel; every other era, including negative ones,
        // keeps the base channel.
        return base == null || line == null || mc.player == null || line.era(mc.player.position()) != 1 ? base : TemporalPortals.future(base);
    }

    public static void hud(GuiGraphicsExtractor ctx, UUID base, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        ChamberTimeline line = timeline();
        if (line == null || mc.player == null) return;
        int era = line.era(mc.player.position());
        // A negative era draws nothing, not even the frame.
        if (era < 0) return;
        // The frame is highlighted while a linked pair exists on the temporal channel of this base.
        boolean open = base != null && PortalNetwork.pairs(mc.level).stream().anyMatch(p -> p.channel().equals(TemporalPortals.time(base)) && p.linked());
        int color = open ? 0xFF65FF56 : 0xFF758876;
        // These four fills draw a hollow 16 by 16 square, two pixels thick, spanning x-8 to x+8
        // and y+28 to y+44.
        ctx.fill(x - 8, y + 28, x + 8, y + 30, color);
        ctx.fill(x - 8, y + 42, x + 8, y + 44, color);
        ctx.fill(x - 8, y + 30, x - 6, y + 42, color);
        ctx.fill(x + 6, y + 30, x + 8, y + 42, color);
        MutableComponent text = Component.translatable(era == 1 ? "jtc.time.future" : "jtc.time.present");
        ctx.text(mc.font, text, x - mc.font.width(text) / 2, y + 50, 0xFFD3EFDA);
    }

    private ChamberTimeClient() {}
}
