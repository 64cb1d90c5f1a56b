/*
 * Clips a polygon against an axis-aligned box by passing it through PortalClipMesh.clip once per
 * face plane, six in all, each with its normal pointing into the box.
 */
package net.draviria.justifylasers.client.render;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Vector4f;

public final class MeshClipBox {
    public static List<float[]> clip(List<float[]> polygon, AABB b) {
        var planes = new Vector4f[]{
                new Vector4f(1, 0, 0, (float) -b.minX),
                new Vector4f(-1, 0, 0, (float) b.maxX),
                new Vector4f(0, 1, 0, (float) -b.minY),
                new Vector4f(0, -1, 0, (float) b.maxY),
                new Vector4f(0, 0, 1, (float) -b.minZ),
                new Vector4f(0, 0, -1, (float) b.maxZ)
        };
        for (var plane : planes) {
            // Once clipping leaves nothing, the remaining planes are skipped.
            if (polygon.isEmpty()) break;
            polygon = PortalClipMesh.clip(polygon, plane);
        }
        return polygon;
    }

    private MeshClipBox() {
    }
}
