// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite's region of its atlas.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class TextureAtlasSprite {
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** A consumer that maps 0..1 texture coordinates into this sprite's region. */
    public VertexConsumer wrap(VertexConsumer out) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                out.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                out.setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                out.setColor(argb);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                out.setUv(u0 + (u1 - u0) * u, v0 + (v1 - v0) * v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                out.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                out.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                out.setNormal(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setLineWidth(float width) {
                out.setLineWidth(width);
                return this;
            }
        };
    }
}
