/*
 * Wraps an existing render type so that its texture uses linear filtering only while that type is
 * drawn, restoring non-linear sampling afterwards. Wrapped types are cached per pair of layer and
 * texture in an access-ordered map, which lets of() evict the entry used least recently once 128
 * are held.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Wraps a render type so its texture is sampled with linear filtering while it is drawn. */
final class FilteredMeshLayer extends RenderType {
    private record Key(RenderType layer, ResourceLocation texture) {}

    /**
     * The access order flag makes get() move an entry to the end, so the first key in iteration is
     * always the one used least recently.
     */
    private static final Map<Key, RenderType> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    private FilteredMeshLayer(RenderType layer, ResourceLocation texture) {
        // The wrapper keeps the inner layer's vertex format and mode, with a 2048-byte buffer, no
        // crumbling, and sorting on upload.
        super("justify_filtered_mesh", layer.format(), layer.mode(), 2048, false, true,
                () -> {
                    // The inner state is set up before the filter is changed, and cleared only
                    // after it is reset, so the inner layer's own texture binding is in place both
                    // times.
                    layer.setupRenderState();
                    filter(texture, true);
                },
                () -> {
                    filter(texture, false);
                    layer.clearRenderState();
                });
    }

    private static void filter(ResourceLocation texture, boolean linear) {
        // The active texture unit is switched to 0 for the change and then put back, so callers
        // using other units are left as they were.
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        try {
            Minecraft.getInstance().getTextureManager().getTexture(texture).setFilter(linear, false);
        } finally {
            RenderSystem.activeTexture(unit);
        }
    }

    static RenderType of(RenderType layer, ResourceLocation texture) {
        Key key = new Key(layer, texture);
        RenderType existing = CACHE.get(key);
        if (existing != null) return existing;
        // At the 128-entry limit, the entry used least recently is dropped before the new one is
        // added.
        if (CACHE.size() >= 128) CACHE.remove(CACHE.keySet().iterator().next());
        RenderType created = new FilteredMeshLayer(layer, texture);
        CACHE.put(key, created);
        return created;
    }

    static void clear() { CACHE.clear(); }
}
