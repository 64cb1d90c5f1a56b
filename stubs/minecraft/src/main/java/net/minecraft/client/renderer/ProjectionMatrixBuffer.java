// Stand-in for Minecraft's net.minecraft.client.renderer.ProjectionMatrixBuffer: the projection matrix in an in-memory uniform buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Matrix4f;

public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String label) {
        this.buffer = RenderSystem.getDevice().createBuffer(() -> label, 136, 64L);
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        GpuBufferSlice slice = buffer.slice();
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            Std140Builder.intoBuffer(view.data()).putMat4f(projection);
        }
        return slice;
    }

    @Override
    public void close() {
        buffer.close();
    }
}
