/*
 * Emits thin double-sided strands along a funnel field into the shader emission layer, only within
 * a window around the camera. Enhanced mode takes four strands from the field's filament paths;
 * otherwise three helix strands 120° apart are computed here. Each segment becomes two crossed
 * quads, each drawn in both windings.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Thin emissive strands tracing a funnel field's helix. */
final class FunnelDetailRenderer {
	private static double from(FunnelRenderer.Field field, Vec3 camera) {
		// The window starts 80 blocks behind the camera's axial position and not below 0; axial 50
		// on a 300-long field gives 0 to 130.
		return Math.max(0, field.span().axial(camera) - 80);
	}

	private static double to(FunnelRenderer.Field field, Vec3 camera) {
		// When the camera is past the field's end, from can exceed to and nothing is drawn.
		return Math.min(field.span().length(), field.span().axial(camera) + 80);
	}

	static void emission(LaserRenderFrame frame, FunnelRenderer.Field field) {
		VertexConsumer out = frame.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
		Vec3 camera = frame.camera().position();
		// Only the part of the field within 80 blocks of the camera along its axis.
		double from = from(field, camera), to = to(field, camera);
		boolean advanced = ClientSettings.get().funnelRender == ClientSettings.FunnelRender.ENHANCED;
		int strands = advanced ? 4 : 3;
		// At most 128 segments per strand and none shorter than 0.5; a 160-block window gives
		// steps of 1.25.
		double step = Math.max(0.5, (to - from) / 128.0);
		for (int strand = 0; strand < strands; strand++) {
			for (double z = from; z < to; z += step) {
				double end = Math.min(to, z + step);
				Vec3 a, b;
				if (advanced) {
					a = field.filament(z, strand, 0);
					b = field.filament(end, strand, 0);
				} else {
					// The helix angle grows with distance along the field, shifted by the span's
					// phase and the field's travel, at 97.5% of the radius.
					final double spin = field.span().phase() + z - field.travel();
					final double nextSpin = field.span().phase() + end - field.travel();
					a = field.point(z, spin * 1.45 + strand * Math.PI * 2 / 3, field.span().radius() * 0.975);
					b = field.point(end, nextSpin * 1.45 + strand * Math.PI * 2 / 3, field.span().radius() * 0.975);
				}
				Vec3 tangent = b.subtract(a).normalize();
				Vec3 radial = field.span().radial(a).normalize().scale(0.0025);
				// Offsets of 0.0025 perpendicular to the segment, one radial and one sideways,
				// give the two crossed quads.
				Vec3 side = tangent.cross(radial).normalize().scale(0.0025);
				for (Vec3 axis : new Vec3[] {radial, side}) {
					Vec3[] p = {a.subtract(axis), b.subtract(axis), b.add(axis), a.add(axis)};
					Vec3 normal = tangent.cross(axis).normalize();
					for (int i = 0; i < 4; i++) emissionVertex(frame, out, p[i], normal, field.span().color());
					// The same quad is drawn again reversed with the opposite normal, so it shows
					// from both sides.
					for (int i = 3; i >= 0; i--) emissionVertex(frame, out, p[i], normal.reverse(), field.span().color());
				}
			}
		}
	}

	private static void emissionVertex(LaserRenderFrame frame, VertexConsumer out, Vec3 pos, Vec3 normal, int color) {
		Vec3 p = pos.subtract(frame.camera().position());
		PoseStack.Pose m = frame.matrixStack().last();
		// The normal goes through the pose's normal matrix and is normalised again; the OR forces
		// the colour's alpha to 0xFF.
		Vector3f n = m.normal().transform(new Vector3f((float) normal.x, (float) normal.y, (float) normal.z)).normalize();
		RenderVersion.entityVertex(out, m.pose(), (float) p.x, (float) p.y, (float) p.z, 0xFF000000 | color, 0.5f, 0.5f, OverlayTexture.NO_OVERLAY, 0xF000F0, n.x, n.y, n.z);
	}

	private FunnelDetailRenderer() {}
}
