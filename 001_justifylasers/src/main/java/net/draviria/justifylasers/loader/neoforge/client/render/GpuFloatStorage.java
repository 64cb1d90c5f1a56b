/*
 * Hands out float arrays as aligned slices of a mappable ring buffer. When the ring is too small,
 * it is retired and a larger one is created, because slices already returned this frame still
 * point into the old ring. endFrame must be called once per frame after those slices are used: it
 * resets the write offset, rotates the ring and closes the retired ones.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MappableRingBuffer;

/**
 * Per-frame float storage backed by a mappable ring buffer. Buffers outgrown
 * during a frame are kept until {@link #endFrame()}.
 */
final class GpuFloatStorage implements AutoCloseable {
    private final String label;
    private final int alignment;
    private final List<MappableRingBuffer> retired = new ArrayList<>();
    private MappableRingBuffer ring;
    private int next;

    GpuFloatStorage(String label) {
        this.label = label;
        // Offsets are aligned to at least 256 bytes.
        alignment = Math.max(256, RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment());
        ring = create(64 * 1024);
    }

    private MappableRingBuffer create(int size) {
        return new MappableRingBuffer(() -> label, 258, size);
    }

    GpuBufferSlice write(float[] values) {
        // multiplyExact throws on overflow, and an empty array is rejected.
        int size = Math.multiplyExact(values.length, Float.BYTES);
        if (size == 0) {
            throw new IllegalArgumentException("Empty bone palette");
        }
        // Rounds next up to the alignment: with next 300 and alignment 256 this gives 512, while
        // next 0 stays 0.
        int offset = (next + alignment - 1) / alignment * alignment;
        if (offset + size > ring.size()) {
            // Already-issued slices reference the old buffer; retain it until
            // the frame ends.
            retired.add(ring);
            // The new ring at least doubles and fits the write: a 65536-byte ring with a
            // 100000-byte write gives highestOneBit(99999)*2 = 131072. A fresh ring starts writing
            // at 0.
            ring = create(Math.max(ring.size() * 2, Integer.highestOneBit(size - 1) * 2));
            offset = 0;
        }
        GpuBufferSlice slice = ring.currentBuffer().slice(offset, size);
        try (GpuBufferSlice.MappedView mapped = slice.map(false, true)) {
            mapped.data().order(ByteOrder.nativeOrder()).asFloatBuffer().put(values);
        }
        // The next write aligns from the end of this one.
        next = offset + size;
        return slice;
    }

    void endFrame() {
        next = 0;
        ring.rotate();
        retired.forEach(MappableRingBuffer::close);
        retired.clear();
    }

    long residentBytes() {
        // The current ring plus all retired rings, counted three times.
        return 3L * (ring.size() + retired.stream().mapToLong(MappableRingBuffer::size).sum());
    }

    @Override
    public void close() {
        ring.close();
        retired.forEach(MappableRingBuffer::close);
        retired.clear();
    }
}
