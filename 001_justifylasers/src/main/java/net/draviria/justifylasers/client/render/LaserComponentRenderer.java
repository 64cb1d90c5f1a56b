/*
 * Draws crafting component items: the first render of each component name builds its
 * board-and-part mesh under that name, and later renders of the same name reuse the cached mesh.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** Crafting components: a flat board with a part on top, one model per component name. */
final class LaserComponentRenderer {
    private static final Map<String, OpticalComponentMesh> MESHES = new HashMap<>();

    static void render(String component, ItemDisplayContext context, PoseStack matrices,
                       ModelDrawSource consumers, int light) {
        MESHES.computeIfAbsent(component, LaserComponentRenderer::component)
                .render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    private static OpticalComponentMesh component(String component) {
        var mesh = new OpticalComponentMesh.Builder(component);
        mesh.solid("board", 2, 0, 2, 14, 1, 14);
        // The part starts at y = 1, the board's top, and its 5 to 11 footprint sits centred inside
        // the board's 2 to 14.
        mesh.solid("part", 5, 1, 5, 11, 4, 11);
        return mesh.build();
    }

    private LaserComponentRenderer() {
    }
}
