/*
 * Wraps an existing render type in a triangle-mode layer that keeps the source's vertex format and
 * runs the source's own setup and clear state hooks. Wrappers are memoized per source in an
 * access-ordered map capped at 512 entries, and clear() drops all of them.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

final class SmoothMeshLayer extends RenderType {
    /**
     * Access order (the true flag) moves each entry that get() returns to the end, so the
     * iterator's first key is the least recently used.
     */
    private static final Map<RenderType, RenderType> CACHE = new LinkedHashMap<>(32, 0.75F, true);

    private SmoothMeshLayer(RenderType source) {
        super("justify_smooth_mesh", source.format(), VertexFormat.Mode.TRIANGLES, 2048, false, true,
            ((RenderStateShard) (Object) source)::setupRenderState,
            ((RenderStateShard) (Object) source)::clearRenderState);
    }

    static RenderType of(RenderType source) {
        // Passing in a wrapper returns it unchanged, so repeated calls never nest layers.
        if (source instanceof SmoothMeshLayer) {
            return source;
        }
        RenderType layer = CACHE.get(source);
        if (layer != null) {
            return layer;
        }
        // At 512 entries the least recently used source is evicted before the new wrapper is
        // added.
        if (CACHE.size() >= 512) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        layer = new SmoothMeshLayer(source);
        CACHE.put(source, layer);
        return layer;
    }

    static void clear() {
        CACHE.clear();
    }
}
