/*
 * Wraps the vanilla armor foil buffer lookup so callers get an armor vertex consumer in one call.
 */
package net.draviria.justifylasers.loader.forge.platform;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;

/**
 * Picks the glint-aware armor foil consumer.
 */
public final class ArmorRenderVersion {
    /**
     * withFoil decides whether the enchantment glint is drawn over the given layer.
     */
    public static VertexConsumer consumer(
            MultiBufferSource buffers, RenderType layer, boolean withFoil) {
        return ItemRenderer.getArmorFoilBuffer(buffers, layer, withFoil);
    }

    private ArmorRenderVersion() {}
}
