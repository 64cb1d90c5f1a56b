/*
 * Renders gel blobs with a bare EntityRenderState and no shadow. It reports a fixed repulsion-gel
 * texture from the justify_portal_gun namespace.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

public final class GelBlobRenderer extends EntityRenderer<GelBlobEntity, EntityRenderState> {

    @Override public EntityRenderState createRenderState() { return new EntityRenderState(); }

    public GelBlobRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A shadow radius of 0 means no shadow is drawn under the blob.
        shadowRadius = 0.0F;
    }

    public Identifier getTexture(GelBlobEntity entity) {
        // Every blob gets the same texture, whatever its state.
        return GameVersion.id("justify_portal_gun", "textures/block/gel_repulsion.png");
    }
}
