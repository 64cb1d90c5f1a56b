/*
 * Draws a laser module by building its mesh from a casing and a face panel the first time a part
 * id is seen, caching it, and drawing the cached mesh untinted on later calls.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** A laser module: a casing with its face panel at the front, one model per part id. */
final class LaserModuleModel {
    /**
     * Filled lazily by render, with one mesh per distinct part id.
     */
    private static final Map<String, OpticalComponentMesh> MESHES = new HashMap<>();

    static void render(String partId, ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers,
                       int light, int overlay) {
        MESHES.computeIfAbsent(partId, LaserModuleModel::module)
                .render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    private static OpticalComponentMesh module(String partId) {
        var module = new OpticalComponentMesh.Builder(partId);
        module.solid("casing", 3, 0, 3, 13, 8, 13);
        // The panel's depth of 2.9 sits a tenth of a sixteenth in front of the casing's front at
        // 3, so the two surfaces do not fight for depth.
        module.panel("face", false, 4, 1, 12, 7, 2.9);
        return module.build();
    }

    private LaserModuleModel() {
    }
}
