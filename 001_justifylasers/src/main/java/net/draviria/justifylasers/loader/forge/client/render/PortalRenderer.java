/*
 * Draws the portal surfaces of the current world, each showing the world as seen through its
 * partner. Each frame, prepare turns every portal pair into one or two surfaces, tracks when each
 * frame opened, picks the on-screen ones and recursively captures the view through each exit into
 * offscreen targets kept in CAPTURES. It also evicts captures that are stale or over budget.
 * composite then draws occlusion hints, the portal quads sampling those captures and a depth pass,
 * saving and restoring GL state around them; withLocalDepth later swaps in the depth that pass
 * produced. All state is static, so prepare must run before composite each frame, and clear runs
 * when the world changes.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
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

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.compat.IrisMirrorPass;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalPair;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;

public final class PortalRenderer {
    /**
     * Identifies one capture: the pair channel, the side, and the path of enclosing portals. The
     * two-argument form gives the top-level path "", so the same portal seen inside another portal
     * gets a different key.
     */
    private record Key(UUID owner, boolean orange, String path) {
        Key(UUID owner, boolean orange) { this(owner, orange, ""); }
        // Synthetic position identifying this capture's render world, distinct per owner, side and recursion path
        BlockPos shaderKey() { return new BlockPos((int) owner.getMostSignificantBits() ^ path.hashCode(), orange ? -2040 : -2042, (int) owner.getLeastSignificantBits()); }
    }

    /**
     * One drawable portal side: its frame, the partner frame (null when the partner is absent), a
     * packed 0xRRGGBB color, and the opening tick, which is negative when the network does not
     * know it.
     */
    private record Surface(Key key, PortalFrame frame, PortalFrame exit, int color, long opened) {}
    /**
     * A rendered view with the surface it was made for and the frame counter at capture time;
     * composite only uses it when both still match.
     */
    private record Capture(WorldViewCapture.Capture view, Surface surface, long frame) {}

    /**
     * Capture order is kept by insertion; eviction picks the smallest frame stamp, not the first
     * entry.
     */
    private static final Map<Key, Capture> CAPTURES = new LinkedHashMap<>();
    /**
     * Game tick at which each live frame started opening, pruned to the frames seen in the latest
     * prepare.
     */
    private static final Map<PortalFrame, Double> OPENED = new HashMap<>();
    private static ShaderInstance program;
    private static ShaderInstance depthProgram;
    private static ShaderInstance hintProgram;
    private static RenderTarget worldDepth;
    private static RenderTarget composedDepth;
    private static RenderTarget localDepthTarget;
    private static ClientLevel world;
    /**
     * Counts prepare calls, including ones that find no world, and stamps captures so stale ones
     * are never shown.
     */
    private static long frame;
    /**
     * Seconds within a 36,000-tick cycle, e.g. tick 36,010 with delta 0.5 gives (10 + 0.5) / 20 =
     * 0.525.
     */
    private static float time;
    private static List<Surface> visible = List.of();
    private static List<Surface> hintSurfaces = List.of();
    /**
     * Child surfaces of the capture being rendered, read by composite while a nested world view
     * draws; null otherwise.
     */
    private static List<Surface> drawing;
    /**
     * Shared budget of captures for one prepare call, spent across all recursion levels.
     */
    private static int remainingViews;
    /**
     * Untransformed projection of the main view, reused by every nested capture.
     */
    private static Matrix4f baseProjection = new Matrix4f();

    /**
     * The three programs stay null until the platform loads them, and composite and prepare check
     * them for null before use.
     */
    public static void initialize() {
        ClientPlatform.registerShader("portal", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> program = shader);
        ClientPlatform.registerShader("portal_depth", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> depthProgram = shader);
        ClientPlatform.registerShader("portal_hint", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> hintProgram = shader);
    }

    /**
     * Eases from 0 to 1 over 10 ticks with a cubic ease-out, e.g. 5 ticks in gives t = 0.5 and 1 -
     * 0.5³ = 0.875. A frame never recorded counts as opened 12 ticks ago, so it is fully open, and
     * the 0.025 floor keeps a just-opened portal faintly visible.
     */
    public static double opening(PortalFrame portal, float delta) {
        if (world == null) return 1;
        double t = Math.max(0, Math.min(1, (world.getGameTime() + (double) delta - OPENED.getOrDefault(portal, world.getGameTime() - 12D)) / 10D));
        return Math.max(0.025, 1 - Math.pow(1 - t, 3));
    }

    /**
     * Ticks since opening, never negative; an unrecorded frame counts as 30 ticks old.
     */
    public static double age(PortalFrame portal, float delta) {
        return world == null ? 30 : Math.max(0, world.getGameTime() + (double) delta - OPENED.getOrDefault(portal, world.getGameTime() - 30D));
    }

    /**
     * Converts every capture key into the block position its render world is stored under.
     */
    public static Set<BlockPos> captureKeys() {
        var result = new HashSet<BlockPos>();
        CAPTURES.keySet().forEach(key -> result.add(key.shaderKey()));
        return result;
    }

    /**
     * Builds the surfaces for this frame and refreshes the captures; it returns at once while a
     * capture is rendering, so nested world passes never re-enter it.
     */
    public static void prepare(Camera camera, PoseStack view, Matrix4f projection, float delta, MirrorRenderer.WorldPass pass) {
        if (WorldViewCapture.rendering()) return;
        var minecraft = Minecraft.getInstance();
        // A level change invalidates every GPU target and timing record, so everything is dropped
        // before the new level is adopted.
        if (world != minecraft.level) {
            clear();
            world = minecraft.level;
        }
        frame++;
        // A non-finite projection would poison the frustum and portal view math, so the frame is
        // skipped.
        if (world == null || !projection.isFinite()) return;
        baseProjection = new Matrix4f(projection);
        time = (world.getGameTime() % 36_000L + delta) / 20F;
        var surfaces = new ArrayList<Surface>();
        // Each pair yields up to two surfaces, one per existing side, with the other side as exit.
        for (var pair : PortalNetwork.pairs(world)) {
            if (pair.blue() != null) surfaces.add(new Surface(new Key(pair.channel(), false), pair.blue(), pair.orange(), pair.color(false), pair.blueOpened()));
            if (pair.orange() != null) surfaces.add(new Surface(new Key(pair.channel(), true), pair.orange(), pair.blue(), pair.color(true), pair.orangeOpened()));
        }
        var live = new HashSet<PortalFrame>();
        for (var surface : surfaces) {
            live.add(surface.frame);
            // A known opening tick wins; otherwise the tick the frame was first seen is kept, so
            // the animation starts from first sight.
            if (surface.opened >= 0) OPENED.put(surface.frame, (double) surface.opened);
            else OPENED.putIfAbsent(surface.frame, (double) world.getGameTime());
        }
        OPENED.keySet().retainAll(live);
        visible = visible(surfaces, camera, view.last().pose(), projection);
        // Hints also consider portals seen from behind, see onScreen.
        hintSurfaces = ClientSettings.get().portalOcclusionHints ? onScreen(surfaces, camera, view.last().pose(), projection, true) : List.of();
        remainingViews = ClientSettings.get().portalViews ? ClientSettings.get().maxPortalViews : 0;
        // At most the four nearest ready surfaces start a capture at depth 1, and each may recurse
        // further.
        for (var surface : visible.stream().filter(PortalRenderer::ready).limit(4).toList()) capture(surface, surfaces, camera, view.last().pose(), projection, delta, pass, 1);
        // A capture is dropped when portal views are off, when no current surface has the same
        // channel, side, frame and exit (the path is ignored, so nested captures survive while
        // their portal does), or when its path is too deep. A depth-d capture has d-1 slashes, so
        // with portalRecursion 2 the path "/a:true/b:false" (2 slashes) is removed.
        CAPTURES.entrySet().removeIf(entry -> {
            var old = entry.getValue().surface;
            boolean remove = !ClientSettings.get().portalViews
                    || surfaces.stream().noneMatch(surface -> surface.key.owner.equals(old.key.owner) && surface.key.orange == old.key.orange && surface.frame.equals(old.frame) && Objects.equals(surface.exit, old.exit))
                    || old.key.path.chars().filter(value -> value == '/').count() >= ClientSettings.get().portalRecursion;
            if (remove) entry.getValue().view.target().destroyBuffers();
            return remove;
        });
        // Caps stored captures at twice the view budget, destroying the least recently captured
        // first.
        int capacity = ClientSettings.get().maxPortalViews * 2;
        while (CAPTURES.size() > capacity) {
            var oldest = CAPTURES.entrySet().stream().min(Comparator.comparingLong(entry -> entry.getValue().frame)).orElseThrow();
            oldest.getValue().view.target().destroyBuffers();
            CAPTURES.remove(oldest.getKey());
        }
        PortalRenderWorlds.retain(captureKeys());
    }

    /**
     * A surface can be captured only when it has an exit and the network reports the link ready.
     */
    private static boolean ready(Surface surface) {
        return surface.exit != null && PortalNetwork.ready(world, new PortalNetwork.Link(surface.key.owner, surface.key.orange, surface.frame, surface.exit));
    }

    private static List<Surface> visible(List<Surface> surfaces, Camera camera, Matrix4f view, Matrix4f projection) {
        return onScreen(surfaces, camera, view, projection, false);
    }

    /**
     * Keeps surfaces whose front faces the camera (unless backFaces), that lie within 128 blocks
     * (16,384 = 128²) and whose bounds touch the frustum, nearest first. Hint mode accepts either
     * face and inflates the bounds further so edges still count.
     */
    private static List<Surface> onScreen(List<Surface> surfaces, Camera camera, Matrix4f view, Matrix4f projection, boolean backFaces) {
        var frustum = new Frustum(view, projection);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        return surfaces.stream()
                .filter(surface -> (backFaces || surface.frame.distance(camera.getPosition()) > 0.0)
                        && surface.frame.center().distanceToSqr(camera.getPosition()) < 16_384
                        && frustum.isVisible(backFaces ? surface.frame.bounds(0.3).inflate(0.3) : surface.frame.bounds(0.3)))
                .sorted(Comparator.comparingDouble(surface -> surface.frame.center().distanceToSqr(camera.getPosition()))).toList();
    }

    /**
     * Renders one surface's view through its exit, children first, and stores it under the surface
     * key.
     */
    private static void capture(Surface surface, List<Surface> surfaces, Camera camera, Matrix4f view, Matrix4f projection, float delta, MirrorRenderer.WorldPass pass, int depth) {
        if (surface.frame.center().distanceToSqr(camera.getPosition()) > Math.pow(ClientSettings.get().portalDistance, 2)) return;
        // The budget is spent only after the distance check, so out-of-range portals cost nothing.
        if (remainingViews-- <= 0) return;
        var previous = CAPTURES.get(surface.key);
        // The eye, view and projection seen from the exit are built from the base projection, not
        // the possibly transformed one passed in, so each recursion level starts from the main
        // view's lens.
        var transformed = PortalView.create(camera.getPosition(), view, baseProjection, surface.frame, surface.exit);
        // The last argument combines the incoming projection with the inverse of the exit's
        // projection, and is handed to PlanarReflection with the exit view.
        var transform = new PlanarReflection(transformed.eye(), transformed.view(), transformed.projection(), new Matrix4f(projection).mul(new Matrix4f(transformed.projection()).invert()));
        if (!transform.projection().isFinite()) return;
        var remoteCamera = new PortalCamera(camera, surface.frame, surface.exit, transform.eye(), delta);
        // Appending this surface's channel and side makes each child key unique to the route that
        // reached it; a UUID string contains no '/', so slashes count levels exactly.
        var path = surface.key.path + '/' + surface.key.owner + ':' + surface.key.orange;
        boolean fullShaders = IrisCompatibility.isShaderPackInUse() && ClientSettings.get().portalShaders && IrisMirrorPass.fullCaptureAvailable();
        // With a full shader-pack capture, children are culled with the base projection instead of
        // the transformed one.
        var childProjection = fullShaders ? baseProjection : transform.projection();
        var children = visible(surfaces, remoteCamera, transform.view(), childProjection).stream().map(source -> new Surface(new Key(source.key.owner, source.key.orange, path), source.frame, source.exit, source.color, source.opened)).toList();
        // Up to two ready children are captured before this surface, so their images exist when
        // this view renders and composites them.
        if (depth < ClientSettings.get().portalRecursion) for (var child : children.stream().filter(PortalRenderer::ready).limit(2).toList()) capture(child, surfaces, remoteCamera, transform.view(), childProjection, delta, pass, depth + 1);
        // composite reads these children while WorldViewCapture draws this surface's view; the
        // finally block clears them even if the capture throws.
        drawing = children;
        try {
            // The previous target, when present, is handed back so the capture can reuse it.
            var image = WorldViewCapture.capture(surface.key.shaderKey(), previous == null ? null : previous.view.target(), camera, remoteCamera, transform, projection, baseProjection, surface.exit.center(), surface.exit.normal(), false, pass);
            // A null image leaves any older entry in place, but its stale frame stamp keeps
            // composite from showing it.
            if (image != null) CAPTURES.put(surface.key, new Capture(image, surface, frame));
        }
        finally { drawing = null; }
    }

    /**
     * Draws hints, portal quads and portal depth into the main target, inside a nested view
     * drawing that view's children instead; it saves then restores every piece of GL state it
     * touches.
     */
    public static void composite(Camera camera, PoseStack matrices, Matrix4f projection) {
        // Cleared first so withLocalDepth only swaps depth after a composite that really ran its
        // depth pass.
        localDepthTarget = null;
        var surfaces = WorldViewCapture.rendering() ? drawing : visible;
        // Hints are only drawn in the main view.
        var hints = !WorldViewCapture.rendering() && ClientSettings.get().portalOcclusionHints && hintProgram != null ? hintSurfaces : List.<Surface>of();
        if (program == null || surfaces == null || surfaces.isEmpty() && hints.isEmpty()) return;
        if (IrisCompatibility.isShaderPackInUse() && !IrisCompatibility.prepareFinalDepthMask()) return;
        var minecraft = Minecraft.getInstance();
        var main = minecraft.getMainRenderTarget();
        var oldProgram = RenderSystem.getShader();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), cull = GL11.glIsEnabled(GL11.GL_CULL_FACE), blend = GL11.glIsEnabled(GL11.GL_BLEND), write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB), clipped = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0), depthClamp = GL11.glIsEnabled(GL32.GL_DEPTH_CLAMP);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC), read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        var textures = new int[3];
        var shaderTextures = new int[3];
        var samplers = new int[3];
        var viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // Texture units 0 to 2 are used by the samplers below, so their bindings and sampler
        // objects are saved and samplers unbound so texture parameters apply.
        for (int unit = 0; unit < 3; unit++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
            textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            shaderTextures[unit] = RenderSystem.getShaderTexture(unit);
            samplers[unit] = GL30.glGetIntegeri(GL33.GL_SAMPLER_BINDING, unit);
            GL33.glBindSampler(unit, 0);
        }
        try {
            // Both depth copies follow the main target's size and are created lazily.
            if (worldDepth == null) worldDepth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            else if (worldDepth.width != main.width || worldDepth.height != main.height) worldDepth.resize(main.width, main.height, Minecraft.ON_OSX);
            if (composedDepth == null) composedDepth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            else if (composedDepth.width != main.width || composedDepth.height != main.height) composedDepth.resize(main.width, main.height, Minecraft.ON_OSX);
            // Saves the world depth before any portal writes, so the shaders can sample it while
            // main's depth is overwritten.
            worldDepth.copyDepthFrom(main);
            main.bindWrite(true);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            GL11.glEnable(GL32.GL_DEPTH_CLAMP);
            RenderSystem.enableDepthTest();
            // Fixed-function depth rejection is switched off and depth writes stay on; the world
            // depth reaches the shaders through the WorldDepth sampler.
            RenderSystem.depthFunc(GL11.GL_ALWAYS);
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            if (!hints.isEmpty()) {
                // Hints must not write depth, so later portal quads are not blocked by them.
                RenderSystem.depthMask(false);
                RenderSystem.setShader(() -> hintProgram);
                hintProgram.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
                hintProgram.getUniform("DepthPixelRadius").set(1.25F * IrisCompatibility.finalDepthPixelScale());
                hintProgram.setSampler("WorldDepth", worldDepth.getDepthTextureId());
                // Recovers the partial tick from time, e.g. time 0.525 at tick 36,010 gives 10.5 -
                // 10 = 0.5.
                float delta = time * 20F - world.getGameTime() % 36_000L;
                // Drawn from the last entry, i.e. farthest first, since onScreen sorts nearest
                // first and blending needs back-to-front order.
                for (int index = hints.size() - 1; index >= 0; index--) {
                    var surface = hints.get(index);
                    hintProgram.getUniform("Opening").set((float) opening(surface.frame, delta));
                    hintProgram.getUniform("Rectangular").set(surface.frame.rectangular() ? 1F : 0F);
                    hintProgram.getUniform("Opacity").set(PortalOcclusionHints.opacity(surface.frame.center().distanceTo(camera.getPosition())));
                    hintProgram.getUniform("PortalColor").set(((surface.color >> 16) & 255) / 255F, ((surface.color >> 8) & 255) / 255F, (surface.color & 255) / 255F);
                    var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                    // Hint quads extend 1.3 half-sizes past the centre, with the uv carrying that
                    // same frame-relative position.
                    for (var uv : new double[][] {{-1.3,-1.3},{1.3,-1.3},{1.3,1.3},{-1.3,1.3}}) {
                        var point = surface.frame.point(uv[0] * surface.frame.halfWidth(), uv[1] * surface.frame.halfHeight(), 0).subtract(camera.getPosition());
                        RenderVersion.endVertex(buffer.addVertex((float) point.x, (float) point.y, (float) point.z).setUv((float) uv[0], (float) uv[1]).setColor(255, 255, 255, 255));
                    }
                    BufferUploader.drawWithShader(buffer.buildOrThrow());
                }
                RenderSystem.depthMask(true);
            }
            RenderSystem.setShader(() -> program);
            program.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
            program.getUniform("DepthPixelRadius").set(1.25F * IrisCompatibility.finalDepthPixelScale());
            program.getUniform("Time").set(time);
            program.setSampler("WorldDepth", worldDepth.getDepthTextureId());
            // Farthest first again, so nearer portals blend over farther ones.
            for (int index = surfaces.size() - 1; index >= 0; index--) {
                var surface = surfaces.get(index);
                var capture = CAPTURES.get(surface.key);
                // Only a capture from this frame made for this exact surface counts as linked;
                // otherwise the shader gets an identity depth matrix and worldDepth textures.
                boolean linked = capture != null && capture.frame == frame && capture.surface.equals(surface);
                program.getUniform("Linked").set(linked ? 1F : 0F);
                float delta = time * 20F - world.getGameTime() % 36_000L;
                program.getUniform("Opening").set((float) opening(surface.frame, delta));
                program.getUniform("Rectangular").set(surface.frame.rectangular() ? 1F : 0F);
                program.getUniform("PortalAge").set((float) age(surface.frame, delta) / 20F);
                program.getUniform("PortalColor").set(((surface.color >> 16) & 255) / 255F, ((surface.color >> 8) & 255) / 255F, (surface.color & 255) / 255F);
                program.getUniform("DepthToMain").set(linked ? capture.view.depthFor(projection) : new Matrix4f());
                program.setSampler("Scene", linked ? capture.view.target().getColorTextureId() : worldDepth.getColorTextureId());
                program.setSampler("SceneDepth", linked ? capture.view.target().getDepthTextureId() : worldDepth.getDepthTextureId());
                var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                // Portal quads reach 1.55 half-sizes, wider than the hint quads.
                for (var uv : new double[][] {{-1.55,-1.55},{1.55,-1.55},{1.55,1.55},{-1.55,1.55}}) {
                    var point = surface.frame.point(uv[0] * surface.frame.halfWidth(), uv[1] * surface.frame.halfHeight(), 0).subtract(camera.getPosition());
                    RenderVersion.endVertex(buffer.addVertex((float) point.x, (float) point.y, (float) point.z).setUv((float) uv[0], (float) uv[1]).setColor(255, 255, 255, 255));
                }
                BufferUploader.drawWithShader(buffer.buildOrThrow());
            }
            // Writes depth into worldDepth, on top of the world depth copied earlier, with LEQUAL
            // so a portal only lands where it is nearer than the stored depth.
            if (depthProgram != null && !surfaces.isEmpty()) {
                worldDepth.bindWrite(true);
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.setShader(() -> depthProgram);
                depthProgram.getUniform("MainTransform").set(new Matrix4f(projection).mul(matrices.last().pose()));
                for (var surface : surfaces) {
                    float delta = time * 20F - world.getGameTime() % 36_000L;
                    depthProgram.getUniform("Opening").set((float) opening(surface.frame, delta));
                    depthProgram.getUniform("Rectangular").set(surface.frame.rectangular() ? 1F : 0F);
                    var buffer = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
                    // Depth quads cover exactly the frame's half extents.
                    for (var uv : new double[][] {{-1,-1},{1,-1},{1,1},{-1,1}}) {
                        var point = surface.frame.point(uv[0] * surface.frame.halfWidth(), uv[1] * surface.frame.halfHeight(), 0).subtract(camera.getPosition());
                        RenderVersion.endVertex(buffer.addVertex((float) point.x, (float) point.y, (float) point.z).setUv((float) uv[0], (float) uv[1]).setColor(255, 255, 255, 255));
                    }
                    BufferUploader.drawWithShader(buffer.buildOrThrow());
                }
                // Marks that worldDepth now holds world plus portal depth for this main target.
                localDepthTarget = main;
            }
        } finally {
            // Restored in reverse of the capture steps: textures and samplers per unit, then
            // active unit, framebuffers, viewport, capabilities, shader and depth state.
            for (int unit = 0; unit < 3; unit++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                RenderSystem.bindTexture(textures[unit]);
                RenderSystem.setShaderTexture(unit, shaderTextures[unit]);
                GL33.glBindSampler(unit, samplers[unit]);
            }
            RenderSystem.activeTexture(activeTexture);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB); else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            if (clipped) GL11.glEnable(GL30.GL_CLIP_DISTANCE0); else GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            if (depthClamp) GL11.glEnable(GL32.GL_DEPTH_CLAMP); else GL11.glDisable(GL32.GL_DEPTH_CLAMP);
            RenderSystem.setShader(() -> oldProgram);
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(write);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    // Runs the draw against the world depth saved before the portal depth pass, then restores the composed depth
    static void withLocalDepth(Runnable drawBridges) {
        var main = Minecraft.getInstance().getMainRenderTarget();
        // Without a depth pass on the current main target there is nothing to swap, so the draw
        // runs unchanged.
        if (localDepthTarget != main) { drawBridges.run(); return; }
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Keeps main's current depth so it can be restored after the draw.
        composedDepth.copyDepthFrom(main);
        try {
            main.copyDepthFrom(worldDepth);
            main.bindWrite(true);
            drawBridges.run();
        } finally {
            // Runs even if the draw throws, so main's depth and framebuffer bindings always return
            // to their previous state.
            main.copyDepthFrom(composedDepth);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        }
    }

    /**
     * Frees every GPU target before dropping its reference and resets timing, camera motion and
     * render worlds; it leaves world unchanged, so callers set it.
     */
    public static void clear() {
        OPENED.clear();
        PortalCameraMotion.clear();
        PortalRenderWorlds.clear();
        CAPTURES.values().forEach(value -> value.view.target().destroyBuffers());
        CAPTURES.clear();
        visible = hintSurfaces = List.of();
        if (worldDepth != null) { worldDepth.destroyBuffers(); worldDepth = null; }
        if (composedDepth != null) { composedDepth.destroyBuffers(); composedDepth = null; }
        localDepthTarget = null;
    }

    /**
     * Frees everything once the client leaves its level; a level swap is handled in prepare
     * instead.
     */
    public static void unloadIfNeeded() {
        if (world != null && Minecraft.getInstance().level == null) {
            clear();
            world = null;
        }
    }

    private PortalRenderer() {}

    /**
     * Camera placed at the exit eye and turned to match the original view through the portal.
     */
    private static final class PortalCamera extends Camera {
        PortalCamera(Camera original, PortalFrame entry, PortalFrame exit, Vec3 eye, float delta) {
            // setup binds the camera to the level and entity; the rotation and position set after
            // it override what setup placed.
            setup(Minecraft.getInstance().level, original.getEntity(), true, false, delta);
            var forward = entry.transformVector(exit, new Vec3(original.getLookVector()));
            // Yaw and pitch are derived from the transformed look vector, e.g. (0, 0, 1) gives yaw
            // 0 and pitch 0, and (-1, 0, 0) gives yaw 90. The y component is clamped to [-1, 1] so
            // rounding cannot make asin return NaN.
            setRotation((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)),
                    (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, forward.y)))));
            setPosition(eye);
        }
    }
}
