// Stand-in for Minecraft's com.mojang.blaze3d.systems.CommandEncoder: buffer writes land in memory, the rest does nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public final class CommandEncoder {
    public void writeToBuffer(GpuBufferSlice target, ByteBuffer data) {
        target.write(data);
    }

    /**
     * The pixels are dropped, as textures here hold none; Minecraft's encoder uploads them to the
     * texture.
     */
    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, int mip, int depth, int x, int y, int width,
            int height) {
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }
}
