/*
 * Cuts a polygon down to an axis-aligned box by passing it through PortalClipMesh.clip once for
 * each of the box's six faces in turn.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Vector4f;

public final class MeshClipBox {
    public static List<float[]> clip(List<float[]> polygon, AABB b) {
        // Each plane has a normal and offset such that normal·point + w is zero on its face and
        // positive inside the box.
        Vector4f[] planes = {
            new Vector4f(1, 0, 0, (float) -b.minX), new Vector4f(-1, 0, 0, (float) b.maxX),
            new Vector4f(0, 1, 0, (float) -b.minY), new Vector4f(0, -1, 0, (float) b.maxY),
            new Vector4f(0, 0, 1, (float) -b.minZ), new Vector4f(0, 0, -1, (float) b.maxZ)
        };
        for (var plane : planes) {
            // Once a face removes everything, the remaining planes are skipped.
            if (polygon.isEmpty()) return polygon;
            polygon = PortalClipMesh.clip(polygon, plane);
        }
        return polygon;
    }
    private MeshClipBox() {}
}
