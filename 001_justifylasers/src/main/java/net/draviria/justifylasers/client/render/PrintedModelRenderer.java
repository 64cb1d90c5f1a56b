package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.printing.PrintDesign;
import net.draviria.justifylasers.printing.PrintPalette;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * Draws a printed design as its coloured boxes in the 0..1 block cell, authored facing NORTH and
 * turned about the cell centre to the given facing. A project draws all its parts, shrunk so the
 * whole project fits the cell.
 */
public final class PrintedModelRenderer {
    /** A plain white texture, so box colours come from the vertices alone. */
    static final Identifier WHITE = GameVersion.id("justify_api", "textures/white.png");

    public static void render(PrintDesign design, Direction facing, PoseStack matrices, ModelDrawSource consumers,
                              int light, int overlay) {
        if (design == null) return;
        VertexConsumer out = consumers.getBuffer(RenderTypes.entitySolid(WHITE));
        matrices.pushPose();
        matrices.translate(0.5, 0.5, 0.5);
        // EAST maps x, z to 1 - z, x like the block's shape: a quarter turn clockwise from above.
        matrices.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        }));
        matrices.translate(-0.5, -0.5, -0.5);
        if (design.assembly() == null) {
            draw(design, matrices, out, light, overlay);
        } else {
            BlockPos size = design.assembly().get(0).partInfo().size();
            float scale = 1.0F / Math.max(size.getX(), Math.max(size.getY(), size.getZ()));
            matrices.scale(scale, scale, scale);
            for (PrintDesign part : design.assembly()) {
                BlockPos offset = part.partInfo().offset();
                matrices.pushPose();
                matrices.translate(offset.getX(), offset.getY(), offset.getZ());
                draw(part, matrices, out, light, overlay);
                matrices.popPose();
            }
        }
        matrices.popPose();
    }

    private static void draw(PrintDesign design, PoseStack matrices, VertexConsumer out, int light, int overlay) {
        int[] faces = PrintTextures.faces(design);
        for (int i = 0; i < faces.length; i++) {
            PrintDesign.Box box = design.boxes().get(i);
            box(matrices, out, box.minX() / 16F, box.minY() / 16F, box.minZ() / 16F, box.maxX() / 16F,
                    box.maxY() / 16F, box.maxZ() / 16F, 0xFF000000 | PrintPalette.COLORS[box.color()], light,
                    overlay, faces[i]);
        }
    }

    /** An axis-aligned box with all six faces, shared by the plain box models. */
    static void box(PoseStack matrices, VertexConsumer out, float x0, float y0, float z0, float x1, float y1,
                    float z1, int argb, int light) {
        box(matrices, out, x0, y0, z0, x1, y1, z1, argb, light, OverlayTexture.NO_OVERLAY, 63);
    }

    /**
     * Draws the faces set in the mask, bit {@code axis * 2 + side} as in PrintTextures. Corners wind
     * counter-clockwise seen from outside.
     */
    private static void box(PoseStack matrices, VertexConsumer out, float x0, float y0, float z0, float x1,
                            float y1, float z1, int argb, int light, int overlay, int mask) {
        PoseStack.Pose entry = matrices.last();
        float[] min = {x0, y0, z0}, max = {x1, y1, z1};
        for (int face = 0; face < 6; face++) {
            if ((mask & 1 << face) == 0) continue;
            int axis = face / 2, side = face % 2, b = (axis + 1) % 3, c = (axis + 2) % 3;
            float[] direction = new float[3];
            direction[axis] = side == 1 ? 1 : -1;
            Vector3f normal = entry.transformNormal(direction[0], direction[1], direction[2], new Vector3f());
            for (int i = 0; i < 4; i++) {
                // The max side runs b then c (b x c is +axis); the min side runs the other way.
                int corner = side == 1 ? i : 3 - i;
                float[] p = new float[3];
                p[axis] = side == 1 ? max[axis] : min[axis];
                p[b] = corner == 1 || corner == 2 ? max[b] : min[b];
                p[c] = corner >= 2 ? max[c] : min[c];
                RenderVersion.entityVertex(out, entry.pose(), p[0], p[1], p[2], argb, corner == 1 || corner == 2 ? 1 : 0,
                        corner >= 2 ? 1 : 0, overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    private PrintedModelRenderer() {
    }
}
