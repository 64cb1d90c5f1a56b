/*
 * Builds per-chunk triangle meshes of painted gel faces, caches them, and draws them each frame
 * while a shader pack is in use. `render` walks paint chunks nearest first and rebuilds at most
 * three stale meshes per call. It evicts the least recently used mesh when the byte budget or the
 * 48-entry limit would be exceeded, then drops meshes whose chunk key is gone. Each `Mesh` either
 * hands its geometry to `GpuModelRenderer` under its own key or writes it straight into the
 * frame's buffer. The static `CACHE`, `bytes` and `world` are shared state and are reset together
 * by `clear`.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.gel.GelFace;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.gel.GelPaint;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * PBR paint deposits on painted cell surfaces. Every showered face remains
 * separately coloured and shaded rather than collapsing its colour mask into
 * a single decal by priority.
 */
public final class GelPbrRenderer {
	/**
	 * Byte budget of 64 MiB for cached meshes, which are charged 80 bytes per vertex, so the
	 * budget holds 67108864 / 80 = 838860 vertices.
	 */
	private static final int BUDGET = 64 << 20;

	/**
	 * `outline` is a flat list of u,v pairs forming a polygon that `emit` fans into triangles;
	 * `color` is an RGB value without alpha.
	 */
	private record Face(GelFace plane, GelPaintRectangles.Rect rect, float[] outline, int color) {}

	/**
	 * Snapshot of one paint chunk: `source` and `revision` let `render` detect a changed chunk,
	 * and `key` names this mesh's GPU copy for `GpuModelRenderer`.
	 */
	private static final class Mesh {
		final GelPaint.Chunk source;
		final long revision;
		final Vec3 origin;
		final AABB bounds;
		final List<Face> faces = new ArrayList<>();
		final Object key = new Object();
		final int light;
		final int vertices;
		final int bytes;

		/**
		 * Each coating adds one `Face` per rectangle in each of its three colour masks, so a cell
		 * painted in several colours gets overlapping, separately coloured faces.
		 */
		Mesh(long key, GelPaint.Chunk source, Level level) {
			this.source = source;
			this.revision = source.revision;
			ChunkPos chunk = ChunkPos.unpack(key);
			// The origin is the chunk's minimum corner at y 0, so vertex positions stay
			// chunk-local and small.
			this.origin = new Vec3(chunk.getMinBlockX(), 0D, chunk.getMinBlockZ());
			AABB bounds = null;
			long blocks = 0L, skylight = 0L;
			int samples = 0;
			for (GelPaint.Coating coating : source.faces.values()) {
				GelFace plane = coating.face();
				AABB planeBounds = plane.bounds();
				// The union of all face bounds is used by `render` for frustum culling.
				bounds = bounds == null ? planeBounds : bounds.minmax(planeBounds);
				long[] masks = {coating.blue(), coating.orange(), coating.white()};
				int[] colors = {GelKind.REPULSION.rgb, GelKind.PROPULSION.rgb, GelKind.CONVERSION.rgb};
				for (int layer = 0; layer < masks.length; layer++)
					for (GelPaintRectangles.Rect rect : GelPaintRectangles.mesh(masks[layer]))
						faces.add(new Face(plane, rect, GelPaintRectangles.outline(rect, masks[layer]), colors[layer]));
				// Light is sampled at the block in front of the face; block light sits in bits 4
				// to 7 and sky light in bits 20 to 23 of the packed value.
				int sampled = LightCoordsUtil.getLightCoords(level, plane.pos().relative(plane.side()));
				blocks += sampled >> 4 & 0xF;
				skylight += sampled >> 20 & 0xF;
				samples++;
			}
			this.bounds = bounds == null ? new AABB(origin, origin) : bounds;
			// When the traced outlines would exceed the byte budget, fall back
			// to plain rectangles for every face.
			int unitBudget = BUDGET / 80;
			// A polygon of n points fans into n - 2 triangles of 3 vertices each, so a 4-point
			// rectangle outline of 8 floats costs (8/2 - 2) * 3 = 6 vertices.
			if (faces.stream().mapToInt(f -> (f.outline.length / 2 - 2) * 3).sum() > unitBudget)
				for (int index = 0; index < faces.size(); index++) {
					Face current = faces.get(index);
					GelPaintRectangles.Rect rect = current.rect;
					// The fallback quad uses rectangle coordinates divided by 8, so x=2 with width
					// 4 spans u 0.25 to 0.75.
					faces.set(index, new Face(current.plane, rect, new float[] {
							rect.x() / 8F, rect.y() / 8F, (rect.x() + rect.width()) / 8F, rect.y() / 8F,
							(rect.x() + rect.width()) / 8F, (rect.y() + rect.height()) / 8F,
							rect.x() / 8F, (rect.y() + rect.height()) / 8F
					}, current.color));
				}
			this.vertices = faces.stream().mapToInt(f -> (f.outline.length / 2 - 2) * 3).sum();
			this.bytes = vertices * 80;
			// Averages the per-face light levels and repacks them; `Math.max` keeps a chunk with
			// no faces from dividing by zero, giving light 0.
			this.light = Math.round(blocks / (float)Math.max(1, samples)) << 4
					| Math.round(skylight / (float)Math.max(1, samples)) << 20;
		}

