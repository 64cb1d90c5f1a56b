// Stand-in for Minecraft's com.mojang.blaze3d.buffers.GpuBuffer: a sized buffer whose contents live in memory.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/**
 * Heap memory stands in for the GPU buffer, so mapping never reaches a device; Minecraft's
 * GlBuffer owns an OpenGL buffer object.
 */
public abstract class GpuBuffer implements AutoCloseable {
    private final long size;
    private ByteBuffer contents;
    private boolean closed;

    /**
     * The usage flags are dropped here, while Minecraft's GpuBuffer keeps them.
     */
    protected GpuBuffer(int usage, long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer of " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    ByteBuffer contents() {
        if (contents == null) contents = ByteBuffer.allocate(Math.toIntExact(size));
        return contents;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        contents = null;
    }
}
