// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder: a growing heap byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Reserves bytes at the end and returns their offset. */
    int reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        int offset = buffer.position();
        buffer.position(offset + bytes);
        return offset;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** Copies out the bytes written from the given offset on. */
    ByteBuffer copy(int from) {
        ByteBuffer out = ByteBuffer.allocate(buffer.position() - from).order(ByteOrder.nativeOrder());
        out.put(buffer.duplicate().flip().position(from)).flip();
        return out;
    }

    public void clear() {
        buffer.clear();
    }

    @Override
    public void close() {
        buffer.clear();
    }
}
