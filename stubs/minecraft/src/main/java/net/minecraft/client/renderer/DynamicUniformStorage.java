// Stand-in for Minecraft's net.minecraft.client.renderer.DynamicUniformStorage: packs uniform blocks into in-memory ring buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DynamicUniformStorage<T extends DynamicUniformStorage.DynamicUniform> implements AutoCloseable {
    /**
     * Fixed at 256 bytes in this stub; Minecraft rounds each block up to the device's uniform
     * offset alignment.
     */
    private static final int ALIGNMENT = 256;
    private final String label;
    private final int blockSize;
    private final List<MappableRingBuffer> retired = new ArrayList<>();
    private MappableRingBuffer ring;
    private int capacity;
    private int next;

    public DynamicUniformStorage(String label, int uniformSize, int initialCapacity) {
        this.label = label;
        this.blockSize = (uniformSize + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
        this.capacity = Math.max(1, initialCapacity);
        this.ring = new MappableRingBuffer(() -> label, 128, blockSize * capacity);
    }

    public GpuBufferSlice writeUniform(T value) {
        if (next == capacity) {
            retired.add(ring);
            capacity *= 2;
            ring = new MappableRingBuffer(() -> label, 128, blockSize * capacity);
            next = 0;
        }
        GpuBufferSlice slice = ring.currentBuffer().slice((long) next * blockSize, blockSize);
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            value.write(view.data());
        }
        next++;
        return slice;
    }

    public void endFrame() {
        next = 0;
        ring.rotate();
        retired.forEach(MappableRingBuffer::close);
        retired.clear();
    }

    @Override
    public void close() {
        ring.close();
        retired.forEach(MappableRingBuffer::close);
        retired.clear();
    }

    public interface DynamicUniform {
        void write(ByteBuffer output);
    }
}
