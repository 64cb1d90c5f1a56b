/*
 * Builds one housing-and-lens mesh at class load, expands it into meshes keyed by Direction, and
 * hands that map with the block entity to LaserMirrorModel's shared draw.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.core.Direction;

/** A housing with its receiving lens on the front. */
final class EnergyReceiverModel {
    private static final Map<Direction, OpticalComponentMesh> MESHES =
            LaserMirrorModel.facings("energy_receiver", receiver());

    static void render(LaserOpticBlockEntity entity, PoseStack matrices, ModelDrawSource consumers, int light) {
        LaserMirrorModel.draw(MESHES, entity, matrices, consumers, light);
    }

    private static OpticalComponentMesh receiver() {
        var receiver = new OpticalComponentMesh.Builder("energy_receiver");
        receiver.solid("housing", -6, -6, -2, 6, 6, 6);
        // The lens sits at z = -2.1, just in front of the housing's z = -2 face, so the two
        // surfaces do not coincide.
        receiver.panel("lens", false, -4, -4, 4, 4, -2.1);
        return receiver.build();
    }

    private EnergyReceiverModel() {
    }
}
