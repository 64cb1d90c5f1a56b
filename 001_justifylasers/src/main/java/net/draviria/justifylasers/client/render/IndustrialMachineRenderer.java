/*
 * Draws industrial machines in item form: the first render of a machine kind builds its
 * casing-and-panel mesh under the kind's id, and later renders of that kind reuse it with the
 * given light and a white tint.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.block.entity.IndustrialMachineBlockEntity;

/** Industrial machines in item form: a full casing with the machine's front panel. */
final class IndustrialMachineRenderer {
    private static final Map<String, OpticalComponentMesh> MESHES = new HashMap<>();

    static void renderItem(IndustrialMachineBlockEntity.Kind kind, PoseStack matrices, ModelDrawSource consumers,
                           int light, int overlay) {
        MESHES.computeIfAbsent(kind.id(), IndustrialMachineRenderer::machine)
                .render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    private static OpticalComponentMesh machine(String id) {
        var machine = new OpticalComponentMesh.Builder(id);
        machine.solid("casing", 0, 0, 0, 16, 16, 16);
        // The panel lies at z = -0.05, just outside the casing's z = 0 face, so the two surfaces
        // do not coincide.
        machine.panel("front", false, 3, 3, 13, 13, -0.05);
        return machine.build();
    }

    private IndustrialMachineRenderer() {
    }
}
