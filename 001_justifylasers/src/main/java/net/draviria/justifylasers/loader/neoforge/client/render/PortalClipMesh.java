/*
 * `vertex` is a 17-float record: position, RGBA on a 0–255 scale, UV, UV1, UV2, normal and line
 * width. Callers fill its fields between `begin` and `finish`. `begin` flushes the previous vertex
 * first. Once `primitive` vertices are collected, the shape is clipped and emitted, and a final
 * `finish` call is needed to flush the last vertex.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;

import org.joml.Vector4f;

/** Collects vertices and clips each finished primitive against a plane before emitting it. */
public class PortalClipMesh {

    public float[] vertex;
    private final VertexConsumer target;
    private final Vector4f plane;
    private final int primitive;
    private final List<float[]> vertices = new ArrayList<>(4);

    public PortalClipMesh(VertexConsumer target, Vector4f plane, int primitive) {
        this.target = target;
        this.plane = plane;
        this.primitive = primitive;
    }

    public void begin(float x, float y, float z) {
        finish();
        // Defaults are opaque white, zero UVs, normal (0,1,0) and line width 1.
        vertex = new float[]{x, y, z, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
    }

    public void finish() {
        if (vertex == null) return;
        vertices.add(vertex);
        vertex = null;
        // Nothing is emitted until a full primitive, for example four vertices for quads, has been
        // gathered.
        if (vertices.size() < primitive) return;
        List<float[]> polygon = clip(vertices, plane);
        // A shape that keeps its vertex count is emitted as is. Otherwise it is fan-triangulated,
        // and for quads each triangle repeats its last vertex to form a degenerate quad. A quad
        // clipped to a pentagon becomes 3 triangles, or 12 emitted vertices, while a fully clipped
        // shape emits nothing.
        if (polygon.size() == primitive) {
            polygon.forEach(this::emit);
        } else {
            for (int index = 1; index + 1 < polygon.size(); index++) {
                emit(polygon.get(0));
                emit(polygon.get(index));
                emit(polygon.get(index + 1));
                if (primitive == 4) emit(polygon.get(index + 1));
            }
        }
        vertices.clear();
    }

    /**
     * Clips a polygon against one plane, keeping vertices on the non-negative side; points on the
     * plane are kept. The polygon must be non-empty.
     */
    public static List<float[]> clip(List<float[]> polygon, Vector4f plane) {
        ArrayList<float[]> result = new ArrayList<>(6);
        float[] previous = polygon.get(polygon.size() - 1);
        float previousDistance = distance(previous, plane);
        for (float[] current : polygon) {
            float distance = distance(current, plane);
            if ((distance >= 0.0f) != (previousDistance >= 0.0f)) {
                // Each crossing edge gets a new vertex with every attribute interpolated. A
                // previous distance of 2 and a current distance of -2 give t = 0.5, the edge
                // midpoint.
                float t = previousDistance / (previousDistance - distance);
                float[] cut = new float[current.length];
                for (int index = 0; index < current.length; index++) cut[index] = previous[index] + (current[index] - previous[index]) * t;
                result.add(cut);
            }
            if (distance >= 0.0f) result.add(current);
            previous = current;
            previousDistance = distance;
        }
        return result;
    }

    /**
     * Signed plane distance; it is scaled by the normal's length unless the plane is normalized,
     * but only its sign and ratios are used.
     */
    private static float distance(float[] vertex, Vector4f plane) {
        return vertex[0] * plane.x + vertex[1] * plane.y + vertex[2] * plane.z + plane.w;
    }

    /**
     * Color and lightmap values stored as floats are rounded back to integers for the consumer.
     */
    private void emit(float[] vertex) {
        RenderVersion.endVertex(target.addVertex(vertex[0], vertex[1], vertex[2])
                .setColor(Math.round(vertex[3]), Math.round(vertex[4]), Math.round(vertex[5]), Math.round(vertex[6]))
                .setUv(vertex[7], vertex[8]).setUv1(Math.round(vertex[9]), Math.round(vertex[10]))
                .setUv2(Math.round(vertex[11]), Math.round(vertex[12]))
                .setNormal(vertex[13], vertex[14], vertex[15]).setLineWidth(vertex[16]));
    }
}
