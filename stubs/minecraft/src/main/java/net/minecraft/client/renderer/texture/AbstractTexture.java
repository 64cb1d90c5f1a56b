// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: holds a texture, its view and sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler;

    public GpuTexture getTexture() {
        // Returns null until a texture is set, whereas Minecraft's getTexture throws
        // IllegalStateException.
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    @Override
    public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
        textureView = null;
        texture = null;
    }
}
