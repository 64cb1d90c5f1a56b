/*
 * Draws gel on the client in three forms: moving blobs, painted surfaces and short-lived splash
 * drops. tick advances the drops and resets everything when the level object changes, and receive
 * spawns drops from server packets. render picks the nearest visible blobs and draws cached
 * per-chunk paint meshes. It then clusters the blobs into groups and draws each group as one
 * shared cube mesh, passing its balls to the shader as uniforms. Cleansing groups are parked in a
 * static list that renderTransparent must consume later in the same frame. All state is static,
 * and clear releases the GPU buffers whenever a shader reloads or the level changes.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.gel.GelFace;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.gel.GelPaint;
import net.draviria.justifylasers.loader.forge.network.GelPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GelRenderer {
	public static final int MAX_RENDER_BLOBS = 384;
	public static final int MAX_SPLASH_DROPS = 192;
	public static final int MAX_PAINT_BYTES = 16 * 1024 * 1024;
	/**
	 * Only the nearest this many groups are drawn per frame; the farther ones are cut after
	 * sorting.
	 */
	private static final int MAX_GROUP_DRAWS = 4096;

	/**
	 * A splash particle; previous holds the last tick's point so the quad can be interpolated by
	 * the partial tick, and life counts down from 12 ticks.
	 */
	private static final class Drop {
		Vec3 point, previous, velocity;
		final GelKind kind; final float radius;
		int life;
		Drop(Vec3 p, Vec3 v, GelKind k, float r) { point = previous = p; velocity = v; kind = k; radius = r; life = 12; }
	}

	/**
	 * Filled by the shader reload callbacks; render does nothing while the blob or paint program
	 * is null, and splashes are skipped while the splash program is null.
	 */
	private static ShaderInstance blobProgram, paintProgram, splashProgram;
	private static VertexBuffer splashMesh;
	/**
	 * Accumulated between takeTimings calls; only render counts passes, while renderTransparent
	 * adds time only.
	 */
	private static long renderNanos, renderPasses;

	public static long[] takeTimings() { long[] r = { renderNanos, renderPasses }; renderPasses = renderNanos = 0; return r; }

	/**
	 * Identity key under which GpuGeometryCache keeps the shared cube mesh.
	 */
	private static final Object CUBE = new Object();
	/**
	 * Access-ordered map, so get and put move a key to the end and the first entry is always the
	 * least recently used one, which the eviction loop removes.
	 */
	private static final LinkedHashMap<Long, GelPaintMesh> PAINT =
			new LinkedHashMap<>(32, 0.75F, true);
	private static final List<Drop> DROPS = new ArrayList<>();
	/**
	 * Last level seen; an identity change triggers clear so no mesh or drop carries into another
	 * world.
	 */
	private static Object world;
	/**
	 * Cleansing groups handed from render to renderTransparent; both methods clear it so stale
	 * groups never survive a frame.
	 */
	private static final List<List<Ball>> transparent = new ArrayList<>();
	private static int paintBytes, lastBlobs, lastGroups;
	/**
	 * Caps how many bucket candidates one group may test, bounding the cost of dense clusters.
	 */
	private static final int MAX_NEIGHBOR_TESTS = 192;

	/**
	 * Each callback clears all cached meshes before storing the new program, so nothing built
	 * against a previous shader is reused.
	 */
	public static void initialize() {
		ClientPlatform.registerShader("gel_blob", DefaultVertexFormat.POSITION_TEX_COLOR,
				shader -> { clear(); blobProgram = shader; });
		ClientPlatform.registerShader("gel_paint", DefaultVertexFormat.POSITION_TEX_COLOR,
				shader -> { clear(); paintProgram = shader; });
		ClientPlatform.registerShader("gel_splash", DefaultVertexFormat.POSITION_TEX_COLOR,
				shader -> { clear(); splashProgram = shader; });
	}

	public static void clear() {
		GelPbrRenderer.clear();
		transparent.clear();
		PAINT.values().forEach(GelPaintMesh::close);
		PAINT.clear(); paintBytes = 0; DROPS.clear(); world = null;
		if (splashMesh != null) { splashMesh.close(); splashMesh = null; }
	}

	public static int paintBytes() { return paintBytes; }
	public static int renderedBlobs() { return lastBlobs; }
	public static int renderedGroups() { return lastGroups; }

	/**
	 * Each tick a drop loses one life, is ray-cast against block colliders from its point to point
	 * + velocity, and is removed on any hit; otherwise it moves, gains gravity 0.025 and keeps 96%
	 * of its speed. Example: velocity (0,0,0) becomes (0,-0.024,0) after one tick.
	 */
	public static void tick() {
		ClientLevel level = Minecraft.getInstance().level;
		if (world != level) { clear(); world = level; }
		if (level == null) return;
		GelNetwork.clientTick(level);
		var it = DROPS.iterator();
		while (it.hasNext()) {
			Drop drop = it.next();
			if (--drop.life <= 0) { it.remove(); continue; }
			drop.previous = drop.point;
			Vec3 next = drop.point.add(drop.velocity);
			BlockHitResult hit = level.clip(new ClipContext(drop.point, next,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
			if (hit.getType() != HitResult.Type.MISS) { it.remove(); continue; }
			drop.point = next;
			drop.velocity = drop.velocity.add(0, -0.025, 0).scale(0.96);
		}
	}

	/**
	 * Packets for another dimension are ignored; tickWorld first drops state left from an older
	 * level.
	 */
	public static void receive(GelPacket packet) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !level.dimension().location().equals(packet.dimension())) return;
		tickWorld(level);
		for (GelPacket.Splash event : packet.splashes()) {
			// Seeding from the event makes the drop pattern fixed for a given seed.
			Random random = new Random(event.seed());
			// At most 6 drops per splash, and none once the configured drop limit is reached.
			for (int i = 0; i < 6 && DROPS.size() < ClientSettings.get().maxGelSplashDrops; i++) {
				// Normalised Gaussian components give a random direction, which is flipped into
				// the hemisphere facing the surface normal.
				Vec3 velocity = new Vec3(random.nextGaussian(), random.nextGaussian(),
						random.nextGaussian()).normalize();
				if (velocity.dot(event.normal()) < 0) velocity = velocity.reverse();
				// Speed ranges 0.055 to 0.205, plus a 0.08 push along the normal; drops start
				// 0.025 off the surface with radius 0.025 to 0.07.
				velocity = velocity.scale(0.055 + random.nextDouble() * 0.15).add(event.normal().scale(0.08));
				DROPS.add(new Drop(event.point().add(event.normal().scale(0.025)), velocity,
						GelKind.byId(event.kind()), 0.025F + random.nextFloat() * 0.045F));
			}
		}
	}

	private static void tickWorld(Object level) { if (world != level) { clear(); world = level; } }

	public static void render(Camera camera, PoseStack matrices, Matrix4f projection, float delta) {
		// Cleared up front so that an early return cannot leave last frame's groups for
		// renderTransparent.
		transparent.clear();
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || IrisCompatibility.isRenderingShadowPass()
				|| blobProgram == null || paintProgram == null) return;
		tickWorld(client.level);
		Vec3 eye = camera.getPosition();
		Matrix4f view = matrices.last().pose();
		long started = System.nanoTime();
		Frustum frustum = new Frustum(view, projection);
		frustum.prepare(eye.x, eye.y, eye.z);
		GelPaint data = GelNetwork.paint(client.level);
		ClientSettings settings = ClientSettings.get();
		// Reversed comparator makes this a max-heap, so peek gives the farthest kept ball and
		// collect can replace it.
		PriorityQueue<Ball> nearest = new PriorityQueue<>(
				Comparator.comparingDouble((Ball ball) ->
						distanceSquared(ball.center, ball.stretch, ball.radius, eye)).reversed());
		for (var reference : GelNetwork.blobs(client.level)) {
			GelBlobEntity blob = reference.get();
			if (blob == null || blob.isRemoved()) continue;
			Vec3 center = blob.getPosition(delta).add(0, blob.collisionRadius(), 0);
			float age = blob.tickCount + delta;
			// Radius grows from 78% to 100% over the first 5 ticks, with a 2.5% wobble whose phase
			// comes from the entity id.
			float radius = dropRadius(blob.radius(), age) * (1F + 0.025F * (float) Math.sin(age * 0.8 + blob.getId()));
			float merge = surfaceMerge(radius, settings.gelStreamCohesion, age);
			Vec3 velocity = blob.visualVelocity();
			double speed = velocity.length();
			// Example: radius 0.2, cohesion 1, speed 0.3 and enough trail ticks gives length
			// 0.2*0.22*0.5 = 0.022.
			double length = streamLength(speed, radius, settings.gelStreamCohesion, blob.visualTrailTicks(delta));
			Vec3 stretch = speed < 1e-5 ? Vec3.ZERO : velocity.scale(length / speed);
			// Shrinks a stretched blob so its volume stays roughly constant: with the example
			// above the factor is cbrt(1 + 1.5*0.022/0.2) ≈ 1.052, so radius 0.2 becomes about
			// 0.190.
			radius = (float) (radius * (1D / Math.cbrt(1D + 1.5D * length / Math.max(0.01D, radius))));
			// A blob crossing a portal is collected twice: once clipped by the entry frame, and
			// once mapped through the link and clipped by the exit frame.
			PortalNetwork.Link link = visualCrossing(blob, center, stretch, radius + merge);
			collect(nearest, settings.maxGelRenderBlobs, eye, frustum, center, stretch,
					radius, merge, blob.getId(), blob.kind(), link == null ? null : link.entry());
			if (link != null) collect(nearest, settings.maxGelRenderBlobs, eye, frustum,
					link.entry().transformPoint(link.exit(), center),
					link.entry().transformVector(link.exit(), stretch), radius, merge, blob.getId(),
					blob.kind(), link.exit());
		}
		// The heap has no order, so the list is re-sorted nearest first.
		List<Ball> balls = new ArrayList<>(nearest);
		balls.sort(Comparator.comparingDouble(ball -> distanceSquared(ball.center, ball.stretch, ball.radius, eye)));
		lastBlobs = balls.size();
		lastGroups = 0;
		// Returns before any render state is touched when there is nothing to draw.
		if (balls.isEmpty() && data.size() == 0 && DROPS.isEmpty()) return;
		// Shader and texture are saved here and restored in finally, even on the early return
		// below.
		ShaderInstance old = RenderSystem.getShader();
		int oldTexture = RenderSystem.getShaderTexture(0);
		LaserRenderLayers.SHADER_BEAM_HALO.setupRenderState();
		try {
			RenderSystem.disablePolygonOffset();
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableCull();
			// Game time wraps every 72000 ticks and is divided by 20 to give seconds.
			paintProgram.getUniform("Time").set((client.level.getGameTime() % 72000L + delta) / 20F);
			MirrorClipPlane.uniform(paintProgram.getUniform("ClipPlane"));
			int uploads = 0;
			// Per frame, at most 3 meshes are rebuilt and at most 48 chunks are kept cached.
			final int MAX_PAINT_UPLOADS = 3, MAX_PAINT_CHUNKS = 48;
			HashSet<Long> live = new HashSet<>();
			// Nearest chunk centres come first, measured horizontally because eye.y is reused, so
			// the upload budget goes to nearby chunks.
			List<Long> keys = new ArrayList<>(data.chunks().keySet());
			keys.sort(Comparator.comparingDouble(key -> {
				ChunkPos pos = new ChunkPos(key);
				return eye.distanceToSqr(pos.getMinBlockX() + 8, eye.y, pos.getMinBlockZ() + 8);
			}));
			// With the PBR renderer active no paint is drawn here, but the prune step below still
			// runs.
			if (GelPbrRenderer.enabled()) keys = List.of();
			for (long key : keys) {
				ChunkPos pos = new ChunkPos(key);
				if (eye.distanceToSqr(pos.getMinBlockX() + 8, eye.y, pos.getMinBlockZ() + 8) > 112 * 112) continue;
				GelPaint.Chunk chunk = data.chunk(key);
				if (chunk.faces.isEmpty()) continue;
				live.add(key);
				GelPaintMesh mesh = PAINT.get(key);
				// A mesh is rebuilt when the chunk data object changes identity; once the budget
				// is spent, a stale mesh is drawn as is, and a missing one is skipped until a
				// later frame.
				if ((mesh == null || mesh.source != chunk) && uploads < MAX_PAINT_UPLOADS) {
					if (mesh != null) { PAINT.remove(key); paintBytes -= mesh.bytes; mesh.close(); }
					mesh = new GelPaintMesh(key, chunk); uploads++;
					// Evicts the least recently used meshes until both budgets fit; the loop stops
					// on an empty map, so one oversized mesh is still cached.
					while (!PAINT.isEmpty() && (paintBytes + mesh.bytes > MAX_PAINT_BYTES || PAINT.size() >= MAX_PAINT_CHUNKS)) {
						var evicted = PAINT.entrySet().iterator();
						var entry = evicted.next();
						paintBytes -= entry.getValue().bytes;
						entry.getValue().close();
						evicted.remove();
					}
					PAINT.put(key, mesh); paintBytes += mesh.bytes;
				}
				if (mesh != null) mesh.draw(paintProgram, eye, view, projection);
			}
			// Frees meshes whose chunk no longer has paint; chunks that are only beyond 112 blocks
			// stay cached.
			PAINT.entrySet().removeIf(entry -> {
				if (data.chunks().containsKey(entry.getKey())) return false;
				paintBytes -= entry.getValue().bytes; entry.getValue().close(); return true;
			});
			// 24 vertices (six quads) at 24 bytes each for POSITION_TEX_COLOR (12 position, 8 UV,
			// 4 colour).
			VertexBuffer mesh = GpuGeometryCache.get(CUBE, 24 * 24L, GelRenderer::cube);
			if (mesh == null) return;
			List<List<Ball>> groups = group(balls);
			// Groups are sorted by the distance of their first ball, trimmed to the nearest
			// MAX_GROUP_DRAWS, then reversed so they draw far to near.
			groups.sort(Comparator.comparingDouble(group -> group.get(0).center.distanceToSqr(eye)));
			if (groups.size() > MAX_GROUP_DRAWS) groups.subList(MAX_GROUP_DRAWS, groups.size()).clear();
			Collections.reverse(groups);
			blobProgram.getUniform("Quality").set((float) settings.gelSurfaceQuality);
			transparent.clear();
			for (List<Ball> group : groups) {
				if (group.get(0).kind == GelKind.CLEANSING) { transparent.add(group); continue; }
				drawGroup(group, mesh, eye, view, projection, delta, frustum);
			}
			splashes(eye, view, projection, delta, frustum);
		} finally {
			LaserRenderLayers.SHADER_BEAM_HALO.clearRenderState();
			RenderSystem.setShader(() -> old);
			RenderSystem.setShaderTexture(0, oldTexture);
			renderNanos += System.nanoTime() - started;
			renderPasses++;
		}
	}

	/**
	 * Uniforms are expressed relative to the group's box centre so float positions stay small.
	 * Ball and Tail uniforms are indexed from 0 and group() never forms more than 12 balls.
	 */
	private static void drawGroup(List<Ball> group, VertexBuffer mesh, Vec3 eye, Matrix4f view,
			Matrix4f projection, float delta, Frustum frustum) {
		Minecraft client = Minecraft.getInstance();
		AABB bounds = bounds(group);
		// The union of the ball boxes is tested, so a group is skipped only when all of it is off
		// screen.
		if (!frustum.isVisible(bounds)) return;
		Vec3 center = bounds.getCenter();
		float ex = (float) (bounds.maxX - center.x);
		float ey = (float) (bounds.maxY - center.y);
		float ez = (float) (bounds.maxZ - center.z);
		Vec3 relative = center.subtract(eye);
		Vec3 eyeLocal = eye.subtract(center);
		blobProgram.getUniform("Extent").set(ex, ey, ez);
		blobProgram.getUniform("Eye").set((float) eyeLocal.x, (float) eyeLocal.y, (float) eyeLocal.z);
		blobProgram.getUniform("Count").set((float) group.size());
		blobProgram.getUniform("Time").set((client.level.getGameTime() % 72000L + delta) / 20F);
		GelKind kind = group.get(0).kind;
		blobProgram.getUniform("GelColor").set(((kind.rgb >> 16) & 255) / 255F,
				((kind.rgb >> 8) & 255) / 255F, (kind.rgb & 255) / 255F);
		blobProgram.getUniform("Clear").set(kind == GelKind.CLEANSING ? 1F : 0F);
		int light = LevelRenderer.getLightColor(client.level, BlockPos.containing(center));
		// Takes the brighter of the packed block and sky light levels: light level 0 gives
		// Lighting 0.22 and level 15 gives 1.0.
		float brightness = Math.max(((light >> 4) & 15) / 15F, ((light >> 20) & 15) / 15F);
		blobProgram.getUniform("Lighting").set(0.22F + 0.78F * brightness);
		MirrorClipPlane.uniform(blobProgram.getUniform("ClipPlane"));
		PortalFrame cut = group.get(0).clip;
		// A zero plane marks the group as unclipped; otherwise the portal plane's normal and
		// offset are given relative to the box centre.
		if (cut == null) blobProgram.getUniform("BodyPlane").setMat2x2(0, 0, 0, 0);
		else {
			Vec3 n = cut.normal();
			blobProgram.getUniform("BodyPlane").setMat2x2((float) n.x, (float) n.y, (float) n.z,
					(float) -n.dot(cut.center().subtract(center)));
		}
		for (int i = 0; i < group.size(); i++) {
			Ball b = group.get(i); Vec3 p = b.center.subtract(center);
			blobProgram.getUniform("Ball" + i).setMat2x2((float) p.x, (float) p.y, (float) p.z, b.radius);
			blobProgram.getUniform("Tail" + i).setMat2x2((float) b.stretch.x, (float) b.stretch.y,
					(float) b.stretch.z, b.merge);
		}
		// The view matrix is copied before translating so the caller's pose matrix is not
		// modified.
		mesh.bind(); try { mesh.drawWithShader(new Matrix4f(view)
				.translate((float) relative.x, (float) relative.y, (float) relative.z), projection, blobProgram);
		} finally { VertexBuffer.unbind(); }
		lastGroups++;
	}

	/**
	 * Must run after render in the same frame, since it only draws the groups render deferred;
	 * depth is tested but not written.
	 */
	public static void renderTransparent(Camera camera, PoseStack matrices, Matrix4f projection, float delta) {
		if (transparent.isEmpty() || blobProgram == null) return;
		VertexBuffer mesh = GpuGeometryCache.get(CUBE, 24 * 24L, GelRenderer::cube);
		if (mesh == null) { transparent.clear(); return; }
		Vec3 eye = camera.getPosition();
		Matrix4f view = matrices.last().pose();
		Frustum frustum = new Frustum(view, projection);
		frustum.prepare(eye.x, eye.y, eye.z);
		ShaderInstance old = RenderSystem.getShader();
		int texture = RenderSystem.getShaderTexture(0);
		long started = System.nanoTime();
		LaserRenderLayers.SHADER_BEAM_HALO.setupRenderState();
		try {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableCull();
			// Cleansing gel groups deferred from the opaque pass, drawn without depth writes.
			PortalRenderer.withLocalDepth(() -> {
				for (List<Ball> group : transparent) drawGroup(group, mesh, eye, view, projection, delta, frustum);
			});
		} finally {
			transparent.clear();
			LaserRenderLayers.SHADER_BEAM_HALO.clearRenderState();
			RenderSystem.setShader(() -> old); RenderSystem.setShaderTexture(0, texture);
			renderNanos += System.nanoTime() - started;
		}
	}

	/**
	 * Squared gap between the eye and the axis-aligned box around the stretched ball, zero when
	 * the eye is inside it. Example: centre (10,0,0), no stretch, radius 1 and eye at the origin
	 * gives 9² = 81.
	 */
	private static double distanceSquared(Vec3 center, Vec3 stretch, float radius, Vec3 eye) {
		double x = Math.max(0, Math.abs(center.x - eye.x) - Math.abs(stretch.x) - radius);
		double y = Math.max(0, Math.abs(center.y - eye.y) - Math.abs(stretch.y) - radius);
		double z = Math.max(0, Math.abs(center.z - eye.z) - Math.abs(stretch.z) - radius);
		return x * x + y * y + z * z;
	}

	/**
	 * Zero for any non-positive input; otherwise the smaller of a radius-based cap (cohesion
	 * clamped to 1, saturating with speed) and a quarter of the distance covered over the trail
	 * ticks.
	 */
	public static double streamLength(double speed, float radius, double cohesion, float ticks) {
		return speed <= 0 || radius <= 0 || cohesion <= 0 || ticks <= 0 ? 0
				: Math.min(radius * 0.22D * (Math.min(1D, cohesion) * speed / (speed + 0.3D)), speed * ticks * 0.25D);
	}

	/**
	 * Example: age 0 gives 78% of the radius, and age 5 or more gives the full radius.
	 */
	public static float dropRadius(float radius, float age) { return radius * (0.78F + 0.22F * (float) smooth(age / 5F)); }

	/**
	 * Merge width ramps from 45% to 100% over the first 5 ticks, then falls to 40% between ages 12
	 * and 46, capped at 0.65. Example: radius 0.2, cohesion 1, age 5 gives 0.2*0.75 = 0.15.
	 */
	public static float surfaceMerge(float radius, double cohesion, float age) {
		if (cohesion <= 0) return 0;
		double birth = 0.45D + 0.55D * smooth(age / 5F);
		double separation = 1D - 0.60D * smooth((age - 12F) / 34F);
		return (float) (Math.min(0.65D, radius * (0.25D + 0.50D * Mth.clamp(cohesion, 0, 4))) * birth * separation);
	}

	/**
	 * Smoothstep on t clamped to 0..1: 0 at 0, 0.5 at 0.5, 1 at 1.
	 */
	private static double smooth(double t) { t = Mth.clamp(t, 0, 1); return t * t * (3 - 2 * t); }

	private static void collect(PriorityQueue<Ball> nearest, int budget, Vec3 eye, Frustum frustum,
			Vec3 center, Vec3 stretch, float radius, float merge, int identity, GelKind kind, PortalFrame clip) {
		// Balls whose box is beyond 96 blocks are dropped, and a full heap accepts only balls
		// closer than its farthest entry.
		double distance = distanceSquared(center, stretch, radius, eye);
		if (distance > 96 * 96) return;
		if (nearest.size() >= budget) {
			Ball far = nearest.peek();
			if (distance >= distanceSquared(far.center, far.stretch, far.radius, eye)) return;
		}
		Ball ball = new Ball(center, radius, kind, clip, stretch, merge, identity);
		// The frustum test runs before eviction, so an off-screen ball never displaces a visible
		// one.
		if (!frustum.isVisible(ball.bounds())) return;
		if (nearest.size() >= budget) nearest.remove();
		nearest.add(ball);
	}

	/**
	 * Returns the first link whose entry plane lies within the ball's radius plus its stretch
	 * along the normal (plus 0.015), skipping blobs whose box centre is more than 0.04 behind the
	 * plane, and only if the blob fits and the link is ready.
	 */
	private static PortalNetwork.Link visualCrossing(GelBlobEntity blob, Vec3 center, Vec3 stretch, float radius) {
		for (PortalNetwork.Link link : PortalNetwork.links(blob.level())) {
			PortalFrame frame = link.entry();
			double depth = frame.distance(center);
			double reach = radius + Math.abs(stretch.dot(frame.normal()));
			if (Math.abs(depth) > reach + 0.015) continue;
			if (frame.distance(blob.getBoundingBox().getCenter()) < -0.04) continue;
			if (PortalNetwork.fits(blob, frame) && PortalNetwork.ready(blob.level(), link)) return link;
		}
		return null;
	}

	private static void splashes(Vec3 eye, Matrix4f view, Matrix4f projection, float delta, Frustum frustum) {
		if (splashProgram == null || DROPS.isEmpty()) return;
		List<Drop> visible = DROPS.stream()
				.filter(drop -> drop.point.distanceToSqr(eye) <= 80 * 80
						&& frustum.isVisible(new AABB(drop.point, drop.point).inflate(0.12)))
				.toList();
		if (visible.isEmpty()) return;
		// The transpose of the view rotation maps screen right and up back to world axes, giving
		// camera-facing quads.
		Matrix3f inverse = new Matrix3f(view).transpose();
		Vector3f right = inverse.transform(new Vector3f(1, 0, 0));
		Vector3f up = inverse.transform(new Vector3f(0, 1, 0));
		BufferBuilder buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
		for (Drop drop : visible) {
			// Positions are made relative to the eye to match the untranslated view matrix used
			// below.
			Vec3 p = drop.previous.lerp(drop.point, delta).subtract(eye);
			// Drops shrink over their last 4 ticks: life 2 at delta 0.5 gives alpha 0.375.
			float alpha = Math.min(1F, (drop.life - delta) / 4F);
			float radius = drop.radius * alpha;
			int rgb = drop.kind.rgb;
			for (int corner = 0; corner < 4; corner++) {
				float a = corner == 1 || corner == 2 ? 1F : -1F;
				float b = corner >= 2 ? 1F : -1F;
				RenderVersion.endVertex(buffer.addVertex(
						(float) p.x + (right.x * a + up.x * b) * radius,
						(float) p.y + (right.y * a + up.y * b) * radius,
						(float) p.z + (right.z * a + up.z * b) * radius)
						.setUv(a, b).setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
								drop.kind == GelKind.CLEANSING ? 145 : 245));
			}
		}
		// One dynamic buffer is created lazily and refilled every frame.
		if (splashMesh == null) splashMesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
		MirrorClipPlane.uniform(splashProgram.getUniform("ClipPlane"));
		splashMesh.bind(); try { splashMesh.upload(buffer.buildOrThrow());
			splashMesh.drawWithShader(view, projection, splashProgram); } finally { VertexBuffer.unbind(); }
	}

	// Clusters touching balls of the same kind and portal clip into groups of at most 12 per draw.
	public static List<List<Ball>> group(List<Ball> input) {
		List<Ball> balls = new ArrayList<>(input);
		// Sorting by identity and then position makes the grouping independent of the input order.
		balls.sort(Comparator.comparingInt(Ball::identity).thenComparingDouble(
				ball -> ball.center.x).thenComparingDouble(ball -> ball.center.y)
				.thenComparingDouble(ball -> ball.center.z));
		double cell = 3;
		// Cells are at least 3 wide and wider than twice the largest reach, so touching balls
		// always land in the same or adjacent cells.
		for (Ball ball : balls) cell = Math.max(cell, ball.reach() * 2 + 0.16);
		record Family(GelKind kind, PortalFrame clip) {}
		// Spatial hash per kind and clip plane, mapping a cell key to ball indices, so only
		// same-family balls can join a group.
		Map<Family, Map<Long, LinkedHashSet<Integer>>> families = new HashMap<>();
		for (int i = 0; i < balls.size(); i++) {
			Ball ball = balls.get(i);
			BlockPos p = BlockPos.containing(ball.center.scale(1 / cell));
			families.computeIfAbsent(new Family(ball.kind, ball.clip),
					k -> new HashMap<>()).computeIfAbsent(p.asLong(), k -> new LinkedHashSet<>()).add(i);
		}
		boolean[] used = new boolean[balls.size()];
		List<List<Ball>> all = new ArrayList<>();
		// Each unused ball seeds a group that grows breadth-first through the 27 cells around
		// every member, until it reaches 12 balls or the test budget runs out; touching balls left
		// over seed their own groups.
		for (int i = 0; i < balls.size(); i++) {
			if (used[i]) continue;
			Ball first = balls.get(i);
			Map<Long, LinkedHashSet<Integer>> buckets = families.get(new Family(first.kind, first.clip));
			List<Ball> group = new ArrayList<>();
			group.add(first); used[i] = true;
			// The seed is removed from its bucket so it can never be added to its own group again.
			buckets.get(BlockPos.containing(first.center.scale(1 / cell)).asLong()).remove(i);
			int tests = 0;
			for (int head = 0; head < group.size() && group.size() < 12
					&& tests < MAX_NEIGHBOR_TESTS; head++) {
				Ball near = group.get(head);
				BlockPos p = BlockPos.containing(near.center.scale(1 / cell));
				for (int y = -1; y <= 1 && group.size() < 12 && tests < MAX_NEIGHBOR_TESTS; y++)
				for (int z = -1; z <= 1 && group.size() < 12 && tests < MAX_NEIGHBOR_TESTS; z++)
				for (int x = -1; x <= 1 && group.size() < 12 && tests < MAX_NEIGHBOR_TESTS; x++) {
					LinkedHashSet<Integer> bucket = buckets.get(p.offset(x, y, z).asLong());
					if (bucket == null) continue;
					var iterator = bucket.iterator();
					while (iterator.hasNext() && group.size() < 12 && tests < MAX_NEIGHBOR_TESTS) {
						tests++;
						int j = iterator.next();
						Ball candidate = balls.get(j);
						// Example: radii 0.2 and 0.3 with merges 0.1 and 0.15 give a touch limit
						// of 0.5 + 0.075 + 0.02 = 0.595.
						double limit = near.radius + candidate.radius
								+ Math.max(near.merge, candidate.merge) * 0.5 + 0.02;
						if (segmentDistanceSquared(near, candidate) < limit * limit) {
							used[j] = true; group.add(candidate); iterator.remove();
						}
					}
				}
			}
			all.add(group);
		}
		return all;
	}

	/**
	 * Squared closest distance between the segments center ± stretch of both balls, with the
	 * parameters clamped to 0..1; a segment with no stretch is treated as a point. With both
	 * stretches zero it is the squared centre distance.
	 */
	private static double segmentDistanceSquared(Ball one, Ball two) {
		Vec3 u = one.stretch.scale(2), v = two.stretch.scale(2);
		Vec3 w = one.center.subtract(one.stretch).subtract(two.center.subtract(two.stretch));
		double a = u.lengthSqr(), b = u.dot(v), c = v.lengthSqr(), d = u.dot(w), e = v.dot(w);
		double sc = 0, tc = 0, den = a * c - b * b;
		if (a > 1.0E-12 && c > 1.0E-12) {
			sc = den > 1.0E-12 ? Mth.clamp((b * e - c * d) / den, 0, 1) : 0;
			tc = (b * sc + e) / c;
			if (tc < 0) { tc = 0; sc = Mth.clamp(-d / a, 0, 1); }
			else if (tc > 1) { tc = 1; sc = Mth.clamp((b - d) / a, 0, 1); }
		} else if (a > 1.0E-12) sc = Mth.clamp(-d / a, 0, 1);
		else if (c > 1.0E-12) tc = Mth.clamp(e / c, 0, 1);
		return w.add(u.scale(sc)).subtract(v.scale(tc)).lengthSqr();
	}

	private static AABB bounds(List<Ball> balls) {
		AABB box = null;
		// Returns null for an empty list; every group from group() holds at least its seed ball.
		for (Ball ball : balls) { AABB next = ball.bounds(); box = box == null ? next : box.minmax(next); }
		return box;
	}

	/**
	 * Builds the six quads of a cube spanning -1..1; winding is reversed on faces whose u×v points
	 * against the normal, so all faces wind the same way.
	 */
	private static VertexBuffer cube() {
		BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
		for (Direction side : Direction.values()) {
			GelFace face = new GelFace(BlockPos.ZERO, side, side.getAxisDirection() == Direction.AxisDirection.POSITIVE
					? 256 : 0);
			boolean forward = face.u().cross(face.v()).dot(face.normal()) > 0;
			for (int k = 0; k < 4; k++) {
				int i = forward ? k : 3 - k;
				// Face points are doubled and shifted by -1, so a coordinate of 0 or 1 lands at -1
				// or 1.
				Vec3 p = face.point(i == 1 || i == 2 ? 1D : 0D, i >= 2 ? 1D : 0D).scale(2).subtract(1, 1, 1);
				RenderVersion.endVertex(b.addVertex((float) p.x, (float) p.y, (float) p.z).setUv(0, 0)
						.setColor(255, 255, 255, 255));
			}
		}
		VertexBuffer mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
		// If the upload fails the buffer is closed before the exception is rethrown, and the
		// binding is released either way.
		try { mesh.bind(); mesh.upload(b.buildOrThrow()); }
		catch (RuntimeException failure) { mesh.close(); throw failure; }
		finally { VertexBuffer.unbind(); }
		return mesh;
	}

	private GelRenderer() {}

	/**
	 * A ball swept along the segment center ± stretch, widened by merge when grouped; identity
	 * only fixes the sort order in group(). The shorter constructors default merge to 0.12,
	 * stretch to zero and identity to 0.
	 */
	public record Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch, float merge, int identity) {
		public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch, float merge) {
			this(center, radius, kind, clip, stretch, merge, 0);
		}
		public Ball(Vec3 center, float radius, GelKind kind) { this(center, radius, kind, null, Vec3.ZERO, 0.12F); }
		public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip) { this(center, radius, kind, clip, Vec3.ZERO, 0.12F); }
		public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch) { this(center, radius, kind, clip, stretch, 0.12F); }
		public double reach() { return radius + stretch.length() + merge; }
		/**
		 * Padded by 0.015 beyond radius and merge, matching the slack used in visualCrossing.
		 */
		public AABB bounds() { return new AABB(center.subtract(stretch), center.add(stretch)).inflate(radius + merge + 0.015); }
	}
}
