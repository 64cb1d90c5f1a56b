// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: holds the render state the program reads and swaps; no GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    /**
     * Built when the class loads, so getDevice never fails; Minecraft's RenderSystem throws if
     * getDevice is called before the renderer is initialised.
     */
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuBufferSlice shaderFog;
    private static GpuBuffer globalSettingsUniform;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setGlobalSettingsUniform(GpuBuffer buffer) {
        globalSettingsUniform = buffer;
    }

    public static GpuBuffer getGlobalSettingsUniform() {
        return globalSettingsUniform;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        if (projectionMatrixBuffer != null) pass.setUniform("Projection", projectionMatrixBuffer);
        if (shaderFog != null) pass.setUniform("Fog", shaderFog);
        if (globalSettingsUniform != null) pass.setUniform("Globals", globalSettingsUniform);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, key -> new AutoStorageIndexBuffer());
    }

    /** Shared index buffer for meshes without their own indices, grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;

        public GpuBuffer getBuffer(int indexCount) {
            // The buffer is only sized, never filled, so every index reads zero; Minecraft's
            // version writes the index pattern for the topology, such as two triangles per quad.
            if (buffer == null || buffer.size() < indexCount * 4L) {
                if (buffer != null) buffer.close();
                buffer = DEVICE.createBuffer(() -> "Auto storage index buffer", 0x40, Math.max(4L, indexCount * 4L));
            }
            return buffer;
        }

        /**
         * Always INT here; Minecraft's version picks SHORT while the indices fit in it.
         */
        public IndexType type() {
            return IndexType.INT;
        }
    }
}
