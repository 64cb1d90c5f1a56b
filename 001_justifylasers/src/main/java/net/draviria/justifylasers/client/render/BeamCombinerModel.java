/*
 * Builds one combiner mesh when the class loads, which LaserMirrorModel.facings turns into a mesh
 * per direction. Render then draws the matching mesh through LaserMirrorModel.draw.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.core.Direction;

/** A housing with its output port on the front. */
final class BeamCombinerModel {
    private static final Map<Direction, OpticalComponentMesh> MESHES =
            LaserMirrorModel.facings("beam_combiner", combiner());

    static void render(LaserOpticBlockEntity entity, PoseStack matrices, ModelDrawSource consumers, int light) {
        LaserMirrorModel.draw(MESHES, entity, matrices, consumers, light);
    }

    private static OpticalComponentMesh combiner() {
        var combiner = new OpticalComponentMesh.Builder("beam_combiner");
        combiner.solid("housing", -5, -5, -3, 5, 5, 5);
        // The port runs from z -5 to -3, so it ends where the housing begins.
        combiner.box("port", false, -2, -2, -5, 2, 2, -3);
        return combiner.build();
    }

    private BeamCombinerModel() {
    }
}
