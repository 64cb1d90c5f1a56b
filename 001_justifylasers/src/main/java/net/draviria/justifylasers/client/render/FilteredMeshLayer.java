/*
 * Returns one RenderType for each source-layer and texture pair. It builds the type with
 * MaterialVariants.filtered on the first request and hands back the cached one afterwards. clear
 * drops every entry.
 */
package net.draviria.justifylasers.client.render;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Caches filtered render-type variants per source layer and texture,
 * evicting the least recently used entry once 128 are held.
 */
final class FilteredMeshLayer {

    private record Key(RenderType layer, Identifier texture) {
    }

    /**
     * The access-order flag makes the first key in iteration the one touched longest ago, which is
     * the one removed when the cache is full.
     */
    private static final Map<Key, RenderType> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    static RenderType of(RenderType source, Identifier texture) {
        Key key = new Key(source, texture);
        RenderType layer = CACHE.get(key);
        if (layer != null) {
            return layer;
        }
        // Removes before inserting, so at 128 entries one is dropped and one added, and the size
        // never passes 128.
        if (CACHE.size() >= 128) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        layer = MaterialVariants.filtered(source, texture);
        CACHE.put(key, layer);
        return layer;
    }

    static void clear() {
        CACHE.clear();
    }

    private FilteredMeshLayer() {
    }
}
