package net.draviria.justifylasers.client.render;

import net.minecraft.client.renderer.rendertype.RenderType;

final class GelCoatingRenderLayer {
    /** Wraps the source layer in the gel surface program's material. */
    static RenderType of(RenderType source) {
        // The gel program supplies the material, keyed to the source layer.
        return GelCoatingRenderer.surfaceProgram().geometryMaterial(source);
    }

    private GelCoatingRenderLayer() { }
}
