/*
 * Maps a render layer to a variant whose pipeline draws triangles. Results are reused from an
 * access-ordered cache capped at 512 entries, and clear empties it so that later calls rebuild.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Derives triangle-topology variants of render layers for smooth meshes. */
final class SmoothMeshLayer {
    /**
     * The access-order flag makes each get move its entry to the end, so the first key in
     * iteration order is always the least recently used one.
     */
    private static final Map<RenderType, RenderType> CACHE = new LinkedHashMap<>(32, 0.75F, true);

    static RenderType of(RenderType source) {
        // Layers that already draw triangles are returned unchanged and never cached.
        if (source.primitiveTopology() == PrimitiveTopology.TRIANGLES) {
            return source;
        }
        RenderType layer = CACHE.get(source);
        if (layer != null) {
            return layer;
        }
        // Evicts the least recently used entry before adding, so the map never grows past 512.
        if (CACHE.size() >= 512) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        RenderPipeline pipeline = RenderPipelineTools.copy("smooth_mesh", source.pipeline())
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES).build();
        layer = MaterialVariants.pipeline(source, pipeline);
        CACHE.put(source, layer);
        return layer;
    }

    static void clear() {
        CACHE.clear();
    }

    private SmoothMeshLayer() {}
}
