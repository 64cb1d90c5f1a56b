// Stand-in for Minecraft's com.mojang.blaze3d.buffers.GpuBufferSlice: only the members the program calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(boolean read, boolean write) {
        ByteBuffer all = buffer.contents().duplicate();
        all.position((int) offset).limit((int) (offset + length));
        return new MappedView(all.slice());
    }

    public void write(ByteBuffer data) {
        try (MappedView view = map(false, true)) {
            view.data().put(data.duplicate());
        }
    }

    /**
     * Closing does nothing here, where Minecraft's mapped view unmaps the buffer.
     */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
