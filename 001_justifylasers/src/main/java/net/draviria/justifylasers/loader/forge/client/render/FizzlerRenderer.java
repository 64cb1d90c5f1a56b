/*
 * Draws fizzler fields in two steps within a frame. queue runs first: it keeps the fields from
 * FizzlerNetwork that lie within 192 blocks of the camera and pass the frustum test. When a shader
 * pack is active, it also writes thin emissive edge strips for each kept field. renderLate then
 * draws the kept fields from farthest to nearest, using one cached unit quad that each field
 * transforms and that the "fizzler" shader shades. Reloading the shader clears the geometry cache,
 * so the quad is rebuilt for the new program.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerSpan;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FizzlerRenderer {
	/**
	 * Identity key for the shared unit quad in GpuGeometryCache.
	 */
	private static final Object MESH = new Object();
	private static ShaderInstance program;
	/**
	 * Fields picked by the last queue call, shared with renderLate and clear; renderLate sorts
	 * this list in place.
	 */
	private static final List<FizzlerSpan> QUEUED = new ArrayList<>();
	private static double time;

	public static void initialize() {
		ClientPlatform.registerShader("fizzler", DefaultVertexFormat.POSITION_TEX_COLOR, s -> {
			GpuGeometryCache.clear();
			program = s;
		});
	}

	static void queue(LaserRenderFrame frame) {
		QUEUED.clear();
		// Game time wraps every 72000 ticks, which keeps the seconds value small enough for a
		// float; for example, tick 72010 with tickDelta 0.5 gives (10 + 0.5) / 20 = 0.525.
		time = (frame.world().getGameTime() % 72000L + frame.tickDelta()) / 20F;
		for (var s : FizzlerNetwork.fields(frame.world())) {
			// Compares squared distances, so 192 * 192 is a 192-block radius around the field's
			// center.
			if (s.bounds().getCenter().distanceToSqr(frame.camera().getPosition()) > 192 * 192) continue;
			// A null frustum means no culling.
			if (frame.frustum() != null && !frame.frustum().isVisible(s.bounds())) continue;
			QUEUED.add(s);
			if (IrisCompatibility.isShaderPackInUse()) emission(frame, s);
		}
	}

	static boolean queued() {
		return !QUEUED.isEmpty();
	}

	static void clear() {
		QUEUED.clear();
	}

	static void renderLate(Vec3 camera, Matrix4f view, Matrix4f projection) {
		// Nothing is drawn until the shader callback in initialize has supplied a program.
		if (program == null) return;
		// upload builds the quad on demand; a null mesh skips the whole pass.
		var mesh = GpuGeometryCache.get(MESH, 120L, FizzlerRenderer::upload);
		if (mesh == null) return;
		// Farthest first, so each translucent field blends over the fields behind it.
		QUEUED.sort(Comparator.comparingDouble((FizzlerSpan s) -> s.bounds().getCenter().distanceToSqr(camera)).reversed());
		for (var s : QUEUED) {
			var u = s.u(); var v = s.axis(); var n = s.normal();
			var p = s.start().subtract(camera);
			// Matrix4f takes its arguments column by column, so local x maps to u, local y to the
			// normal and local z to the axis, with a camera-relative translation to start. The
			// matrix has no scale, so the quad keeps unit extent, and width and length reach the
			// shader only through Size.
			var m = new Matrix4f((float) u.x, (float) u.y, (float) u.z, 0,(float) n.x, (float) n.y,
					(float) n.z, 0,(float) v.x, (float) v.y, (float) v.z, 0,(float) p.x, (float) p.y,
					(float) p.z, 1);
			program.getUniform("Size").set(s.width(), (float) s.length());
			program.getUniform("Time").set((float) time);
			program.getUniform("Lethal").set(s.lethal() ? 1F : 0F);
			MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
			mesh.bind();
			try {
				RenderSystem.defaultBlendFunc();
				mesh.drawWithShader(new Matrix4f(view).mul(m), projection, program);
			} finally {
				VertexBuffer.unbind();
			}
		}
	}

	/**
	 * Builds a white unit square in the x-z plane at y = 0, with UVs equal to its corners. If the
	 * upload throws, the buffer is closed before rethrowing so the GPU object is not left open.
	 */
	private static VertexBuffer upload() {
		var b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
		for (var p : new float[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } }) {
			RenderVersion.endVertex(b.addVertex(p[0], 0F, p[1]).setUv(p[0], p[1]).setColor(255, 255, 255, 255));
		}
		var gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
		try {
			gpu.bind();
			gpu.upload(b.buildOrThrow());
		} catch (RuntimeException e) {
			gpu.close();
			throw e;
		} finally {
			VertexBuffer.unbind();
		}
		return gpu;
	}

	/**
	 * Draws two thin strips, 0.004 wide, inset 0.008 from each side edge. With width 1, step is
	 * 0.984, so x takes the values 0.008 and 0.992, and the next value, 1.976, ends the loop. The
	 * length is cut into 8-block pieces; a length of 20 gives 0–8, 8–16 and 16–20.
	 */
	private static void emission(LaserRenderFrame frame, FizzlerSpan s) {
		var b = frame.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
		// One of two fixed colors, chosen by lethal.
		int rgb = s.lethal() ? 0xFF253B : 0x9AEBFF;
		var n = s.normal();
		double step = s.width() - 0.016;
		for (double x = 0.008; x < s.width(); x += step)
			for (double z = 0; z < s.length(); z += 8) {
				double end = Math.min(s.length(), z + 8);
				// Each strip is drawn twice, offset 0.002 to either side of the plane. Side -1
				// reverses the corner order and flips the normal, so the field shows from both
				// faces.
				for (int side : new int[] { -1, 1 }) {
					double[][] corners = {
						{ x - 0.002, z }, { x + 0.002, z }, { x + 0.002, end }, { x - 0.002, end }
					};
					for (int i = 0; i < 4; i++) {
						var uv = corners[side == 1 ? i : 3 - i];
						var p = s.point(uv[0], uv[1])
								.add(n.scale(side * 0.002))
								.subtract(frame.camera().getPosition());
						RenderVersion.endVertex(RenderVersion.normal(
								b.addVertex(frame.matrixStack().last().pose(), (float) p.x, (float) p.y, (float) p.z)
										.setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)
										.setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0), frame.matrixStack().last().normal(),
								(float) n.x * side, (float) n.y * side, (float) n.z * side
						));
					}
				}
			}
	}

	private FizzlerRenderer() {
	}
}
