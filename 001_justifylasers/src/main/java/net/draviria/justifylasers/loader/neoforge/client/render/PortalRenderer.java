/*
 * Renders linked portal surfaces each frame. prepare gathers the blue and orange sides from the
 * portal network and records when each opened. It then captures the view through the nearest
 * on-screen sides, recursing into portals seen inside those views, and evicts stale captures.
 * composite draws occlusion hints, then the portal quads, sampling a capture only when the latest
 * prepare refreshed it, then writes plane depth into a separate copy that withLocalDepth swaps in.
 * Captures, open times and GPU targets are static state shared by these calls, released by clear
 * when the level changes or unloads.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisMirrorPass;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PortalRenderer {
    /**
     * Identifies one coloured side of a channel; path is empty for views captured from the player
     * camera and gains one segment per level of nesting.
     */
    private record Key(UUID owner, boolean orange, String path) {
        Key(UUID owner, boolean orange) { this(owner, orange, ""); }

        /**
         * Folds the key into a BlockPos used as the capture key for WorldViewCapture and
         * PortalRenderWorlds; the path hash is mixed into x so nested views of the same portal get
         * distinct keys, and y differs between the two colours.
         */
        BlockPos shaderKey() {
            // The int cast applies to the high bits before the XOR, so only their low 32 bits take
            // part.
            return new BlockPos((int) owner.getMostSignificantBits() ^ path.hashCode(),
                    orange ? -2040 : -2042, (int) owner.getLeastSignificantBits());
        }
    }

    /**
     * frame is the portal being looked into and exit its partner, null when unpaired; a negative
     * opened means the network gave no open tick.
     */
    private record Surface(Key key, PortalFrame frame, PortalFrame exit, int color, long opened) {}
    /**
     * frame holds the frame counter at capture time; it drives the same-frame link test in
     * composite and oldest-first eviction.
     */
    private record Capture(WorldViewCapture.Capture view, Surface surface, long frame) {}

    /**
     * Every entry owns a GPU target, so each removal path destroys that target's buffers first.
     */
    private static final Map<Key, Capture> CAPTURES = new LinkedHashMap<>();
    /**
     * Game tick at which each portal frame opened, feeding the opening animation and age; pruned
     * to live frames on every prepare.
     */
    private static final Map<PortalFrame, Double> OPENED = new HashMap<>();
    private static EffectProgram program;
    private static EffectProgram depthProgram;
    private static EffectProgram hintProgram;
    private static GpuMesh mesh;
    private static RenderTarget worldDepth;
    private static RenderTarget composedDepth;
    private static RenderTarget localDepthTarget;
    private static ClientLevel world;
    /**
     * Counts prepare calls made outside a capture.
     */
    private static long frame;
    /**
     * Seconds since the last 36000-tick wrap, including the partial tick; composite recovers the
     * partial tick from it.
     */
    private static float time;
    private static List<Surface> visible = List.of();
    private static List<Surface> hintSurfaces = List.of();
    /**
     * Children visible inside the view being captured, read by composite while that capture
     * renders; null outside a capture.
     */
    private static List<Surface> drawing;
    /**
     * Capture budget for the frame, shared by all recursion levels.
     */
    private static int remainingViews;
    /**
     * Unclipped projection from the latest prepare; nested captures build their views from it
     * rather than from the parent's clipped matrix.
     */
    private static Matrix4f baseProjection = new Matrix4f();

    /**
     * The shader fields stay null until their callbacks run, and composite skips the matching pass
     * while any of them is null.
     */
    public static void initialize() {
        EffectProgram.register("portal", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> program = shader);
        EffectProgram.register("portal_depth", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> depthProgram = shader);
        EffectProgram.register("portal_hint", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> hintProgram = shader);
    }

    public static double opening(PortalFrame portal, float delta) {
        if (world == null) return 1;
        // Progress over the 10 ticks after opening, clamped to 0..1; a frame with no recorded open
        // tick defaults to 12 ticks ago, which gives t above 1 and a fully open result.
        double t = Math.max(0, Math.min(1,
                (world.getGameTime() + (double) delta - OPENED.getOrDefault(portal, world.getGameTime() - 12D)) / 10));
        // Ease-out cubic with a 0.025 floor; 5 ticks in, t = 0.5 gives 1 - 0.125 = 0.875.
        return Math.max(0.025, 1 - Math.pow(1 - t, 3));
    }

    /**
     * Ticks since the portal opened, never negative; an unknown frame or a missing level reports
     * 30.
     */
    public static double age(PortalFrame portal, float delta) {
        return world == null ? 30 : Math.max(0, world.getGameTime() + (double) delta
                - OPENED.getOrDefault(portal, world.getGameTime() - 30D));
    }

    /**
     * Builds a fresh set on each call, so callers can add to it, as prepare does with the mirror
     * keys.
     */
    public static Set<BlockPos> captureKeys() {
        var result = new HashSet<BlockPos>();
        CAPTURES.keySet().forEach(key -> result.add(key.shaderKey()));
        return result;
    }

    /**
     * Called once per frame for the main camera to rebuild the surface list, capture remote views
     * and evict stale captures; calls made while a capture is rendering return at once.
     */
    public static void prepare(Camera camera, PoseStack view, Matrix4f projection, float delta,
                               MirrorRenderer.WorldPass pass) {
        if (WorldViewCapture.rendering()) return;
        var client = Minecraft.getInstance();
        // A level change drops every capture and open time, so none carries over from the previous
        // level.
        if (world != client.level) {
            clear();
            world = client.level;
        }
        // Incremented before the null and finite checks, so composite never treats a capture from
        // an earlier prepare as current.
        frame++;
        if (world == null || !projection.isFinite()) return;
        baseProjection = new Matrix4f(projection);
        // Example: tick 36005 with delta 0.5 gives (5 + 0.5) / 20 = 0.275 seconds.
        time = (world.getGameTime() % 36000 + delta) / 20F;
        var surfaces = new ArrayList<Surface>();
        // Each pair yields up to two surfaces, one per colour, whose exit is the other side and
        // may be null.
        for (var pair : PortalNetwork.pairs(world)) {
            if (pair.blue() != null)
                surfaces.add(new Surface(new Key(pair.channel(), false), pair.blue(), pair.orange(),
                        pair.color(false), pair.blueOpened()));
            if (pair.orange() != null)
                surfaces.add(new Surface(new Key(pair.channel(), true), pair.orange(), pair.blue(),
                        pair.color(true), pair.orangeOpened()));
        }
        var live = new HashSet<PortalFrame>();
        for (var surface : surfaces) {
            live.add(surface.frame);
            // A non-negative open tick from the network replaces the stored one; otherwise the
            // tick when the frame was first seen is kept.
            if (surface.opened >= 0) OPENED.put(surface.frame, (double) surface.opened);
            else OPENED.putIfAbsent(surface.frame, (double) world.getGameTime());
        }
        // Forgets frames no longer present, so a portal that returns starts its opening animation
        // again.
        OPENED.keySet().retainAll(live);
        visible = visible(surfaces, camera, view.last().pose(), projection);
        hintSurfaces = ClientSettings.get().portalOcclusionHints
                ? onScreen(surfaces, camera, view.last().pose(), projection, true)
                : List.of();
        // With portal views off the budget is zero, and capture returns at once for every surface.
        remainingViews = ClientSettings.get().portalViews ? ClientSettings.get().maxPortalViews : 0;
        // Only the four nearest ready surfaces start top-level captures; visible is already sorted
        // nearest first.
        for (var surface : visible.stream().filter(PortalRenderer::ready).limit(4).toList())
            capture(surface, surfaces, camera, view.last().pose(), projection, delta, pass, 1);
        // Evicts a capture when views are off, when no current surface matches its owner, colour,
        // frame and exit, or when it is nested too deep. The match ignores path, so a nested
        // capture survives as long as its portal does.
        CAPTURES.entrySet().removeIf(e -> {
            var old = e.getValue().surface;
            // Nesting is counted in slashes: top-level paths have none and their children one, so
            // with portalRecursion 2 children stay and any deeper capture is dropped.
            var remove = !ClientSettings.get().portalViews || surfaces.stream().noneMatch(s ->
                    s.key.owner.equals(old.key.owner)
                            && s.key.orange == old.key.orange
                            && s.frame.equals(old.frame)
                            && Objects.equals(s.exit, old.exit))
                    || old.key.path.chars().filter(c -> c == '/').count()
                    >= ClientSettings.get().portalRecursion;
            if (remove) e.getValue().view.target().destroyBuffers();
            return remove;
        });
        // Caps captures at twice maxPortalViews, destroying the entry with the oldest capture
        // frame first.
        var capacity = ClientSettings.get().maxPortalViews * 2;
        while (CAPTURES.size() > capacity) {
            var oldest = CAPTURES.entrySet().stream()
                    .min(Comparator.comparingLong(e -> e.getValue().frame))
                    .orElseThrow();
            oldest.getValue().view.target().destroyBuffers();
            CAPTURES.remove(oldest.getKey());
        }
        // Hands PortalRenderWorlds the shader keys of every live portal and mirror capture.
        var retained = new HashSet<>(captureKeys());
        retained.addAll(MirrorRenderer.captureKeys());
        PortalRenderWorlds.retain(retained);
    }

    /**
     * Capturable only with an exit and a link the network reports as ready.
     */
    private static boolean ready(Surface surface) {
        return surface.exit != null && PortalNetwork.ready(world,
                new PortalNetwork.Link(surface.key.owner, surface.key.orange,
                        surface.frame, surface.exit));
    }

    private static List<Surface> visible(List<Surface> surfaces, Camera camera,
                                          Matrix4f view, Matrix4f projection) {
        return onScreen(surfaces, camera, view, projection, false);
    }

    /**
     * Keeps surfaces within 128 blocks (distance squared below 16384) whose bounds, padded by 0.3,
     * intersect the frustum, sorted nearest first. Without backFaces the frame must also report a
     * positive distance to the camera; hints accept either side and pad by a further 0.3.
     */
    private static List<Surface> onScreen(List<Surface> surfaces, Camera camera,
                                           Matrix4f view, Matrix4f projection, boolean backFaces) {
        var frustum = new Frustum(view, projection);
        frustum.prepare(camera.position().x, camera.position().y, camera.position().z);
        return surfaces.stream()
                .filter(s -> (backFaces || s.frame.distance(camera.position()) > 0)
                        && s.frame.center().distanceToSqr(camera.position()) < 16.0 * 1024.0
                        && frustum.isVisible(backFaces
                        ? s.frame.bounds(0.3).inflate(0.3)
                        : s.frame.bounds(0.3)))
                .sorted(Comparator.comparingDouble(
                        s -> s.frame.center().distanceToSqr(camera.position())))
                .toList();
    }

    /**
     * Recurses depth-first into portals seen through this surface before capturing the surface
     * itself, so the parent renders against its children's fresh captures.
     */
    private static void capture(Surface surface, List<Surface> surfaces, Camera camera,
                                Matrix4f view, Matrix4f projection, float delta,
                                MirrorRenderer.WorldPass pass, int depth) {
        if (surface.frame.center().distanceToSqr(camera.position())
                > Math.pow(ClientSettings.get().portalDistance, 2)) return;
        // The budget is spent by every call that passes the distance test, even one that later
        // returns without storing a capture.
        if (remainingViews-- <= 0) return;
        // Read before recursing; the earlier target for this key is handed to WorldViewCapture.
        var previous = CAPTURES.get(surface.key);
        var transform = PortalView.create(camera.position(), view, baseProjection,
                surface.frame, surface.exit);
        // Replaces the last matrix so it maps from this level's clipped projection to the
        // projection this level was given, which for nested levels is the parent's rather than
        // baseProjection.
        transform = new PlanarReflection(transform.eye(), transform.view(), transform.projection(),
                new Matrix4f(projection).mul(new Matrix4f(transform.projection()).invert()));
        // A non-finite clipped projection skips the surface but still uses up its share of the
        // budget.
        if (!transform.projection().isFinite()) return;
        var portalCamera = new PortalCamera(camera, surface.frame, surface.exit,
                transform.eye(), delta);
        var path = surface.key.path + "/" + surface.key.owner + ":" + surface.key.orange;
        var fullShaders = IrisCompatibility.isShaderPackInUse()
                && ClientSettings.get().portalShaders && IrisMirrorPass.fullCaptureAvailable();
        // When a shader pack does the full capture, children are tested against the unclipped base
        // projection, otherwise against this level's clipped one.
        var childProjection = fullShaders ? baseProjection : transform.projection();
        // Child keys carry this level's path, so one portal seen at different depths or through
        // different parents gets its own capture.
        var children = visible(surfaces, portalCamera, transform.view(), childProjection).stream()
                .map(inner -> new Surface(
                        new Key(inner.key.owner, inner.key.orange, path),
                        inner.frame, inner.exit, inner.color, inner.opened))
                .toList();
        // Recurses into at most two ready children, and only while depth is below the recursion
        // setting.
        if (depth < ClientSettings.get().portalRecursion)
            for (var child : children.stream().filter(PortalRenderer::ready).limit(2).toList())
                capture(child, surfaces, portalCamera, transform.view(), childProjection,
                        delta, pass, depth + 1);
        // Assigned only after the recursion, because each nested call resets it to null in its
        // finally block.
        drawing = children;
        try {
            var captured = WorldViewCapture.capture(surface.key.shaderKey(),
                    previous == null ? null : previous.view.target(),
                    camera, portalCamera, transform, projection, baseProjection,
                    surface.exit.center(), surface.exit.normal(), false, pass);
            // A null result leaves any existing entry with its old frame, so composite treats it
            // as unlinked.
            if (captured != null)
                CAPTURES.put(surface.key, new Capture(captured, surface, frame));
        } finally {
            drawing = null;
        }
    }

    /**
     * Runs for the main view and again inside each capture, where drawing supplies the surfaces
     * and hints are skipped.
     */
    public static void composite(Camera camera, PoseStack matrices, Matrix4f projection) {
        localDepthTarget = null;
        var surfaces = WorldViewCapture.rendering() ? drawing : visible;
        var hints = !WorldViewCapture.rendering() && ClientSettings.get().portalOcclusionHints
                && hintProgram != null ? hintSurfaces : List.<Surface>of();
        // && binds tighter than ||, so the early return needs either no program, no surface list,
        // or both lists empty.
        if (program == null || surfaces == null || surfaces.isEmpty() && hints.isEmpty()) return;
        if (IrisCompatibility.isShaderPackInUse() && !IrisCompatibility.prepareFinalDepthMask()) return;
        var client = Minecraft.getInstance();
        var main = client.gameRenderer.mainRenderTarget();
        var oldColor = RenderSystem.outputColorTextureOverride;
        var oldDepth = RenderSystem.outputDepthTextureOverride;
        var nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        var linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        try {
            if (worldDepth == null) worldDepth = new TextureTarget(
                    "Justify portal physical depth", main.width, main.height,
                    true, GpuFormat.RGBA8_UNORM);
            else if (worldDepth.width != main.width || worldDepth.height != main.height)
                worldDepth.resize(main.width, main.height);
            if (composedDepth == null) composedDepth = new TextureTarget(
                    "Justify portal composed depth", main.width, main.height,
                    true, GpuFormat.RGBA8_UNORM);
            else if (composedDepth.width != main.width || composedDepth.height != main.height)
                composedDepth.resize(main.width, main.height);
            // Snapshots depth before any portal quad is drawn; hints test against it and unlinked
            // portals sample it.
            worldDepth.copyDepthFrom(main);
            if (!hints.isEmpty()) {
                hintProgram.getUniform("MainTransform")
                        .set(new Matrix4f(projection).mul(matrices.last().pose()));
                hintProgram.getUniform("DepthPixelRadius")
                        .set(new float[]{1.25f * IrisCompatibility.finalDepthPixelScale()});
                hintProgram.setSampler("WorldDepth", worldDepth.getDepthTextureView(), nearest);
                // Recovers the partial tick, because time * 20 equals the wrapped tick plus the
                // delta given to prepare.
                var delta = time * 20F - world.getGameTime() % 36000;
                // Drawn back to front, since the list is sorted nearest first.
                for (var index = hints.size() - 1; index >= 0; index--) {
                    var surface = hints.get(index);
                    hintProgram.getUniform("Opening")
                            .set(new float[]{(float) opening(surface.frame, delta)});
                    hintProgram.getUniform("Rectangular")
                            .set(new float[]{surface.frame.rectangular() ? 1 : 0});
                    hintProgram.getUniform("Opacity").set(new float[]{
                            PortalOcclusionHints.opacity(
                                    surface.frame.center().distanceTo(camera.position()))});
                    // Unpacks 0xRRGGBB into 0..1 channels; 0xFF8000 gives 1, about 0.5 and 0.
                    hintProgram.getUniform("PortalColor").set(
                            ((surface.color >> 16) & 255) / 255f,
                            ((surface.color >> 8) & 255) / 255f,
                            (surface.color & 255) / 255f);
                    var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                    // The quad reaches 1.3 times the half extents with matching UVs, so the frame
                    // edge sits at UV ±1 with a margin around it.
                    for (var uv : new double[][]{{-1.3, -1.3}, {1.3, -1.3}, {1.3, 1.3}, {-1.3, 1.3}}) {
                        var p = surface.frame.point(uv[0] * surface.frame.halfWidth(),
                                uv[1] * surface.frame.halfHeight(), 0).subtract(camera.position());
                        RenderVersion.endVertex(buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                                .setUv((float) uv[0], (float) uv[1]).setColor(255, 255, 255, 255));
                    }
                    draw(hintProgram, buffer, false);
                }
            }
            program.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
            program.getUniform("DepthPixelRadius")
                    .set(new float[]{1.25f * IrisCompatibility.finalDepthPixelScale()});
            program.getUniform("Time").set(new float[]{time});
            program.setSampler("WorldDepth", worldDepth.getDepthTextureView(), nearest);
            for (var index = surfaces.size() - 1; index >= 0; index--) {
                var surface = surfaces.get(index);
                var capture = CAPTURES.get(surface.key);
                // Samples a capture only if it was refreshed this frame for an identical surface
                // (same key, frame, exit, colour and open tick); otherwise worldDepth's textures
                // and an identity DepthToMain stand in.
                var linked = capture != null
                        && capture.frame == frame
                        && capture.surface.equals(surface);
                program.getUniform("Linked").set(new float[]{linked ? 1 : 0});
                var delta = time * 20F - world.getGameTime() % 36000;
                program.getUniform("Opening")
                        .set(new float[]{(float) opening(surface.frame, delta)});
                program.getUniform("Rectangular")
                        .set(new float[]{surface.frame.rectangular() ? 1 : 0});
                program.getUniform("PortalAge")
                        .set(new float[]{(float) age(surface.frame, delta) / 20f});
                program.getUniform("PortalColor").set(
                        ((surface.color >> 16) & 255) / 255f,
                        ((surface.color >> 8) & 255) / 255f,
                        (surface.color & 255) / 255f);
                program.getUniform("DepthToMain")
                        .set(linked ? capture.view.depthFor(projection) : new Matrix4f());
                program.setSampler("Scene", linked
                        ? capture.view.target().getColorTextureView()
                        : worldDepth.getColorTextureView(), linear);
                program.setSampler("SceneDepth", linked
                        ? capture.view.target().getDepthTextureView()
                        : worldDepth.getDepthTextureView(), nearest);
                var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                // Wider than the hint quad at 1.55 half extents, and written with depth into the
                // main target.
                for (var uv : new double[][]{{-1.55, -1.55}, {1.55, -1.55}, {1.55, 1.55}, {-1.55, 1.55}}) {
                    var p = surface.frame.point(uv[0] * surface.frame.halfWidth(),
                            uv[1] * surface.frame.halfHeight(), 0).subtract(camera.position());
                    RenderVersion.endVertex(buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                            .setUv((float) uv[0], (float) uv[1]).setColor(255, 255, 255, 255));
                }
                draw(program, buffer, true);
            }
            // Redirects output into worldDepth and draws quads exactly the frame's size, so
            // worldDepth ends with scene depth plus the physical portal planes while main keeps
            // the composited depth.
            if (depthProgram != null && !surfaces.isEmpty()) {
                RenderSystem.outputColorTextureOverride = worldDepth.getColorTextureView();
                RenderSystem.outputDepthTextureOverride = worldDepth.getDepthTextureView();
                depthProgram.getUniform("MainTransform")
                        .set(new Matrix4f(projection).mul(matrices.last().pose()));
                for (var surface : surfaces) {
                    var delta = time * 20F - world.getGameTime() % 36000;
                    depthProgram.getUniform("Opening")
                            .set(new float[]{(float) opening(surface.frame, delta)});
                    depthProgram.getUniform("Rectangular")
                            .set(new float[]{surface.frame.rectangular() ? 1 : 0});
                    var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                    for (var uv : new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                        var p = surface.frame.point(uv[0] * surface.frame.halfWidth(),
                                uv[1] * surface.frame.halfHeight(), 0).subtract(camera.position());
                        RenderVersion.endVertex(buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                                .setUv((float) uv[0], (float) uv[1]).setColor(255, 255, 255, 255));
                    }
                    draw(depthProgram, buffer, true);
                }
                // Records that worldDepth now matches this main target, which withLocalDepth
                // checks.
                localDepthTarget = main;
            }
        } finally {
            RenderSystem.outputColorTextureOverride = oldColor;
            RenderSystem.outputDepthTextureOverride = oldDepth;
        }
    }

    /**
     * Passes the previous mesh to GpuMesh.stream and keeps the returned one so clear can close it;
     * draws with an identity model matrix.
     */
    private static void draw(EffectProgram effect, BufferBuilder vertices, boolean depthWrite) {
        try (var data = vertices.buildOrThrow()) {
            mesh = GpuMesh.stream(mesh, data);
        }
        effect.draw(mesh, new Matrix4f(), RenderSystem.getProjectionMatrixBuffer(), null, depthWrite);
    }

    /** Render bridges against physical portal depth, then leave the final depth unchanged. */
    static void withLocalDepth(Runnable drawBridges) {
        // Swaps depth only when composite's depth pass last ran against this same main target;
        // otherwise the bridges draw against the current depth.
        var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (localDepthTarget != main) {
            drawBridges.run();
            return;
        }
        // Saves the composed depth, swaps in the physical depth for the bridges, and restores the
        // composed depth even if drawing throws.
        composedDepth.copyDepthFrom(main);
        try {
            main.copyDepthFrom(worldDepth);
            drawBridges.run();
        } finally {
            main.copyDepthFrom(composedDepth);
        }
    }

    /**
     * Releases every capture target, both depth copies and the mesh; the shader programs and the
     * world field are left as they are.
     */
    public static void clear() {
        OPENED.clear();
        PortalCameraMotion.clear();
        PortalRenderWorlds.clear();
        CAPTURES.values().forEach(value -> value.view.target().destroyBuffers());
        CAPTURES.clear();
        visible = hintSurfaces = List.of();
        if (worldDepth != null) {
            worldDepth.destroyBuffers();
            worldDepth = null;
        }
        if (composedDepth != null) {
            composedDepth.destroyBuffers();
            composedDepth = null;
        }
        localDepthTarget = null;
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
    }

    /**
     * Resetting world means the next prepare sees a level change and clears again before adopting
     * the new level.
     */
    public static void unloadIfNeeded() {
        if (world != null && Minecraft.getInstance().level == null) {
            clear();
            world = null;
        }
    }

    /** Camera placed at the portal exit, looking along the transformed view direction. */
    private static final class PortalCamera extends ViewCamera {
        /**
         * Turns the player's forward vector through the entry-to-exit transform and derives yaw
         * and pitch from it: (0,0,1) gives yaw 0, (-1,0,0) gives yaw 90, and y = 1 gives pitch
         * -90.
         */
        PortalCamera(Camera original, PortalFrame entry, PortalFrame exit, Vec3 eye, float delta) {
            super(original);
            var forward = entry.transformVector(exit, new Vec3(original.forwardVector()));
            // y is clamped because asin returns NaN outside [-1, 1], which rounding in the
            // transform could otherwise reach.
            setRotation((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)),
                    (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, forward.y)))));
            setPosition(eye);
        }
    }

    private PortalRenderer() {}
}