		void emit(VertexConsumer output, PoseStack stack) {
			PoseStack.Pose pose = stack.last();
			for (Face layer : faces) {
				GelFace plane = layer.plane;
				Vec3 normal = plane.normal();
				// Chooses the winding so triangles face along the normal: corners go 0, t, t+1
				// when u×v points with the normal, and 0, t+1, t otherwise.
				boolean counterclockwise = plane.u().cross(plane.v()).dot(normal) > 0D;
				Vector3f shading = pose.normal().transform(
						new Vector3f((float)normal.x, (float)normal.y, (float)normal.z)).normalize();
				for (int triangle = 1; triangle < layer.outline.length / 2 - 1; triangle++)
					for (int corner = 0; corner < 3; corner++) {
						int index = corner == 0 ? 0 : counterclockwise
								? corner == 1 ? triangle : triangle + 1
								: corner == 1 ? triangle + 1 : triangle;
						double u = layer.outline[index * 2], v = layer.outline[index * 2 + 1];
						// The 0.004 lift along the normal keeps the paint from sharing depth with
						// the block surface; subtracting the origin makes the point chunk-local.
						Vec3 point = plane.point(u, v).add(normal.scale(0.004D)).subtract(origin);
						RenderVersion.entityVertex(output, pose.pose(), (float)point.x, (float)point.y,
								(float)point.z, 0xFF000000 | layer.color, (float)u, (float)v,
								OverlayTexture.NO_OVERLAY, light, shading.x, shading.y, shading.z);
					}
			}
		}

		void close() {
			GpuModelRenderer.release(key);
		}
	}

	/**
	 * Access-ordered map: `get` and `put` move an entry to the end, so iteration starts at the
	 * least recently used mesh, which the eviction loop removes first.
	 */
	private static final LinkedHashMap<Long, Mesh> CACHE = new LinkedHashMap<>(32, 0.75F, true);
	private static Object world;
	/**
	 * Running total of `Mesh.bytes` over every cached mesh; each removal path subtracts before
	 * closing.
	 */
	private static int bytes;

	public static boolean enabled() {
		return IrisCompatibility.isShaderPackInUse();
	}

	public static boolean realistic() {
		return enabled() && ClientSettings.get().realisticGel;
	}

	public static void clear() {
		CACHE.values().forEach(Mesh::close);
		CACHE.clear();
		world = null;
		bytes = 0;
	}

