// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTexture: the texture's description, no pixels on a GPU.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public abstract class GpuTexture implements AutoCloseable {
    private final int usage;
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;

    protected GpuTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag; Minecraft's GlTexture deletes its OpenGL texture when closed.
        closed = true;
    }
}
