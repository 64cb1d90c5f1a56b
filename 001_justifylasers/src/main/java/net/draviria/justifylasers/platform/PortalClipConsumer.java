/*
 * Feeds vertex data into a PortalClipMesh by writing each attribute into fixed slots of the mesh's
 * current vertex array. addVertex starts a vertex in the mesh and clears the record of received
 * attributes; each setter then fills its slots and marks its bit. Once every attribute the vertex
 * format contains has arrived, in any order, the mesh's finish is called. Setters do nothing while
 * the mesh has no current vertex.
 */
package net.draviria.justifylasers.platform;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.draviria.justifylasers.client.render.PortalClipMesh;

/** Captures vertices into a clip mesh without assuming an exact vertex format. */
public final class PortalClipConsumer implements VertexConsumer {
    private final PortalClipMesh mesh;
    private final int required;
    private int attributes;

    public PortalClipConsumer(PortalClipMesh mesh, VertexFormat format) {
        this.mesh = mesh;
        // One bit per tracked attribute the format carries: Color 1, UV0 2, UV1 4, UV2 8, Normal
        // 16, LineWidth 32. For example, a format with Color and UV0 gives 3, so the vertex
        // finishes after both setColor and setUv have run.
        required = (format.contains("Color") ? 1 : 0) | (format.contains("UV0") ? 2 : 0)
            | (format.contains("UV1") ? 4 : 0) | (format.contains("UV2") ? 8 : 0)
            | (format.contains("Normal") ? 16 : 0) | (format.contains("LineWidth") ? 32 : 0);
    }

    private void completed(int bit) {
        attributes |= bit;
        // Bits for attributes the format lacks are ignored, so only the required ones gate
        // completion.
        if ((attributes & required) == required) finish();
    }

    public void finish() {
        mesh.finish();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        mesh.begin(x, y, z);
        attributes = 0;
        // A format with none of the tracked attributes has nothing to wait for, so the vertex is
        // finished at once.
        if (required == 0) finish();
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (mesh.vertex != null) {
            mesh.vertex[3] = r; mesh.vertex[4] = g; mesh.vertex[5] = b; mesh.vertex[6] = a;
            completed(1);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // The unsigned shift keeps alpha in 0-255. For example, 0x80FF0000 gives r 255, g 0, b 0
        // and a 128.
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (mesh.vertex != null) {
            mesh.vertex[7] = u; mesh.vertex[8] = v; completed(2);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (mesh.vertex != null) {
            mesh.vertex[9] = u; mesh.vertex[10] = v; completed(4);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (mesh.vertex != null) {
            mesh.vertex[11] = u; mesh.vertex[12] = v; completed(8);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (mesh.vertex != null) {
            mesh.vertex[13] = x; mesh.vertex[14] = y; mesh.vertex[15] = z; completed(16);
        }
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        if (mesh.vertex != null) {
            mesh.vertex[16] = width; completed(32);
        }
        return this;
    }
}
