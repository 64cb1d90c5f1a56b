/*
 * Builds and caches render types that draw models through the justifylasers gpu_entity vertex
 * shader, and packs per-instance values into a uniform block that lasts one frame. `of` derives a
 * pipeline from an explicit program or the base render type's pipeline, adds the model uniform
 * binding, optional skinning texel buffers and an optional Iris vertex format, and keeps the
 * results in a least-recently-used cache. `instance` returns a two-stage callback: given a pose it
 * writes the uniform block and any bone palette, then returns a binder for the render pass.
 * `endFrame` recycles uniform slots each frame, and `clear` drops every cached material and the
 * uniform storage.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class GpuModelMaterial {
    /**
     * Record equality means the same base, program and both flags always return the same cached
     * RenderType.
     */
    private record Key(RenderType base, RenderPipeline program, boolean skin, boolean shaders) {}

    /**
     * Access order is on, so each successful get moves its key to the end of iteration order.
     */
    private static final Map<Key, RenderType> MATERIALS = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Created lazily by the first instance draw, then closed and reset to null by clear.
     */
    private static DynamicUniformStorage<Uniform> uniforms;

    private record Uniform(Matrix4f normal, Vector4f tint, int light, int overlay,
                           float cutout, AABB box, int skinOffset) implements DynamicUniformStorage.DynamicUniform {
        /**
         * The std140 layout is a mat4 (64 bytes) followed by five 16-byte vectors, 144 bytes in
         * all. Light and overlay are split into low and high 16 bits, so a light of 0x00F000F0
         * gives 240 and 240. The box vectors' last components carry the cutout and a 1 or 0 flag
         * for whether a box is present.
         */
        @Override public void write(ByteBuffer bytes) {
            Std140Builder.intoBuffer(bytes).putMat4f(normal).putVec4(tint)
                .putIVec4(light & 65535, light >>> 16, overlay & 65535, overlay >>> 16)
                .putVec4(box == null ? 0 : (float)box.minX, box == null ? 0 : (float)box.minY, box == null ? 0 : (float)box.minZ, cutout)
                .putVec4(box == null ? 0 : (float)box.maxX, box == null ? 0 : (float)box.maxY, box == null ? 0 : (float)box.maxZ, box == null ? 0 : 1)
                .putIVec4(skinOffset, 0, 0, 0);
        }
    }

    /**
     * Shorthand that never requests the Iris vertex format.
     */
    public static RenderType of(RenderType base, RenderPipeline program, boolean skin) {
        return of(base, program, skin, false);
    }

    public static RenderType of(RenderType base, RenderPipeline program, boolean skin, boolean shaders) {
        Key key = new Key(base, program, skin, shaders);
        RenderType cached = MATERIALS.get(key);
        if (cached != null) return cached;
        // Every material binds the JustifyModel block, and skinned ones also get weight and bone
        // texel buffers of RGBA32 floats.
        BindGroupLayout.Builder bindings = BindGroupLayout.builder().withUniform("JustifyModel", UniformType.UNIFORM_BUFFER);
        if (skin) {
            bindings.withUniform("jl_SkinWeights", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                .withUniform("jl_SkinBones", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT);
        }
        // The vertex shader is always replaced, while the rest of the state comes from the given
        // program or else the base pipeline.
        RenderPipeline.Builder builder = RenderPipelineTools.copy("resident_model", program == null ? base.pipeline() : program)
            .withVertexShader(GameVersion.id("justifylasers", "core/gpu_entity")).withBindGroupLayout(bindings.build());
        // A supplied program keeps its own fragment shader; only the base pipeline gets the
        // gpu_entity one.
        if (program == null) builder.withFragmentShader(GameVersion.id("justifylasers", "core/gpu_entity"));
        if (skin) builder.withShaderDefine("JUSTIFY_SKINNING");
        if (shaders) builder.withVertexBinding(0, IrisModelBridge.format());
        cached = MaterialVariants.pipeline(base, builder.build());
        // Access-ordered map: the first key is the least recently used material.
        if (MATERIALS.size() >= 1024) MATERIALS.remove(MATERIALS.keySet().iterator().next());
        MATERIALS.put(key, cached); return cached;
    }

    // Per-instance values go into one dynamic uniform block that lives for one frame.
    public static GpuFeatureRenderer.Bindings instance(int color, int light, int overlay, boolean cutout,
                                                       AABB box, GpuSkinning.PoseData skin) {
        // Shader-pack selection and material ids are read once when the bindings are created, not
        // again for each pose.
        boolean irisSelected = IrisCompatibility.isShaderPackSelected();
        IrisModelBridge.MaterialIds ids = IrisModelBridge.materialIds();
        return pose -> {
            // The 144-byte block size matches what Uniform.write emits.
            if (uniforms == null) uniforms = new DynamicUniformStorage<>("Justify model instances", 144, 64);
            var palette = skin == null ? null : skin.prepare();
            // The normal matrix's 3x3 part is placed in a 4x4 for std140. The RGB channels are
            // scaled to 0..1 with alpha forced to 1, so 0xFF8040 becomes (1.0, 0.502, 0.251, 1).
            // Cutout gives a 0.1 threshold or 0, and the skin offset is 0 without a palette.
            Uniform value = new Uniform(new Matrix4f().set3x3(pose.normal()),
                new Vector4f(((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F,
                    (color & 255) / 255F, 1), light, overlay, cutout ? 0.1F : 0, box,
                palette == null ? 0 : palette.texelOffset());
            GpuBufferSlice slice = uniforms.writeUniform(value);
            IrisModelBridge.Instance iris = irisSelected ? IrisModelBridge.instance(pose, color,
                light, overlay, box, palette, ids) : null;
            // The transform is the model-view matrix times the inverse of the pose matrix, written
            // only when a shader pack is selected.
            GpuBufferSlice shaderTransform = irisSelected ? RenderSystem.getDynamicUniforms()
                .writeTransform(RenderSystem.getModelViewMatrixCopy().mul(new Matrix4f(pose.pose()).invert())) : null;
            return pass -> {
                pass.setUniform("JustifyModel", slice);
                if (palette != null) palette.bind(pass);
                // The Iris state is applied only if a pack was selected when the bindings were
                // made and the bridge reports level rendering when the pass is bound.
                if (iris != null && IrisModelBridge.renderingLevel()) {
                    pass.setUniform("DynamicTransforms", shaderTransform);
                    IrisModelBridge.begin(iris);
                }
            };
        };
    }

    static void endFrame() { if (uniforms != null) uniforms.endFrame(); }
    /**
     * After clear, the next instance draw recreates the uniform storage.
     */
    static void clear() { MATERIALS.clear(); IrisModelBridge.clear(); if (uniforms != null) { uniforms.close(); uniforms = null; } }
    private GpuModelMaterial() {}
}
