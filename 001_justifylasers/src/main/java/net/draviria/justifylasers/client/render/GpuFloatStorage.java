/*
 * Writes float arrays into aligned slices of a mappable GPU ring buffer and switches to a larger
 * ring when the current one is full. `write` advances `next` within a frame; `endFrame` resets it,
 * rotates the ring and closes rings retired during that frame, so it must run once per frame after
 * the slices have been drawn.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MappableRingBuffer;

final class GpuFloatStorage implements AutoCloseable {
	private final String label;
	/**
	 * Slice offsets are aligned to at least 256 bytes, or to the device's larger uniform
	 * alignment.
	 */
	private final int alignment;
	private final List<MappableRingBuffer> retired = new ArrayList<>();
	private MappableRingBuffer ring;
	private int next;

	GpuFloatStorage(String label) {
		this.label = label;
		this.alignment = Math.max(256, RenderSystem.getDevice().getDeviceInfo()
				.limits().minUniformOffsetAlignment());
		this.ring = create(64 * 1024);
	}

	private MappableRingBuffer create(int size) {
		return new MappableRingBuffer(() -> this.label, 258, size);
	}

	/**
	 * Copies the values into the next aligned slice of the current ring,
	 * moving to a larger ring when the current one is full.
	 */
	GpuBufferSlice write(float[] values) {
		int size = Math.multiplyExact(values.length, Float.BYTES);
		if (size == 0) throw new IllegalArgumentException("Empty bone palette");
		// Rounds the offset up to the alignment, so next=100 with alignment 256 gives 256.
		int offset = (next + alignment - 1) / alignment * alignment;
		if (offset + size > ring.size()) {
			this.retired.add(ring);
			// The new ring is at least double the old one and large enough for the slice; size 300
			// gives `highestOneBit(299) * 2 = 512`.
			this.ring = create(Math.max(ring.size() * 2, Integer.highestOneBit(size - 1) * 2));
			offset = 0;
		}
		GpuBufferSlice slice = ring.currentBuffer().slice(offset, size);
		try (GpuBufferSlice.MappedView mapped = slice.map(false, true)) {
			mapped.data().order(ByteOrder.nativeOrder()).asFloatBuffer().put(values);
		}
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
		return 3L * (ring.size() + retired.stream().mapToLong(MappableRingBuffer::size).sum());
	}

	@Override
	public void close() {
		ring.close();
		retired.forEach(MappableRingBuffer::close);
		retired.clear();
	}
}
