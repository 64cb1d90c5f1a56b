/*
 * Buffers the vertices of one quad or triangle at a time, cuts each finished primitive against a
 * single plane, and writes what remains to a wrapped vertex consumer. A caller starts each vertex
 * with begin and fills attribute slots of the public vertex array. It must call finish after the
 * last vertex, because a vertex is only queued by the next begin or finish. Once the queue holds
 * primitive vertices, finish clips them with clip and sends the result through emit. Pieces that
 * no longer have primitive corners are re-split into triangles.
 */
package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.platform.RenderVersion;

public class PortalClipMesh
{
    private final com.mojang.blaze3d.vertex.VertexConsumer target;
    private final org.joml.Vector4f plane;
    private final int primitive;
    /**
     * Corners of the primitive in progress; cleared after every complete primitive.
     */
    private final java.util.List<float[]> vertices = new java.util.ArrayList<>( 4 );
    /**
     * 17 floats: position 0-2, color 3-6, uv 7-8, uv1 9-10, uv2 11-12, normal 13-15, line width
     * 16; null between vertices.
     */
    public float[] vertex;

    public PortalClipMesh( com.mojang.blaze3d.vertex.VertexConsumer target, org.joml.Vector4f plane, int primitive )
    {
        this.target = target;
        this.plane = plane;
        this.primitive = primitive;
    }

    public void begin( float x, float y, float z )
    {
        finish();
        // Defaults are opaque white, zero uvs, normal (0, 1, 0) and line width 1, so attributes
        // the caller never sets still carry values.
        vertex = new float[]{ x, y, z, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1 };
    }

    public void finish()
    {
        if( vertex == null )
        {
            return;
        }
        vertices.add( vertex );
        vertex = null;
        if( vertices.size() < primitive )
        {
            return;
        }
        java.util.List<float[]> polygon = clip( vertices, plane );
        // An uncut primitive, or a quad cut into another quad, keeps its shape; a primitive wholly
        // outside yields an empty list, and the loop below then draws nothing.
        if( polygon.size() == primitive )
        {
            for( float[] point : polygon )
            {
                emit( point );
            }
        }
        else
        {
            // Fan-triangulate the clipped polygon; quads repeat the last corner
            for( int i = 1; i + 1 < polygon.size(); i++ )
            {
                // Corner 0 is shared by every triangle: a triangle cut to four corners gives two
                // triangles, a quad cut to five gives three.
                emit( polygon.get( 0 ) );
                emit( polygon.get( i ) );
                emit( polygon.get( i + 1 ) );
                if( primitive == 4 )
                {
                    emit( polygon.get( i + 1 ) );
                }
            }
        }
        vertices.clear();
    }

    // Keeps the part of the polygon on the non-negative side of the plane
    public static java.util.List<float[]> clip( java.util.List<float[]> polygon, org.joml.Vector4f plane )
    {
        java.util.ArrayList<float[]> result = new java.util.ArrayList<>( 6 );
        // Starts with the closing edge from last to first, so the list must be non-empty; a
        // distance of exactly zero counts as inside.
        float[] previous = polygon.get( polygon.size() - 1 );
        float previousDistance = distance( previous, plane );
        for( float[] point : polygon )
        {
            float distance = distance( point, plane );
            if( distance >= 0 != previousDistance >= 0 )
            {
                // Crossing fraction along previous to point; e.g. distances 2 and -1 give t = 2/3,
                // and every attribute is interpolated, not just position.
                float t = previousDistance / (previousDistance - distance);
                float[] crossing = new float[point.length];
                for( int index = 0; index < point.length; index++ )
                {
                    crossing[index] = previous[index] + (point[index] - previous[index]) * t;
                }
                result.add( crossing );
            }
            if( distance >= 0 )
            {
                result.add( point );
            }
            previous = point;
            previousDistance = distance;
        }
        return result;
    }

    private static float distance( float[] p, org.joml.Vector4f plane )
    {
        // Plane equation value, positive on the kept side; it equals the true distance only when
        // the normal has unit length.
        return p[0] * plane.x + p[1] * plane.y + p[2] * plane.z + plane.w;
    }

    private void emit( float[] p )
    {
        // Color and both packed uv pairs are rounded back to ints, since interpolation can leave
        // fractions.
        RenderVersion.endVertex( target.addVertex( p[0], p[1], p[2] )
            .setColor( Math.round( p[3] ), Math.round( p[4] ), Math.round( p[5] ), Math.round( p[6] ) )
            .setUv( p[7], p[8] ).setUv1( Math.round( p[9] ), Math.round( p[10] ) )
            .setUv2( Math.round( p[11] ), Math.round( p[12] ) ).setNormal( p[13], p[14], p[15] )
            .setLineWidth( p[16] ) );
    }
}
