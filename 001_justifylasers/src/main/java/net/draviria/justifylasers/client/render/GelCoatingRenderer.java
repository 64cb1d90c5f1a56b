package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.PortalClipConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Vector4f;

/**
 * Renders a second, tinted pass of an entity's geometry for its gel coat, pushed slightly outward
 * so it sits over the entity's own surface.
 */
public final class GelCoatingRenderer {
    private static boolean drawing;
    private static EffectProgram program;
    private static EffectProgram surfaceProgram;
    /**
     * Access-ordered (third argument true), so iteration starts at the least recently used source
     * layer; surfaceLayer evicts through this.
     */
    private static final Map<RenderType, RenderType> SURFACES = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Weak so the cache never keeps a level alive; a different level clears SURFACES.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static int currentRgb;
    private static boolean solidProp;

    private static final Identifier TEXTURE = GameVersion.id(
            "justify_portal_gun", "textures/entity/gel_coating.png");

    /** Nanoseconds {@link #render} has spent since the previous call; reading resets it. */
    private static long renderNanos;
    public static long takeTimings() {
        long elapsed = renderNanos;
        renderNanos = 0L;
        return elapsed;
    }

    /** True while {@link #render} is drawing a coat. */
    public static boolean drawing() { return drawing; }

    /** The colour of the coat currently being drawn. */
    static int color() { return currentRgb; }

    /** A solid prop drawn with the realistic gel textures. */
    private static boolean realMaterial() { return solidProp && GelPbrRenderer.realistic(); }

    /** White for the realistic textures, which carry their own colour; otherwise the coat colour. */
    static int tint() {
        return realMaterial() ? 0xFFFFFF : currentRgb;
    }

    /** The coat's translucent layer: the realistic texture for the gel's colour, or the plain coating. */
    static RenderType layer() {
        return RenderTypes.entityTranslucent(realMaterial()
                ? GameVersion.id("justify_portal_gun", "textures/entity/gel_realistic/"
                        + (currentRgb == GelKind.REPULSION.rgb ? "blue" : currentRgb == GelKind.PROPULSION.rgb ? "orange" : "white")
                        + ".png")
                : TEXTURE);
    }

    /** A consumer that pushes each vertex slightly out along its normal and sets a fixed alpha. */
    static PortalClipConsumer surface(VertexConsumer target, int primitive) {
        PortalClipMesh mesh = new PortalClipMesh(target, new Vector4f(), primitive) {
            @Override
            public void finish() {
                if (vertex != null) {
                    // Indices 13 to 15 hold the normal and 0 to 2 the position; 0.0025 matches
                    // EPSILON in render so both coats sit at the same depth.
                    vertex[0] += vertex[13] * 0.0025f;
                    vertex[1] += vertex[14] * 0.0025f;
                    vertex[2] += vertex[15] * 0.0025f;
                    vertex[6] = 235f;
                }
                super.finish();
            }
        };
        return new PortalClipConsumer(mesh, DefaultVertexFormat.ENTITY);
    }

    /** The {@code gel_surface} program, or null while it is not loaded. */
    static EffectProgram surfaceProgram() { return surfaceProgram; }

    public static void initialize() {
        EffectProgram.register("gel_coating", DefaultVertexFormat.ENTITY,
                loaded -> program = loaded);
        EffectProgram.register("gel_surface", DefaultVertexFormat.ENTITY,
                loaded -> {
                    surfaceProgram = loaded;
                    // Coating layers cached under the previous program are dropped, so the next
                    // lookup builds them again.
                    SURFACES.clear();
                });
    }

    /** Only quad or triangle layers with normals and texture coordinates can take the coat. */
    static boolean paintable(RenderType layer) {
        VertexFormat attributes = layer.format();
        return (layer.primitiveTopology() == PrimitiveTopology.QUADS
                || layer.primitiveTopology() == PrimitiveTopology.TRIANGLES)
                && attributes.contains("Normal") && attributes.contains("UV0");
    }

    // The layer the coat is drawn into for a given source layer. Coating layers are cached per source
    // layer, evicting the least recently used once 256 are held.
    private static RenderType surfaceLayer(RenderType source) {
        if (realMaterial()) {
            // Triangle meshes need the smooth variant of the layer.
            return source.primitiveTopology() == PrimitiveTopology.TRIANGLES
                    ? SmoothMeshLayer.of(layer()) : layer();
        }

        // Under a shader pack, or before gel_surface loads, the coat goes into the source layer
        // itself and nothing is cached.
        if (IrisCompatibility.isShaderPackInUse() || surfaceProgram == null) return source;
        RenderType cached = SURFACES.get(source);
        if (cached != null) return cached;
        // The first key in access order is the least recently used, so the cache never holds more
        // than 256 layers.
        if (SURFACES.size() >= 256) SURFACES.remove(SURFACES.keySet().iterator().next());
        RenderType sealed = GelCoatingRenderLayer.of(source);
        SURFACES.put(source, sealed);
        return sealed;
    }

