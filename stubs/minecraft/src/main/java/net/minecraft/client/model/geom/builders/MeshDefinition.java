// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition: only the members the program calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
