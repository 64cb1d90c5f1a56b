package net.draviria.justifylasers.loader.forge.client.chambers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class ChamberTypography {
    /**
     * Metrics are in units where 64 equals the requested size; u, v, w and h are atlas pixels,
     * normalized by 2048.
     */
    private record Glyph(int u, int v, int w, int h, int left, int top, float advance) {}
    private static final Map<Integer, Glyph> GLYPHS = new HashMap<>();
    private static boolean loaded;

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, so loading is tried only once. After a failure GLYPHS
        // keeps whatever entries were read before it, possibly none.
        loaded = true;
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().open(ChamberMenuMedia.id("gui/metrics.json")), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonArray a = entry.getValue().getAsJsonArray();
                // Keys are decimal code points. Arrays are ordered u, v, w, h, left, top, advance.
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
            // Unknown code points fall back to '?'. If that glyph is missing too, the character
            // adds no width.
            Glyph glyph = GLYPHS.getOrDefault(codePoint, GLYPHS.get((int)'?'));
            if (glyph != null) width += glyph.advance;
        }
        // For example, an advance of 32 at size 16 gives 8.
        return width * size / 64F;
    }

    public static void draw(GuiGraphics gui, String text, float x, float y, float size, int color, float maxWidth) {
        if (text.isEmpty()) return;
        load();
        if (GLYPHS.isEmpty()) return;
        // Pending GUI geometry is flushed first so it is drawn before this shader and texture
        // state takes over.
        gui.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        ResourceLocation atlas = ChamberMenuMedia.id("textures/gui/type.png");
        // Linear filtering without mipmaps smooths glyphs scaled away from their atlas size.
        Minecraft.getInstance().getTextureManager().getTexture(atlas).setFilter(true, false);
        RenderSystem.setShaderTexture(0, atlas);
        Matrix4f pose = gui.pose().last().pose();
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        float scale = size / 64F, pen = 0;
        boolean emitted = false;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            Glyph glyph = GLYPHS.getOrDefault(codePoint, GLYPHS.get((int)'?'));
            if (glyph == null) continue;
            // Text is cut at the first glyph that would pass maxWidth. Later characters are
            // dropped, and no ellipsis is added.
            if (pen + glyph.advance * scale > maxWidth) break;
            // Glyph tops are shifted down by 46 units before scaling, so at size 32 a glyph with
            // top 0 starts 23 pixels below y.
            float x0 = x + pen + glyph.left * scale, y0 = y + (46 + glyph.top) * scale;
            float x1 = x0 + glyph.w * scale, y1 = y0 + glyph.h * scale;
            float u0 = glyph.u / 2048F, v0 = glyph.v / 2048F, u1 = (glyph.u + glyph.w) / 2048F, v1 = (glyph.v + glyph.h) / 2048F;
            vertex(b, pose, x0, y0, u0, v0, color); vertex(b, pose, x0, y1, u0, v1, color); vertex(b, pose, x1, y1, u1, v1, color); vertex(b, pose, x1, y0, u1, v0, color);
            pen += glyph.advance * scale; emitted = true;
        }
        // buildOrThrow rejects an empty buffer, so emit one invisible degenerate quad when
        // nothing was drawn.
        if (!emitted) for (int i = 0; i < 4; ++i) vertex(b, pose, x, y, 0, 0, 0);
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    /**
     * Color is ARGB. The unsigned shift keeps alpha in the 0 to 255 range.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f pose, float x, float y, float u, float v, int color) { RenderVersion.endVertex(buffer.addVertex(pose, x, y, 0).setUv(u, v).setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24)); }
    private ChamberTypography() {}
}
