// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: the vertex setters, with the pose and packed-value helpers.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >>> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >>> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3fc normal) {
        return setNormal(pose, normal.x(), normal.y(), normal.z());
    }

    /** Emits the quad's four vertices through the pose, coloured, lit and overlaid by the instance. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f normal = pose.transformNormal(quad.direction().getStepX(), quad.direction().getStepY(),
                quad.direction().getStepZ(), new Vector3f());
        for (int i = 0; i < 4; i++) {
            Vector3fc position = quad.position(i);
            addVertex(pose, position.x(), position.y(), position.z())
                    .setColor(instance.color())
                    .setUv(quad.u(i), quad.v(i))
                    .setOverlay(instance.overlayCoords())
                    .setLight(instance.lightCoords())
                    .setNormal(normal.x, normal.y, normal.z);
        }
    }
}
