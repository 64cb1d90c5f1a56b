/*
 * Writes glowing strands for a funnel field into the shader emission buffer. Only the part of the
 * span within 80 blocks of the camera's axial position is drawn. The enhanced setting draws 4
 * strands from Field.filament; otherwise 3 helical strands are computed from phase and travel.
 * Each segment becomes two crossed thin ribbons, each written with both windings.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FunnelDetailRenderer {
	private static double from(FunnelRenderer.Field f, Vec3 camera) {
		// Window start: with camera axial 30 and length 200, from is 0 and to is 110.
		return Math.max(0, f.span().axial(camera) - 80);
	}

	private static double to(FunnelRenderer.Field f, Vec3 camera) {
		return Math.min(f.span().length(), f.span().axial(camera) + 80);
	}

	static void emission(LaserRenderFrame frame, FunnelRenderer.Field f) {
		var out = frame.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
		Vec3 camera = frame.camera().getPosition();
		double from = from(f, camera), to = to(f, camera);
		boolean enhanced = ClientSettings.get().funnelRender == ClientSettings.FunnelRender.ENHANCED;
		int strands = enhanced? 4 : 3;
		// Caps the window at about 128 segments but never steps below 0.5; a 160-block window
		// gives a step of 1.25.
		double step = Math.max(0.5, (to - from) / 128D);
		for (int strand = 0; strand < strands; strand++)
			for (double z = from; z < to; z += step) {
				double end = Math.min(to, z + step);
				Vec3 a, b;
				if (enhanced) {
					a = f.filament(z, strand, 0);
					b = f.filament(end, strand, 0);
				} else {
					// Helix angle (phase + z - travel) * 1.45, spaced 120 degrees per strand, at
					// 0.975 of the radius.
					a = f.point(z, (f.span().phase() + z - f.travel()) * 1.45 + strand * Math.PI * 2D / 3D, f.span().radius() * 0.975);
					b = f.point(end, (f.span().phase() + end - f.travel()) * 1.45 + strand * Math.PI * 2D / 3D, f.span().radius() * 0.975);
				}
				Vec3 tangent = b.subtract(a).normalize();
				Vec3 radial = f.span().radial(a).normalize().scale(0.0025);
				// radial and side are perpendicular, 0.0025 each, so the two ribbons form a cross
				// that shows from any angle.
				Vec3 side = tangent.cross(radial).normalize().scale(0.0025);
				for (Vec3 axis : new Vec3[] { radial, side }) {
					Vec3[] p = { a.subtract(axis), b.subtract(axis), b.add(axis), a.add(axis) };
					Vec3 normal = tangent.cross(axis).normalize();
					for (int i = 0; i < 4; i++)
						emissionVertex(frame, out, p[i], normal, f.span().color());
					// Reverse order with a flipped normal gives the back face.
					for (int i = 3; i >= 0; i--)
						emissionVertex(frame, out, p[i], normal.reverse(), f.span().color());
				}
			}
	}

	private static void emissionVertex(
			LaserRenderFrame frame,
			VertexConsumer out,
			Vec3 pos,
			Vec3 normal,
			int color
	) {
		var p = pos.subtract(frame.camera().getPosition());
		PoseStack.Pose m = frame.matrixStack().last();
		// The normal goes through the pose's normal matrix and is renormalized; the position is
		// camera-relative and the color is forced to full alpha.
		var n = m.normal().transform(new Vector3f((float)normal.x, (float)normal.y, (float)normal.z)).normalize();
		RenderVersion.entityVertex(out, m.pose(), (float)p.x, (float)p.y, (float)p.z,
		0xFF000000 | color, 0.5F, 0.5F, OverlayTexture.NO_OVERLAY, 0xF000F0, n.x, n.y, n.z);
	}

	private FunnelDetailRenderer() {}
}
