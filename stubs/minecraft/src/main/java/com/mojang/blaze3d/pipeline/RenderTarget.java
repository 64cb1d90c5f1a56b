// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: colour and depth textures held in memory.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    protected final String label;
    private final GpuFormat format;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat format) {
        this.label = label;
        this.useDepth = useDepth;
        this.format = format;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / Color", 15, format, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth", 15, GpuFormat.D32_FLOAT, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTextureView.close();
            colorTexture.close();
            colorTexture = null;
            colorTextureView = null;
        }
        if (depthTexture != null) {
            depthTextureView.close();
            depthTexture.close();
            depthTexture = null;
            depthTextureView = null;
        }
    }

    /**
     * Does nothing here, so no depth is copied; Minecraft's RenderTarget copies the other target's
     * depth texture into this one.
     */
    public void copyDepthFrom(RenderTarget other) {
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
