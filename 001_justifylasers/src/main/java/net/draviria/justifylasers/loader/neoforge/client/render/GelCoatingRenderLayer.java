/*
 * Maps a render type to its gel-coated form through the gel surface program's geometryMaterial.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.minecraft.client.renderer.rendertype.RenderType;

final class GelCoatingRenderLayer {
    static RenderType of(RenderType source) {
        return GelCoatingRenderer.surfaceProgram().geometryMaterial(source);
    }

    private GelCoatingRenderLayer() { }
}
