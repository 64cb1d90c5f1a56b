// Stand-in for Minecraft's com.mojang.blaze3d.opengl.GlTexture: a texture record with a GL id and no GL object.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    public GlTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels, int id, Object owner) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
    }
}
