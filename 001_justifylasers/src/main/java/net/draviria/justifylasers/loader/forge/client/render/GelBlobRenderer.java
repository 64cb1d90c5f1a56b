/*
 * Entity renderer for gel blobs that turns off the shadow and reports the same repulsion-gel
 * texture for every entity.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class GelBlobRenderer extends EntityRenderer<GelBlobEntity> {
    public GelBlobRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no shadow is drawn under the blob.
        shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(GelBlobEntity entity) {
        return GameVersion.id("justify_portal_gun", "textures/block/gel_repulsion.png");
    }
}
