// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: ARGB pixels in a heap array, read with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) throw new IOException("Unsupported image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight());
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    /**
     * Only drops the heap array, after which pixel access throws; Minecraft's NativeImage frees
     * its native memory.
     */
    @Override
    public void close() {
        pixels = null;
    }
}
