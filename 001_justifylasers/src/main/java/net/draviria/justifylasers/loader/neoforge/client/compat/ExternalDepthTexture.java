/*
 * Wraps a depth texture owned elsewhere in a cached GPU texture view, and builds a new view only
 * when the texture id or size changes. The view sits on a Borrowed texture whose close does
 * nothing, so closing this object releases only the view and never the GL texture.
 */
package net.draviria.justifylasers.loader.neoforge.client.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class ExternalDepthTexture implements AutoCloseable {
    private GpuTextureView view;
    private int id;
    private int width;
    private int height;

    private static final class Borrowed extends GlTexture {
        Borrowed(int texture, int width, int height) {
            // Iris supplies an owned depth texture. The wrapper must not delete it.
            super(4, "Justify Iris depth view",
                    GpuFormat.D32_FLOAT, width, height, 1, 1, texture, null);
        }

        @Override
        public void close() {
        }
    }

    public GpuTextureView view(int texture, int width, int height) {
        // A null view also forces a rebuild, so the first call and any call after close both
        // create a fresh view.
        if (view == null || this.id != texture || this.width != width || this.height != height) {
            close();
            id = texture;
            this.width = width;
            this.height = height;
            view = RenderSystem.getDevice().createTextureView(new Borrowed(texture, width, height));
        }
        return view;
    }

    @Override
    public void close() {
        if (view != null) {
            view.close();
            view = null;
        }
    }
}
