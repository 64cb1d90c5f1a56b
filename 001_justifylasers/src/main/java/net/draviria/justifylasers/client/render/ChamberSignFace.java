/*
 * Draws the face of a numbered chamber sign as textured quads placed in sign pixel space and
 * mapped onto one fixed model face. It draws the chamber number, a "number/total" counter, two
 * bars, a label strip, a two-row grid of ten icons chosen by a bit mask, and a footer strip. When
 * not realistic, the numbers are drawn as font text and the atlas digits are skipped. Lit elements
 * go through one buffer; icons whose bit is clear go through a second buffer with an inactive
 * texture. All quads share the coordinate mapping in quad.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

public final class ChamberSignFace {
    public static final Identifier ATLAS = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_atlas.png");

    private static final Identifier DEFAULT_MASK = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_atlas_default.png");
    private static final Identifier PRINT = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print.png");
    private static final Identifier INACTIVE = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_inactive.png");
    private static final Identifier DEFAULT = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_default.png");
    private static final Identifier DEFAULT_INACTIVE = GameVersion.id("justify_portal_gun", "textures/entity/chamber103/sign_print_default_inactive.png");
    /**
     * Indexes into the four corner arrays in quad: triangles 0-3-2 and 0-2-1 cover the rectangle,
     * so each quad emits six vertices.
     */
    private static final int[] FACE_TRIANGLES = {0, 3, 2, 0, 2, 1};

    public static void render(
        PoseStack poseStack,
        ModelDrawSource consumers,
        int number,
        int total,
        int icons,
        boolean realistic
    ) {
        if (!realistic) {
            // The %02d format pads single digits, so 7 prints as "07" and 7 of 12 prints as
            // "07/12".
            text(poseStack, consumers, String.format(Locale.ROOT, "%02d", number), 115.0F, 125.0F, 24.0F);
            text(poseStack, consumers, String.format(Locale.ROOT, "%02d/%02d", number, total), 115.0F, 557.0F, 2.8F);
        }
        boolean shader = IrisCompatibility.isShaderPackInUse();
        VertexConsumer out = printed(consumers, realistic ? PRINT : DEFAULT, realistic, shader);
        if (realistic) {
            // Each big digit is a 96-pixel-wide cell in the atlas, so a 7 samples from u=672.
            digit(out, poseStack, number / 10, 115.0F, 88.0F, 135.0F, 384.0F);
            digit(out, poseStack, number % 10, 274.0F, 88.0F, 135.0F, 384.0F);
        }
        if (realistic) {
            // The value 10 stands for the slash. Glyph cells are 48x64, six per row from u=640.
            // Char 7 reads u=688, v=512, and the slash reads u=832, v=512. The slash is placed at
            // x=142 instead of 141.
            int[] chars = {number / 10, number % 10, 10, total / 10, total % 10};
            for (int i = 0; i < 5; i++) {
                quad(
                    out,
                    poseStack,
                    chars[i] == 10 ? 142.0F : 113 + 14 * i,
                    550.0F,
                    24.0F,
                    32.0F,
                    640 + 48 * (chars[i] % 6),
                    448 + 64 * (chars[i] / 6),
                    48,
                    64,
                    255
                );
            }
        }
        // solid stretches one atlas texel at (1004,1004) over the whole bar.
        solid(out, poseStack, 104.0F, 578.0F, 392.0F, 2.0F);
        solid(out, poseStack, 104.0F, 717.0F, 392.0F, 2.0F);
        quad(out, poseStack, 104.0F, 583.0F, 165.0F, 20.0F, 0, 400, 165, 20, 255);
        for (int i = 0; i < 10; i++) {
            // Bit i turns on icon i, so icons=5 lights the first and third icons of the top row.
            // For i=7 the icon sits at x=266, y=803 and samples UV (256,768).
            if ((icons & 1 << i) != 0) {
                quad(out, poseStack, 104 + 81 * (i % 5), 725 + 78 * (i / 5), 69.0F, 69.0F, 128 * (i % 5), 640 + 128 * (i / 5), 128, 128, 255);
            }
        }
        quad(out, poseStack, 116.0F, 967.0F, 122.0F, 30.0F, 0, 448, 512, 128, 255);
        // Icons whose bit is clear use the inactive texture and opacity 36.
        out = printed(consumers, realistic ? INACTIVE : DEFAULT_INACTIVE, realistic, shader);
        for (int i = 0; i < 10; i++) {
            if ((icons & 1 << i) == 0) {
                quad(out, poseStack, 104 + 81 * (i % 5), 725 + 78 * (i / 5), 69.0F, 69.0F, 128 * (i % 5), 640 + 128 * (i / 5), 128, 128, 36);
            }
        }
    }

    private static VertexConsumer printed(ModelDrawSource consumers, Identifier texture, boolean smooth, boolean shaders) {
        boolean inactive = texture.equals(INACTIVE) || texture.equals(DEFAULT_INACTIVE);
        // With a shader pack, the print textures are swapped for the atlas or the default mask,
        // and entityCutout replaces the decal layer.
        if (shaders) {
            texture = smooth ? ATLAS : DEFAULT_MASK;
        }
        RenderType layer = shaders
            ? RenderTypes.entityCutout(texture)
            : SurfaceDecalLayers.light(texture);
        // Smooth output wraps the layer in FilteredMeshLayer before SmoothMeshLayer.
        return consumers.getBuffer(SmoothMeshLayer.of(smooth ? FilteredMeshLayer.of(layer, texture) : layer));
    }

    private static void digit(VertexConsumer out, PoseStack poseStack, int digit, float x, float y, float width, float height) {
        // floorMod keeps the cell in 0..9 for any input: -3 maps to 7 and 10 maps to 0.
        quad(out, poseStack, x, y, width, height, 96 * Math.floorMod(digit, 10), 0, 96, 384, 255);
    }

    private static void solid(VertexConsumer out, PoseStack poseStack, float x, float y, float width, float height) {
        quad(out, poseStack, x, y, width, height, 1004, 1004, 1, 1, 255);
    }

    private static void quad(
        VertexConsumer out,
        PoseStack poseStack,
        float x,
        float y,
        float width,
        float height,
        int u,
        int v,
        int uw,
        int vh,
        int opacity
    ) {
        // Without shaders, -1 leaves the texture untinted. With shaders, opacity only chooses
        // between two fixed colors and is never used as alpha.
        int color = IrisCompatibility.isShaderPackInUse()
            ? opacity < 255 ? -2_368_549 : -16_777_216
            : -1;
        // Corners run bottom-left, top-left, top-right, bottom-right, with sign y growing
        // downward. The vv array follows the same order, so the texture is not flipped.
        float[] xx = {x, x, x + width, x + width};
        float[] yy = {y + height, y, y, y + height};
        float[] uu = {u, u, u + uw, u + uw};
        float[] vv = {v + vh, v, v, v + vh};
        // The face normal is model +Z carried through the current normal matrix.
        Vector3f normal = poseStack.last().normal().transform(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
        // Sign pixel coordinates are mapped onto the model face; UVs are in a 1024x1024 atlas.
        for (int i : FACE_TRIANGLES) {
            // Sign pixels scale by 1.38/519 across and 2.81/1035 down, with y flipped from 2.9.
            // For example, (104,578) lands at about (0.337,1.331). 15728880 is full-bright packed
            // light.
            RenderVersion.entityVertex(
                out,
                poseStack.last().pose(),
                0.06F + xx[i] * 1.38F / 519.0F,
                2.9F - yy[i] * 2.81F / 1035.0F,
                0.085F,
                color,
                uu[i] / 1024.0F,
                vv[i] / 1024.0F,
                OverlayTexture.NO_OVERLAY,
                15728880,
                normal.x,
                normal.y,
                normal.z
            );
        }
    }

    private static void text(PoseStack poseStack, ModelDrawSource consumers, String text, float x, float y, float size) {
        // The pop in finally keeps the pose stack balanced even if text drawing throws.
        poseStack.pushPose();
        try {
            poseStack.translate(
                0.06 + x * 1.38 / 519.0,
                2.9 - y * 2.81 / 1035.0,
                0.085
            );
            // The negative y scale turns the font's downward y into model up. It uses the same
            // factors as quad, so size is measured in sign pixels.
            poseStack.scale(size * 1.38F / 519.0F, -size * 2.81F / 1035.0F, 0.01F);
            VanillaGeometry.text(
                text,
                0.0F,
                0.0F,
                -16_777_216,
                false,
                poseStack.last().pose(),
                consumers,
                Font.DisplayMode.NORMAL,
                0,
                15728880
            );
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Only static rendering is offered, so no instances are made.
     */
    private ChamberSignFace() {
    }
}
