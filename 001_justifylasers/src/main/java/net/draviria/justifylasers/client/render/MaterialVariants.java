/*
 * Builds copies of render types that differ only in their pipeline or in the texture bound to
 * Sampler0, carrying every other setup field over from the source. staged turns sortable triangle
 * types into a variant whose pipeline uses quad topology and caches those variants. pipeline and
 * filtered both go through copy, which also hands the old and new pipelines to the Iris
 * compatibility layer. The cache is emptied by clear or once it grows past 256 entries.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.mixin.client.RenderSetupAccess;
import net.draviria.justifylasers.mixin.client.RenderTypeAccess;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class MaterialVariants {
    /**
     * Keyed by identity, so each distinct RenderType instance gets its own variant even if two
     * instances compare equal.
     */
    private static final Map<RenderType, RenderType> SORTABLE_TRIANGLES = new IdentityHashMap<>();

    static void clear() {
        SORTABLE_TRIANGLES.clear();
    }

    public static RenderType staged(RenderType source) {
        if (source.primitiveTopology() != PrimitiveTopology.TRIANGLES) return source;
        // Only triangle types whose setup has the sort flag are converted; every other type is
        // returned unchanged.
        if (!((RenderSetupAccess) ((RenderTypeAccess) source).justify$setup()).justify$sort()) return source;
        // Bounds memory by dropping all cached variants at once, so a later call for the same
        // source builds and returns a new instance.
        if (SORTABLE_TRIANGLES.size() > 256) SORTABLE_TRIANGLES.clear();
        return SORTABLE_TRIANGLES.computeIfAbsent(source, key -> pipeline(
                key,
                RenderPipelineTools.copy("sortable_triangles", key.pipeline())
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .build()));
    }

    public static RenderType pipeline(RenderType source, RenderPipeline pipeline) {
        return copy(source, pipeline, null);
    }

    public static RenderType filtered(RenderType source, Identifier texture) {
        return copy(source, source.pipeline(), texture);
    }

    private static RenderType copy(RenderType source, RenderPipeline pipeline, Identifier filtered) {
        IrisCompatibility.inheritPipeline(source.pipeline(), pipeline);
        RenderTypeAccess type = (RenderTypeAccess) source;
        RenderSetupAccess setup = (RenderSetupAccess) type.justify$setup();
        // Works on a copy so that adding the filtered texture never alters the source setup's
        // texture map.
        HashMap<String, Object> textures = new HashMap<>(setup.justify$textures());
        if (filtered != null) {
            // This setup is built only to obtain its Sampler0 entry with linear, clamp-to-edge
            // sampling; putAll replaces the source's Sampler0 and keeps its other samplers.
            RenderSetup override = RenderSetup.builder(pipeline)
                    .withTexture("Sampler0", filtered, () -> RenderSystem.getSamplerCache()
                            .getClampToEdge(FilterMode.LINEAR))
                    .createRenderSetup();
            textures.putAll(((RenderSetupAccess) override).justify$textures());
        }

        // Lightmap, overlay, layering, output, transform, outline, crumbling and sort all come
        // from the source, so the pipeline and textures are the only fields that can differ.
        return RenderType.create("justify_material", RenderSetupAccess.justify$create(
                pipeline,
                textures,
                setup.justify$lightmap(),
                setup.justify$overlay(),
                setup.justify$layering(),
                setup.justify$output(),
                setup.justify$textureTransform(),
                setup.justify$outline(),
                setup.justify$crumbling(),
                setup.justify$sort()));
    }

    private MaterialVariants() {
    }
}
