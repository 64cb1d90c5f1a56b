/*
 * Draws a 3D solar concentrator preview inside a clipped GUI box. It sets a scissor and pushes a
 * pose, then scales and tilts the view. Next it renders either the small model or the large model,
 * the large one with a beam segment when active. The finally block pops the pose, removes the
 * scissor and resets shader color, blending and item lighting even if rendering throws.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class SolarConcentratorPreviewRenderer {
    public static void render(GuiGraphics context, int x, int y, boolean active, boolean small) {
        // Pending GUI draws are flushed first so the scissor and 3D state below don't apply to
        // them.
        context.flush();
        // The clip box runs from x+61 to x+147 and from y+43 to y+110, which is 86 by 67 pixels.
        context.enableScissor(x + 61, y + 43, x + 147, y + 110);
        PoseStack matrices = context.pose();
        matrices.pushPose();
        try {
            // The preview is centered at (x+107, y+76), and z 160 raises it above the flat GUI
            // layers.
            matrices.translate(x + 107, y + 76, 160.0F);
            float scale = small ? 44.0F : 14.0F;
            // Y is negated because GUI Y grows downward while model Y grows upward. The small
            // model is scaled about three times larger than the large one.
            matrices.scale(scale, -scale, scale);
            matrices.mulPose(Axis.XP.rotationDegrees(24.0F));
            matrices.mulPose(Axis.YP.rotationDegrees(148.0F));
            Lighting.setupFor3DItems();
            RenderSystem.enableDepthTest();
            MultiBufferSource.BufferSource consumers = context.bufferSource();
            if (small) {
                SmallSolarConcentratorModel.render(null, 0.0F, matrices, consumers, 15728880);
            } else {
                // The large model is moved down 1.2 model units so it sits within the clip box.
                matrices.translate(0.0, -1.2, 0.0);
                SolarConcentratorModel.render(matrices, consumers, 15728880, active, Direction.NORTH, 0.0F);
            }
            // The model batch is flushed before the beam is drawn, so the beam is added to an
            // empty buffer.
            consumers.endBatch();
            if (active && !small) {
                // A beam segment runs along -Z from 2.5 to 3.7 units, with X and Y as its side
                // axes.
                LaserBeamRenderer.renderVanillaBody(
                    consumers.getBuffer(LaserRenderLayers.BEAM_GLOW),
                    matrices.last().pose(),
                    new Vec3(0.0, 0.0, -2.5),
                    new Vec3(0.0, 0.0, -3.7),
                    new Vec3(1.0, 0.0, 0.0),
                    new Vec3(0.0, 1.0, 0.0),
                    16773836,
                    1.0F,
                    2.0
                );
                consumers.endBatch();
            }
        } finally {
            matrices.popPose();
            context.disableScissor();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.defaultBlendFunc();
            Lighting.setupFor3DItems();
        }
    }

    private SolarConcentratorPreviewRenderer() {
    }
}