	public static void render(LaserRenderFrame context) {
		// The world is compared by identity; a new world discards every cached mesh.
		if (world != context.world()) {
			clear();
			world = context.world();
		}
		// Drop cached meshes as soon as no shader pack is in use.
		if (!enabled()) {
			if (!CACHE.isEmpty()) clear();
			return;
		}
		if (context.consumers() == null || IrisCompatibility.isRenderingShadowPass()) return;

		GelPaint paint = GelNetwork.paint(context.world());
		Vec3 camera = context.camera().position();
		int prepared = 0;
		RenderType material = SmoothMeshLayer.of(RenderTypes.entityCutout(GameVersion.id(
				"justify_portal_gun", "textures/entity/gel_realistic/"
				+ (realistic() ? "splat" : "plain") + ".png")));
		List<Long> visible = new ArrayList<>(paint.chunks().keySet());
		// Chunks are sorted by horizontal distance from the camera to the chunk centre (camera y
		// is reused), so the nearest chunks get the three rebuild slots.
		visible.sort(Comparator.comparingDouble(value -> {
			ChunkPos chunk = ChunkPos.unpack(value);
			return camera.distanceToSqr(chunk.getMinBlockX() + 8D, camera.y, chunk.getMinBlockZ() + 8D);
		}));

		for (long value : visible) {
			ChunkPos position = ChunkPos.unpack(value);
			// Chunks whose centre is more than 112 blocks away horizontally are skipped but keep
			// their cached mesh.
			if (camera.distanceToSqr(position.getMinBlockX() + 8D, camera.y,
					position.getMinBlockZ() + 8D) > 112D * 112D) continue;
			GelPaint.Chunk chunk = paint.chunk(value);
			if (chunk.faces.isEmpty()) continue;
			Mesh mesh = CACHE.get(value);
			// Rebuilds when the mesh is missing, built from another chunk object, or out of date.
			// Once three rebuilds have happened this call, an outdated mesh is still drawn as it
			// was.
			if ((mesh == null || mesh.source != chunk || mesh.revision != chunk.revision) && prepared < 3) {
				if (mesh != null) {
					CACHE.remove(value);
					bytes -= mesh.bytes;
					mesh.close();
				}
				mesh = new Mesh(value, chunk, context.world());
				prepared++;
				// A mesh larger than the whole budget is neither cached nor drawn. It is rebuilt
				// on each later call, using one of the three slots.
				if (mesh.bytes > BUDGET) continue;
				// Evicts least recently used meshes until the new one fits the budget and fewer
				// than 48 remain.
				while (!CACHE.isEmpty() && (bytes + mesh.bytes > BUDGET || CACHE.size() >= 48)) {
					Iterator<Mesh> oldest = CACHE.values().iterator();
					Mesh evicted = oldest.next();
					bytes -= evicted.bytes;
					evicted.close();
					oldest.remove();
				}
				CACHE.put(value, mesh);
				bytes += mesh.bytes;
			}
			if (mesh != null && (context.frustum() == null || context.frustum().isVisible(mesh.bounds))) {
				PoseStack stack = context.matrixStack();
				stack.pushPose();
				try {
					// Translates to the chunk origin relative to the camera, which matches the
					// origin-relative vertices.
					Vec3 offset = mesh.origin.subtract(camera);
					stack.translate(offset.x, offset.y, offset.z);
					Mesh emitted = mesh;
					// The GPU path is tried when enabled; its geometry callback gets an empty pose
					// stack, so vertices stay chunk-local. If it is disabled or `draw` returns
					// false, the mesh is written directly into the frame buffer.
					if (!ClientSettings.get().gpuModels || !GpuModelRenderer.draw(emitted.key, emitted.vertices,
							output -> emitted.emit(output, new PoseStack()), stack, material,
							emitted.light, OverlayTexture.NO_OVERLAY, 0xFFFFFF, true, false, true))
						mesh.emit(context.consumers().getBuffer(material), stack);
				} finally {
					stack.popPose();
				}
			}
		}
		// Removes only meshes whose chunk key vanished from the paint data; distant or culled
		// chunks stay cached.
		CACHE.entrySet().removeIf(entry -> {
			if (!paint.chunks().containsKey(entry.getKey())) {
				bytes -= entry.getValue().bytes;
				entry.getValue().close();
				return true;
			}
			return false;
		});
	}

	private GelPbrRenderer() {}
}
