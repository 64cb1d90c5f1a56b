/*
 * Wraps a depth texture created elsewhere, given by its OpenGL id and size, in a GpuTextureView
 * and caches that view across calls. view rebuilds the wrapper only when the id, width or height
 * differ from the cached values, closing the old one first. close releases the cached view and can
 * be called again safely when nothing is cached.
 */
package net.draviria.justifylasers.client.compat;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class ExternalDepthTexture implements AutoCloseable {
    private GpuTextureView view;
    private int id;
    private int width;
    private int height;

    public GpuTextureView view(int id, int width, int height) {
        // Recreate the view whenever the wrapped texture or its size changes.
        if (view == null || this.id != id || this.width != width || this.height != height) {
            // The old view must be closed before the fields change; on the first call view is null
            // and close does nothing.
            close();
            this.id = id;
            this.width = width;
            this.height = height;
            // Iris owns this OpenGL depth texture.
            view = RenderSystem.getDevice().createTextureView(new Borrowed(id, width, height));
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

    /**
     * Its own close is empty, so closing this wrapper releases nothing of the texture it names,
     * which the existing comment says Iris owns.
     */
    private static final class Borrowed extends GlTexture {
        Borrowed(int id, int width, int height) {
            super(4, "Justify Iris depth view", GpuFormat.D32_FLOAT,
                    width, height, 1, 1, id, null);
        }

        @Override
        public void close() {
        }
    }
}
