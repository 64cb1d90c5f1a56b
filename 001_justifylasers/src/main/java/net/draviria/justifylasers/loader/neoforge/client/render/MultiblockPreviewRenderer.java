/*
 * Draws a rotated 3D preview of a multiblock recipe inside a GUI box centred on x and y. It shows
 * either every layer or a single one, with each cell drawn as its block's item model.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.neoforge.client.compat.MultiblockConstruction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class MultiblockPreviewRenderer {
    public static void extractRenderState(GuiGraphicsExtractor context, MultiblockConstruction recipe, int layer, int x, int y) {
        // Cells are 16 pixels for width-3 recipes and 23 pixels for any other width.
        float size = recipe.width() == 3 ? 16.0F : 23.0F;
        // Example: width 3 with 3 layers gives ceil(6 × 16 × 0.7) = 68, plus 16 makes 84, so the
        // box is 168 pixels square.
        int radius = (int) Math.ceil((recipe.width() + recipe.layers()) * size * 0.70) + 16;
        ModelPreview.draw(context, x - radius, y - radius, x + radius, y + radius, x, y,
            (matrices, consumers) -> {
                // Negative Y flips the model for GUI coordinates, where Y points down; the 27°
                // tilt and 145° turn then give the angled view.
                matrices.scale(size, -size, size);
                matrices.mulPose(Axis.XP.rotationDegrees(27.0F));
                matrices.mulPose(Axis.YP.rotationDegrees(145.0F));
                Minecraft client = Minecraft.getInstance();
                for (MultiblockConstruction.Cell cell : recipe.cells()) {
                    // A negative layer shows every layer.
                    if (layer >= 0 && cell.pos().getY() != layer) continue;
                    matrices.pushPose();
                    // Centres the structure on the origin; for width 3, X and Z are each shifted
                    // by 1.
                    matrices.translate(cell.pos().getX() - (recipe.width() - 1) * 0.5,
                        cell.pos().getY() - (recipe.layers() - 1) * 0.5,
                        cell.pos().getZ() - (recipe.width() - 1) * 0.5);
                    matrices.scale(0.86F, 0.86F, 0.86F);
                    // Light 0xF000F0 draws every cell at full brightness.
                    VanillaGeometry.item(new ItemStack(cell.block()),
                        ItemDisplayContext.NONE, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        matrices, consumers, client.level, 0);
                    matrices.popPose();
                }
            });
    }

    private MultiblockPreviewRenderer() {}
}
