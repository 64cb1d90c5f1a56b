/*
 * Vertex sink that copies each emitted vertex into a PortalClipMesh. addVertex starts a vertex in
 * the mesh, and each attribute setter writes into mesh.vertex at fixed slots and sets a bit. Once
 * every attribute the vertex format contains has been set, the vertex is closed through
 * mesh.finish. Setters do nothing while mesh.vertex is null.
 */
package net.draviria.justifylasers.loader.forge.platform;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.draviria.justifylasers.loader.forge.client.render.PortalClipMesh;

public final class PortalClipConsumer implements VertexConsumer {
    private final PortalClipMesh mesh;
    private final int required;
    private int attributes;

    public PortalClipConsumer(PortalClipMesh mesh, VertexFormat format) {
        this.mesh = mesh;
        // Bit per format element: colour 1, UV0 2, UV1 4, UV2 8, normal 16. For example, a format
        // with colour and UV0 gives 3, so the vertex closes right after setColor and setUv.
        required = (format.contains(VertexFormatElement.COLOR) ? 1 : 0) | (format.contains(VertexFormatElement.UV0) ? 2 : 0) | (format.contains(VertexFormatElement.UV1) ? 4 : 0) | (format.contains(VertexFormatElement.UV2) ? 8 : 0) | (format.contains(VertexFormatElement.NORMAL) ? 16 : 0);
    }

    private void completed(int bit) {
        attributes |= bit;
        if ((attributes & required) == required) finish();
    }

    public void finish() { mesh.finish(); }

    /**
     * Clears the bits for the new vertex; a format with none of the five elements closes the
     * vertex at once.
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) { mesh.begin(x, y, z); attributes = 0; if (required == 0) finish(); return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { if (mesh.vertex != null) { mesh.vertex[3] = r; mesh.vertex[4] = g; mesh.vertex[5] = b; mesh.vertex[6] = a; completed(1); } return this; }
    @Override public VertexConsumer setUv(float u, float v) { if (mesh.vertex != null) { mesh.vertex[7] = u; mesh.vertex[8] = v; completed(2); } return this; }
    @Override public VertexConsumer setUv1(int u, int v) { if (mesh.vertex != null) { mesh.vertex[9] = u; mesh.vertex[10] = v; completed(4); } return this; }
    @Override public VertexConsumer setUv2(int u, int v) { if (mesh.vertex != null) { mesh.vertex[11] = u; mesh.vertex[12] = v; completed(8); } return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { if (mesh.vertex != null) { mesh.vertex[13] = x; mesh.vertex[14] = y; mesh.vertex[15] = z; completed(16); } return this; }
}
