/*
 * Builds one splitter mesh when the class loads and keeps a copy per facing from
 * LaserMirrorModel.facings. Render passes that map and the entity to LaserMirrorModel.draw.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** A glass pane set diagonally between two frame plates. */
final class BeamSplitterModel {
    private static final Map<Direction, OpticalComponentMesh> MESHES =
            LaserMirrorModel.facings("beam_splitter", splitter());

    static void render(LaserOpticBlockEntity entity, PoseStack matrices, ModelDrawSource consumers, int light) {
        LaserMirrorModel.draw(MESHES, entity, matrices, consumers, light);
    }

    private static OpticalComponentMesh splitter() {
        var splitter = new OpticalComponentMesh.Builder("beam_splitter");
        // The bottom plate spans y -6 to -5 and the top plate spans y 5 to 6.
        splitter.solid("frame", -6, -6, -6, 6, -5, 6);
        splitter.solid("frame", -6, 5, -6, 6, 6, 6);
        // The quad rises from y -5 to 5, meeting both plates' inner faces, and runs corner to
        // corner from x,z -5 to 5, giving the diagonal.
        splitter.surface("glass", false, new Vec3(-5, -5, -5), new Vec3(-5, 5, -5), new Vec3(5, 5, 5),
                new Vec3(5, -5, 5), 150);
        return splitter.build();
    }

    private BeamSplitterModel() {
    }
}
