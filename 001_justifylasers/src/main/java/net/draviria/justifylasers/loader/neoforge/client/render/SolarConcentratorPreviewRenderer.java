/*
 * Draws a posed model of the solar concentrator into a GUI area placed relative to x and y. It
 * picks the small or full model, and for an active full model it adds a short beam.
 * ModelPreview.draw receives the fixed offsets plus a callback that does all posing and rendering.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Draws a GUI model preview of the solar concentrator. */
public final class SolarConcentratorPreviewRenderer {
    public static void extractRenderState(GuiGraphicsExtractor context, int x, int y,
                                          boolean active, boolean small) {
        ModelPreview.draw(context, x + 61, y + 43, x + 147, y + 110, x + 107, y + 76, (matrices, consumers) -> {
            // The small model is scaled about three times larger (44 versus 14) so both variants
            // fill a similar area.
            float scale = small ? 44F : 14F;
            // Negating Y flips the model upright, because GUI y grows downward.
            matrices.scale(scale, -scale, scale);
            matrices.mulPose(Axis.XP.rotationDegrees(24F));
            matrices.mulPose(Axis.YP.rotationDegrees(148F));
            if (small) {
                // 15728880 is the packed full-bright light value, so the preview ignores world
                // lighting.
                SmallSolarConcentratorModel.render(null, 0F, matrices, consumers, 15728880);
            } else {
                // The full model is lowered by 1.2 units to sit in the frame at the shared scale.
                matrices.translate(0D, -1.2D, 0D);
                SolarConcentratorModel.render(matrices, consumers, 15728880, active, Direction.NORTH, 0F);
            }
            // Draw the emitted beam so the preview shows the operating state.
            if (active && !small) {
                // The beam runs along negative z from -2.5 to -3.7 in model space, with a warm
                // 0xFFF2CC colour.
                LaserBeamRenderer.renderVanillaBody(consumers.getBuffer(LaserRenderLayers.BEAM_GLOW),
                        matrices.last().pose(), new Vec3(0D, 0D, -2.5D), new Vec3(0D, 0D, -3.7D),
                        new Vec3(1D, 0D, 0D), new Vec3(0D, 1D, 0D), 0xFFF2CC, 1F, 2D);
            }
        });
    }

    private SolarConcentratorPreviewRenderer() {}
}
