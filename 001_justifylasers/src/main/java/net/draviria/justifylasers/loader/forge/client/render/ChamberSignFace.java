/*
 * Draws the numbered sign face onto the current pose. render lays every element out in sign pixel
 * coordinates. quad maps those coordinates onto the model face and text uses the same linear
 * scale, while UVs address a 1024x1024 atlas. In the non-realistic mode the numbers come from the
 * game font; in realistic mode they are atlas glyphs. Drawing runs in two passes: all
 * active-texture quads first, then, after switching buffers, dimmed icons for the cleared bits.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class ChamberSignFace {

    /**
     * Index order into the four corners built in quad, splitting each rectangle into two triangles
     * (0,3,2 and 0,2,1), so each quad emits six vertices.
     */
    private static final int[] FACE_TRIANGLES = new int[] {0, 3, 2, 0, 2, 1};
    public static final ResourceLocation ATLAS =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_atlas.png");
    private static final ResourceLocation DEFAULT_MASK =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_atlas_default.png");
    private static final ResourceLocation PRINT =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print.png");
    private static final ResourceLocation INACTIVE =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_inactive.png");
    private static final ResourceLocation DEFAULT =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_default.png");
    private static final ResourceLocation DEFAULT_INACTIVE =
            GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_default_inactive.png");

    /**
     * icons is a bitmask over ten icon slots; only bits 0 to 9 are read, and a set bit draws that
     * slot in the active pass.
     */
    public static void render(
            PoseStack poseStack, MultiBufferSource consumers, int number, int total, int icons, boolean realistic
    ) {
        if (!realistic) {
            // Zero-padded with Locale.ROOT, so number 7 with total 19 gives "07" at size 24 and
            // "07/19" at size 2.8.
            text(poseStack, consumers, String.format(Locale.ROOT, "%02d", number), 115.0f, 125.0f, 24.0f);
            text(poseStack, consumers, String.format(Locale.ROOT, "%02d/%02d", number, total), 115.0f, 557.0f, 2.8f);
        }
        boolean shader = IrisCompatibility.isShaderPackInUse();
        VertexConsumer out = printed(consumers, realistic ? PRINT : DEFAULT, realistic, shader);
        if (realistic) {
            // Large split digits: number 42 draws glyph 4 at x 115 and glyph 2 at x 274, each
            // 135x384 sign pixels.
            digit(out, poseStack, number / 10, 115.0f, 88.0f, 135.0f, 384.0f);
            digit(out, poseStack, number % 10, 274.0f, 88.0f, 135.0f, 384.0f);
        }
        if (realistic) {
            // glyph index 10 is the separator between number and total
            int[] chars = {number / 10, number % 10, 10, total / 10, total % 10};
            for (int i = 0; i < 5; i++) {
                // Small glyphs sit six per row in 48x64 cells from (640,448): digit 7 samples
                // (688,512) and separator 10 samples (832,512); the separator is pinned to x 142
                // instead of the 14-pixel pitch.
                quad(out, poseStack, chars[i] == 10 ? 142 : 113 + i * 14, 550, 24, 32, 640 + (chars[i] % 6) * 48, 448 + (chars[i] / 6) * 64, 48, 64, 255);
            }
        }
        // Two 2-pixel horizontal rules, stretched from the single texel at (1004,1004).
        solid(out, poseStack, 104.0f, 578.0f, 392.0f, 2.0f);
        solid(out, poseStack, 104.0f, 717.0f, 392.0f, 2.0f);
        quad(out, poseStack, 104.0f, 583.0f, 165.0f, 20.0f, 0, 400, 165, 20, 255);
        for (int i = 0; i < 10; i++) {
            if ((icons & (1 << i)) != 0) {
                // Five slots per row with an 81-pixel pitch across and 78 down: slot 7 lands at
                // (266,803) and samples UV (256,768).
                quad(out, poseStack, 104 + (i % 5) * 81, 725 + (i / 5) * 78, 69, 69, (i % 5) * 128, 640 + (i / 5) * 128, 128, 128, 255);
            }
        }
        quad(out, poseStack, 116.0f, 967.0f, 122.0f, 30.0f, 0, 448, 512, 128, 255);
        // The consumer is replaced here, so every active-texture quad has to be emitted above this
        // line.
        out = printed(consumers, realistic ? INACTIVE : DEFAULT_INACTIVE, realistic, shader);
        for (int i = 0; i < 10; i++) {
            if ((icons & (1 << i)) == 0) {
                // Opacity 36 changes the vertex color only while a shader pack is active, where
                // quad turns any value below 255 into light gray.
                quad(out, poseStack, 104 + (i % 5) * 81, 725 + (i / 5) * 78, 69, 69, (i % 5) * 128, 640 + (i / 5) * 128, 128, 128, 36);
            }
        }
    }

    private static VertexConsumer printed(
            MultiBufferSource consumers, ResourceLocation texture, boolean smooth, boolean shaders
    ) {
        boolean inactive = texture.equals(INACTIVE) || texture.equals(DEFAULT_INACTIVE);
        if (shaders) {
            // With shaders the per-pass print texture is swapped for one shared texture, so both
            // passes sample the same image and differ only by the vertex color chosen in quad.
            texture = smooth ? ATLAS : DEFAULT_MASK;
        }
        RenderType layer = shaders ? RenderType.entityCutoutNoCull(texture) : SurfaceDecalLayers.light(texture);
        if (smooth) {
            layer = FilteredMeshLayer.of(layer, texture);
        }
        // Every layer ends wrapped by SmoothMeshLayer; FilteredMeshLayer is added only on the
        // smooth path.
        return consumers.getBuffer(SmoothMeshLayer.of(layer));
    }

    private static void digit(
            VertexConsumer out, PoseStack poseStack, int digit, float x, float y, float w, float h
    ) {
        // floorMod keeps the column in 0..9 even for negative or two-digit input: -3 gives column
        // 7 (u 672), 12 gives column 2 (u 192).
        quad(out, poseStack, x, y, w, h, Math.floorMod(digit, 10) * 96, 0, 96, 384, 255);
    }

    private static void solid(VertexConsumer out, PoseStack poseStack, float x, float y, float w, float h) {
        quad(out, poseStack, x, y, w, h, 1004, 1004, 1, 1, 255);
    }

    private static void quad(
            VertexConsumer out,
            PoseStack poseStack,
            float x,
            float y,
            float w,
            float h,
            int u,
            int v,
            int uw,
            int vh,
            int opacity
    ) {
        // Without a shader pack the quad is untinted white; with one, full opacity yields black
        // and anything lower yields 0xFFDBDBDB.
        int color = IrisCompatibility.isShaderPackInUse() ? opacity < 255 ? 0xFFDBDBDB : 0xFF000000 : 0xFFFFFFFF;
        float[] xx = new float[] {x, x, x + w, x + w};
        float[] yy = new float[] {y + h, y, y, y + h};
        float[] uu = new float[] {u, u, u + uw, u + uw};
        float[] vv = new float[] {v + vh, v, v, v + vh};
        // The face normal is +Z taken through the pose's normal matrix, so lighting follows the
        // sign's rotation.
        Vector3f normal = poseStack.last().normal().transform(new Vector3f(0.0f, 0.0f, 1.0f)).normalize();
        // sign pixel coordinates are mapped onto the model face; UVs are in a 1024x1024 atlas
        for (int i : FACE_TRIANGLES) {
            // Pixel y grows downward but model y upward: pixel (519,1035) maps to model
            // (1.44,0.09), and 15728880 is full packed light.
            RenderVersion.entityVertex(
                    out,
                    poseStack.last().pose(),
                    0.06f + (xx[i] * 1.38f / 519.0f),
                    2.9f - (yy[i] * 2.81f / 1035.0f),
                    0.085f,
                    color,
                    uu[i] / 1024.0f,
                    vv[i] / 1024.0f,
                    OverlayTexture.NO_OVERLAY,
                    15728880,
                    normal.x(),
                    normal.y(),
                    normal.z()
            );
        }
    }

    private static void text(PoseStack poseStack, MultiBufferSource consumers, String text, float x, float y, float size) {
        poseStack.pushPose();
        try {
            poseStack.translate(0.06 + (x * 1.38 / 519.0), 2.9 - (y * 2.81 / 1035.0), 0.085);
            // The negative y scale flips the font's downward y axis to match the pixel mapping,
            // and size multiplies the per-pixel scale.
            poseStack.scale(size * 1.38f / 519.0f, -size * 2.81f / 1035.0f, 0.01f);
            Minecraft.getInstance()
                    .font
                    .drawInBatch(
                            text,
                            0.0f,
                            0.0f,
                            0xFF000000,
                            false,
                            poseStack.last().pose(),
                            consumers,
                            Font.DisplayMode.NORMAL,
                            0,
                            15728880
                    );
        } finally {
            // Popping in finally keeps the caller's pose stack balanced even if drawing throws.
            poseStack.popPose();
        }
    }

    private ChamberSignFace() {
    }
}
