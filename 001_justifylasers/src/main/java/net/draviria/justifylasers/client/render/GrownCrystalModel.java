package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * A cluster of grown crystal, one model per part id (textured from the part's own atlas). Grown
 * crystal shines by itself, so it is drawn full bright.
 */
final class GrownCrystalModel {
    private static final Map<String, OpticalComponentMesh> MESHES = new HashMap<>();

    static void render(String partId, ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers,
                       int overlay) {
        MESHES.computeIfAbsent(partId, GrownCrystalModel::cluster)
                .render(matrices, consumers, 0xF000F0, 0xFFFFFF, false, false);
    }

    private static OpticalComponentMesh cluster(String partId) {
        var cluster = new OpticalComponentMesh.Builder(partId);
        cluster.bevel("crystal", 6, 0, 6, 10, 13, 10, 1.5);
        cluster.bevel("crystal", 2.5, 0, 7, 5.5, 8, 10, 1);
        cluster.bevel("crystal", 10, 0, 4, 13, 6, 7, 1);
        return cluster.build();
    }

    private GrownCrystalModel() {
    }
}
