/*
 * Draws an isometric preview of a multiblock construction inside a square GUI area centered on the
 * given point. Scale and area size come from the construction's width and layer count. Each cell's
 * block is drawn as an item model offset so the whole grid is centered on the origin. A
 * non-negative slice limits drawing to the cells on that layer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.client.compat.MultiblockConstruction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Isometric multiblock construction preview. Draws each cell's block as a
 * model at its relative position, optionally limited to a single layer.
 */
public final class MultiblockPreviewRenderer {
    private MultiblockPreviewRenderer() {}

    public static void extractRenderState(
            GuiGraphicsExtractor graphics,
            MultiblockConstruction construction,
            int slice,
            int centerX,
            int centerY
    ) {
        // Width 3 gets scale 16; every other width gets 23.
        float scale = construction.width() == 3 ? 16.0F : 23.0F;
        // For example, width 3 and 3 layers gives ceil(6 × 16 × 0.70) = 68, plus a 16-pixel
        // margin, for a radius of 84.
        int radius = (int) Math.ceil((construction.width() + construction.layers()) * scale * 0.70)
                + 16;
        ModelPreview.draw(graphics, centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                centerX, centerY, (poseStack, draws) -> {
                    // The negative Y scale flips the model so up points up on screen, where GUI y
                    // grows downward.
                    poseStack.scale(scale, -scale, scale);
                    poseStack.mulPose(Axis.XP.rotationDegrees(27.0F));
                    poseStack.mulPose(Axis.YP.rotationDegrees(145.0F));
                    Minecraft client = Minecraft.getInstance();
                    for (MultiblockConstruction.Cell cell : construction.cells()) {
                        // A negative slice draws every layer.
                        if (slice >= 0 && cell.pos().getY() != slice) continue;
                        poseStack.pushPose();
                        // Subtracting (n − 1)/2 centers the grid, e.g. x from 0 to 2 on width 3
                        // becomes −1 to 1.
                        poseStack.translate(cell.pos().getX() - (construction.width() - 1) * 0.5,
                                cell.pos().getY() - (construction.layers() - 1) * 0.5,
                                cell.pos().getZ() - (construction.width() - 1) * 0.5);
                        // Shrinking each block to 0.86 leaves visible gaps between cells.
                        poseStack.scale(0.86F, 0.86F, 0.86F);
                        VanillaGeometry.item(new ItemStack(cell.block()), ItemDisplayContext.NONE,
                                0x00f000f0, OverlayTexture.NO_OVERLAY, poseStack, draws, client.level, 0);
                        poseStack.popPose();
                    }
                });
    }
}
