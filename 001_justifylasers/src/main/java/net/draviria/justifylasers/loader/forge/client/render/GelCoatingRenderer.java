package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.PortalClipConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * Draws a gel-coated entity a second time through its own renderer, with every
 * paintable vertex pushed slightly outward and recoloured into the coating layer.
 */
public final class GelCoatingRenderer {
    /**
     * Set for the duration of render(); render() returns at once while it is true, so nested
     * entity renders during a coating pass draw no second coat.
     */
    private static boolean drawing;
    /**
     * Assigned by the gel_coating registration callback and null until then; drawCached() returns
     * false while it is null.
     */
    private static ShaderInstance program;

    /** The {@code gel_surface} shader used by the coating layers. */
    private static ShaderInstance surfaceProgram;

    /** Coating layers per source layer, in access order. */
    private static final Map<RenderType, RenderType> SURFACES = new LinkedHashMap<>(32, 0.75f, true);

    /**
     * Held weakly so the cache check does not keep an old level alive; compared by identity
     * against the entity's level.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);

    /** The gel colour being drawn during a {@link #render}. */
    private static int currentRgb;

    /** Whether the subject being drawn is a physical cube. */
    private static boolean solidProp;

    private static final ResourceLocation TEXTURE = GameVersion.id("justify_portal_gun",
            "textures/entity/gel_coating.png");

    /** Nanoseconds spent in {@link #render} since the last {@link #takeTimings}. */
    private static long renderNanos;

    /**
     * Returns the nanoseconds accumulated since the previous call and resets the counter, so each
     * total is reported once.
     */
    public static long takeTimings() {
        long t = renderNanos;
        renderNanos = 0;
        return t;
    }

    /** Whether a coating pass is currently being drawn. */
    public static boolean drawing() {
        return drawing;
    }

    /** The gel colour being drawn; meaningful only while {@link #drawing}. */
    static int color() {
        return currentRgb;
    }

    /** Realistic textures are used only for physical cubes while the PBR renderer is realistic. */
    private static boolean realMaterial() {
        return solidProp && GelPbrRenderer.realistic();
    }

    /** The vertex tint: white for realistic textures, the gel colour otherwise. */
    static int tint() {
        return realMaterial() ? 0xFFFFFF : currentRgb;
    }

    /** The translucent layer the coating draws into. */
    static RenderType layer() {
        // Only repulsion and propulsion colours have their own realistic texture; any other colour
        // uses white.
        return realMaterial()
                ? RenderType.entityTranslucent(GameVersion.id("justify_portal_gun",
                        "textures/entity/gel_realistic/" + (currentRgb == GelKind.REPULSION.rgb ? "blue"
                                : currentRgb == GelKind.PROPULSION.rgb ? "orange" : "white") + ".png"))
                : RenderType.entityTranslucent(TEXTURE);
    }

    /**
     * Wraps {@code target} so each vertex is pushed 0.0025 along its normal and
     * given a fixed value in slot 6.
     */
    static PortalClipConsumer surface(VertexConsumer target, int primitive) {
        // Slots 0 to 2 hold the position and 13 to 15 the normal; the 0.0025 push keeps the coat
        // off the depth of the surface beneath it.
        PortalClipMesh mesh = new PortalClipMesh(target, new Vector4f(), primitive) {
            @Override
            public void finish() {
                if (vertex != null) {
                    vertex[0] += vertex[13] * 0.0025f;
                    vertex[1] += vertex[14] * 0.0025f;
                    vertex[2] += vertex[15] * 0.0025f;
                    vertex[6] = 235;
                }
                super.finish();
            }
        };
        return new PortalClipConsumer(mesh, DefaultVertexFormat.NEW_ENTITY);
    }

    static ShaderInstance surfaceProgram() { return surfaceProgram; }

    /** Registers the {@code gel_coating} and {@code gel_surface} shaders. */
    public static void initialize() {
        ClientPlatform.registerShader("gel_coating", DefaultVertexFormat.NEW_ENTITY, shader -> program = shader);
        ClientPlatform.registerShader("gel_surface", DefaultVertexFormat.NEW_ENTITY, shader -> {
            surfaceProgram = shader;
            SURFACES.clear(); // cached layers were built against the old shader
        });
    }

    /** Quad or triangle layers with normals and texture coordinates can be coated. */
    static boolean paintable(RenderType layer) {
        // The normal is needed for the outward push, so layers without it are drawn into
        // discarding consumers instead.
        List<String> names = layer.format().getElementAttributeNames();
        return (layer.mode() == VertexFormat.Mode.QUADS || layer.mode() == VertexFormat.Mode.TRIANGLES)
                && names.contains("Normal") && names.contains("UV0");
    }

    /**
     * The layer a coated source layer draws into: the realistic layer (smoothed for
     * triangles), a cached coating layer, or the source itself while a shader pack
     * is in use or the surface shader is not loaded.
     */
    private static RenderType surfaceLayer(RenderType source) {
        if (realMaterial())
            return source.mode() == VertexFormat.Mode.TRIANGLES
                    ? SmoothMeshLayer.of(layer()) : layer();
        // Returning the source draws the coat into the entity's own layer.
        if (IrisCompatibility.isShaderPackInUse() || surfaceProgram == null) return source;
        // In an access-ordered map get() moves the entry to the end, so the first key is the least
        // recently used; the cache holds at most 256 layers.
        RenderType cached = SURFACES.get(source);
        if (cached != null) return cached;
        // evict the least recently used layer once the cache is full
        if (SURFACES.size() >= 256) SURFACES.remove(SURFACES.keySet().iterator().next());
        cached = new GelCoatingRenderLayer(source);
        SURFACES.put(source, cached);
        return cached;
    }

