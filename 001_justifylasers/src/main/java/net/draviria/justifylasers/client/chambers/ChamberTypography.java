/*
 * Measures and draws text from a bitmap glyph atlas, with per-code-point metrics read lazily from
 * a JSON resource. Both width() and draw() call load() first and walk the string by code point. An
 * unknown character falls back to the '?' glyph, and the character is skipped when that is missing
 * too. Metrics are in units of a 64-pixel size, so both methods scale by size/64. draw() stops at
 * the first glyph that would cross maxWidth instead of wrapping.
 */
package net.draviria.justifylasers.client.chambers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class ChamberTypography {
    private record Glyph(int u, int v, int w, int h, int left, int top, float advance) {}
    private static final Map<Integer, Glyph> GLYPHS = new HashMap<>();
    /**
     * Set before reading, so a failed load is never retried and GLYPHS keeps whatever entries were
     * added before the failure.
     */
    private static boolean loaded;

    private static void load() {
        if (loaded) return;
        loaded = true;
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().open(ChamberMenuMedia.id("gui/metrics.json")), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonArray a = entry.getValue().getAsJsonArray();
                // Keys are decimal code points, and each value array is read in the order u, v, w,
                // h, left, top, advance.
                GLYPHS.put(Integer.parseInt(entry.getKey()), new Glyph(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt(), a.get(5).getAsInt(), a.get(6).getAsFloat()));
            }
        } catch (Exception error) {
            JustifyLasers.LOGGER.warn("Menu typography unavailable", error);
        }
    }

    public static float width(String text, float size) {
        load();
        float width = 0;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            Glyph glyph = GLYPHS.getOrDefault(codePoint, GLYPHS.get((int)'?'));
            if (glyph != null) width += glyph.advance;
        }
        // Example: advances totalling 128 at size 16 give 128 * 16 / 64 = 32.
        return width * size / 64F;
    }

    public static void draw(GuiGraphicsExtractor gui, String text, float x, float y, float size, int color, float maxWidth) {
        if (text.isEmpty()) return;
        load();
        // With no metrics there is nothing to draw, since even the '?' fallback is absent.
        if (GLYPHS.isEmpty()) return;
        Identifier atlas = ChamberMenuMedia.id("textures/gui/type.png");
        float scale = size / 64F, pen = 0;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            Glyph glyph = GLYPHS.getOrDefault(codePoint, GLYPHS.get((int)'?'));
            if (glyph == null) continue;
            // The check counts the whole advance of the next glyph. At maxWidth 30 with pen at 24
            // and a scaled advance of 8, drawing stops because 32 > 30.
            if (pen + glyph.advance * scale > maxWidth) break;
            float x0 = x + pen + glyph.left * scale, y0 = y + (46 + glyph.top) * scale;
            // Blits take whole pixels, so each glyph's atlas rectangle is blitted at 1:1 under a
            // translate to its fractional corner and a scale. Color is ARGB.
            gui.pose().pushMatrix();
            gui.pose().translate(x0, y0);
            gui.pose().scale(scale, scale);
            gui.blit(RenderPipelines.GUI_TEXTURED, atlas, 0, 0, glyph.u, glyph.v, glyph.w, glyph.h, glyph.w, glyph.h,
                    2048, 2048, color);
            gui.pose().popMatrix();
            pen += glyph.advance * scale;
        }
    }

    private ChamberTypography() {}
}
