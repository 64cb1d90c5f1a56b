/*
 * Collects drawn vertices into the mesh's scratch vertex array. addVertex starts a vertex, and
 * each setter fills its slots and sets a bit in a mask. When the mask covers every attribute the
 * bound format requires, the vertex is handed to mesh.finish. The array layout is: 3-6 color, 7-8
 * UV0, 9-10 UV1, 11-12 UV2, 13-15 normal, 16 line width.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.draviria.justifylasers.loader.neoforge.client.render.PortalClipMesh;

/**
 * A {@link VertexConsumer} that captures vertices into the scratch {@link PortalClipMesh#vertex}
 * buffer, finishing each vertex once all attributes of the bound {@link VertexFormat} have been
 * written (immediately at {@link #addVertex} for a position-only format).
 */
public final class PortalClipConsumer implements VertexConsumer {
    private final PortalClipMesh mesh;
    /**
     * Bitmask of the format's attributes. A format with Color, UV0 and Normal gives 0x01 | 0x02 |
     * 0x10 = 0x13.
     */
    private final int required;
    /**
     * Bits of the current vertex already written; addVertex resets it.
     */
    private int attributes;

    public PortalClipConsumer(PortalClipMesh mesh, VertexFormat format) {
        this.mesh = mesh;
        this.required = (format.contains("Color") ? 0x01 : 0) | (format.contains("UV0") ? 0x02 : 0)
                | (format.contains("UV1") ? 0x04 : 0) | (format.contains("UV2") ? 0x08 : 0)
                | (format.contains("Normal") ? 0x10 : 0) | (format.contains("LineWidth") ? 0x20 : 0);
    }

    /**
     * The vertex finishes once every required bit is set, whatever order the setters were called
     * in.
     */
    private void completed(int attribute) {
        attributes |= attribute;
        if ((attributes & required) == required) finish();
    }

    public void finish() {
        mesh.finish();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        mesh.begin(x, y, z); // Starts a fresh vertex; completes when all required attributes are present.
        this.attributes = 0;

        // With no required attributes, no setter would ever complete the vertex, so it finishes
        // right away.
        if (required == 0) finish(); // Position-only format needs no setters.
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Setters do nothing while the mesh has no vertex in progress.
        if (mesh.vertex != null) {
            mesh.vertex[3] = red;
            mesh.vertex[4] = green;
            mesh.vertex[5] = blue;
            mesh.vertex[6] = alpha;
            completed(0x01);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // Splits packed ARGB into channels. 0x80FF4020 becomes red 255, green 64, blue 32, alpha
        // 128. The unsigned shift keeps alpha from going negative.
        return setColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (mesh.vertex != null) {
            mesh.vertex[7] = u;
            mesh.vertex[8] = v;
            completed(0x02);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (mesh.vertex != null) {
            mesh.vertex[9] = u;
            mesh.vertex[10] = v;
            completed(0x04);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (mesh.vertex != null) {
            mesh.vertex[11] = u;
            mesh.vertex[12] = v;
            completed(0x08);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (mesh.vertex != null) {
            mesh.vertex[13] = x;
            mesh.vertex[14] = y;
            mesh.vertex[15] = z;
            completed(0x10);
        }
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        if (mesh.vertex != null) {
            mesh.vertex[16] = width;
            completed(0x20);
        }
        return this;
    }
}
