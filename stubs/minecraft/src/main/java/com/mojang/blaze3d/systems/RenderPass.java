// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderPass: accepts a pass's pipeline, bindings and draws; draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice vertices) {
    }

    public void setIndexBuffer(GpuBuffer indices, IndexType type) {
    }

    /**
     * Draws nothing, unlike Minecraft's render pass, which issues the indexed draw to the GPU.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
    }

    @Override
    public void close() {
    }
}
