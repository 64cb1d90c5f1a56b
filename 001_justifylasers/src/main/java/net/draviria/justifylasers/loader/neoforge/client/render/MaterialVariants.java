/*
 * Builds altered copies of existing render types: one with a different pipeline, or one whose
 * Sampler0 texture is swapped for a linearly filtered, edge-clamped texture. Both paths go through
 * copy, which carries every other setup field over through the accessor mixins. The staged path
 * applies only to triangle types that have sorting enabled. For those it caches a variant whose
 * copied pipeline draws QUADS topology, and the cache is emptied by clear or once it grows past
 * 256 entries.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.mixin.client.RenderSetupAccess;
import net.draviria.justifylasers.loader.neoforge.mixin.client.RenderTypeAccess;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class MaterialVariants {
    /**
     * Keys are compared by reference, so two equal but distinct render types each get their own
     * cached variant.
     */
    private static final Map<RenderType, RenderType> SORTABLE_TRIANGLES = new IdentityHashMap<>();

    static void clear() { SORTABLE_TRIANGLES.clear(); }

    public static RenderType staged(RenderType source) {
        if (source.primitiveTopology() == PrimitiveTopology.TRIANGLES
                && ((RenderSetupAccess) ((RenderTypeAccess) source).justify$setup()).justify$sort()) {
            // The whole cache is dropped rather than trimmed, which bounds its size; dropped
            // variants are rebuilt on their next request.
            if (SORTABLE_TRIANGLES.size() > 256) SORTABLE_TRIANGLES.clear();
            // computeIfAbsent builds a variant only on the first request for a given source, so
            // repeated calls return the same instance.
            return SORTABLE_TRIANGLES.computeIfAbsent(source, key -> pipeline(key, RenderPipelineTools.copy("sortable_triangles", key.pipeline())
                    .withPrimitiveTopology(PrimitiveTopology.QUADS).build()));
        }
        // Every other type comes back unchanged, so callers can pass any render type through this
        // method.
        return source;
    }

    public static RenderType pipeline(RenderType source, RenderPipeline pipeline) {
        return copy(source, pipeline, null);
    }

    public static RenderType filtered(RenderType source, Identifier texture) {
        return copy(source, source.pipeline(), texture);
    }

    private static RenderType copy(RenderType source, RenderPipeline pipeline, Identifier filtered) {
        IrisCompatibility.inheritPipeline(source.pipeline(), pipeline);
        RenderSetupAccess setup = (RenderSetupAccess) ((RenderTypeAccess) source).justify$setup();
        // The texture map is copied so the overrides below change only the new type's setup, not
        // the source's.
        HashMap<String, Object> textures = new HashMap<>(setup.justify$textures());
        // A throwaway setup is built only to obtain the texture entries it generates; putAll lets
        // those entries replace same-named ones from the source.
        if (filtered != null) textures.putAll(((RenderSetupAccess) RenderSetup.builder(pipeline)
                .withTexture("Sampler0", filtered, () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
                .createRenderSetup()).justify$textures());
        // Apart from the pipeline and textures, every setup field is passed through from the
        // source.
        return RenderType.create("justify_material", RenderSetupAccess.justify$create(pipeline, textures, setup.justify$lightmap(),
                setup.justify$overlay(), setup.justify$layering(), setup.justify$output(), setup.justify$textureTransform(),
                setup.justify$outline(), setup.justify$crumbling(), setup.justify$sort()));
    }

    private MaterialVariants() {}
}
