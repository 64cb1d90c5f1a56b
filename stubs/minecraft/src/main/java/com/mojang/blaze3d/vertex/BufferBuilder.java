// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: packs vertices into bytes by the format's layout.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder storage;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int start;
    private int vertex = -1;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder storage, PrimitiveTopology topology, VertexFormat format) {
        this.storage = storage;
        this.topology = topology;
        this.format = format;
        this.start = storage.buffer().position();
    }

    private ByteBuffer at(String element) {
        int offset = format.getOffset(element);
        // Before any addVertex the setters write nothing here, where Minecraft throws; setting an
        // element twice overwrites it here, where Minecraft keeps the first value.
        if (vertex < 0 || offset < 0) return null;
        return storage.buffer().position(vertex + offset);
    }

    private void restore() {
        storage.buffer().position(vertex + format.getVertexSize());
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building");
        // Starts a new vertex without Minecraft's check that the previous one got every element of
        // the format.
        vertex = storage.reserve(format.getVertexSize());
        vertices++;
        ByteBuffer out = at("Position");
        if (out != null) out.putFloat(x).putFloat(y).putFloat(z);
        restore();
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        ByteBuffer out = at("Color");
        if (out != null) out.put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha);
        if (vertex >= 0) restore();
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        ByteBuffer out = at("UV0");
        if (out != null) out.putFloat(u).putFloat(v);
        if (vertex >= 0) restore();
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts("UV1", u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts("UV2", u, v);
    }

    private VertexConsumer shorts(String element, int u, int v) {
        ByteBuffer out = at(element);
        if (out != null) out.putShort((short) u).putShort((short) v);
        if (vertex >= 0) restore();
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        ByteBuffer out = at("Normal");
        // Unlike Minecraft, there is no clamp to [-1, 1] here: 1.5 gives 190.5, which casts to the
        // byte -66.
        if (out != null) out.put((byte) (x * 127f)).put((byte) (y * 127f)).put((byte) (z * 127f));
        if (vertex >= 0) restore();
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        ByteBuffer out = at("LineWidth");
        if (out != null) out.putFloat(width);
        if (vertex >= 0) restore();
        return this;
    }

    /** The mesh built so far, or null when no vertex was added. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building");
        building = false;
        if (vertices == 0) return null;
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(storage.copy(start), new MeshData.DrawState(format, vertices, indices, topology, IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
