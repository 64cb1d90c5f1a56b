// Stand-in for Minecraft's com.mojang.blaze3d.systems.GpuDevice: creates buffers and textures in memory; no GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public final class GpuDevice {
    /**
     * Fixed values: a real device reports its own depth range and uniform offset alignment from
     * the driver.
     */
    private final DeviceInfo info = new DeviceInfo(false, new Limits(256));

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /**
     * The label and usage are ignored here.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GlBuffer(usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GlBuffer(usage, data.remaining());
        buffer.slice().write(data);
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return new GlTexture(usage, label == null ? null : label.get(), format, width, height, depthOrLayers,
                mipLevels, 0, this);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public record DeviceInfo(boolean isZZeroToOne, Limits limits) {
    }

    public record Limits(int minUniformOffsetAlignment) {
    }
}
