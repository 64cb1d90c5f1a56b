/*
 * Returns the armor-foil vertex consumer through ItemRenderer's getArmorFoilBuffer, so callers get
 * a glint or plain buffer from one static entry point.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;

public final class ArmorRenderVersion {
    public static VertexConsumer consumer(MultiBufferSource provider, RenderType layer, boolean glint) {
        return ItemRenderer.getArmorFoilBuffer(provider, layer, glint);
    }

    /**
     * Holds no state; the private constructor blocks instances.
     */
    private ArmorRenderVersion() {}
}
