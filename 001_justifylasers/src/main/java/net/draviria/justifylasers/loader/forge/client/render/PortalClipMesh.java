/*
 * Gathers vertices into groups of primitive size, clips each group against a plane and keeps the
 * side where distance is at least 0. A vertex is a 16-float array: position 0–2, colour 3–6, uv
 * 7–8, uv1 9–10, uv2 11–12, normal 13–15. begin() starts one, callers fill vertex directly, and
 * the next begin() or finish() commits it. A clipped group that keeps its vertex count is emitted
 * as is; otherwise it is fan-triangulated.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.forge.platform.RenderVersion;

import org.joml.Vector4f;

/** Collects vertices into primitives, clips each against a plane and emits the kept part to the target. */
public class PortalClipMesh {
    private final VertexConsumer target;
    private final Vector4f plane;
    private final int primitive;
    private final List<float[]> vertices = new ArrayList<>(4);
    public float[] vertex;

    public PortalClipMesh(VertexConsumer target, Vector4f plane, int primitive) {
        this.target = target;
        this.plane = plane;
        this.primitive = primitive;
    }

    public void begin(float x, float y, float z) {
        // Any pending vertex is committed before the new one starts.
        finish();
        // Defaults are opaque white, zero uv and light, and normal (0, 1, 0).
        vertex = new float[] {x, y, z, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    }

    public void finish() {
        if (vertex == null) {
            return;
        }
        vertices.add(vertex);
        vertex = null;
        // Nothing is clipped or emitted until a full primitive is collected.
        if (vertices.size() < primitive) {
            return;
        }
        List<float[]> polygon = clip(vertices, plane);
        // A polygon clipped away entirely is empty, so neither branch emits anything.
        if (polygon.size() == primitive) {
            for (float[] point : polygon) {
                emit(point);
            }
        }
        else {
            // Fan triangulation. A quad with one corner cut off becomes a pentagon and yields
            // three triangles. In quad mode each triangle repeats its last vertex so four vertices
            // are written.
            for (int i = 1; i + 1 < polygon.size(); i++) {
                emit(polygon.get(0));
                emit(polygon.get(i));
                emit(polygon.get(i + 1));
                if (primitive == 4) {
                    emit(polygon.get(i + 1));
                }
            }
        }
        vertices.clear();
    }

    /**
     * Single-plane polygon clipping. Each edge is walked from the previous vertex; where its end
     * signs differ, all 16 attributes are interpolated. For distances 2 then -2, t is 0.5, the
     * midpoint. The list must not be empty.
     */
    public static List<float[]> clip(List<float[]> polygon, Vector4f plane) {
        ArrayList<float[]> result = new ArrayList<>(6);
        float[] previous = polygon.get(polygon.size() - 1);
        float previousDistance = distance(previous, plane);
        for (float[] point : polygon) {
            float distance = distance(point, plane);
            if (distance >= 0 != previousDistance >= 0) {
                float t = previousDistance / (previousDistance - distance);
                float[] crossing = new float[point.length];
                for (int axis = 0; axis < point.length; axis++) {
                    crossing[axis] = previous[axis] + (point[axis] - previous[axis]) * t;
                }
                result.add(crossing);
            }
            if (distance >= 0) {
                result.add(point);
            }
            previous = point;
            previousDistance = distance;
        }
        return result;
    }

    private static float distance(float[] p, Vector4f plane) {
        // Signed distance for the plane ax + by + cz + w = 0.
        return p[0] * plane.x + p[1] * plane.y + p[2] * plane.z + plane.w;
    }

    private void emit(float[] p) {
        // Colour, uv1 and uv2 are rounded back to ints, and RenderVersion ends the vertex.
        RenderVersion.endVertex(target.addVertex(p[0], p[1], p[2])
                .setColor(Math.round(p[3]), Math.round(p[4]), Math.round(p[5]), Math.round(p[6]))
                .setUv(p[7], p[8])
                .setUv1(Math.round(p[9]), Math.round(p[10]))
                .setUv2(Math.round(p[11]), Math.round(p[12]))
                .setNormal(p[13], p[14], p[15]));
    }
}
