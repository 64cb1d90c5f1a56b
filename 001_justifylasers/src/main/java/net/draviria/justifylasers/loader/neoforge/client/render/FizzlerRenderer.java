/*
 * Collects the fizzler fields worth drawing each frame and draws each one as one shared unit quad
 * through the "fizzler" effect program. queue refills the shared QUEUED list, which ViewEffects
 * also holds. renderLate then sorts that list and draws the quad once per field, with a model
 * matrix and uniforms for that field. Nothing is drawn until the initialize callback has supplied
 * the program.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerSpan;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Fizzler fields drawn as a shared quad mesh through a custom effect program. */
public final class FizzlerRenderer {
	/**
	 * Key for the cached quad in GpuGeometryCache; only the object's identity matters.
	 */
	private static final Object MESH = new Object();
	private static EffectProgram FIZZLER_EFFECT;
	private static final List<FizzlerSpan> QUEUED = new ArrayList<>();
	private static double time;

	public static void initialize() {
		EffectProgram.register("fizzler", DefaultVertexFormat.POSITION_TEX_COLOR, effect -> {
			// The program was created again, so the cached mesh is dropped and uploaded anew on
			// the next draw.
			GpuGeometryCache.clear();
			FIZZLER_EFFECT = effect;
		});
	}

	static {
		// ViewEffects gets this exact list, so QUEUED is cleared and refilled in place and never
		// replaced.
		ViewEffects.register(QUEUED);
	}

	static void queue(LaserRenderFrame frame) {
		QUEUED.clear();
		// Game time in seconds, wrapped every 72000 ticks; e.g. game time 72010 with tickDelta 0.5
		// gives (10 + 0.5) / 20 = 0.525.
		time = (frame.world().getGameTime() % 72000L + frame.tickDelta()) / 20f;
		for (FizzlerSpan field : FizzlerNetwork.fields(frame.world())) {
			// Drops fields whose centre is more than 192 blocks from the camera, comparing squared
			// distances.
			if (field.bounds().getCenter().distanceToSqr(frame.camera().position()) > 192.0 * 192.0) continue;
			// A null frustum skips the visibility test.
			if (frame.frustum() != null && !frame.frustum().isVisible(field.bounds())) continue;
			QUEUED.add(field);
			// With a shader pack active, the field edges are also emitted as emissive geometry.
			if (IrisCompatibility.isShaderPackInUse()) emission(frame, field);
		}
	}

	static boolean queued() { return !QUEUED.isEmpty(); }

	static void clear() { QUEUED.clear(); }

	static void renderLate(Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
		if (FIZZLER_EFFECT == null) return;
		GpuMesh mesh = GpuGeometryCache.get(MESH, 120, FizzlerRenderer::upload);
		if (mesh == null) return;
		// Farthest field first, so nearer fields are drawn over farther ones.
		QUEUED.sort(java.util.Comparator.comparingDouble((FizzlerSpan field) -> field.bounds().getCenter().distanceToSqr(camera)).reversed());
		for (FizzlerSpan field : QUEUED) {
			Vec3 u = field.u(), v = field.axis(), n = field.normal(), p = field.start().subtract(camera);
			// JOML reads these values column by column, so the quad's x runs along u, its y along
			// the normal and its z along the axis, with the field start relative to the camera as
			// translation; width and length go through Size instead.
			Matrix4f model = new Matrix4f((float) u.x, (float) u.y, (float) u.z, 0, (float) n.x, (float) n.y, (float) n.z, 0, (float) v.x, (float) v.y, (float) v.z, 0, (float) p.x, (float) p.y, (float) p.z, 1);
			FIZZLER_EFFECT.getUniform("Size").set(field.width(), (float) field.length());
			FIZZLER_EFFECT.getUniform("Time").set(new float[] {(float) time});
			FIZZLER_EFFECT.getUniform("Lethal").set(new float[] {field.lethal() ? 1f : 0f});
			MirrorClipPlane.uniform(FIZZLER_EFFECT.getUniform("ClipPlane"));
			// view is copied so the caller's matrix stays the same across loop iterations.
			FIZZLER_EFFECT.draw(mesh, new Matrix4f(view).mul(model), projection);
		}
	}

	private static GpuMesh upload() {
		BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
		// A unit square in the x-z plane at y = 0, with UVs equal to its corners.
		for (float[] corner : new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}})
			RenderVersion.endVertex(builder.addVertex(corner[0], 0, corner[1]).setUv(corner[0], corner[1]).setColor(255, 255, 255, 255));
		try (MeshData mesh = builder.buildOrThrow()) {
			return GpuMesh.upload(mesh);
		}
	}

	/** Emits thin double-sided strips along both edges of the field in the shader emission layer. */
	private static void emission(LaserRenderFrame frame, FizzlerSpan field) {
		VertexConsumer out = frame.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
		int rgb = field.lethal() ? 0xFF253B : 0x9AEBFF;
		Vec3 n = field.normal();
		// x starts 0.008 inside one edge and steps by width − 0.016 to 0.008 inside the other;
		// width 2 gives 0.008, then 1.992, and then 3.976 ends the loop.
		for (double x = 0.008; x < field.width(); x += field.width() - 0.016) {
			for (double z = 0; z < field.length(); z += 8.0) {
				double next = Math.min(field.length(), z + 8);
				// Each piece is drawn twice, 0.002 to either side along the normal; side −1
				// reverses the corner order and flips the normal, so each copy faces its own way.
				for (int side : new int[] {-1, 1}) {
					double[][] corners = {{x - 0.002, z}, {x + 0.002, z}, {x + 0.002, next}, {x - 0.002, next}};
					for (int i = 0; i < 4; i++) {
						double[] c = corners[side == 1 ? i : 3 - i];
						Vec3 p = field.point(c[0], c[1]).add(n.scale(side * 0.002)).subtract(frame.camera().position());
						RenderVersion.endVertex(RenderVersion.normal(out.addVertex(frame.matrixStack().last().pose(), (float) p.x, (float) p.y, (float) p.z)
							.setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0), frame.matrixStack().last().normal(), (float) n.x * side, (float) n.y * side, (float) n.z * side));
					}
				}
			}
		}
	}

	private FizzlerRenderer() {}
}
