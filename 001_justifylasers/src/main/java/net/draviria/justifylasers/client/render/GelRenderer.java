/*
 * Draws the client-side gel effects each frame: per-chunk paint meshes, flying blobs and splash
 * drops. tick advances splash drops and resets every cache when the client level changes, and
 * receive spawns drops from gel packets. render culls paint and blob candidates, keeps the nearest
 * visible blob bodies (duplicating any that straddle a ready portal link at its exit), floods
 * touching ones into groups and draws each group with one shared cube through the blob program.
 * Cleansing groups are queued in a static list that renderTransparent draws and empties, so it
 * must follow render in the same frame.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.gel.GelFace;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.gel.GelPaint;
import net.draviria.justifylasers.network.GelPacket;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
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

/**
 * Gel renderer: nearby blobs are grouped into families of stretched balls and
 * each group is drawn as one shared cube shaded by the blob program. Paint is
 * drawn as chunk-baked meshes, splash drops as camera-facing quads.
 */
public final class GelRenderer {
	public static final int MAX_RENDER_BLOBS = 384;
	public static final int MAX_SPLASH_DROPS = 192;
	/**
	 * 16 << 20 is 16 MiB; render evicts least recently used paint meshes so that adding a new mesh
	 * keeps the total within this, unless that mesh alone exceeds it.
	 */
	public static final int MAX_PAINT_BYTES = 16 << 20;
	/**
	 * Only the nearest this many groups are drawn; farther groups are cut after sorting.
	 */
	private static final int MAX_GROUP_DRAWS = 4096;
	/**
	 * Caps the candidates one group's flood may test, bounding grouping cost; untested balls
	 * remain for later seeds.
	 */
	private static final int MAX_NEIGHBOR_TESTS = 192;

	private static EffectProgram blobProgram;
	private static EffectProgram paintProgram;
	private static EffectProgram splashProgram;
	private static GpuMesh splashMesh;
	/**
	 * Accumulated since the last takeTimings; render adds time and one pass, renderTransparent
	 * adds only time.
	 */
	private static long renderNanos;
	private static long renderPasses;

	/**
	 * Returns {nanos, passes} and resets both, so each call reports the interval since the
	 * previous call.
	 */
	public static long[] takeTimings() {
		long[] result = new long[] { renderNanos, renderPasses };
		renderPasses = 0;
		renderNanos = 0;
		return result;
	}

	/** shared cube mesh; each group positions and sizes it through uniforms,
	 * so bodies never allocate per-group geometry. */
	private static final Object CUBE = new Object();
	/**
	 * Access-ordered map from packed chunk position to its uploaded paint mesh; iteration starts
	 * at the least recently read entry, which render evicts first.
	 */
	private static final LinkedHashMap<Long, GelPaintMesh> PAINT = new LinkedHashMap<>(32, .75f, true);
	private static final List<Drop> DROPS = new ArrayList<>();
	private static Object world;
	/**
	 * Cleansing groups deferred by render; renderTransparent draws and empties this list.
	 */
	private static final List<List<Ball>> transparent = new ArrayList<>();
	/**
	 * Byte total of every mesh in PAINT; each put, eviction and removal path adjusts it.
	 */
	private static int paintBytes;
	private static int lastBlobs;
	private static int lastGroups;

