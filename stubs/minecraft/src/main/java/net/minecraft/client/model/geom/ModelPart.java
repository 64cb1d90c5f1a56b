// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a posed tree of boxes that emits real box geometry.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Vector3f;

/**
 * Unlike Minecraft's ModelPart, this stub has no visible or skipDraw flag, no stored initial pose
 * to reset to, and no mirrored boxes, so render always draws every box of a part and of all its
 * children.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay) {
        render(pose, out, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        pose.pushPose();
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
        for (Cube cube : cubes) cube.emit(pose.last(), out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** A box in pixel units with box-mapped texture coordinates. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float u, float v,
            float textureWidth, float textureHeight) {
        private static final int[][] FACES = {
                {0, 4, 5, 1, 0, -1, 0}, {3, 7, 6, 2, 0, 1, 0}, {1, 5, 7, 3, 0, 0, -1},
                {2, 6, 4, 0, 0, 0, 1}, {0, 1, 3, 2, -1, 0, 0}, {5, 4, 6, 7, 1, 0, 0}};

        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float w = maxX - minX;
            float h = maxY - minY;
            float d = maxZ - minZ;
            // Face order: down, up, north, south, west, east; each with its box-mapped UV rectangle.
            float[][] uv = {
                    {u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + w + w, v + d},
                    {u + d, v + d, u + d + w, v + d + h}, {u + d + w + d, v + d, u + d + w + d + w, v + d + h},
                    {u, v + d, u + d, v + d + h}, {u + d + w, v + d, u + d + w + d, v + d + h}};
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) {
                corners[i] = new float[]{((i & 1) == 0 ? minX : maxX) / 16.0F, ((i & 2) == 0 ? minY : maxY) / 16.0F,
                        ((i & 4) == 0 ? minZ : maxZ) / 16.0F};
            }
            float[][] corner = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (int f = 0; f < 6; f++) {
                Vector3f normal = pose.transformNormal(FACES[f][4], FACES[f][5], FACES[f][6], new Vector3f());
                for (int k = 0; k < 4; k++) {
                    float[] p = corners[FACES[f][k]];
                    float fu = uv[f][corner[k][0] == 0 ? 0 : 2] / textureWidth;
                    float fv = uv[f][corner[k][1] == 0 ? 1 : 3] / textureHeight;
                    out.addVertex(pose, p[0], p[1], p[2]).setColor(color).setUv(fu, fv).setOverlay(overlay)
                            .setLight(light).setNormal(normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
