/*
 * Builds and caches render types that run model geometry through the mod's own GPU vertex shader,
 * and packs the per-draw data that shader reads. of() turns a base type plus an optional
 * replacement pipeline into a cached variant, adding skinning buffers or the shader-pack vertex
 * format when asked. instance() returns a two-stage callback: given a pose, it writes one uniform
 * block, and optionally skin and shader-pack data; the callback it returns then binds those onto a
 * render pass. endFrame and clear release the per-frame and cached GPU state.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class GpuModelMaterial {

    private record Key(RenderType base, RenderPipeline program, boolean skin, boolean shaders) {}
    /**
     * Written in std140 order as a 64-byte matrix followed by five 16-byte vectors, 144 bytes in
     * all, which must match the block size given to the storage in instance().
     */
    private record Uniform(Matrix4f normal, Vector4f tint, int light, int overlay, float cutoff,
                           AABB box, int paletteOffset) implements DynamicUniformStorage.DynamicUniform {
        @Override public void write(ByteBuffer buffer) {
            // Light and overlay are split into their low and high 16 bits, so light 0x00F000F0
            // becomes (240, 240). The cutoff rides in the w of the min-corner vector. A null box
            // writes zero corners, with 0 in the w of the max corner, and any other box writes 1
            // there.
            Std140Builder.intoBuffer(buffer).putMat4f(normal).putVec4(tint)
                    .putIVec4(light & 0xffff, light >>> 16, overlay & 0xffff, overlay >>> 16)
                    .putVec4(box == null ? 0.0F : (float) box.minX, box == null ? 0.0F : (float) box.minY,
                            box == null ? 0.0F : (float) box.minZ, cutoff)
                    .putVec4(box == null ? 0.0F : (float) box.maxX, box == null ? 0.0F : (float) box.maxY,
                            box == null ? 0.0F : (float) box.maxZ, box == null ? 0.0F : 1.0F)
                    .putIVec4(paletteOffset, 0, 0, 0);
        }
    }

    /**
     * Access order puts the least recently fetched key first in iteration, which is the entry of()
     * drops once 1024 are held.
     */
    private static final Map<Key, RenderType> MATERIALS = new LinkedHashMap<>(64, 0.75F, true);
    private static DynamicUniformStorage<Uniform> uniforms;

    public static RenderType of(RenderType base, RenderPipeline program, boolean skin) {
        return of(base, program, skin, false);
    }

    public static RenderType of(RenderType base, RenderPipeline program, boolean skin, boolean shaders) {
        // Records compare component-wise, so repeated calls with equal arguments return the same
        // cached render type.
        Key key = new Key(base, program, skin, shaders);
        RenderType cached = MATERIALS.get(key);
        if (cached != null) return cached;
        // The skin texel buffers are declared only for skinned variants, matching the
        // JUSTIFY_SKINNING define added below.
        var bindings = BindGroupLayout.builder().withUniform("JustifyModel", UniformType.UNIFORM_BUFFER);
        if (skin) bindings.withUniform("jl_SkinWeights", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                .withUniform("jl_SkinBones", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT);
        // The vertex shader is always replaced, but the fragment shader is replaced only when no
        // program is given, so a supplied program keeps its own.
        var builder = RenderPipelineTools.copy("resident_model", program == null ? base.pipeline() : program)
                .withVertexShader(GameVersion.id("justifylasers", "core/gpu_entity")).withBindGroupLayout(bindings.build());
        if (program == null) builder.withFragmentShader(GameVersion.id("justifylasers", "core/gpu_entity"));
        if (skin) builder.withShaderDefine("JUSTIFY_SKINNING");
        if (shaders) builder.withVertexBinding(0, IrisModelBridge.format());
        cached = MaterialVariants.pipeline(base, builder.build());
        // Eviction happens before the insert, so the map never grows past 1024 entries.
        if (MATERIALS.size() >= 1024) MATERIALS.remove(MATERIALS.keySet().iterator().next());
        MATERIALS.put(key, cached);
        return cached;
    }

    public static GpuFeatureRenderer.Bindings instance(int color, int light, int overlay, boolean cutout,
                                                       AABB box, GpuSkinning.PoseData skin) {
        // Both values are read once here, so every pose handled by the returned callback uses the
        // shader-pack state as it was at creation time.
        boolean irisSelected = IrisCompatibility.isShaderPackSelected();
        IrisModelBridge.MaterialIds ids = IrisModelBridge.materialIds();
        return pose -> {
            // Created lazily, and created again after clear() has closed and nulled it; 144 is the
            // Uniform block size.
            if (uniforms == null) uniforms = new DynamicUniformStorage<>("Justify model instances", 144, 64);
            GpuSkinning.PreparedSkin skinBindings = skin == null ? null : skin.prepare();
            // Alpha is always 1 and the color's top byte is ignored, so 0x00FF8040 gives a tint of
            // (1.0, 0.502, 0.251, 1.0).
            Uniform uniform = new Uniform(new Matrix4f().set3x3(pose.normal()),
                    new Vector4f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F,
                            (color & 255) / 255.0F, 1.0F), light, overlay, cutout ? 0.1F : 0.0F,
                    box, skinBindings == null ? 0 : skinBindings.texelOffset());
            // Each pose call appends a new block, so one instance drawn at several poses gets
            // several blocks.
            GpuBufferSlice block = uniforms.writeUniform(uniform);
            IrisModelBridge.Instance iris = irisSelected
                    ? IrisModelBridge.instance(pose, color, light, overlay, box, skinBindings, ids) : null;
            // The model-view matrix times the inverse of the pose matrix is written only when a
            // shader pack is selected.
            GpuBufferSlice worldTransform = irisSelected ? RenderSystem.getDynamicUniforms()
                    .writeTransform(RenderSystem.getModelViewMatrixCopy().mul(new Matrix4f(pose.pose()).invert())) : null;
            // Only GPU slices and prepared objects are captured here, so binding does no further
            // uploads.
            return pass -> {
                pass.setUniform("JustifyModel", block);
                if (skinBindings != null) skinBindings.bind(pass);
                if (iris != null && IrisModelBridge.renderingLevel()) { pass.setUniform("DynamicTransforms", worldTransform); IrisModelBridge.begin(iris); }
            };
        };
    }

    static void endFrame() { if (uniforms != null) uniforms.endFrame(); }

    /**
     * Nulling the storage after closing it lets instance() rebuild it on next use.
     */
    static void clear() {
        MATERIALS.clear(); IrisModelBridge.clear();
        if (uniforms != null) { uniforms.close(); uniforms = null; }
    }

    private GpuModelMaterial() {}
}
