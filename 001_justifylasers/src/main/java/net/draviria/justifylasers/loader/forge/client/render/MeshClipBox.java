/*
 * Clips a polygon to an axis-aligned box by running it through PortalClipMesh.clip against each of
 * the box's six faces in turn, stopping once nothing is left.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Vector4f;

public final class MeshClipBox {
    public static List<float[]> clip(List<float[]> polygon, AABB b) {
        // Each plane's normal points into the box: (1,0,0,-minX) is zero at x = minX.
        var planes = new Vector4f[]{new Vector4f(1,0,0,(float)-b.minX), new Vector4f(-1,0,0,(float)b.maxX),
                new Vector4f(0,1,0,(float)-b.minY), new Vector4f(0,-1,0,(float)b.maxY),
                new Vector4f(0,0,1,(float)-b.minZ), new Vector4f(0,0,-1,(float)b.maxZ)};
        for (var plane : planes) { if (polygon.isEmpty()) break; polygon = PortalClipMesh.clip(polygon, plane); }
        return polygon;
    }
    private MeshClipBox() {}
}