	/**
	 * One drawable body: a segment from center minus stretch to center plus stretch, swollen by
	 * radius, with merge as extra blending reach; identity is 0 unless given and only orders balls
	 * in group.
	 */
	public record Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch,
						float merge, int identity) {
		public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch, float merge) {
			this(center, radius, kind, clip, stretch, merge, 0);
		}

		public Ball(Vec3 center, float radius, GelKind kind) {
			this(center, radius, kind, null, Vec3.ZERO, .12f);
		}

		public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip) {
			this(center, radius, kind, clip, Vec3.ZERO, .12f);
		}

		public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch) {
			this(center, radius, kind, clip, stretch, .12f);
		}

		/**
		 * Farthest distance from center at which this ball can still join a neighbor; group sizes
		 * its grid cells from it.
		 */
		public double reach() {
			return radius + stretch.length() + merge;
		}

		/**
		 * Box around the stretch segment widened by radius, merge and a .015 margin, used for
		 * frustum tests and group bounds.
		 */
		public AABB bounds() {
			return new AABB(center.subtract(stretch), center.add(stretch))
					.inflate(radius + merge + .015);
		}
	}

	/**
	 * A splash droplet moved on the client tick; previous holds the last tick's position for
	 * interpolation and life counts down from 12 ticks.
	 */
	private static final class Drop {
		Vec3 point, previous, velocity;
		final GelKind kind;
		final float radius;
		int life;

		Drop(Vec3 p, Vec3 v, GelKind k, float r) {
			previous = p;
			point = p;
			velocity = v;
			kind = k;
			radius = r;
			life = 12;
		}
	}

	/**
	 * Each registration callback clears all caches, drops and deferred groups before storing the
	 * program it receives.
	 */
	public static void initialize() {
		EffectProgram.register("gel_blob", DefaultVertexFormat.POSITION_TEX_COLOR, s -> {
			clear();
			blobProgram = s;
		});
		EffectProgram.register("gel_paint", DefaultVertexFormat.POSITION_TEX_COLOR, s -> {
			clear();
			paintProgram = s;
		});
		EffectProgram.register("gel_splash", DefaultVertexFormat.POSITION_TEX_COLOR, s -> {
			clear();
			splashProgram = s;
		});
	}

	/**
	 * Closes every paint mesh and the splash mesh before dropping references, and forgets the
	 * level so the next tick or render reattaches.
	 */
	public static void clear() {
		GelPbrRenderer.clear();
		transparent.clear();
		PAINT.values().forEach(GelPaintMesh::close);
		PAINT.clear();
		paintBytes = 0;
		DROPS.clear();
		world = null;
		if (splashMesh != null) {
			splashMesh.close();
			splashMesh = null;
		}
	}

	public static int paintBytes() {
		return paintBytes;
	}

	public static int renderedBlobs() {
		return lastBlobs;
	}

	public static int renderedGroups() {
		return lastGroups;
	}

	/**
	 * Comparing with the stored level resets every cache once per level change, including to null.
	 * Each drop loses a life tick and is ray-cast along its velocity; any block hit removes it,
	 * otherwise it moves and gets gravity then drag, e.g. velocity y .1 becomes (.1 - .025) * .96
	 * = .072.
	 */
	public static void tick() {
		ClientLevel w = Minecraft.getInstance().level;
		if (world != w) {
			clear();
			world = w;
		}
		if (w == null) return;
		GelNetwork.clientTick(w);
		DROPS.removeIf(d -> {
			if (--d.life <= 0) return true;
			d.previous = d.point;
			Vec3 to = d.point.add(d.velocity);
			BlockHitResult hit = w.clip(new ClipContext(d.point, to, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, Minecraft.getInstance().player));
			if (hit.getType() != HitResult.Type.MISS) return true;
			d.point = to;
			d.velocity = d.velocity.add(0, -.025, 0).scale(.96);
			return false;
		});
	}

	public static void receive(GelPacket packet) {
		ClientLevel w = Minecraft.getInstance().level;
		// Packets for another dimension than the current level are ignored.
		if (w == null || !w.dimension().identifier().equals(packet.dimension())) return;
		tickWorld(w);
		for (GelPacket.Splash event : packet.splashes()) {
			// Seeding with the event's seed makes each splash produce the same drops on every
			// client.
			Random random = new Random(event.seed());
			// At most six drops per splash, and never past the configured drop limit.
			for (int i = 0; i < 6 && DROPS.size() < ClientSettings.get().maxGelSplashDrops; i++) {
				Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
				// Flipping keeps the random direction in the hemisphere the normal faces; speed is
				// then .055 to .205 plus a .08 push along the normal, and radius .025 to .07.
				if (v.dot(event.normal()) < 0) v = v.reverse();
				v = v.scale(.055 + random.nextDouble() * .15).add(event.normal().scale(.08));
				// Starting .025 along the normal lifts the drop off the surface so its first ray
				// cast does not start inside it.
				DROPS.add(new Drop(event.point().add(event.normal().scale(.025)), v,
						GelKind.byId(event.kind()), .025f + random.nextFloat() * .045f));
			}
		}
	}

	private static void tickWorld(Object w) {
		if (world != w) {
			clear();
			world = w;
		}
	}

	public static void render(Camera camera, PoseStack matrices, Matrix4f projection, float delta) {
		// Cleared first so groups left over when renderTransparent did not run are never drawn
		// twice.
		transparent.clear();
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || IrisCompatibility.isRenderingShadowPass()
				|| blobProgram == null || paintProgram == null) return;
		tickWorld(client.level);
		Vec3 eye = camera.position();
		Matrix4f view = matrices.last().pose();
		long started = System.nanoTime();
		Frustum frustum = new Frustum(view, projection);
		frustum.prepare(eye.x, eye.y, eye.z);

		GelPaint data = GelNetwork.paint(client.level);
		ClientSettings settings = ClientSettings.get();
		// The reversed comparator makes a max-heap whose head is the farthest kept ball, the one
		// collect evicts when the budget is full.
		PriorityQueue<Ball> nearest = new PriorityQueue<>(Comparator.comparingDouble(
				(Ball b) -> distanceSquared(b.center, b.stretch, b.radius, eye)).reversed());
		for (WeakReference<GelBlobEntity> reference : GelNetwork.blobs(client.level)) {
			GelBlobEntity blob = reference.get();
			if (blob == null || blob.isRemoved()) continue;
			Vec3 p = blob.getPosition(delta).add(0, blob.collisionRadius(), 0);
			float age = blob.tickCount + delta;
			// Radius grows in over five ticks and wobbles by up to 2.5% with a per-entity phase.
			float radius = dropRadius(blob.radius(), age)
					* (1f + .025f * (float) Math.sin(age * .8 + blob.getId()));
			float merge = surfaceMerge(radius, settings.gelStreamCohesion, age);
			Vec3 velocity = blob.visualVelocity();
			double speed = velocity.length();
			double length = streamLength(speed, radius,
					settings.gelStreamCohesion, blob.visualTrailTicks(delta));
			Vec3 stretch = speed < 1.0e-5 ? Vec3.ZERO : velocity.scale(length / speed);
			// Dividing by the cube root of 1 + 1.5 * length / radius thins stretched bodies;
			// radius .5 and length .1 give 1.3, cube root about 1.091, radius about .458.
			radius = (float) (radius * (1. / Math.cbrt(1. + 1.5 * length / Math.max(.01, radius))));
			PortalNetwork.Link link = visualCrossing(blob, p, stretch, radius + merge);
			collect(nearest, settings.maxGelRenderBlobs, eye, frustum, p, stretch, radius, merge,
					blob.getId(), blob.kind(), link == null ? null : link.entry());
			// A ball straddling a linked portal is added twice: clipped at the entry frame, and
			// moved through the link and clipped at the exit frame.
			if (link != null)
				collect(nearest, settings.maxGelRenderBlobs, eye, frustum,
						link.entry().transformPoint(link.exit(), p),
						link.entry().transformVector(link.exit(), stretch), radius, merge,
						blob.getId(), blob.kind(), link.exit());
		}
		ArrayList<Ball> balls = new ArrayList<>(nearest);
		// Heap order is not sorted order, so the kept balls are re-sorted nearest first.
		balls.sort(Comparator.comparingDouble(b -> distanceSquared(b.center, b.stretch, b.radius, eye)));
		lastBlobs = balls.size();
		lastGroups = 0;
		// Returning here skips the timed block, so this frame records neither time nor a pass.
		if (balls.isEmpty() && data.size() == 0 && DROPS.isEmpty()) return;
		GpuBufferSlice gpuProjection = RenderSystem.getProjectionMatrixBuffer();
		try {
		// Game time wraps every 72000 ticks and is divided by 20, so Time stays below 3600.
		paintProgram.getUniform("Time").set((client.level.getGameTime() % 72000L + delta) / 20f);
		MirrorClipPlane.uniform(paintProgram.getUniform("ClipPlane"));
		int uploaded = 0;
		HashSet<Long> live = new HashSet<>();
		ArrayList<Long> keys = new ArrayList<>(data.chunks().keySet());
		// Nearer chunks by horizontal distance to the chunk center come first, so they get the
		// limited upload slots.
		keys.sort(Comparator.comparingDouble(k -> {
			ChunkPos chunkPos = ChunkPos.unpack(k);
			return eye.distanceToSqr(chunkPos.getMinBlockX() + 8, eye.y, chunkPos.getMinBlockZ() + 8);
		}));
		// With GelPbrRenderer enabled this loop runs over nothing, though the pruning below still
		// runs.
		for (long key : GelPbrRenderer.enabled() ? List.<Long>of() : keys) {
			ChunkPos pos = ChunkPos.unpack(key);
			// 12544 is 112 squared, so chunks centered over 112 blocks away horizontally are
			// skipped.
			if (eye.distanceToSqr(pos.getMinBlockX() + 8, eye.y, pos.getMinBlockZ() + 8) > 12544) continue;
			GelPaint.Chunk chunk = data.chunk(key);
			if (chunk.faces.isEmpty()) continue;
			live.add(key);
			// This get also marks the mesh as recently used in the access order.
			GelPaintMesh mesh = PAINT.get(key);
			// A mesh is rebuilt when missing or built from a different chunk object, at most three
			// per frame; past that a stale mesh keeps drawing and a missing one waits.
			if ((mesh == null || mesh.source != chunk) && uploaded < 3) {
				if (mesh != null) {
					PAINT.remove(key);
					paintBytes -= mesh.bytes;
					mesh.close();
				}
				mesh = new GelPaintMesh(key, chunk);
				uploaded++;
				// Evicts least recently used meshes until the new one fits the byte cap and fewer
				// than 48 remain; the loop stops once PAINT is empty.
				while (!PAINT.isEmpty() && (paintBytes + mesh.bytes > MAX_PAINT_BYTES || PAINT.size() >= 48)) {
					Iterator<Map.Entry<Long, GelPaintMesh>> iterator = PAINT.entrySet().iterator();
					Map.Entry<Long, GelPaintMesh> e = iterator.next();
					paintBytes -= e.getValue().bytes;
					e.getValue().close();
					iterator.remove();
				}
				PAINT.put(key, mesh);
				paintBytes += mesh.bytes;
			}
			if (mesh != null) mesh.draw(paintProgram, eye, view, gpuProjection);
		}
		// Meshes whose chunk has no paint data left are closed; out-of-range chunks that still
		// have data keep their meshes until evicted.
		PAINT.entrySet().removeIf(entry -> {
			if (!data.chunks().containsKey(entry.getKey())) {
				paintBytes -= entry.getValue().bytes;
				entry.getValue().close();
				return true;
			}
			return false;
		});

		// The cube is built by cube on first use and cached under the CUBE key; a null result ends
		// blob and splash drawing for this frame.
		GpuMesh mesh = GpuGeometryCache.get(CUBE, 576L, GelRenderer::cube);
		if (mesh == null) return;
		List<List<Ball>> groups = group(balls);
		// Sorting nearest first lets the cut keep the 4096 nearest groups, then reversing draws
		// them farthest first.
		groups.sort(Comparator.comparingDouble(g -> g.get(0).center.distanceToSqr(eye)));
		if (groups.size() > MAX_GROUP_DRAWS) groups.subList(MAX_GROUP_DRAWS, groups.size()).clear();
		Collections.reverse(groups);
		blobProgram.getUniform("Quality").set((float) settings.gelSurfaceQuality);
		transparent.clear();
		// A group holds one kind only, so its first ball decides whether it is deferred.
		for (List<Ball> group : groups)
			if (group.get(0).kind == GelKind.CLEANSING) transparent.add(group);
			else drawGroup(group, mesh, eye, view, gpuProjection, delta, frustum);
		splashes(eye, view, gpuProjection, delta, frustum);
		} finally {
			// The finally block records time and a pass even when the cube lookup returns early.
			renderNanos += System.nanoTime() - started;
			renderPasses++;
		}
	}

	/**
	 * Draws one group as the shared cube centered on the group's box and scaled by its
	 * half-extents, with every ball position sent relative to that center.
	 */
	private static void drawGroup(List<Ball> group, GpuMesh mesh, Vec3 eye, Matrix4f view,
									GpuBufferSlice projection, float delta, Frustum frustum) {
		Minecraft client = Minecraft.getInstance();
		AABB bounds = bounds(group);
		if (!frustum.isVisible(bounds)) return;
		Vec3 center = bounds.getCenter();
		float ex = (float) (bounds.maxX - center.x), ey = (float) (bounds.maxY - center.y),
				ez = (float) (bounds.maxZ - center.z);
		Vec3 relative = center.subtract(eye);
		Vec3 eyeLocal = eye.subtract(center);
		blobProgram.getUniform("Extent").set(ex, ey, ez);
		blobProgram.getUniform("Eye").set((float) eyeLocal.x, (float) eyeLocal.y, (float) eyeLocal.z);
		blobProgram.getUniform("Count").set((float) group.size());
		blobProgram.getUniform("Time").set((client.level.getGameTime() % 72000L + delta) / 20f);
		GelKind kind = group.get(0).kind;
		blobProgram.getUniform("GelColor").set((kind.rgb >> 16 & 255) / 255f,
				(kind.rgb >> 8 & 255) / 255f, (kind.rgb & 255) / 255f);
		blobProgram.getUniform("Clear").set(kind == GelKind.CLEANSING ? 1f : 0f);
		// Lighting is .22 plus .78 times the brighter of the two 4-bit light levels, so level 15
		// gives 1.0 and darkness .22.
		int light = LightCoordsUtil.getLightCoords(client.level, BlockPos.containing(center));
		blobProgram.getUniform("Lighting").set(.22f + .78f
				* Math.max((light >> 4 & 15) / 15f, (light >> 20 & 15) / 15f));
		MirrorClipPlane.uniform(blobProgram.getUniform("ClipPlane"));
		PortalFrame cut = group.get(0).clip;
		// An all-zero plane when unclipped; otherwise the portal normal plus the plane's offset
		// measured from the group center, packed into four floats.
		if (cut == null) blobProgram.getUniform("BodyPlane").setMat2x2(0, 0, 0, 0);
		else {
			Vec3 n = cut.normal();
			blobProgram.getUniform("BodyPlane").setMat2x2((float) n.x, (float) n.y, (float) n.z,
					(float) -n.dot(cut.center().subtract(center)));
		}
		// group caps groups at 12 balls, so at most Ball0 to Ball11 and Tail0 to Tail11 are set,
		// each packing xyz and one scalar.
		for (int i = 0; i < group.size(); i++) {
			Ball b = group.get(i);
			Vec3 p = b.center.subtract(center);
			blobProgram.getUniform("Ball" + i).setMat2x2((float) p.x, (float) p.y, (float) p.z, b.radius);
			blobProgram.getUniform("Tail" + i).setMat2x2((float) b.stretch.x, (float) b.stretch.y, (float) b.stretch.z, b.merge);
		}
		// Translating the view by the relative center places the cube; the final flag is false
		// only for cleansing groups.
		blobProgram.draw(mesh, new Matrix4f(view).translate((float) relative.x, (float) relative.y, (float) relative.z),
				projection, null, kind != GelKind.CLEANSING);
		lastGroups++;
	}

	public static void renderTransparent(Camera camera, PoseStack matrices, Matrix4f projection, float delta) {
		if (transparent.isEmpty() || blobProgram == null) return;
		GpuMesh mesh = GpuGeometryCache.get(CUBE, 576L, GelRenderer::cube);
		// Without a cube the queue is still emptied so it cannot grow across frames.
		if (mesh == null) { transparent.clear(); return; }
		Vec3 eye = camera.position();
		Matrix4f view = matrices.last().pose();
		Frustum frustum = new Frustum(view, projection);
		frustum.prepare(eye.x, eye.y, eye.z);
		GpuBufferSlice gpuProjection = RenderSystem.getProjectionMatrixBuffer();
		long started = System.nanoTime();
		try {
		PortalRenderer.withLocalDepth(() -> {
			for (List<Ball> group : transparent) drawGroup(group, mesh, eye, view, gpuProjection, delta, frustum);
		});
		} finally { transparent.clear(); renderNanos += System.nanoTime() - started; }
	}

	/**
	 * Squared distance from the eye to the ball's axis-aligned box, center plus or minus
	 * abs(stretch) plus radius per axis; center x 5, eye x 0, stretch .5 and radius 1 give an x
	 * gap of 3.5.
	 */
	private static double distanceSquared(Vec3 center, Vec3 stretch, float radius, Vec3 eye) {
		double x = Math.max(0, Math.abs(center.x - eye.x) - Math.abs(stretch.x) - radius);
		double y = Math.max(0, Math.abs(center.y - eye.y) - Math.abs(stretch.y) - radius);
		double z = Math.max(0, Math.abs(center.z - eye.z) - Math.abs(stretch.z) - radius);
		return x * x + y * y + z * z;
	}

	/**
	 * Zero for any non-positive input. With speed .3 and cohesion 1, amount is .5; radius .5 then
	 * allows .055 while two trail ticks allow .15, so .055 is returned.
	 */
	public static double streamLength(double speed, float radius, double cohesion, float ticks) {
		if (speed <= 0 || radius <= 0 || cohesion <= 0 || ticks <= 0) return 0;
		double amount = Math.min(1, cohesion) * speed / (speed + .30);
		return Math.min(radius * .22 * amount, speed * ticks * .25);
	}

	/**
	 * Scales from 78% at age 0 to full size at age 5.
	 */
	public static float dropRadius(float radius, float age) {
		return radius * (.78f + .22f * (float) smooth(age / 5f));
	}

	/**
	 * Merge fades in from 45% over five ticks and from age 12 to 46 sinks toward 40%, capped at
	 * .65; radius .5, cohesion 1 and age 30 give .375 * 1 * about .674, about .253.
	 */
	public static float surfaceMerge(float radius, double cohesion, float age) {
		if (cohesion <= 0) return 0;
		double birth = .45 + .55 * smooth(age / 5f);
		double separation = 1 - .6 * smooth((age - 12f) / 34f);
		return (float) (Math.min(.65, radius * (.25 + .5 * Mth.clamp(cohesion, 0, 4))) * birth * separation);
	}

	/**
	 * Smoothstep on t clamped to 0..1: .25 gives .15625, .5 gives .5.
	 */
	private static double smooth(double t) {
		t = Mth.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	private static void collect(PriorityQueue<Ball> nearest, int budget, Vec3 eye, Frustum frustum,
								  Vec3 center, Vec3 stretch, float radius, float merge, int identity,
								  GelKind kind, PortalFrame clip) {
		double distance = distanceSquared(center, stretch, radius, eye);
		// Balls whose box lies over 96 blocks from the eye are never kept.
		if (distance > 96 * 96) return;
		if (nearest.size() >= budget) {
			Ball far = nearest.peek();
			// When the budget is full, a ball no nearer than the current farthest is skipped
			// before its frustum test.
			if (distance >= distanceSquared(far.center, far.stretch, far.radius, eye)) return;
		}
		Ball ball = new Ball(center, radius, kind, clip, stretch, merge, identity);
		// Invisible balls return before eviction, so they never displace a kept ball.
		if (!frustum.isVisible(ball.bounds())) return;
		if (nearest.size() >= budget) nearest.remove();
		nearest.add(ball);
	}

	private static PortalNetwork.Link visualCrossing(GelBlobEntity blob, Vec3 center, Vec3 stretch,
			float radius) {
		for (PortalNetwork.Link link : PortalNetwork.links(blob.level())) {
			PortalFrame frame = link.entry();
			double depth = frame.distance(center);
			double reach = radius + Math.abs(stretch.dot(frame.normal()));
			// A link is skipped when the ball's surface along the normal is over .015 from the
			// entry plane or the blob's box center is over .04 behind it.
			if (Math.abs(depth) > reach + .015
					|| frame.distance(blob.getBoundingBox().getCenter()) < -.04)
				continue;
			// The first link that the blob fits and that is ready wins.
			if (PortalNetwork.fits(blob, frame)
					&& PortalNetwork.ready(blob.level(), link)) return link;
		}
		return null;
	}

	private static void splashes(Vec3 eye, Matrix4f view, GpuBufferSlice projection, float delta,
								 Frustum frustum) {
		if (splashProgram == null || DROPS.isEmpty()) return;
		List<Drop> visible = DROPS.stream().filter(drop -> drop.point.distanceToSqr(eye) <= 80 * 80
				&& frustum.isVisible(new AABB(drop.point, drop.point).inflate(.12))).toList();
		if (visible.isEmpty()) return;
		// Treating the view's upper 3x3 as a rotation, its transpose inverts it and maps the
		// screen right and up axes into world space for billboards.
		Matrix3f inverse = new Matrix3f(view).transpose();
		Vector3f right = inverse.transform(new Vector3f(1, 0, 0));
		Vector3f up = inverse.transform(new Vector3f(0, 1, 0));
		BufferBuilder buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
		for (Drop d : visible) {
			Vec3 p = d.previous.lerp(d.point, delta).subtract(eye);
			// Drops shrink over their last four ticks; life 2 and delta .5 give 1.5 / 4, 37.5% of
			// the radius.
			float radius = d.radius * Math.min(1, (d.life - delta) / 4);
			int rgb = d.kind.rgb;
			for (int i = 0; i < 4; i++) {
				// Corners run (-1,-1), (1,-1), (1,1), (-1,1), which also serve as UVs.
				float x = i == 1 || i == 2 ? 1 : -1, y = i >= 2 ? 1 : -1;
				RenderVersion.endVertex(buffer.addVertex(
						(float) p.x + (right.x * x + up.x * y) * radius,
						(float) p.y + (right.y * x + up.y * y) * radius,
						(float) p.z + (right.z * x + up.z * y) * radius)
						.setUv(x, y).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
								d.kind == GelKind.CLEANSING ? 145 : 245));
			}
		}
		try (MeshData data = buffer.buildOrThrow()) {
			// The previous splash mesh is passed back in to GpuMesh.stream for reuse.
			splashMesh = GpuMesh.stream(splashMesh, data);
		}
		MirrorClipPlane.uniform(splashProgram.getUniform("ClipPlane"));
		splashProgram.draw(splashMesh, view, projection, null, true);
	}

	public static List<List<Ball>> group(List<Ball> input) {
		ArrayList<Ball> balls = new ArrayList<>(input);
		// Sorting by identity then position fixes seed order, so the same input groups the same
		// way each frame.
		balls.sort(Comparator.comparingInt(Ball::identity)
				.thenComparingDouble(b -> b.center.x)
				.thenComparingDouble(b -> b.center.y)
				.thenComparingDouble(b -> b.center.z));
		double cell = 3;
		// Two joinable balls have centers closer than their two reaches plus .02, which is below
		// this cell size, so a neighbor always lies in one of the 27 surrounding cells.
		for (Ball ball : balls) cell = Math.max(cell, ball.reach() * 2 + .16);
		record Family(GelKind kind, PortalFrame clip) {}
		// Balls of different kind or clip never share a group; each family maps a packed cell to
		// its ball indices in insertion order.
		HashMap<Family, Map<Long, LinkedHashSet<Integer>>> families = new HashMap<>();
		for (int i = 0; i < balls.size(); i++) {
			Ball b = balls.get(i);
			BlockPos p = BlockPos.containing(b.center.scale(1 / cell));
			families.computeIfAbsent(new Family(b.kind, b.clip), k -> new HashMap<>())
					.computeIfAbsent(p.asLong(), k -> new LinkedHashSet<>()).add(i);
		}
		boolean[] used = new boolean[balls.size()];
		ArrayList<List<Ball>> result = new ArrayList<>();
		for (int seedIndex = 0; seedIndex < balls.size(); seedIndex++) {
			if (used[seedIndex]) continue;
			Ball seed = balls.get(seedIndex);
			Map<Long, LinkedHashSet<Integer>> buckets = families.get(new Family(seed.kind, seed.clip));
			ArrayList<Ball> out = new ArrayList<>();
			out.add(seed);
			used[seedIndex] = true;
			// The seed leaves its bucket so no later flood can test it again.
			buckets.get(BlockPos.containing(seed.center.scale(1 / cell)).asLong()).remove(seedIndex);
			int tested = 0;
			// Breadth-first flood: each member scans its 27 cells until the group has 12 balls or
			// the test cap is hit.
			for (int cursor = 0; cursor < out.size() && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS;
					cursor++) {
				Ball a = out.get(cursor);
				BlockPos p = BlockPos.containing(a.center.scale(1 / cell));
				for (int y = -1; y <= 1 && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; y++)
					for (int z = -1; z <= 1 && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; z++)
						for (int x = -1; x <= 1 && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; x++) {
							LinkedHashSet<Integer> candidates =
									buckets.get(p.offset(x, y, z).asLong());
							if (candidates == null) continue;
							for (Iterator<Integer> iterator = candidates.iterator();
									iterator.hasNext() && out.size() < 12
											&& tested < MAX_NEIGHBOR_TESTS;) {
								tested++;
								int j = iterator.next();
								Ball b = balls.get(j);
								// Join threshold is both radii plus half the larger merge plus
								// .02; radii .3 and .4 with merges .2 and .1 give .82.
								double distance = a.radius + b.radius
										+ Math.max(a.merge, b.merge) * .50 + .02;
								if (segmentDistanceSquared(a, b) < distance * distance) {
									used[j] = true;
									out.add(b);
									// Removing a joined ball from its bucket keeps every ball in
									// exactly one group.
									iterator.remove();
								}
							}
						}
			}
			result.add(out);
		}
		return result;
	}

	/** Squared closest distance between the two balls' stretch segments. */
	private static double segmentDistanceSquared(Ball a, Ball b) {
		// u and v span each stretch segment from its start point; w joins the two start points.
		Vec3 u = a.stretch.scale(2), v = b.stretch.scale(2);
		Vec3 w = a.center.subtract(a.stretch).subtract(b.center.subtract(b.stretch));
		double aa = u.lengthSqr(), bb = u.dot(v), cc = v.lengthSqr(), dd = u.dot(w), ee = v.dot(w);
		double s = 0, t = 0, den = aa * cc - bb * bb;
		// A zero-length segment is a point: clamp the other segment's parameter only, or leave
		// both at 0 for two points.
		if (aa <= 1.0e-12 || cc <= 1.0e-12) {
			if (aa > 1.0e-12) s = Mth.clamp(-dd / aa, 0, 1);
			else if (cc > 1.0e-12) t = Mth.clamp(ee / cc, 0, 1);
		} else {
			// Near-parallel segments pin s to 0; t is then solved and, when clamped, s is solved
			// again against that end.
			s = den > 1.0e-12 ? Mth.clamp((bb * ee - cc * dd) / den, 0, 1) : 0;
			t = (bb * s + ee) / cc;
			if (t < 0) { t = 0; s = Mth.clamp(-dd / aa, 0, 1); }
			else if (t > 1) { t = 1; s = Mth.clamp((bb - dd) / aa, 0, 1); }
		}
		// Two unstretched balls with centers 1 apart return 1.
		return w.add(u.scale(s)).subtract(v.scale(t)).lengthSqr();
	}

	private static AABB bounds(List<Ball> balls) {
		AABB box = null;
		for (Ball b : balls) {
			AABB next = b.bounds();
			// Union of every ball's box; a group always has its seed, so the result is never null
			// here.
			box = box == null ? next : box.minmax(next);
		}
		return box;
	}

	/**
	 * Builds a cube spanning -1..1 on every axis from six face quads, so Extent and the view
	 * translation alone place and size it.
	 */
	private static GpuMesh cube() {
		BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
		for (Direction side : Direction.values()) {
			GelFace face = new GelFace(BlockPos.ZERO, side, side.getAxisDirection() ==
					Direction.AxisDirection.POSITIVE ? 256 : 0);
			// Corners are reversed where u cross v opposes the face normal, giving all six faces
			// the same winding.
			boolean forward = face.u().cross(face.v()).dot(face.normal()) > 0;
			for (int k = 0; k < 4; k++) {
				int i = forward ? k : 3 - k;
				// Each corner p becomes 2p - 1, so a 0..1 corner lands on -1..1.
				Vec3 p = face.point(i == 1 || i == 2 ? 1.0 : 0.0, i >= 2 ? 1.0 : 0.0)
						.scale(2).subtract(1, 1, 1);
				RenderVersion.endVertex(b.addVertex((float) p.x, (float) p.y, (float) p.z).setUv(0, 0)
						.setColor(255, 255, 255, 255));
			}
		}
		try (MeshData data = b.buildOrThrow()) { return GpuMesh.upload(data); }
	}

	private GelRenderer() {
	}
}
