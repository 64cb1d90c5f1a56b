/*
 * Draws a numbered chamber sign onto a model face: a large two-digit id, a small "current/total"
 * counter, divider bars, a fixed strip and a 5×2 grid of detection icons. Positions are given in a
 * 519×1035 canvas pixel space, and atlas regions in 1024×1024 texel space; quad converts both to
 * model units and UVs. With realisticText the numbers come from atlas glyph quads; otherwise they
 * are drawn as font text. Lit icons go through one print buffer and unlit ones through a second,
 * so render fetches the print buffer before the inactive one.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

public final class ChamberSignFace {

    private static final int[] FACE_TRIANGLES = {0, 3, 2, 0, 2, 1};

    public static final Identifier ATLAS = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_atlas.png");
    private static final Identifier DEFAULT_MASK =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_atlas_default.png");
    private static final Identifier PRINT = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print.png");
    private static final Identifier INACTIVE = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_inactive.png");
    private static final Identifier DEFAULT = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_default.png");
    private static final Identifier DEFAULT_INACTIVE =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_default_inactive.png");

    public static void render(PoseStack poseStack,
                              ModelDrawSource consumers,
                              int currentId,
                              int totalSliders,
                              int detectionFlags,
                              boolean realisticText) {
        // Font text draws in opaque black. "%02d" pads to two digits, so 5 becomes "05".
        if (!realisticText) {
            text(poseStack, consumers, String.format(Locale.ROOT, "%02d", currentId), 115.0F, 125.0F, 24.0F);
            text(
                    poseStack,
                    consumers,
                    String.format(Locale.ROOT, "%02d/%02d", currentId, totalSliders),
                    115.0F,
                    557.0F,
                    2.8F);
        }

        var shaderPack = IrisCompatibility.isShaderPackInUse();
        // The realisticText flag doubles as closeFiltering, so the realistic textures are the only
        // ones wrapped in the filtered layer.
        var printConsumer = printed(consumers, realisticText ? PRINT : DEFAULT, realisticText, shaderPack);
        if (realisticText) {
            digit(printConsumer, poseStack, currentId / 10, 115.0F, 88.0F, 135.0F, 384.0F);
            digit(printConsumer, poseStack, currentId % 10, 274.0F, 88.0F, 135.0F, 384.0F);
        }

        if (realisticText) {
            // Value 10 selects the separator glyph. Atlas cells are 48×64 with six per row: digit
            // 7 maps to u=640+1*48=688, v=448. The separator maps to u=832, v=512, and is placed
            // at a fixed x of 142 instead of 113+index*14.
            int[] chars = {currentId / 10, currentId % 10, 10, totalSliders / 10, totalSliders % 10};
            for (int index = 0; index < chars.length; index++) {
                quad(printConsumer, poseStack, chars[index] == 10 ? 142.0F : 113 + index * 14, 550.0F,
                        24.0F, 32.0F, 640 + (chars[index] % 6) * 48, 448 + (chars[index] / 6) * 64, 48, 64, 255);
            }
        }
        solid(printConsumer, poseStack, 104.0F, 578.0F, 392.0F, 2.0F);
        solid(printConsumer, poseStack, 104.0F, 717.0F, 392.0F, 2.0F);
        quad(printConsumer, poseStack, 104.0F, 583.0F, 165.0F, 20.0F, 0, 400, 165, 20, 255);
        for (int index = 0; index < 10; index++) {
            // Bit i of detectionFlags lights icon i. Icons are laid out five per row; for example,
            // i=7 sits at canvas (266, 803) and samples the 128×128 cell at (256, 768).
            if ((detectionFlags & (1 << index)) != 0) {
                quad(printConsumer, poseStack, 104 + (index % 5) * 81, 725 + (index / 5) * 78,
                        69.0F, 69.0F, (index % 5) * 128, 640 + (index / 5) * 128, 128, 128, 255);
            }
        }
        quad(printConsumer, poseStack, 116.0F, 967.0F, 122.0F, 30.0F, 0, 448, 512, 128, 255);

        var inactiveConsumer = printed(consumers, realisticText ? INACTIVE : DEFAULT_INACTIVE, realisticText, shaderPack);
        // The complementary pass draws each unset bit once with alpha 36. Under a shader pack,
        // quad turns that alpha into the grey vertex colour.
        for (int index = 0; index < 10; index++) {
            if ((detectionFlags & (1 << index)) == 0) {
                quad(inactiveConsumer, poseStack, 104 + (index % 5) * 81, 725 + (index / 5) * 78,
                        69.0F, 69.0F, (index % 5) * 128, 640 + (index / 5) * 128, 128, 128, 36);
            }
        }
    }

    private static VertexConsumer printed(ModelDrawSource consumers, Identifier texture, boolean closeFiltering, boolean shaderPack) {
        boolean flatPrint = texture.equals(INACTIVE) || texture.equals(DEFAULT_INACTIVE);
        // Under a shader pack, the requested texture is replaced by either the atlas or the
        // default mask, and rendered through an entity cutout layer.
        Identifier layerTexture = shaderPack ? closeFiltering ? ATLAS : DEFAULT_MASK : texture;
        RenderType layer = shaderPack
                ? RenderTypes.entityCutout(layerTexture)
                : SurfaceDecalLayers.light(layerTexture);
        if (closeFiltering) {
            layer = FilteredMeshLayer.of(layer, layerTexture);
        }
        return consumers.getBuffer(SmoothMeshLayer.of(layer));
    }

    private static void digit(VertexConsumer out, PoseStack poseStack, int digit, float x, float y, float width, float height) {
        // floorMod keeps the column in 0–9 even for negative or multi-digit input, so an id of 123
        // gives a tens digit of 12, which becomes column 2 (u=192).
        int column = Math.floorMod(digit, 10);
        quad(out, poseStack, x, y, width, height, column * 96, 0, 96, 384, 255);
    }

    private static void solid(VertexConsumer out, PoseStack poseStack, float x, float y, float width, float height) {
        // Stretches the single atlas texel at (1004, 1004) across the rectangle to produce a flat
        // bar.
        quad(out, poseStack, x, y, width, height, 1004, 1004, 1, 1, 255);
    }

    private static void quad(VertexConsumer out, PoseStack poseStack, float x, float y, float width, float height,
                             int u, int v, int uWidth, int vHeight, int alpha) {
        // Only the colour depends on alpha: under a shader pack it is grey below 255 and black
        // otherwise. Without a shader pack it is always white.
        int color = IrisCompatibility.isShaderPackInUse() ? alpha < 255 ? 0xFFDBDBDB : 0xFF000000 : 0xFFFFFFFF;
        float[] canvasX = {x, x, x + width, x + width};
        // Canvas y grows downward. Corner 0 is bottom-left, corner 1 is top-left, corner 2 is
        // top-right and corner 3 is bottom-right, and FACE_TRIANGLES emits them as two triangles.
        float[] canvasY = {y + height, y, y, y + height};
        float[] atlasU = {u, u, u + uWidth, u + uWidth};
        float[] atlasV = {v + vHeight, v, v, v + vHeight};

        Vector3f normal = poseStack.last().normal().transform(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
        for (int i : FACE_TRIANGLES) {
            // Canvas pixels mapped onto the sign face in model units.
            var xyz = new Vector3f(
                    0.060F + canvasX[i] * 1.38F / 519.0F,
                    2.900F - canvasY[i] * 2.81F / 1035.0F,
                    0.085F);
            // UVs are divided by the 1024-texel atlas size, and the packed light value is full
            // block and sky light.
            RenderVersion.entityVertex(out, poseStack.last().pose(), xyz.x(), xyz.y(), xyz.z(), color,
                    atlasU[i] / 1024.0F, atlasV[i] / 1024.0F, OverlayTexture.NO_OVERLAY, 0x00F000F0,
                    normal.x(), normal.y(), normal.z());
        }
    }

    private static void text(PoseStack poseStack, ModelDrawSource consumers, String text, float x, float y, float point) {
        poseStack.pushPose();
        try {
            // Uses the same canvas-to-model mapping as quad, so canvas (519, 1035) lands at (1.44,
            // 0.09).
            poseStack.translate(0.060 + x * 1.38 / 519.0, 2.900 - y * 2.81 / 1035.0, 0.085);
            // The negative y scale flips the font's downward y-axis to match the face. point
            // scales glyphs in canvas pixels.
            poseStack.scale(point * 1.38f / 519.0f, -point * 2.81f / 1035.0f, 0.01f);
            VanillaGeometry.text(text, 0.0F, 0.0F, -16777216, false, poseStack.last().pose(), consumers,
                    Font.DisplayMode.NORMAL, 0, 15728880);
        } finally {
            // Popping in finally restores the caller's pose even if text drawing throws.
            poseStack.popPose();
        }
    }

    private ChamberSignFace() {
    }
}
