/*
 * The position helper blends up to four bone matrices per vertex, then runs the result through the
 * box clip. The box clip therefore applies with skinning on or off. The normal helper uses the
 * same weights but never clips.
 */
package net.draviria.justifylasers.loader.forge.client.compat;

/**
 * GLSL helpers that skin vertex positions and normals and optionally clip positions to a box.
 */
public final class GpuSkinShaderSource {
    /**
     * The weights buffer holds two texels per vertex: bone ids, then weights. The bones buffer
     * holds seven texels per bone: four columns of the position matrix, then three normal-matrix
     * columns at offset 4. Inactive planes get 1.0 so nothing is clipped. Otherwise a vertex is
     * cut when it lies outside the min/max range on any axis. Weights are used as given. Normals
     * are normalized per bone, then again after blending.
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
uniform samplerBuffer jl_SkinWeights;
uniform samplerBuffer jl_SkinBones;
vec3 jl_skinPosition(vec3 p) {
    if (jl_SkinActive == 0) return jl_boxPosition(p);
    ivec4 ids = ivec4(texelFetch(jl_SkinWeights, gl_VertexID * 2));
    vec4 weights = texelFetch(jl_SkinWeights, gl_VertexID * 2 + 1);
    vec4 result = vec4(0.0);
    for (int i = 0; i < 4; i++) {
        if (weights[i] <= 0.0) continue;
        int b = ids[i] * 7;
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
        int b = ids[i] * 7 + 4;
        mat3 bone = mat3(texelFetch(jl_SkinBones,b).xyz,texelFetch(jl_SkinBones,b+1).xyz,texelFetch(jl_SkinBones,b+2).xyz);
        result += weights[i] * normalize(bone * n);
    }
    return normalize(result);
}
""";

    private GpuSkinShaderSource() {}
}