    /**
     * Draws a prebuilt mesh through the {@code gel_coating} shader at the pose of
     * {@code matrices}, restoring the previous shader and texture afterwards.
     * Returns {@code false} when the shader is not loaded yet.
     */
    static boolean drawCached(VertexBuffer mesh, PoseStack matrices, int light) {
        if (program == null) return false;
        // Saved before setupRenderState(), which may replace both; the finally block puts them
        // back.
        ShaderInstance previous = RenderSystem.getShader();
        int tileTexture = RenderSystem.getShaderTexture(0);
        RenderType tile = RenderType.entityTranslucent(TEXTURE);
        tile.setupRenderState();
        try {
            program.getUniform("Pose").set(matrices.last().pose());
            program.getUniform("NormalPose").set(matrices.last().normal());
            // Unpacks 0xRRGGBB into 0..1 channels; 0xFF8000 gives (1.0, 0.502, 0.0).
            program.getUniform("GelColor").set((currentRgb >> 16 & 0xFF) / 255f, (currentRgb >> 8 & 0xFF) / 255f, (currentRgb & 0xFF) / 255f);
            // Packed light keeps block light in bits 4-7 and sky light in bits 20-23; the brighter
            // of the two maps 0..15 onto 0.2..1.0, so sky 15 gives 1.0 and full darkness 0.2.
            program.getUniform("Lighting").set(0.2f + 0.8f * Math.max((light >> 4 & 0xF) / 15f, (light >> 20 & 0xF) / 15f));
            MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
            mesh.bind();
            try {
                mesh.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), program);
            } finally {
                // Unbound even when drawing throws, before render state is restored.
                VertexBuffer.unbind();
            }
            return true;
        } finally {
            tile.clearRenderState();
            RenderSystem.setShader(() -> previous);
            RenderSystem.setShaderTexture(0, tileTexture);
        }
    }

    /**
     * Draws nothing when there is no coat, a pass is already running, dissolve capture or a shadow
     * pass is active, the entity is invisible, or it is over 96 blocks away (squared: 9216).
     */
    public static void render(Entity e, double x, double y, double z, float yaw, float delta, PoseStack matrices, MultiBufferSource consumers, int light) {
        int coat = GelMotion.coating(e);
        if (coat == 0 || drawing || DissolveRenderer.capturing() || IrisCompatibility.isRenderingShadowPass() || e.isInvisible() || (x * x + y * y + z * z > 96 * 96)) return;
        long renderStarted = System.nanoTime();
        // cached layers are dropped whenever the world changes
        if (world.get() != e.level()) { SURFACES.clear(); world = new WeakReference<>(e.level()); }
        // Must be set before tint() and surfaceLayer(), which read it through realMaterial().
        solidProp = e instanceof PhysicalCubeEntity;

        ArrayList<PortalClipConsumer> buffers = new ArrayList<>();
        // A coating of 0 means none, so kind ids are offset by one; set before tint() reads it.
        currentRgb = GelKind.byId(coat - 1).rgb;
        // Taken once so every vertex of this pass gets the same tint.
        int rgb = tint();
        MultiBufferSource wrapped = source -> {
            // layers that cannot be coated get a consumer that discards every vertex
            if (!paintable(source)) return new PortalClipConsumer(new PortalClipMesh(null, new Vector4f(), 4) {
                @Override public void finish() { vertex = null; }
            }, source.format());
            // flush earlier consumers before a new buffer is requested
            buffers.forEach(PortalClipConsumer::finish);
            // Vertices go to the coating layer, not to the layer the entity asked for.
            VertexConsumer target = consumers.getBuffer(surfaceLayer(source));
            PortalClipMesh mesh = new PortalClipMesh(target, new Vector4f(),
                    source.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 4) {
                @Override
                public void finish() {
                    if (vertex != null) {
                        // push the vertex outward along its normal
                        vertex[0] += vertex[13] * 0.0025f;
                        vertex[1] += vertex[14] * 0.0025f;
                        vertex[2] += vertex[15] * 0.0025f;
                        vertex[3] = rgb >> 16 & 0xFF;
                        vertex[4] = rgb >> 8 & 0xFF;
                        vertex[5] = rgb & 0xFF;
                        // 0.92156863 is 235/255, so an opaque vertex ends at alpha 235, the same
                        // value surface() writes.
                        vertex[6] *= 0.92156863f;
                    }
                    super.finish();
                }
            };
            PortalClipConsumer door = new PortalClipConsumer(mesh, source.format());
            // Kept so the last pending vertex of every consumer can be finished after the entity
            // has drawn.
            buffers.add(door);
            return door;
        };
        drawing = true;
        matrices.pushPose();
        try {
            EntityRenderer<Entity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e);
            // Applies the same render offset the entity renderer would get from the dispatcher.
            Vec3 offset = renderer.getRenderOffset(e, delta);
            matrices.translate(x + offset.x, y + offset.y, z + offset.z);
            renderer.render(e, yaw, delta, matrices, wrapped, light);
            // Writes the final vertex of each consumer before the pose is popped.
            buffers.forEach(PortalClipConsumer::finish);
        } finally {
            matrices.popPose();
            drawing = false;
            // Counted even when rendering throws.
            renderNanos += System.nanoTime() - renderStarted;
        }
    }

    private GelCoatingRenderer() {
    }
}
