/*
 * Draws gel on the client in three forms: blob groups drawn with a shader on a shared cube proxy
 * mesh, cached per-chunk paint meshes, and short-lived splash droplets. tick advances the droplets
 * and receive spawns them from packets. render picks the nearest visible blobs and adds a mirrored
 * copy for each blob crossing a portal, draws paint chunks within a byte and count budget, merges
 * touching blobs into groups, and draws opaque groups at once. It defers cleansing groups to
 * renderTransparent, which must follow it in the same frame. All state is static and shared, and
 * clear() drops it when a program reloads or the level object changes.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.gel.GelFace;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.network.GelPacket;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class GelRenderer {
    /**
     * Each program is installed by its reload callback in initialize; render returns early while
     * the blob or paint program is null, and splashes are skipped while splashProgram is null.
     */
    private static EffectProgram blobProgram;
    private static EffectProgram paintProgram;
    private static EffectProgram splashProgram;
    private static GpuMesh splashMesh;
    /**
     * Accumulated by render and renderTransparent, but only render counts passes; both are zeroed
     * by takeTimings.
     */
    private static long renderNanos;
    private static long renderPasses;

    /**
     * Returns {nanoseconds, passes} gathered since the previous call, then zeroes both, so each
     * call reports one sampling window.
     */
    public static long[] takeTimings() {
        long[] result = new long[]{renderNanos, renderPasses};
        renderPasses = 0L;
        renderNanos = 0L;
        return result;
    }
    /**
     * Identity key for GpuGeometryCache, so the cube proxy is built once and shared by render and
     * renderTransparent.
     */
    private static final Object CUBE = new Object();
    /**
     * Access-ordered map (third argument true): get and put move an entry to the end, so iteration
     * starts at the least recently used mesh, which is what the eviction loop in render removes.
     */
    private static final LinkedHashMap<Long, GelPaintMesh> PAINT = new LinkedHashMap<>(32, .75f, true);
    private static final List<Drop> DROPS = new ArrayList<>();
    /**
     * Level the cached state belongs to, compared by reference; a different level object triggers
     * clear().
     */
    private static Object world;
    /**
     * Cleansing groups collected by render and drawn, then emptied, by renderTransparent.
     */
    private static final List<List<Ball>> transparent = new ArrayList<>();
    /**
     * MAX_PAINT_BYTES caps the summed size of all cached paint meshes; the blob and drop counts
     * used below come from ClientSettings.
     */
    public static final int MAX_RENDER_BLOBS = 384, MAX_SPLASH_DROPS = 192, MAX_PAINT_BYTES = 16 * 1024 * 1024;
    /**
     * paintBytes must equal the sum of bytes of the meshes in PAINT, so every put, remove and
     * close below adjusts it.
     */
    private static int paintBytes, lastBlobs, lastGroups;
    // Upper bound on blob group draws per frame.
    private static final int MAX_GROUP_DRAWS = 4096;

    /**
     * Each callback runs clear() before storing its program, so a reload of any one program also
     * drops paint meshes, droplets, the splash mesh and the PBR renderer state.
     */
    public static void initialize() {
        EffectProgram.register("gel_blob", DefaultVertexFormat.POSITION_TEX_COLOR, program -> {
            clear();
            blobProgram = program;
        });
        EffectProgram.register("gel_paint", DefaultVertexFormat.POSITION_TEX_COLOR, program -> {
            clear();
            paintProgram = program;
        });
        EffectProgram.register("gel_splash", DefaultVertexFormat.POSITION_TEX_COLOR, program -> {
            clear();
            splashProgram = program;
        });
    }

    /**
     * Meshes are closed before their references are dropped; paintBytes returns to 0 to match the
     * empty map, and world becomes null so the next tick or tickWorld rebinds.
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

    /**
     * Caps candidate checks per group in group(), bounding its cost even when many balls share the
     * same cells.
     */
    private static final int MAX_NEIGHBOR_TESTS = 192;

    public static int paintBytes() { return paintBytes; }
    public static int renderedBlobs() { return lastBlobs; }
    public static int renderedGroups() { return lastGroups; }

    /**
     * Called once per client tick. A drop starting at life 12 is decremented before it moves, so
     * it moves at most 11 times and is removed on the twelfth tick.
     */
    public static void tick() {
        ClientLevel w = Minecraft.getInstance().level;
        if (world != w) {
            clear();
            world = w;
        }
        if (w == null) return;
        GelNetwork.clientTick(w);
        var it = DROPS.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            if (--d.life <= 0) {
                it.remove();
                continue;
            }
            // Kept before the move so splashes can interpolate between the last two positions with
            // the partial tick.
            d.previous = d.point;
            Vec3 to = d.point.add(d.velocity);
            // The step is traced against block colliders; any hit removes the drop instead of
            // bouncing it.
            BlockHitResult hit = w.clip(new ClipContext(d.point, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, Minecraft.getInstance().player));
            if (hit.getType() != HitResult.Type.MISS) it.remove();
            else {
                d.point = to;
                // Gravity is applied before drag: a velocity of (0, 0.1, 0) becomes (0, 0.075, 0)
                // × 0.96 = (0, 0.072, 0).
                d.velocity = d.velocity.add(0, -0.025, 0).scale(0.96);
            }
        }
    }

    /**
     * Packets for another dimension are ignored; tickWorld first resets state if the level
     * changed. Each splash spawns up to 6 drops and stops once DROPS reaches the maxGelSplashDrops
     * setting, and the seeded Random makes equal seeds give equal drops.
     */
    public static void receive(GelPacket packet) {
        ClientLevel w = Minecraft.getInstance().level;
        if (w == null || !w.dimension().identifier().equals(packet.dimension())) return;
        tickWorld(w);
        for (var event : packet.splashes()) {
            Random random = new Random(event.seed());
            for (int i = 0; i < 6 && DROPS.size() < ClientSettings.get().maxGelSplashDrops; i++) {
                // Normalising three Gaussians gives a uniform direction, flipped into the normal's
                // hemisphere; speed is 0.055 to 0.205 plus 0.08 along the normal, the drop starts
                // 0.025 off the surface, and its radius is 0.025 to 0.07.
                Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
                if (v.dot(event.normal()) < 0) v = v.reverse();
                v = v.scale(0.055 + random.nextDouble() * 0.150).add(event.normal().scale(0.080));
                DROPS.add(new Drop(event.point().add(event.normal().scale(0.025)), v,
                    GelKind.byId(event.kind()), 0.025f + random.nextFloat() * 0.045f));
            }
        }
    }

    /**
     * Same level check as tick, without advancing droplets or the gel network.
     */
    private static void tickWorld(Object w) {
        if (world != w) {
            clear();
            world = w;
        }
    }

    /**
     * Per-frame entry: collects balls, draws paint, then draws opaque blob groups and splashes;
     * the timing window covers only the part inside try.
     */
    public static void render(net.minecraft.client.Camera camera, com.mojang.blaze3d.vertex.PoseStack matrices,
                              org.joml.Matrix4f projection, float delta) {
        // Cleared before any early return, so groups left from an earlier frame are never drawn by
        // renderTransparent.
        transparent.clear();
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || IrisCompatibility.isRenderingShadowPass() || blobProgram == null
                || paintProgram == null) return;
        tickWorld(client.level);
        Vec3 eye = camera.position();
        org.joml.Matrix4f view = matrices.last().pose();
        long started = System.nanoTime();
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(eye.x, eye.y, eye.z);
        net.draviria.justifylasers.loader.neoforge.gel.GelPaint data = GelNetwork.paint(client.level);
        ClientSettings settings = ClientSettings.get();
        // Reversed comparator makes this a max-heap, so peek returns the farthest kept ball, which
        // collect evicts when the budget is full.
        java.util.PriorityQueue<Ball> nearest = new java.util.PriorityQueue<>(Comparator.<Ball>comparingDouble(
            b -> distanceSquared(b.center, b.stretch, b.radius, eye)).reversed());
        // A blob crossing a portal is collected twice: once at its real position
        // and once mirrored at the exit, each clipped by its portal plane.
        for (var reference : GelNetwork.blobs(client.level)) {
            GelBlobEntity blob = reference.get();
            if (blob == null || blob.isRemoved()) continue;
            // Centre is lifted by the collision radius, and the radius wobbles by ±2.5% with a
            // phase that differs per entity id.
            Vec3 p = blob.getPosition(delta).add(0, blob.collisionRadius(), 0);
            float age = blob.tickCount + delta;
            float radius = dropRadius(blob.radius(), age)
                * (1.0f + 0.025f * (float)Math.sin(age * 0.80 + blob.getId()));
            float merge = surfaceMerge(radius, settings.gelStreamCohesion, age);
            Vec3 velocity = blob.visualVelocity();
            double speed = velocity.length();
            double length = streamLength(speed, radius, settings.gelStreamCohesion,
                blob.visualTrailTicks(delta));
            // Shrink the radius to compensate for the volume added by the stretched tail.
            Vec3 stretch = speed < 1.0e-5 ? Vec3.ZERO : velocity.scale(length / speed);
            // Keeps volume roughly constant: with length 0.1 and radius 0.2 the factor is 1 + 1.5
            // × 0.5 = 1.75, whose cube root is about 1.205, giving radius about 0.166; the 0.01
            // floor avoids dividing by a zero radius.
            radius *= 1.0 / Math.cbrt(1.0 + 1.5 * length / Math.max(.01, radius));
            // The merge distance is added so a blob blending across a portal plane also counts as
            // crossing.
            var link = visualCrossing(blob, p, stretch, radius + merge);
            collect(nearest, settings.maxGelRenderBlobs, eye, frustum, p, stretch, radius, merge,
                blob.getId(), blob.kind(), link == null ? null : link.entry());
            if (link != null) {
                collect(nearest, settings.maxGelRenderBlobs, eye, frustum,
                    link.entry().transformPoint(link.exit(), p),
                    link.entry().transformVector(link.exit(), stretch), radius, merge,
                    blob.getId(), blob.kind(), link.exit());
            }
        }
        // Heap order is arbitrary, so the kept balls are re-sorted nearest first; lastBlobs
        // includes mirrored copies.
        ArrayList<Ball> balls = new ArrayList<>(nearest);
        balls.sort(Comparator.comparingDouble(b -> distanceSquared(b.center, b.stretch, b.radius, eye)));
        lastBlobs = balls.size();
        lastGroups = 0;
        // Returns before try, so an empty frame adds neither time nor a pass.
        if (balls.isEmpty() && data.size() == 0 && DROPS.isEmpty()) return;
        com.mojang.blaze3d.buffers.GpuBufferSlice gpuProjection = RenderSystem.getProjectionMatrixBuffer();
        try {
        // Game time is taken modulo 72000 ticks before dividing by 20, keeping the float in
        // seconds small enough to stay precise.
        paintProgram.getUniform("Time").set((client.level.getGameTime() % 72000L + delta) / 20f);
        MirrorClipPlane.uniform(paintProgram.getUniform("ClipPlane"));
        int uploaded = 0;
        java.util.HashSet<Long> live = new java.util.HashSet<>();
        // Chunks are ordered by horizontal distance from the eye to the chunk centre (the eye's
        // own y is used), so the three uploads allowed per frame go to the nearest chunks.
        java.util.ArrayList<Long> keys = new java.util.ArrayList<>(data.chunks().keySet());
        keys.sort(Comparator.comparingDouble(packed -> {
            net.minecraft.world.level.ChunkPos pos = net.minecraft.world.level.ChunkPos.unpack(packed);
            return eye.distanceToSqr(pos.getMinBlockX() + 8, eye.y, pos.getMinBlockZ() + 8);
        }));
        // Paint proxies are not drawn while the PBR renderer is active.
        for (long key : GelPbrRenderer.enabled() ? List.<Long>of() : keys) {
            net.minecraft.world.level.ChunkPos pos = net.minecraft.world.level.ChunkPos.unpack(key);
            // Chunks farther than 112 blocks horizontally are neither drawn nor marked live.
            if (eye.distanceToSqr(pos.getMinBlockX() + 8, eye.y, pos.getMinBlockZ() + 8) > 112.0 * 112.0) continue;
            net.draviria.justifylasers.loader.neoforge.gel.GelPaint.Chunk chunk = data.chunk(key);
            if (chunk.faces.isEmpty()) continue;
            live.add(key);
            GelPaintMesh mesh = PAINT.get(key);
            // A mesh is rebuilt when missing or when the chunk object differs by reference from
            // its source, at most 3 times a frame; past that limit the old mesh, if any, is still
            // drawn.
            if ((mesh == null || mesh.source != chunk) && uploaded < 3) {
                if (mesh != null) {
                    PAINT.remove(key);
                    paintBytes -= mesh.bytes;
                    mesh.close();
                }
                mesh = new GelPaintMesh(key, chunk);
                uploaded++;
                // Evict least recently used meshes until the new one fits the budget.
                while (!PAINT.isEmpty()
                        && (paintBytes + mesh.bytes > MAX_PAINT_BYTES || PAINT.size() >= 48)) {
                    var it = PAINT.entrySet().iterator();
                    var e = it.next();
                    paintBytes -= e.getValue().bytes;
                    e.getValue().close();
                    it.remove();
                }
                PAINT.put(key, mesh);
                paintBytes += mesh.bytes;
            }
            if (mesh != null) mesh.draw(paintProgram, eye, view, gpuProjection);
        }
        // Only meshes whose chunk left the paint data are freed here; meshes beyond draw range
        // stay cached until evicted.
        PAINT.entrySet().removeIf(entry -> {
            if (!data.chunks().containsKey(entry.getKey())) {
                paintBytes -= entry.getValue().bytes;
                entry.getValue().close();
                return true;
            }
            return false;
        });
        // Built lazily through the cache; while it is unavailable, blob groups and splashes are
        // skipped for this frame.
        GpuMesh mesh = GpuGeometryCache.get(CUBE, 576L, GelRenderer::cube);
        if (mesh == null) return;
        // Groups are sorted by their first ball's distance, cut to the nearest MAX_GROUP_DRAWS,
        // then reversed so they draw far to near.
        List<List<Ball>> groups = group(balls);
        groups.sort(Comparator.comparingDouble(g -> g.get(0).center.distanceToSqr(eye)));
        if (groups.size() > MAX_GROUP_DRAWS) groups.subList(MAX_GROUP_DRAWS, groups.size()).clear();
        Collections.reverse(groups);
        blobProgram.getUniform("Quality").set((float)settings.gelSurfaceQuality);
        transparent.clear();
        // Cleansing groups are deferred to renderTransparent; all other groups draw now.
        for (List<Ball> group : groups) if (group.get(0).kind == GelKind.CLEANSING)
            transparent.add(group); else
            drawGroup(group, mesh, eye, view, gpuProjection, delta, frustum);
        splashes(eye, view, gpuProjection, delta, frustum);
        } finally {
            renderNanos += System.nanoTime() - started;
            renderPasses++;
        }
    }

    /**
     * Uniforms are relative to the group's bounding-box centre so float values stay small; Extent
     * is the box half-size, and each ball fills Ball<i> (offset, radius) and Tail<i> (stretch,
     * merge), up to 12 per group.
     */
    private static void drawGroup(List<Ball> group, GpuMesh mesh, Vec3 eye, org.joml.Matrix4f view,
                                   com.mojang.blaze3d.buffers.GpuBufferSlice projection,
                                   float delta, Frustum frustum) {
        Minecraft client = Minecraft.getInstance();
        AABB bounds = bounds(group);
        if (!frustum.isVisible(bounds)) return;
        Vec3 center = bounds.getCenter();
        float ex = (float)(bounds.maxX - center.x), ey = (float)(bounds.maxY - center.y),
            ez = (float)(bounds.maxZ - center.z);
        Vec3 relative = center.subtract(eye), eyeLocal = eye.subtract(center);
        blobProgram.getUniform("Extent").set(ex, ey, ez);
        blobProgram.getUniform("Eye").set((float)eyeLocal.x, (float)eyeLocal.y, (float)eyeLocal.z);
        blobProgram.getUniform("Count").set((float)group.size());
        blobProgram.getUniform("Time").set((client.level.getGameTime() % 72000L + delta) / 20f);
        GelKind kind = group.get(0).kind;
        blobProgram.getUniform("GelColor").set(((kind.rgb >> 16) & 255) / 255f,
            ((kind.rgb >> 8) & 255) / 255f, (kind.rgb & 255) / 255f);
        blobProgram.getUniform("Clear").set(kind == GelKind.CLEANSING ? 1f : 0f);
        int light = LightCoordsUtil.getLightCoords(client.level, BlockPos.containing(center));
        // The packed light value holds block light at bits 4–7 and sky light at bits 20–23; the
        // brighter one maps to 0.22–1.0, so sky 8 with block 0 gives 0.22 + 0.78 × 8/15 ≈ 0.636.
        blobProgram.getUniform("Lighting").set(0.22f + 0.78f * Math.max(((light >> 4) & 15) / 15f,
            ((light >> 20) & 15) / 15f));
        MirrorClipPlane.uniform(blobProgram.getUniform("ClipPlane"));
        PortalFrame cut = group.get(0).clip;
        // All zeros means no body clip; otherwise the plane's normal and offset are given in
        // group-local coordinates, so the shader tests n·x minus n·(portal centre − group centre).
        if (cut == null) blobProgram.getUniform("BodyPlane").setMat2x2(0, 0, 0, 0); else {
            Vec3 n = cut.normal();
            blobProgram.getUniform("BodyPlane").setMat2x2((float)n.x, (float)n.y, (float)n.z,
                (float)-n.dot(cut.center().subtract(center)));
        }
        for (int i = 0; i < group.size(); i++) {
            Ball b = group.get(i);
            Vec3 p = b.center.subtract(center);
            blobProgram.getUniform("Ball" + i).setMat2x2((float)p.x, (float)p.y, (float)p.z, b.radius);
            blobProgram.getUniform("Tail" + i).setMat2x2((float)b.stretch.x, (float)b.stretch.y,
                (float)b.stretch.z, b.merge);
        }
        // The model matrix translates the local cube to the group centre relative to the eye; the
        // last flag is off only for cleansing groups.
        blobProgram.draw(mesh, new org.joml.Matrix4f(view).translate((float)relative.x, (float)relative.y,
            (float)relative.z), projection, null, kind != GelKind.CLEANSING);
        lastGroups++;
    }

    /**
     * Draws the cleansing groups render deferred in this frame, inside
     * PortalRenderer.withLocalDepth, and clears the list even if drawing throws; its time is
     * added, but no pass is counted.
     */
    public static void renderTransparent(net.minecraft.client.Camera camera,
                                         com.mojang.blaze3d.vertex.PoseStack matrices,
                                         org.joml.Matrix4f projection, float delta) {
        if (transparent.isEmpty() || blobProgram == null) return;
        GpuMesh mesh = GpuGeometryCache.get(CUBE, 576L, GelRenderer::cube);
        if (mesh == null) {
            transparent.clear();
            return;
        }
        Vec3 eye = camera.position();
        org.joml.Matrix4f view = matrices.last().pose();
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(eye.x, eye.y, eye.z);
        com.mojang.blaze3d.buffers.GpuBufferSlice gpuProjection = RenderSystem.getProjectionMatrixBuffer();
        long started = System.nanoTime();
        try {
            PortalRenderer.withLocalDepth(() -> {
                for (List<Ball> group : transparent)
                    drawGroup(group, mesh, eye, view, gpuProjection, delta, frustum);
            });
        } finally {
            transparent.clear();
            renderNanos += System.nanoTime() - started;
        }
    }

    /**
     * Squared distance from the eye to the axis-aligned box around the stretched ball, zero inside
     * it: a centre 5 blocks away on x with stretch 1 and radius 0.5 gives 3.5² = 12.25.
     */
    private static double distanceSquared(Vec3 center, Vec3 stretch, float radius, Vec3 eye) {
        double x=Math.max(0,Math.abs(center.x-eye.x)-Math.abs(stretch.x)-radius);
        double y=Math.max(0,Math.abs(center.y-eye.y)-Math.abs(stretch.y)-radius);
        double z=Math.max(0,Math.abs(center.z-eye.z)-Math.abs(stretch.z)-radius);
        return x*x+y*y+z*z;
    }

    /** Bounded elastic streak derived from projectile velocity, not blob count. */
    public static double streamLength(double speed, float radius, double cohesion, float ticks) {
        if (speed <= 0 || radius <= 0 || cohesion <= 0 || ticks <= 0) return 0;
        double drawnSpeed = Math.min(1, cohesion) * speed / (speed + 0.30);
        return Math.min(radius * 0.22 * drawnSpeed, speed * ticks * 0.25);
    }

    /** Grows the radius smoothly from 78% to full size over the first five ticks. */
    public static float dropRadius(float radius, float age) {
        // Age 0 gives 0.78 × radius, and age 2.5 gives smooth(0.5) = 0.5, so 0.89 × radius.
        return radius * (0.78f + 0.22f * (float)smooth(age / 5.0f));
    }

    /**
     * Extra surface blending distance for a blob: rises over the first five
     * ticks, then fades by up to 60% between ticks 12 and 46.
     */
    public static float surfaceMerge(float radius, double cohesion, float age) {
        // Cohesion is clamped to 0–4 and the base is capped at 0.65: radius 0.2 with cohesion 1
        // gives 0.15 from age 5 to 12, and 0.15 × 0.4 = 0.06 from age 46.
        if (cohesion <= 0) return 0;
        double birth = 0.45 + 0.55 * smooth(age / 5.0f);
        double separation = 1.0 - 0.60 * smooth((age - 12.0f) / 34.0f);
        return (float)(Math.min(0.65, radius * (0.25 + 0.50 * Mth.clamp(cohesion, 0, 4)))
            * birth * separation);
    }

    /**
     * Smoothstep on t clamped to [0, 1]: 0 at 0, 1 at 1, zero slope at both ends.
     */
    private static double smooth(double t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Skips balls beyond 96 blocks, and when the budget is full skips any ball not strictly nearer
     * than the farthest kept one; the farthest is evicted only after the new ball passes the
     * frustum test.
     */
    private static void collect(java.util.PriorityQueue<Ball> nearest, int budget, Vec3 eye, Frustum frustum,
                                Vec3 center, Vec3 stretch, float radius, float merge, int identity,
                                GelKind kind, PortalFrame clip) {
        double distance = distanceSquared(center, stretch, radius, eye);
        if (distance > 96 * 96) return;
        if (nearest.size() >= budget) {
            Ball far = nearest.peek();
            if (distance >= distanceSquared(far.center, far.stretch, far.radius, eye)) return;
        }
        Ball ball = new Ball(center, radius, kind, clip, stretch, merge, identity);
        if (!frustum.isVisible(ball.bounds())) return;
        if (nearest.size() >= budget) nearest.remove();
        nearest.add(ball);
    }

    /**
     * Returns the first link whose entry plane lies within the ball's radius plus the stretch
     * along the normal (with 0.015 slack), whose blob box centre is no more than 0.04 behind the
     * plane, and which fits the blob and is ready; null otherwise.
     */
    private static net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork.Link visualCrossing(
        GelBlobEntity blob, Vec3 center, Vec3 stretch, float radius) {
        for (var link : net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork.links(blob.level())) {
            PortalFrame frame = link.entry();
            double depth = frame.distance(center);
            double reach = radius + Math.abs(stretch.dot(frame.normal()));
            if (Math.abs(depth) > reach + .015 || frame.distance(blob.getBoundingBox().getCenter()) < -.04
                    || !net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork.fits(blob, frame)
                    || !net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork.ready(
                        blob.level(), link)) continue;
            return link;
        }
        return null;
    }

    /**
     * Droplets become camera-facing quads built relative to the eye, so only the view matrix is
     * applied. Transposing the view rotation inverts it, giving world-space right and up vectors.
     * All visible drops share one streamed mesh that reuses splashMesh.
     */
    private static void splashes(Vec3 eye, org.joml.Matrix4f view, com.mojang.blaze3d.buffers.GpuBufferSlice projection,
                                 float delta, Frustum frustum) {
        if (splashProgram == null || DROPS.isEmpty()) return;
        var visible = DROPS.stream().filter(d -> d.point.distanceToSqr(eye) <= 80 * 80
            && frustum.isVisible(new AABB(d.point, d.point).inflate(0.12))).toList();
        if (visible.isEmpty()) return;
        Matrix3f inverse = new Matrix3f(view).transpose();
        Vector3f right = inverse.transform(new Vector3f(1, 0, 0));
        Vector3f up = inverse.transform(new Vector3f(0, 1, 0));
        var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Drop d : visible) {
            Vec3 p = d.previous.lerp(d.point, delta).subtract(eye);
            // Drops shrink over their last four ticks: life 2 with delta 0.5 gives 1.5 / 4, so
            // 0.375 of the radius.
            float radius = d.radius * Math.min(1f, (d.life - delta) / 4f);
            int rgb = d.kind.rgb;
            for (int i = 0; i < 4; i++) {
                float x = i == 1 || i == 2 ? 1 : -1, y = i >= 2 ? 1 : -1;
                RenderVersion.endVertex(buffer.addVertex(
                    (float)p.x + (right.x * x + up.x * y) * radius,
                    (float)p.y + (right.y * x + up.y * y) * radius,
                    (float)p.z + (right.z * x + up.z * y) * radius).setUv(x, y)
                    .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                    d.kind == GelKind.CLEANSING ? 145 : 245));
            }
        }
        try (var mesh = buffer.buildOrThrow()) {
            splashMesh = GpuMesh.stream(splashMesh, mesh);
        }
        MirrorClipPlane.uniform(splashProgram.getUniform("ClipPlane"));
        splashProgram.draw(splashMesh, view, projection, null, true);
    }

    /** Groups touching balls of the same kind and clip plane, at most 12 per group. */
    public static List<List<Ball>> group(List<Ball> input) {
        ArrayList<Ball> balls = new ArrayList<>(input);
        balls.sort(Comparator.comparingInt(Ball::identity).thenComparingDouble(b -> b.center.x)
            .thenComparingDouble(b -> b.center.y).thenComparingDouble(b -> b.center.z));
        double cell = 3;
        for (Ball ball : balls) cell = Math.max(cell, ball.reach() * 2 + 0.16);
        record Family(GelKind kind, PortalFrame clip) {}
        HashMap<Family, Map<Long, LinkedHashSet<Integer>>> families = new HashMap<>();
        for (int i = 0; i < balls.size(); i++) {
            Ball b = balls.get(i);
            BlockPos p = BlockPos.containing(b.center.scale(1 / cell));
            families.computeIfAbsent(new Family(b.kind, b.clip), ignored -> new HashMap<>())
                .computeIfAbsent(p.asLong(), ignored -> new LinkedHashSet<>()).add(i);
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
            // The seed leaves its bucket so it is never tested as its own neighbour.
            buckets.get(BlockPos.containing(seed.center.scale(1 / cell)).asLong()).remove(seedIndex);
            int tested = 0;
            for (int cursor = 0; cursor < out.size() && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; cursor++) {
                Ball a = out.get(cursor);
                BlockPos p = BlockPos.containing(a.center.scale(1 / cell));
                for (int y = -1; y <= 1 && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; y++)
                    for (int z = -1; z <= 1 && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; z++)
                        for (int x = -1; x <= 1 && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS; x++) {
                            LinkedHashSet<Integer> candidates = buckets.get(p.offset(x, y, z).asLong());
                            if (candidates == null) continue;
                            Iterator<Integer> iterator = candidates.iterator();
                            while (iterator.hasNext() && out.size() < 12 && tested < MAX_NEIGHBOR_TESTS) {
                                tested++;
                                int j = iterator.next();
                                Ball b = balls.get(j);
                                double distance = a.radius + b.radius
                                    + Math.max(a.merge, b.merge) * .5 + .02;
                                // Balls touch when their segments are closer than the summed radii
                                // plus half the larger merge plus 0.02; a match leaves its bucket
                                // and joins this group for later expansion.
                                if (segmentDistanceSquared(a, b) >= distance * distance) continue;
                                used[j] = true;
                                out.add(b);
                                iterator.remove();
                            }
                        }
            }
            result.add(out);
        }
        return result;
    }

    /** Squared distance between the stretch segments of two balls. */
    private static double segmentDistanceSquared(Ball a, Ball b) {
        Vec3 u = a.stretch.scale(2), v = b.stretch.scale(2);
        Vec3 w = a.center.subtract(a.stretch).subtract(b.center.subtract(b.stretch));
        double aa = u.lengthSqr(), bb = u.dot(v), cc = v.lengthSqr(), dd = u.dot(w), ee = v.dot(w);
        double s = 0, t = 0, den = aa * cc - bb * bb;
        if (aa > 1.0e-12 && cc > 1.0e-12) {
            s = den > 1.0e-12 ? Mth.clamp((bb * ee - cc * dd) / den, 0, 1) : 0;
            t = (bb * s + ee) / cc;
            if (t < 0) { t = 0; s = Mth.clamp(-dd / aa, 0, 1); }
            else if (t > 1) { t = 1; s = Mth.clamp((bb - dd) / aa, 0, 1); }
        } else if (aa > 1.0e-12) s = Mth.clamp(-dd / aa, 0, 1);
        else if (cc > 1.0e-12) t = Mth.clamp(ee / cc, 0, 1);
        return w.add(u.scale(s)).subtract(v.scale(t)).lengthSqr();
    }

    /**
     * Union of the balls' boxes; groups from group() always contain at least their seed.
     */
    private static AABB bounds(List<Ball> balls) {
        AABB box = null;
        for (Ball b : balls) {
            AABB next = b.bounds();
            box = box == null ? next : box.minmax(next);
        }
        return box;
    }

    /**
     * Cube spanning −1 to 1 on each axis, with each face's vertex order flipped when needed so
     * that u × v points along the face normal; UV and colour are constant.
     */
    private static GpuMesh cube() {
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Direction side : Direction.values()) {
            GelFace face = new GelFace(BlockPos.ZERO, side, side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 256 : 0);
            boolean forward = face.u().cross(face.v()).dot(face.normal()) > 0;
            for (int k = 0; k < 4; k++) {
                int i = forward ? k : 3 - k;
                Vec3 p = face.point(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0).scale(2).subtract(1, 1, 1);
                RenderVersion.endVertex(b.addVertex((float)p.x, (float)p.y, (float)p.z).setUv(0, 0).setColor(255, 255, 255, 255));
            }
        }
        try (MeshData data = b.buildOrThrow()) { return GpuMesh.upload(data); }
    }

    private GelRenderer() {}

    /**
     * stretch is a half-length vector, so the body spans centre ± stretch; the shorter
     * constructors default stretch to zero, merge to 0.12 and identity to 0.
     */
    public record Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch, float merge, int identity) {
        public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch, float merge) {
            this(center, radius, kind, clip, stretch, merge, 0);
        }
        public Ball(Vec3 center, float radius, GelKind kind) { this(center, radius, kind, null, Vec3.ZERO, .12f); }
        public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip) {
            this(center, radius, kind, clip, Vec3.ZERO, .12f);
        }
        public Ball(Vec3 center, float radius, GelKind kind, PortalFrame clip, Vec3 stretch) {
            this(center, radius, kind, clip, stretch, .12f);
        }
        /**
         * Farthest extent of the ball from its centre, used to size grid cells in group().
         */
        public double reach() { return radius + stretch.length() + merge; }
        public AABB bounds() {
            return new AABB(center.subtract(stretch), center.add(stretch))
                .inflate(radius + merge + .015);
        }
    }
    /**
     * Splash droplet with 12 ticks of life; previous and point bracket the current tick for
     * interpolation.
     */
    private static final class Drop {
        Vec3 point, previous, velocity;
        final GelKind kind;
        final float radius;
        int life;
        Drop(Vec3 p, Vec3 v, GelKind k, float r) { previous = p; point = p; velocity = v; kind = k; radius = r; life = 12; }
    }
}
