/*
 * Renders a gel blob entity with a plain render state, no shadow, and a fixed repulsion gel
 * texture from the justify_portal_gun namespace.
 */
package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

public final class GelBlobRenderer extends EntityRenderer<GelBlobEntity, EntityRenderState> {
    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    public GelBlobRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no shadow is drawn under the blob.
        shadowRadius = 0.0F;
    }

    /**
     * Returns the same texture for every entity.
     */
    public Identifier getTexture(GelBlobEntity entity) {
        return GameVersion.id("justify_portal_gun", "textures/block/gel_repulsion.png");
    }
}
