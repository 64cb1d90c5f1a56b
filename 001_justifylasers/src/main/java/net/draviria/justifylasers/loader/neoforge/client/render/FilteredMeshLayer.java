/*
 * Caches the render types that MaterialVariants.filtered produces for each pair of source render
 * type and texture, keyed by a record that compares both. The cache holds at most 128 entries and
 * evicts the least recently used one; clear empties it.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

final class FilteredMeshLayer {
    private record Key(RenderType layer, Identifier texture) {}

    /**
     * true selects access order, so each successful get moves its key to the end.
     */
    private static final Map<Key, RenderType> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    static RenderType of(RenderType source, Identifier texture) {
        Key key = new Key(source, texture);
        RenderType layer = CACHE.get(key);
        if (layer != null) {
            return layer;
        }
        // Evicting before insertion keeps the size at 128 or fewer: at 128 entries one is removed
        // and then one is added.
        if (CACHE.size() >= 128) {
            // Access-ordered map: the first key is the least recently used
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        layer = MaterialVariants.filtered(source, texture);
        CACHE.put(key, layer);
        return layer;
    }

    static void clear() {
        CACHE.clear();
    }

    private FilteredMeshLayer() {}
}
