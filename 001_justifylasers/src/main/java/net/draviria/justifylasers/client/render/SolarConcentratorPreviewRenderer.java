/*
 * Draws a posed 3D preview of a solar concentrator into a GUI. It picks the small or the full
 * model and adds a short beam segment only for an active full model.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class SolarConcentratorPreviewRenderer {
	public static void extractRenderState(GuiGraphicsExtractor context, int x, int y, boolean active, boolean small) {
		ModelPreview.draw(context, x + 61, y + 43, x + 147, y + 110, x + 107, y + 76, (matrices, consumers) -> {
			float scale = small ? 44.0F : 14.0F;
			// The negative y scale flips the model upright, since GUI y grows downward.
			matrices.scale(scale, -scale, scale);
			matrices.mulPose(Axis.XP.rotationDegrees(24.0F));
			matrices.mulPose(Axis.YP.rotationDegrees(148.0F));

			if (small) {
				SmallSolarConcentratorModel.render(null, 0.0F, matrices, consumers, 15728880);
			} else {
				// Shifts the full model down; the beam drawn after this uses the same shifted
				// space.
				matrices.translate(0.0, -1.2, 0.0);
				SolarConcentratorModel.render(matrices, consumers, 15728880, active, Direction.NORTH, 0.0F);
			}

			// The beam runs along negative z from -2.5 to -3.7, with the x and y axes as its side
			// vectors.
			if (active && !small) {
				LaserBeamRenderer.renderVanillaBody(
					consumers.getBuffer(LaserRenderLayers.BEAM_GLOW),
					matrices.last().pose(),
					new Vec3(0.0, 0.0, -2.5),
					new Vec3(0.0, 0.0, -3.7),
					new Vec3(1.0, 0.0, 0.0),
					new Vec3(0.0, 1.0, 0.0),
					0xFFF2CC, 1.0F, 2.0
				);
			}
		});
	}

	private SolarConcentratorPreviewRenderer() {
	}
}