    // Draws a baked mesh with the coating program. Returns false when the program is not loaded or the
    // cached draw did not happen.
    static boolean drawCached(GpuMesh mesh, PoseStack matrices, int light, boolean triangles) {
        if (program == null) return false;
        // Each channel is scaled to 0..1, e.g. 0xFF8000 gives 1.0, 0.502, 0.0.
        program.getUniform("GelColor").set(
                ((currentRgb >> 16) & 0xFF) / 255f, ((currentRgb >> 8) & 0xFF) / 255f,
                (currentRgb & 0xFF) / 255f);
        // Block light sits in bits 4-7 and sky light in bits 20-23; the brighter of the two maps
        // 0..15 onto 0.2..1.0, e.g. sky 15 gives 1.0 and full dark gives 0.2.
        program.getUniform("Lighting").set(new float[] {0.2f
                + 0.8f * Math.max((light >> 4 & 15) / 15f, (light >> 20 & 15) / 15f)});
        MirrorClipPlane.uniform(program.getUniform("ClipPlane"));

        RenderType base = RenderTypes.entityTranslucent(TEXTURE);
        RenderType material = program.geometryMaterial(
                triangles ? SmoothMeshLayer.of(base) : base);
        return ModelDrawSource.cached(matrices, mesh, material, program.bindings(true));
    }

    public static void render(Entity entity, double x, double y, double z, float yaw, float delta,
            PoseStack matrices, ModelDrawSource consumers, int light) {
        int coat = GelMotion.coating(entity);
        // Entities farther than 96 blocks from the camera are not coated.
        boolean farAway = x * x + y * y + z * z > 96 * 96;
        // Coat 0 means uncoated. The drawing flag stops a nested call from coating geometry that
        // is itself being drawn as a coat.
        if (coat == 0 || drawing || DissolveRenderer.capturing() || IrisCompatibility.isRenderingShadowPass() || entity.isInvisible() || farAway) return;

        // Timing starts after the early returns, so skipped entities add nothing to renderNanos.
        long start = System.nanoTime();
        if (world.get() != entity.level()) {
            SURFACES.clear();
            world = new WeakReference<>(entity.level());
        }

        // Physical cubes may use the realistic gel material.
        solidProp = entity instanceof PhysicalCubeEntity;
        ArrayList<PortalClipConsumer> buffers = new ArrayList<>();
        // Coat values are one-based, so GelKind ids are coat - 1.
        currentRgb = GelKind.byId(coat - 1).rgb;
        // Must follow the assignments to solidProp and currentRgb, which tint() reads; the result
        // is captured once for every buffer below.
        final int rgb = tint();
        ModelDrawSource wrapped = source -> {
            // Layers that cannot take the coat get a sink that drops each vertex before finishing,
            // so nothing is drawn for them.
            if (!paintable(source)) {
                return new PortalClipConsumer(new PortalClipMesh(null, new Vector4f(), 4) {
                    @Override public void finish() { vertex = null; }
                }, source.format());
            }

            // Flush the buffers handed out so far before another layer's buffer is requested.
            buffers.forEach(PortalClipConsumer::finish);
            // The clip plane is set before the buffer is requested, for the layer that buffer will
            // draw into.
            if (surfaceProgram != null) MirrorClipPlane.uniform(surfaceProgram.getUniform("ClipPlane"));
            VertexConsumer target = consumers.getBuffer(surfaceLayer(source));
            PortalClipMesh mesh = new PortalClipMesh(target, new Vector4f(),
                    source.primitiveTopology() == PrimitiveTopology.TRIANGLES ? 3 : 4) {
                private static final float EPSILON = 0.0025f;

                @Override
                public void finish() {
                    if (vertex != null) {
                        vertex[0] += vertex[13] * EPSILON;
                        vertex[1] += vertex[14] * EPSILON;
                        vertex[2] += vertex[15] * EPSILON;
                        vertex[3] = rgb >> 16 & 255;
                        vertex[4] = rgb >> 8 & 255;
                        vertex[5] = rgb & 255;
                        // 0.92156863 is 235/255, so an opaque vertex ends at alpha 235, the same
                        // value surface() sets.
                        vertex[6] *= 0.92156863f;
                    }
                    super.finish();
                }
            };
            PortalClipConsumer consumer = new PortalClipConsumer(mesh, source.format());
            buffers.add(consumer);
            return consumer;
        };

        // The finally block always clears drawing and records the time, even when drawing the
        // geometry throws.
        drawing = true;
        matrices.pushPose();
        try {
            matrices.translate(x, y, z);
            EntityGeometry.render(entity, delta, matrices, wrapped, light);
            // Flushes the vertices still pending in the last buffers handed out.
            buffers.forEach(PortalClipConsumer::finish);
        } finally {
            matrices.popPose();
            drawing = false;
            renderNanos += System.nanoTime() - start;
        }
    }

    private GelCoatingRenderer() {}
}
