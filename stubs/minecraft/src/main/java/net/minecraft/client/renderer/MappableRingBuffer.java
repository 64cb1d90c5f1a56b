// Stand-in for Minecraft's net.minecraft.client.renderer.MappableRingBuffer: three same-sized buffers used in turn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;

public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer[] buffers = new GpuBuffer[3];
    private final int size;
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        this.size = size;
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = RenderSystem.getDevice().createBuffer(label, usage, size);
        }
    }

    public int size() {
        return size;
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    /**
     * Turns without fences; Minecraft fences each buffer so that reusing it waits for the GPU.
     */
    public void rotate() {
        current = (current + 1) % buffers.length;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) buffer.close();
    }
}
