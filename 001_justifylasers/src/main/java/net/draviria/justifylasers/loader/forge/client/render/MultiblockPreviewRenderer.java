/*
 * Draws a small isometric 3D preview of a multiblock construction inside a GUI by rendering each
 * cell's block as an item. A non-negative expandedLayer shows only that layer. GUI batches are
 * flushed before and after the drawing, and the finally block restores the pose, shader colour,
 * blend function and item lighting.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.forge.client.compat.MultiblockConstruction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class MultiblockPreviewRenderer {
    public static void render(GuiGraphics graphics, MultiblockConstruction construction,
                              int expandedLayer, int x, int y) {
        // Item rendering submits immediately. Flush GUI batches first so the isometric
        // projection cannot affect text or controls drawn before the preview area.
        graphics.flush();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            pose.translate(x, y, 160.0F);
            // Width-3 constructions are drawn at scale 16, and all others at the larger scale 23.
            float scale = construction.width() == 3 ? 16 : 23;
            // Y is negated because GUI y grows downward while world y grows upward.
            pose.scale(scale, -scale, scale);
            pose.mulPose(Axis.XP.rotationDegrees(27));
            pose.mulPose(Axis.YP.rotationDegrees(145));
            Lighting.setupFor3DItems();
            RenderSystem.enableDepthTest();
            var minecraft = Minecraft.getInstance();
            for (var cell : construction.cells()) {
                // A negative expandedLayer shows every layer.
                if (expandedLayer >= 0 && cell.pos().getY() != expandedLayer) continue;
                pose.pushPose();
                // Cells are centred on the origin. For example, with width 3, x coordinates 0 to 2
                // become -1 to 1.
                pose.translate(cell.pos().getX() - (construction.width() - 1) * 0.5,
                        cell.pos().getY() - (construction.layers() - 1) * 0.5,
                        cell.pos().getZ() - (construction.width() - 1) * 0.5);
                // Shrinking each cell to 0.86 leaves visible gaps between neighbouring blocks.
                pose.scale(0.86F, 0.86F, 0.86F);
                // 0xF000F0 is the packed maximum block and sky light, so every cell is fully lit
                // whatever its real surroundings.
                minecraft.getItemRenderer().renderStatic(new ItemStack(cell.block()),
                        ItemDisplayContext.NONE, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        pose, graphics.bufferSource(), minecraft.level, 0);
                pose.popPose();
            }
            // The buffered items are submitted while this pose, depth test and lighting are still
            // in effect.
            graphics.flush();
        } finally {
            pose.popPose();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.defaultBlendFunc();
            Lighting.setupFor3DItems();
        }
    }

    private MultiblockPreviewRenderer() {
    }
}
