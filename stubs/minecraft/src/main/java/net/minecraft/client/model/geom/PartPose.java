// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose: a part's offset, rotation and scale.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale,
        float zScale) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0, 1, 1, 1);
}
