/*
 * Draws the see-through portal surfaces of the current client level. Each frame `prepare` builds
 * one surface per open portal end, tracks when each frame opened, and renders views through
 * visible linked portals. It can nest captures through portals seen inside other views, limited by
 * a shared view budget, and evicts stale captures. `composite` later draws occlusion hints, then
 * the portal quads sampling those captures, then writes the portal depth into a private target.
 * `withLocalDepth` lets other passes draw against that depth. All state is static and shared, so
 * `prepare` must run before `composite` in a frame.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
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

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.compat.IrisMirrorPass;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PortalRenderer {

    /**
     * Captured views keyed by portal end and nesting path. Each holds the render target it owns,
     * whose buffers are destroyed whenever the entry is dropped.
     */
    private static final Map<Key, Capture> CAPTURES = new LinkedHashMap<>();
    /**
     * Tick at which each portal frame started opening. Kept only for frames present in the last
     * `prepare`.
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
     * Counter bumped once per `prepare` call. Captures stamped with the current value count as
     * fresh in `composite` and are evicted oldest-stamp-first.
     */
    private static long frame;
    /**
     * Seconds of game time wrapped every 36000 ticks, so the float stays in 0..1800 and keeps
     * sub-tick precision.
     */
    private static float time;
    private static List<Surface> visible = List.of();
    private static List<Surface> hintSurfaces = List.of();
    /**
     * Surfaces to composite while a nested world capture is rendering; null outside `capture`.
     */
    private static List<Surface> drawing;
    /**
     * View budget shared by every level of recursion within one `prepare`.
     */
    private static int remainingViews;
    /**
     * Copy of the real camera projection, so nested captures can start from it rather than from a
     * fitted one.
     */
    private static Matrix4f baseProjection = new Matrix4f();

    public static void initialize() {
        EffectProgram.register("portal", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> program = shader);
        EffectProgram.register("portal_depth", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> depthProgram = shader);
        EffectProgram.register("portal_hint", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> hintProgram = shader);
    }

    /**
     * Returns an ease-out cubic of the ten ticks after opening, floored at 0.025 so a portal never
     * fully vanishes. Example: 5 ticks in gives t = 0.5 and 1 − 0.5³ = 0.875.
     */
    public static double opening(PortalFrame frame, float tickDelta) {
        if (world == null) return 1.0;
        // An unknown frame defaults to having opened 12 ticks ago, which clamps t to 1 (fully
        // open).
        double time = Math.max(0.0,
                Math.min(1.0, (world.getGameTime() + (double) tickDelta - OPENED.getOrDefault(frame, world.getGameTime() - 12.0)) / 10.0));
        return Math.max(0.025, 1.0 - Math.pow(1.0 - time, 3.0));
    }

    /**
     * Ticks since the frame opened, fractional via `tickDelta`. Without a level, or for an unknown
     * frame, it reports 30 ticks.
     */
    public static double age(PortalFrame frame, float tickDelta) {
        return world == null ? 30.0 : Math.max(0.0,
                world.getGameTime() + (double) tickDelta - OPENED.getOrDefault(frame, world.getGameTime() - 30.0));
    }

    /**
     * Duplicate shader keys collapse in the set.
     */
    public static Set<BlockPos> captureKeys() {
        HashSet<BlockPos> keys = new HashSet<>();
        CAPTURES.keySet().forEach(key -> keys.add(key.shaderKey()));
        return keys;
    }

    /**
     * Rebuilds portal state for the frame and renders views through visible portals. It skips
     * nested calls made while a world capture is itself rendering.
     */
    public static void prepare(Camera camera, PoseStack matrices, Matrix4f projection, float tickDelta,
                               MirrorRenderer.WorldPass primary) {
        if (WorldViewCapture.rendering()) return;
        Minecraft client = Minecraft.getInstance();
        // A level change drops every capture and target that belonged to the previous level.
        if (world != client.level) { clear(); world = client.level; }
        // Incremented before the null and finite checks, so captures from a skipped frame are no
        // longer fresh.
        frame++;
        if (world == null || !projection.isFinite()) return;
        baseProjection = new Matrix4f(projection);
        // Example: game time 36005 with `tickDelta` 0.5 gives (5 + 0.5) / 20 = 0.275 s.
        time = (world.getGameTime() % 36000L + tickDelta) / 20f;
        ArrayList<Surface> all = new ArrayList<>();
        for (PortalPair pair : PortalNetwork.pairs(world)) {
            if (pair.blue() != null) all.add(new Surface(new Key(pair.channel(), false), pair.blue(), pair.orange(),
                    pair.color(false), pair.blueOpened()));
            if (pair.orange() != null) all.add(new Surface(new Key(pair.channel(), true), pair.orange(), pair.blue(),
                    pair.color(true), pair.orangeOpened()));
        }
        HashSet<PortalFrame> live = new HashSet<>();
        for (Surface surface : all) {
            live.add(surface.frame);
            // A non-negative timestamp from the pair wins. Otherwise the first tick this frame is
            // seen becomes its opening time, and it is never overwritten later.
            if (surface.opened >= 0) OPENED.put(surface.frame, (double) surface.opened);
            else OPENED.putIfAbsent(surface.frame, (double) world.getGameTime());
        }
        // Forgets frames that no longer have a portal end, so a reopened portal animates again.
        OPENED.keySet().retainAll(live);
        visible = visible(all, camera, matrices.last().pose(), projection);
        hintSurfaces = ClientSettings.get().portalOcclusionHints
                ? onScreen(all, camera, matrices.last().pose(), projection, true) : List.of();
        remainingViews = ClientSettings.get().portalViews ? ClientSettings.get().maxPortalViews : 0;
        // `visible` is sorted nearest first, so the four closest ready portals get views.
        for (Surface surface : visible.stream().filter(PortalRenderer::ready).limit(4).toList())
            capture(surface, all, camera, matrices.last().pose(), projection, tickDelta, primary, 1);
        // Drops captures whose link no longer exists or that sit deeper than the recursion limit.
        // Matching ignores the path, so nested captures stay as long as their link exists.
        CAPTURES.entrySet().removeIf(entry -> {
            Surface old = entry.getValue().surface;
            // Each nesting level adds one '/' to a key path, so top-level keys have 0 slashes.
            // With `portalRecursion` 2, keys with two or more slashes are dropped, which matches
            // the deepest level `capture` produces.
            boolean remove = !ClientSettings.get().portalViews
                    || all.stream().noneMatch(surface -> surface.key.owner.equals(old.key.owner)
                    && surface.key.orange == old.key.orange && surface.frame.equals(old.frame)
                    && Objects.equals(surface.exit, old.exit))
                    || old.key.path.chars().filter(ch -> ch == '/').count()
                    >= ClientSettings.get().portalRecursion;
            if (remove) entry.getValue().view.target().destroyBuffers();
            return remove;
        });
        // With `maxPortalViews` 3, at most 6 captures survive; the least recently refreshed go
        // first, and their buffers are freed.
        int maxCaptures = ClientSettings.get().maxPortalViews * 2;
        while (CAPTURES.size() > maxCaptures) {
            Map.Entry<Key, Capture> extra = CAPTURES.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().frame)).orElseThrow();
            extra.getValue().view.target().destroyBuffers();
            CAPTURES.remove(extra.getKey());
        }
        // Render worlds are shared with mirror captures, so both key sets must be retained
        // together.
        HashSet<BlockPos> retainedWorlds = new HashSet<>(captureKeys());
        retainedWorlds.addAll(MirrorRenderer.captureKeys());
        PortalRenderWorlds.retain(retainedWorlds);
    }

    /**
     * A surface needs an exit, and the network must report the link ready, before it can be
     * captured.
     */
    private static boolean ready(Surface surface) {
        return surface.exit != null && PortalNetwork.ready(world, new PortalNetwork.Link(surface.key.owner,
                surface.key.orange, surface.frame, surface.exit));
    }

    private static List<Surface> visible(List<Surface> all, Camera camera, Matrix4f pose,
                                         Matrix4f projection) {
        return onScreen(all, camera, pose, projection, false);
    }

    /**
     * Keeps surfaces within 128 blocks whose bounds pass the frustum, sorted nearest first.
     * Without back faces, only frames with positive `distance` to the camera qualify. Hints
     * inflate the bounds by a further 0.3 so their wider quads are not culled.
     */
    private static List<Surface> onScreen(List<Surface> all, Camera camera, Matrix4f pose,
                                          Matrix4f projection, boolean includeBackFaces) {
        Frustum frustum = new Frustum(pose, projection);
        frustum.prepare(camera.position().x, camera.position().y, camera.position().z);
        // 128 * 128 = 16384 compares squared distances and avoids a square root per surface.
        return all.stream().filter(surface -> (includeBackFaces || surface.frame.distance(camera.position()) > 0)
                && surface.frame.center().distanceToSqr(camera.position()) < 128 * 128
                && frustum.isVisible(includeBackFaces ? surface.frame.bounds(0.3).inflate(0.3)
                : surface.frame.bounds(0.3)))
                .sorted(Comparator.comparingDouble(surface ->
                        surface.frame.center().distanceToSqr(camera.position()))).toList();
    }

    /**
     * Renders the world seen through one portal into a capture, after first capturing up to two
     * portals visible inside that view. Deeper textures therefore exist before the outer view
     * composites them.
     */
    private static void capture(Surface surface, List<Surface> all, Camera camera, Matrix4f pose,
                                Matrix4f projection, float tickDelta,
                                MirrorRenderer.WorldPass primary, int depth) {
        if (surface.frame.center().distanceToSqr(camera.position())
                > Math.pow(ClientSettings.get().portalDistance, 2)) return;
        // The budget is consumed before the later bail-outs, and it is shared through the
        // recursion, so nested views draw from the same total.
        if (remainingViews-- <= 0) return;
        Capture old = CAPTURES.get(surface.key);
        PlanarReflection transformed = PortalView.create(camera.position(), pose, baseProjection,
                surface.frame, surface.exit);
        // The last matrix maps the fitted clip space back into the caller's projection:
        // `projection` × fitted⁻¹.
        PlanarReflection view = new PlanarReflection(transformed.eye(), transformed.view(),
                transformed.projection(), new Matrix4f(projection).mul(
                new Matrix4f(transformed.projection()).invert()));
        if (!view.projection().isFinite()) return;
        PortalCamera portalCamera = new PortalCamera(camera, surface.frame, surface.exit, view.eye(), tickDelta);
        // Each level appends "/owner:orange" to the path, so nested keys stay distinct from the
        // top-level key of the same portal end.
        String path = surface.key.path + "/" + surface.key.owner + ":" + surface.key.orange;
        boolean fullShaders = IrisCompatibility.isShaderPackInUse()
                && ClientSettings.get().portalShaders && IrisMirrorPass.fullCaptureAvailable();
        // When full shader-pack capture is used, nested visibility is tested against the unfitted
        // base projection.
        Matrix4f captureProjection = fullShaders ? baseProjection : view.projection();
        List<Surface> next = visible(all, portalCamera, view.view(), captureProjection).stream()
                .map(source -> new Surface(new Key(source.key.owner, source.key.orange, path),
                        source.frame, source.exit, source.color, source.opened)).toList();
        // Children are captured at depth + 1 only while `depth` is below `portalRecursion`, so
        // recursion stops at exactly that depth.
        if (depth < ClientSettings.get().portalRecursion) {
            for (Surface child : next.stream().filter(PortalRenderer::ready).limit(2).toList())
                capture(child, all, portalCamera, view.view(), captureProjection,
                        tickDelta, primary, depth + 1);
        }
        // Lets `composite`, when called from inside this world capture, draw the nested surfaces.
        // The finally block clears it even if the capture throws.
        drawing = next;
        try {
            WorldViewCapture.Capture result = WorldViewCapture.capture(surface.key.shaderKey(),
                    old == null ? null : old.view.target(), camera, portalCamera, view, projection,
                    baseProjection, surface.exit.center(), surface.exit.normal(), false, primary);
            if (result != null) CAPTURES.put(surface.key, new Capture(result, surface, frame));
        } finally {
            drawing = null;
        }
    }

    public static void composite(Camera camera, PoseStack matrices, Matrix4f projection) {
        localDepthTarget = null;
        // Inside a world capture only the surfaces handed over by `capture` are drawn, and hints
        // are never drawn there.
        List<Surface> drawn = WorldViewCapture.rendering() ? drawing : visible;
        List<Surface> hints = !WorldViewCapture.rendering() && ClientSettings.get().portalOcclusionHints
                && hintProgram != null ? hintSurfaces : List.of();
        // `drawn` is null when a world capture runs outside `capture`, so nothing is composited
        // then.
        if (program == null || drawn == null || drawn.isEmpty() && hints.isEmpty()) return;
        if (IrisCompatibility.isShaderPackInUse() && !IrisCompatibility.prepareFinalDepthMask()) return;
        Minecraft client = Minecraft.getInstance();
        RenderTarget main = client.gameRenderer.mainRenderTarget();
        // The output overrides are saved here and restored in the finally block, because the depth
        // pass below redirects them.
        GpuTextureView colorOverride = RenderSystem.outputColorTextureOverride;
        GpuTextureView depthOverride = RenderSystem.outputDepthTextureOverride;
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        try {
            // Both private targets are created lazily and follow the main target's size.
            if (worldDepth == null) worldDepth = new TextureTarget("Justify portal physical depth",
                    main.width, main.height, true, GpuFormat.RGBA8_UNORM);
            else if (worldDepth.width != main.width || worldDepth.height != main.height)
                worldDepth.resize(main.width, main.height);
            if (composedDepth == null) composedDepth = new TextureTarget("Justify portal composed depth",
                    main.width, main.height, true, GpuFormat.RGBA8_UNORM);
            else if (composedDepth.width != main.width || composedDepth.height != main.height)
                composedDepth.resize(main.width, main.height);
            // Snapshot of the scene depth before any portal quad is drawn; the shaders sample it
            // as `WorldDepth`.
            worldDepth.copyDepthFrom(main);
            if (!hints.isEmpty()) {
                hintProgram.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
                hintProgram.getUniform("DepthPixelRadius").set(new float[]{1.25F
                        * IrisCompatibility.finalDepthPixelScale()});
                hintProgram.setSampler("WorldDepth", worldDepth.getDepthTextureView(), nearest);
                // Undoes the wrap in `time`, so `opening` receives just the partial tick. Example:
                // time 0.275 gives 5.5 − 5 = 0.5.
                float timeValue = time * 20f - world.getGameTime() % 36000L;
                // Surfaces are sorted nearest first, so iterating backwards draws far to near.
                for (int index = hints.size() - 1; index >= 0; index--) {
                    Surface surface = hints.get(index);
                    hintProgram.getUniform("Opening").set(new float[]{(float) opening(surface.frame, timeValue)});
                    hintProgram.getUniform("Rectangular").set(new float[]{surface.frame.rectangular() ? 1F : 0F});
                    hintProgram.getUniform("Opacity").set(new float[]{PortalOcclusionHints.opacity(surface
                            .frame.center().distanceTo(camera.position()))});
                    // Unpacks 0xRRGGBB into 0..1 channels; for example 0xFF8000 gives 1.0, 0.502,
                    // 0.0.
                    hintProgram.getUniform("PortalColor").set(((surface.color >> 16) & 255) / 255f,
                            ((surface.color >> 8) & 255) / 255f, (surface.color & 255) / 255f);
                    BufferBuilder build = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                    for (double[] uv : new double[][]{{-1.3, -1.3}, {1.3, -1.3}, {1.3, 1.3}, {-1.3, 1.3}}) {
                        Vec3 point = surface.frame.point(uv[0] * surface.frame.halfWidth(),
                                uv[1] * surface.frame.halfHeight(), 0).subtract(camera.position());
                        RenderVersion.endVertex(build.addVertex((float) point.x, (float) point.y,
                                (float) point.z).setUv((float) uv[0], (float) uv[1])
                                .setColor(255, 255, 255, 255));
                    }
                    draw(hintProgram, build, false);
                }
            }
            program.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
            program.getUniform("DepthPixelRadius").set(new float[]{1.25F
                    * IrisCompatibility.finalDepthPixelScale()});
            program.getUniform("Time").set(new float[]{time});
            program.setSampler("WorldDepth", worldDepth.getDepthTextureView(), nearest);
            // Also back to front, like the hints.
            for (int index = drawn.size() - 1; index >= 0; index--) {
                Surface surface = drawn.get(index);
                Capture capture = CAPTURES.get(surface.key);
                // A view is used only if it was refreshed in this `prepare` and was made for this
                // exact surface, key path and colour included. Otherwise the quad samples the
                // scene snapshot.
                boolean linked = capture != null && capture.frame == frame && capture.surface.equals(surface);
                program.getUniform("Linked").set(new float[]{linked ? 1F : 0F});
                float timeValue = time * 20f - world.getGameTime() % 36000L;
                program.getUniform("Opening").set(new float[]{(float) opening(surface.frame, timeValue)});
                program.getUniform("Rectangular").set(new float[]{surface.frame.rectangular() ? 1F : 0F});
                program.getUniform("PortalAge").set(new float[]{(float) age(surface.frame, timeValue) / 20f});
                program.getUniform("PortalColor").set(((surface.color >> 16) & 255) / 255f,
                        ((surface.color >> 8) & 255) / 255f, (surface.color & 255) / 255f);
                program.getUniform("DepthToMain").set(linked ? capture.view.depthFor(projection)
                        : new Matrix4f());
                // Colour uses linear filtering, while depth uses nearest, since depth values must
                // not be blended.
                program.setSampler("Scene", linked ? capture.view.target().getColorTextureView()
                        : worldDepth.getColorTextureView(), linear);
                program.setSampler("SceneDepth", linked ? capture.view.target().getDepthTextureView()
                        : worldDepth.getDepthTextureView(), nearest);
                BufferBuilder build = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                // Quads extend 1.55 half-extents past the frame so the shader has room beyond the
                // frame edge.
                for (double[] uv : new double[][]{{-1.55, -1.55}, {1.55, -1.55}, {1.55, 1.55}, {-1.55, 1.55}}) {
                    Vec3 point = surface.frame.point(uv[0] * surface.frame.halfWidth(),
                            uv[1] * surface.frame.halfHeight(), 0).subtract(camera.position());
                    RenderVersion.endVertex(build.addVertex((float) point.x, (float) point.y,
                            (float) point.z).setUv((float) uv[0], (float) uv[1])
                            .setColor(255, 255, 255, 255));
                }
                draw(program, build, true);
            }
            // Writes each portal's exact ±1 quad into the private depth target through the
            // overrides. `worldDepth` then holds scene depth plus the portal planes.
            if (depthProgram != null && !drawn.isEmpty()) {
                RenderSystem.outputColorTextureOverride = worldDepth.getColorTextureView();
                RenderSystem.outputDepthTextureOverride = worldDepth.getDepthTextureView();
                depthProgram.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
                for (Surface surface : drawn) {
                    float timeValue = time * 20f - world.getGameTime() % 36000L;
                    depthProgram.getUniform("Opening").set(new float[]{(float) opening(surface.frame, timeValue)});
                    depthProgram.getUniform("Rectangular").set(new float[]{surface.frame.rectangular() ? 1F : 0F});
                    BufferBuilder build = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                    for (double[] uv : new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                        Vec3 point = surface.frame.point(uv[0] * surface.frame.halfWidth(),
                                uv[1] * surface.frame.halfHeight(), 0).subtract(camera.position());
                        RenderVersion.endVertex(build.addVertex((float) point.x, (float) point.y,
                                (float) point.z).setUv((float) uv[0], (float) uv[1])
                                .setColor(255, 255, 255, 255));
                    }
                    draw(depthProgram, build, true);
                }
                // Marks that `withLocalDepth` may swap this frame's portal depth into the main
                // target.
                localDepthTarget = main;
            }
        } finally {
            RenderSystem.outputColorTextureOverride = colorOverride;
            RenderSystem.outputDepthTextureOverride = depthOverride;
        }
    }

    /**
     * Uploads the quad into a single reused mesh and draws it with an identity model matrix.
     * `depth` is passed through to the program's draw.
     */
    private static void draw(EffectProgram shader, BufferBuilder build, boolean depth) {
        try (MeshData data = build.buildOrThrow()) {
            // The CPU mesh data is closed when the block ends, after being streamed into the
            // reused GPU mesh.
            mesh = GpuMesh.stream(mesh, data);
        }
        shader.draw(mesh, new Matrix4f(), RenderSystem.getProjectionMatrixBuffer(), null, depth);
    }

    /**
     * Runs `draw` against the scene-plus-portal depth from `composite`, then puts the main depth
     * back from a saved copy. It runs `draw` unchanged if no depth pass happened for the current
     * main target.
     */
    static void withLocalDepth(Runnable draw) {
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (localDepthTarget != main) { draw.run(); return; }
        composedDepth.copyDepthFrom(main);
        try { main.copyDepthFrom(worldDepth); draw.run(); }
        finally { main.copyDepthFrom(composedDepth); }
    }

    /**
     * Frees every GPU resource and cached state; the level field is left for the caller to set.
     */
    public static void clear() {
        OPENED.clear();
        PortalCameraMotion.clear();
        PortalRenderWorlds.clear();
        CAPTURES.values().forEach(capture -> capture.view.target().destroyBuffers());
        CAPTURES.clear();
        visible = hintSurfaces = List.of();
        if (worldDepth != null) { worldDepth.destroyBuffers(); worldDepth = null; }
        if (composedDepth != null) { composedDepth.destroyBuffers(); composedDepth = null; }
        localDepthTarget = null;
        if (mesh != null) { mesh.close(); mesh = null; }
    }

    /**
     * Called when the client may have left the level, so nothing outlives it.
     */
    public static void unloadIfNeeded() {
        if (world != null && Minecraft.getInstance().level == null) { clear(); world = null; }
    }

    private PortalRenderer() {
    }

    private static final class PortalCamera extends ViewCamera {
        PortalCamera(Camera original, PortalFrame entry, PortalFrame exit, Vec3 eye, float tickDelta) {
            super(original);
            // Maps the real camera's forward direction through the portal to aim the remote
            // camera.
            Vec3 forward = entry.transformVector(exit, new Vec3(original.forwardVector()));
            // Yaw is atan2(−x, z) and pitch is −asin(y), with y clamped to [−1, 1] so rounding
            // cannot produce NaN. Example: forward (−1, 0, 0) gives yaw 90° and pitch 0°.
            setRotation((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)),
                    (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, forward.y)))));
            setPosition(eye);
        }
    }
    private record Key(UUID owner, boolean orange, String path) {
        Key(UUID owner, boolean orange) { this(owner, orange, ""); }
        /**
         * Packs the owner UUID and path into a position-shaped key: x holds the high UUID bits XOR
         * the path hash, z the low bits. The two fixed y values keep orange and blue ends apart.
         */
        BlockPos shaderKey() {
            return new BlockPos((int) owner.getMostSignificantBits() ^ path.hashCode(),
                    orange ? -2040 : -2042, (int) owner.getLeastSignificantBits());
        }
    }

    /**
     * `exit` is null for an unpaired end. `opened` is negative when no opening timestamp is known.
     */
    private record Surface(Key key, PortalFrame frame, PortalFrame exit, int color, long opened) {}

    /**
     * `frame` is the `prepare` counter value at which the view was last rendered.
     */
    private record Capture(WorldViewCapture.Capture view, Surface surface, long frame) {}
}
