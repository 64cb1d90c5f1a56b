// Stand-in for Minecraft's com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator: projects a decal texture onto geometry by its facing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SheetedDecalTextureGenerator implements VertexConsumer {
    private final VertexConsumer out;
    private final Matrix4f cameraInverse;
    private final float scale;
    private final Vector3f position = new Vector3f();

    public SheetedDecalTextureGenerator(VertexConsumer out, PoseStack.Pose cameraPose, float scale) {
        this.out = out;
        this.cameraInverse = new Matrix4f(cameraPose.pose()).invert();
        this.scale = scale;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        position.set(x, y, z);
        out.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        out.setColor(-1);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        out.setColor(-1);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        out.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        out.setUv2(u, v);
        return this;
    }

    /** Picks the decal's UV from the world position, on the plane the normal faces most. */
    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        out.setNormal(x, y, z);
        Vector3f world = cameraInverse.transformPosition(position, new Vector3f());
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        float az = Math.abs(z);
        // Minecraft first maps the normal back through the camera's inverse normal matrix and
        // rotates the position by the nearest direction, sign included; here the raw normal's
        // largest component picks a fixed axis pair.
        if (ay >= ax && ay >= az) out.setUv(world.x * scale, world.z * scale);
        else if (ax >= az) out.setUv(world.z * scale, -world.y * scale);
        else out.setUv(world.x * scale, -world.y * scale);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        out.setLineWidth(width);
        return this;
    }
}
