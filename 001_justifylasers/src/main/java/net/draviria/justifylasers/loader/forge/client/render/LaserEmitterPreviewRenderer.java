/*
 * Draws a powered emitter block, set from the screen handler's colour, crystal and light settings,
 * as a tilted, yaw-spun model clipped to a box of the emitter screen, and adds a glowing beam when
 * a crystal is present. Every offset is relative to the screen origin passed in, and the finally
 * block undoes the pose, scissor and render-state changes.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.forge.block.LaserEmitterBlock;
import net.draviria.justifylasers.loader.forge.registry.ModBlocks;
import net.draviria.justifylasers.loader.forge.screen.LaserEmitterScreenHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Draws the emitter block and, with a crystal, its beam into the emitter screen's preview area. */
public final class LaserEmitterPreviewRenderer {
    private LaserEmitterPreviewRenderer() {}

    public static void render(
            GuiGraphics context,
            LaserEmitterScreenHandler handler,
            int x,
            int y,
            float yaw) {
        // Flushes batched GUI geometry first so it is not clipped by the scissor that follows.
        context.flush();
        // Clips to an 86 by 61 pixel box; the beam can extend past it and is cut off here.
        context.enableScissor(x + 61, y + 43, x + 147, y + 104);
        PoseStack matrices = context.pose();
        matrices.pushPose();
        try {
            matrices.translate(x + 88, y + 80, 160.0F);
            // One block unit becomes 32 pixels; y is negated because GUI y grows downward while
            // model y grows upward.
            matrices.scale(32.0F, -32.0F, 32.0F);
            matrices.mulPose(Axis.XP.rotationDegrees(20.0F));
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            // Moves the unit block so its centre, not its corner, sits on the pivot for the tilt
            // and yaw.
            matrices.translate(-0.5, -0.5, -0.5);
            Lighting.setupFor3DItems();
            RenderSystem.enableDepthTest();
            // FACING is fixed to EAST so the beam drawn along +x leaves the emitter's front;
            // EMITTING_LIGHT needs both a crystal and light emission enabled.
            var state = ModBlocks.POWERED_LASER_EMITTER.defaultBlockState()
                    .setValue(LaserEmitterBlock.FACING, Direction.EAST)
                    .setValue(LaserEmitterBlock.COLOR, handler.getColor())
                    .setValue(LaserEmitterBlock.LIT, handler.hasCrystal())
                    .setValue(
                            LaserEmitterBlock.EMITTING_LIGHT,
                            handler.hasCrystal() && handler.isLightEmissionEnabled());
            var consumers = context.bufferSource();
            Minecraft.getInstance()
                    .getBlockRenderer()
                    .renderSingleBlock(
                            state,
                            matrices,
                            consumers,
                            LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY);
            consumers.endBatch();
            if (handler.hasCrystal()) {
                // The beam runs from x 0.647 to 2.7 in block units; its width is the square root
                // of the handler's scale clamped to 0.25..1.3, so scale 4 gives 2 then 1.3, and
                // 0.01 gives 0.1 then 0.25.
                LaserBeamRenderer.renderVanillaBody(
                        consumers.getBuffer(LaserRenderLayers.BEAM_GLOW),
                        matrices.last().pose(),
                        new Vec3(0.647, 0.5, 0.5),
                        new Vec3(2.7, 0.5, 0.5),
                        new Vec3(0, 1, 0),
                        new Vec3(0, 0, 1),
                        handler.beamRgb(),
                        1.0F,
                        Math.max(0.25, Math.min(1.3, Math.sqrt(handler.getBeamWidthScale()))));
                consumers.endBatch();
            }
        } finally {
            matrices.popPose();
            context.disableScissor();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.defaultBlendFunc();
            Lighting.setupFor3DItems();
        }
    }
}
