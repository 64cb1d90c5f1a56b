/*
 * Holds GLSL vertex-shader helper code as one Java string: the functions inside skin positions and
 * normals with up to four weighted bones, then clip the skinned position to an axis-aligned box.
 */
package net.draviria.justifylasers.loader.neoforge.client.compat;

public final class GpuSkinShaderSource {
    /**
     * Each vertex reads two texels from jl_SkinWeights at gl_VertexID*2: four bone ids, then their
     * weights, and ids with weight zero or below are skipped. Each bone takes 7 texels from
     * jl_SkinOffset + id*7: four columns of the position matrix, then three columns of the normal
     * matrix at +4. For example, with offset 0, bone 2 reads texels 14 to 17 and 18 to 20. When
     * the box is active, a coordinate outside a bound gives a negative clip distance: x = 5 with
     * max x 4 gives 4 - 5 = -1, so it is clipped. When the box is inactive, every distance is 1.0.
     */
    public static final String SOURCE = """
            uniform int jl_BoxActive;
            uniform vec3 jl_BoxMin;
            uniform vec3 jl_BoxMax;
            vec3 jl_boxPosition(vec3 p) {
                // Distance zero is reserved for portal and mirror clipping.
                gl_ClipDistance[1] = jl_BoxActive != 0 ? p.x - jl_BoxMin.x : 1.0;
                gl_ClipDistance[2] = jl_BoxActive != 0 ? jl_BoxMax.x - p.x : 1.0;
                gl_ClipDistance[3] = jl_BoxActive != 0 ? p.y - jl_BoxMin.y : 1.0;
                gl_ClipDistance[4] = jl_BoxActive != 0 ? jl_BoxMax.y - p.y : 1.0;
                gl_ClipDistance[5] = jl_BoxActive != 0 ? p.z - jl_BoxMin.z : 1.0;
                gl_ClipDistance[6] = jl_BoxActive != 0 ? jl_BoxMax.z - p.z : 1.0;
                return p;
            }
            uniform int jl_SkinActive;
            uniform int jl_SkinOffset;
            uniform samplerBuffer jl_SkinWeights;
            uniform samplerBuffer jl_SkinBones;
            vec3 jl_skinPosition(vec3 p) {
                if (jl_SkinActive == 0) return jl_boxPosition(p);
                ivec4 ids = ivec4(texelFetch(jl_SkinWeights, gl_VertexID * 2));
                vec4 weights = texelFetch(jl_SkinWeights, gl_VertexID * 2 + 1);
                vec4 result = vec4(0.0);
                for (int i = 0; i < 4; i++) {
                    if (weights[i] <= 0.0) continue;
                    int b = jl_SkinOffset + ids[i] * 7;
                    mat4 bone = mat4(texelFetch(jl_SkinBones,b),texelFetch(jl_SkinBones,b+1),texelFetch(jl_SkinBones,b+2),texelFetch(jl_SkinBones,b+3));
                    result += weights[i] * bone * vec4(p,1.0);
                }
                return jl_boxPosition(result.xyz);
            }
            vec3 jl_skinNormal(vec3 n) {
                if (jl_SkinActive == 0) return n;
                ivec4 ids = ivec4(texelFetch(jl_SkinWeights, gl_VertexID * 2));
                vec4 weights = texelFetch(jl_SkinWeights, gl_VertexID * 2 + 1);
                vec3 result = vec3(0.0);
                for (int i = 0; i < 4; i++) {
                    if (weights[i] <= 0.0) continue;
                    int b = jl_SkinOffset + ids[i] * 7 + 4;
                    mat3 bone = mat3(texelFetch(jl_SkinBones,b).xyz,texelFetch(jl_SkinBones,b+1).xyz,texelFetch(jl_SkinBones,b+2).xyz);
                    result += weights[i] * normalize(bone * n);
                }
                return normalize(result);
            }
            """;

    private GpuSkinShaderSource() {
    }
}
