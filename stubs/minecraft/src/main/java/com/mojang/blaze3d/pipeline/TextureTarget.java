// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.TextureTarget: only the members the program calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth, format);
        resize(width, height);
    }
}
