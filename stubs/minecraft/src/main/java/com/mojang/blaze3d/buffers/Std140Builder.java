// Stand-in for Minecraft's com.mojang.blaze3d.buffers.Std140Builder: writes values with std140 alignment.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private Std140Builder align(int alignment) {
        int offset = buffer.position() - start;
        buffer.position(start + (offset + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec4(Vector4fc value) {
        return putVec4(value.x(), value.y(), value.z(), value.w());
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16).buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    public Std140Builder putMat4f(Matrix4fc value) {
        align(16);
        for (float element : value.get(new float[16])) buffer.putFloat(element);
        return this;
    }
}
