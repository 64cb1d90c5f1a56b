package net.draviria.justifylasers.platform;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Consumer;

import net.draviria.justifylasers.client.render.GpuMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client drawing calls that differ between game versions, in the form the renderers use them for
 * this one. Vertices here end by themselves, and a normal is given in model space and turned by
 * the pose's normal matrix.
 */
public final class RenderVersion {
    /**
     * The storage of every quad builder, kept for the game's life as its tesselator keeps its own:
     * each caller builds and closes its mesh before the next builder begins.
     */
    private static final ByteBufferBuilder QUADS = new ByteBufferBuilder(1536);

    /** A new quad builder on the shared storage, cleared of what an unfinished builder left. */
    public static BufferBuilder beginQuads(VertexFormat format) {
        QUADS.clear();
        return new BufferBuilder(QUADS, PrimitiveTopology.QUADS, format);
    }

    /** Draws a built mesh once with the render type's material; a null (empty) mesh draws nothing. */
    public static void draw(MeshData mesh, RenderType type) {
        if (mesh == null) return;
        try (mesh; GpuMesh uploaded = GpuMesh.upload(mesh)) {
            uploaded.draw(type.prepare(), pass -> {});
        }
    }

    /** Bakes geometry once into a mesh kept on the GPU. */
    public static GpuMesh staticMesh(VertexFormat format, PrimitiveTopology topology, Consumer<VertexConsumer> bake) {
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(4096)) {
            BufferBuilder builder = new BufferBuilder(bytes, topology, format);
            bake.accept(builder);
            try (MeshData data = builder.buildOrThrow()) {
                return GpuMesh.upload(data);
            }
        }
    }

    /** Nothing to do: a vertex is complete once its last element is set. */
    public static void endVertex(VertexConsumer vertex) {
    }

    public static VertexConsumer normal(VertexConsumer vertex, Matrix3f normalMatrix, float x, float y, float z) {
        Vector3f normal = normalMatrix.transform(new Vector3f(x, y, z)).normalize();
        return vertex.setNormal(normal.x, normal.y, normal.z);
    }

    /** One entity-format vertex; color is ARGB and the normal is already in view space. */
    public static void entityVertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int color,
            float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        consumer.addVertex(pose, x, y, z)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(normalX, normalY, normalZ);
    }

    /** color is RGB; alpha is 0 to 255. */
    public static void positionColorVertex(BufferBuilder builder, float x, float y, float z, int color, int alpha) {
        builder.addVertex(x, y, z).setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
    }

    /** Replaces the model-view matrix until the matching popModelView. */
    public static void pushModelView(Matrix4f view) {
        RenderSystem.getModelViewStack().pushMatrix().set(view);
    }

    public static void popModelView() {
        RenderSystem.getModelViewStack().popMatrix();
    }

    /** The partial tick of the frame being drawn; 0 to 1. */
    public static float tickDelta(Minecraft client) {
        return client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    private RenderVersion() {
    }
}
